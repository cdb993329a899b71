/*
 * A chat-message row that displays a GIF image message, using one layout for the user's own
 * messages and another for other senders. The static inflater builds the view from the chosen
 * layout, and onFinishInflate then finds the image view that render later fills by loading the
 * message URL through Glide. render casts the entity to ImageMessage, so any other message type
 * makes it throw a ClassCastException.
 */
package com.obtania.maoyt.ui.echat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.obtania.maoyt.R;
import com.obtania.maoyt.ui.message.BaseMsgRenderView;
import com.brivazo.tt.DB.entity.MessageEntity;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.imservice.entity.ImageMessage;

/**
 * Gif图片消息
 **/
public class GifImageRenderView extends BaseMsgRenderView {

    private ImageView messageContent;

    public GifImageRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static GifImageRenderView inflater(Context context, ViewGroup viewGroup, boolean isMine) {
        int layout = isMine ? R.layout.mine_gifimage_echat_item : R.layout.other_gifimage_echat_item;
        // The cast only succeeds if the layout's root element is this class. attachToRoot is
        // false, so the caller must add the row to the parent itself.
        GifImageRenderView msgRender = (GifImageRenderView) LayoutInflater.from(context).inflate(layout, viewGroup, false);
        msgRender.setMine(isMine);
        return msgRender;
    }

    public ImageView getMessageContent() {
        return messageContent;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The image view is null until inflation finishes, so getMessageContent returns null when
        // called earlier.
        messageContent = findViewById(R.id.message_image);
    }

    @Override
    public void render(MessageEntity messageEntity, UserEntity loginUser, Context context, UserEntity messageSender) {
        super.render(messageEntity, loginUser, context, messageSender);
        String secondUrl;
        ImageMessage msg = (ImageMessage) messageEntity;
        secondUrl = msg.getUrl();
        // asGif decodes the image as an animated GifDrawable. RESOURCE disk caching stores the
        // decoded result rather than the downloaded data.
        RequestBuilder<GifDrawable> requestBuilder = Glide.with(context).asGif().load(secondUrl)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        requestBuilder
                .thumbnail(0.5f)
                .dontAnimate()
                .into(messageContent);
    }

    @Override
    public void msgFailure(MessageEntity messageEntity) {
        super.msgFailure(messageEntity);
    }

    /**
     * Writes the isMine field inherited from BaseMsgRenderView.
     */
    public void setMine(boolean mine) {
        isMine = mine;
    }

    public void setParentView(ViewGroup parentView) {
        this.parentView = parentView;
    }

}
