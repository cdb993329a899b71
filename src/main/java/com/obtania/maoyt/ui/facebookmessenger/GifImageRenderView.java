/*
 * Renders an image message bubble: the factory picks a layout for the sender's or the other side,
 * and render loads the message URL with Glide. URLs flagged by ImageUtil.isGifWebpCheck go through
 * loadWebpGif, which makes WebP animations repeat and shows a fallback drawable on failure. Other
 * URLs load with full disk caching and an error drawable. Both paths hide the placeholder once the
 * request ends, so render needs the child views found in onFinishInflate.
 */
package com.obtania.maoyt.ui.facebookmessenger;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterInside;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obtania.maoyt.R;
import com.obtania.maoyt.ui.GifView;
import com.obtania.maoyt.ui.message.BaseMsgRenderView;
import com.obtania.maoyt.util.ImageUtil;
import com.brivazo.tt.DB.entity.MessageEntity;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.imservice.entity.ImageMessage;

public class GifImageRenderView extends BaseMsgRenderView {
	private GifView messageContent;
	private View placeholder;

	public static GifImageRenderView inflater(Context context, ViewGroup viewGroup, boolean isMine_) {
		int layout;
		if(isMine_){
			layout = R.layout.mine_gifimage_messenger_item;
		}else{
			layout = R.layout.other_gifimage_messenger_item;
		}
		// The inflated root is cast to this class, so both layouts must use GifImageRenderView as
		// their root or this throws ClassCastException; attachToRoot is false, leaving the caller
		// to add the view.
		GifImageRenderView gifImageRenderView = (GifImageRenderView) LayoutInflater.from(context).inflate(layout,
				viewGroup, false);
		gifImageRenderView.setMine(isMine_);
		return gifImageRenderView;
	}
	
    public ImageView getMessageContent() {
		return messageContent;
	}

	public GifImageRenderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Both lookups run only after inflation, so render called before this point would hit null
		// fields.
		messageContent = this.findViewById(R.id.message_image);
		placeholder = this.findViewById(R.id.image_placeholder);
		
	}

	@Override
	public void render(MessageEntity msg, UserEntity userInfo,
			Context context, UserEntity loginUser) {
		super.render(msg, userInfo, context, loginUser);
		// Precondition: msg must be an ImageMessage, or this cast throws.
		ImageMessage imageMessage = (ImageMessage) msg;
		String imageUrl = imageMessage.getUrl();
		CenterInside centerInside = new CenterInside();
		// animated GIF/WebP images go through the looping WebP loader
		boolean isGif = ImageUtil.isGifWebpCheck(imageUrl);
		if(isGif){
			loadWebpGif(messageContent,imageUrl,R.drawable.tt_message_image_default);
		}else {
			RequestBuilder r =  Glide.with(context)
					.load(imageUrl)
					.error(R.drawable.tt_message_image_error)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.addListener(new RequestListener<Drawable>() {
						@Override
						public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
							// Returning false lets Glide still place the error drawable into the
							// view.
							placeholder.setVisibility(View.GONE);
							return false;
						}

						@Override
						public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
							placeholder.setVisibility(View.GONE);
							return false;
						}
					});
			r.into(messageContent);
		}
	}

	public void loadWebpGif(ImageView imageView , String url, int defResource){
		RequestListener<Drawable> requestListener = new RequestListener<Drawable>() {
			@Override
			public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
				placeholder.setVisibility(View.GONE);
				// The fallback is set directly here because this request has no error drawable of
				// its own.
				imageView.setImageResource(defResource);
				return false;
			}

			@Override
			public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
				placeholder.setVisibility(View.GONE);
				// check for webp and let it loop forever
				if(resource!=null && resource instanceof WebpDrawable){
					WebpDrawable webpDrawable = (WebpDrawable) resource;
					webpDrawable.setLoopCount(-1);
				}
				return false;
			}
		};
		// Binding the request to this view rather than to the context ties its lifecycle to the
		// view.
		Glide.with(this)
				.load(url)
				.addListener(requestListener)
				.into(imageView);
	}
	@Override
	public void msgFailure(MessageEntity messageEntity) {
		super.msgFailure(messageEntity);
	}

	public void setMine(boolean isMine) {
		this.isMine = isMine;
	}

	public void setParentView(ViewGroup parentView) {
		this.parentView = parentView;
	}
}
