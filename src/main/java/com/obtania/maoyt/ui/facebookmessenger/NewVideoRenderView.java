/*
 * Renders a chat bubble for a video message as a thumbnail image with a progress overlay, picking
 * the bubble layout by whether the message is the user's own. The static inflater builds the view
 * from a layout, and onFinishInflate then binds the child views that the later calls use. The
 * submitted, delivered, read and failure status callbacks lead into msgSuccess or msgFailure.
 * Those two pick placeholder drawables by the video's orientation and install click and
 * image-loading callbacks. The callbacks report back through the BtnImageListener and
 * ImageLoadListener that the caller sets, and msgSuccess branches on the message's load status to
 * decide whether a tap loads the thumbnail URL or only notifies.
 */
package com.obtania.maoyt.ui.facebookmessenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obtania.maoyt.R;
import com.obtania.maoyt.ui.BubbleImageView;
import com.obtania.maoyt.ui.MGProgressbar;
import com.brivazo.tt.DB.entity.MessageEntity;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.imservice.entity.VideoMessage;
import com.brivazo.tt.utils.FileUtil;
import com.brivazo.tt.utils.Logger;

public class NewVideoRenderView extends BaseMsgRenderView {

    private Logger logger = Logger.getLogger(NewVideoRenderView.class);

    /**
     * The four child views below stay null until onFinishInflate runs, so every render and status
     * method assumes the view was created by layout inflation.
     */
    private MGProgressbar imageProgress;
    private BubbleImageView messageImage;
    private View messageLayout;
    private ImageView tt_center_image;
    /**
     * Caller-supplied hooks set through the setters below; the view reads them only from inside
     * the click and image-loading callbacks it installs.
     */
    private BtnImageListener btnImageListener;
    private ImageLoadListener imageLoadListener;

    /**
     * Notified when the thumbnail is tapped: onMsgSuccess from the click handlers msgSuccess
     * installs, onMsgFailure from the one msgFailure installs.
     */
    public interface BtnImageListener {
        void onMsgSuccess();

        void onMsgFailure();
    }

    /**
     * Receives the outcome of the thumbnail load started through BubbleImageView, with the loaded
     * image URL passed on completion.
     */
    public interface ImageLoadListener {
        void onLoadComplete(String uri);

        void onLoadFailed();

    }

    /**
     * Two-argument constructor used by layout inflation; inflater below is the route that also
     * sets isMine and the parent.
     */
    public NewVideoRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Picks the outgoing or incoming bubble layout from isMine and inflates it with attachToRoot
     * false, so the caller still has to add it to viewGroup. The cast requires the layout's root
     * element to be this class. isMine is stored because msgSendinging reads isMine().
     */
    public static NewVideoRenderView inflater(Context context, ViewGroup viewGroup, boolean isMine) {
        int resLayout;
        if (isMine) {
            resLayout = R.layout.mine_video_fb_echat_item;
        } else {
            resLayout = R.layout.other_video_fb_echat_item;
        }
        NewVideoRenderView renderView = (NewVideoRenderView) LayoutInflater.from(context).inflate(resLayout, viewGroup, false);
        renderView.setMine(isMine);
        renderView.setParentView(viewGroup);
        return renderView;
    }

    /**
     * Runs once the layout's children exist; the progress bar's text is switched off here so each
     * later show or hide only toggles the indicator.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        messageLayout = findViewById(R.id.message_layout);
        messageImage = (BubbleImageView) findViewById(R.id.message_image);
        imageProgress = (MGProgressbar) findViewById(R.id.tt_image_progress);
        tt_center_image = (ImageView) findViewById(R.id.tt_center_image);
        imageProgress.setShowText(false);
    }

    /**
     * Adds nothing to the base render; the thumbnail image is set by the status handlers below,
     * not here.
     */
    @Override
    public void render(MessageEntity msg, UserEntity fromUser, Context ctx, UserEntity loginUser) {
        super.render(msg, fromUser, ctx, loginUser);
    }

    /**
     * Submitted, delivered and read receipts are all drawn as a plain success after the base
     * handling, so the bubble looks the same in all three states.
     */
    @Override
    public void waMsgSubmitted(MessageEntity messageEntity) {
        super.waMsgSubmitted(messageEntity);
        msgSuccess(messageEntity);
    }

    @Override
    public void waMsgDelivered(MessageEntity messageEntity) {
        super.waMsgDelivered(messageEntity);
        msgSuccess(messageEntity);
    }

    @Override
    public void waMsgRead(MessageEntity messageEntity) {
        super.waMsgRead(messageEntity);
        msgSuccess(messageEntity);
    }

    /**
     * A send failure takes the same path as msgFailure once the base class has handled it.
     */
    @Override
    public void waMsgFailure(MessageEntity messageEntity) {
        super.waMsgFailure(messageEntity);
        msgFailure(messageEntity);
    }

    /**
     * Shows the failed placeholder for the video's orientation and hides the spinner; a tap now
     * reports onMsgFailure instead of loading anything. The cast assumes the entity passed in is a
     * VideoMessage.
     */
    @Override
    public void msgFailure(MessageEntity messageEntity) {
        super.msgFailure(messageEntity);
        messageImage.setOnClickListener(view -> btnImageListener.onMsgFailure());
        VideoMessage videoMessage = (VideoMessage) (messageEntity);
        if (videoMessage.isHorizontal()) {
            messageImage.setImageDrawable(getResources().getDrawable(R.drawable.video_horizontal_failed));
        } else {
            messageImage.setImageDrawable(getResources().getDrawable(R.drawable.video_vertical_failed));
        }
        imageProgress.hideProgress();
    }

    /**
     * Reached from msgSuccess when the message has no URL; it only hides the progress overlay and
     * leaves the image that was already shown.
     */
    @Override
    public void msgStatusError(MessageEntity messageEntity) {
        super.msgStatusError(messageEntity);
        imageProgress.hideProgress();
    }

    /**
     * Only outgoing messages get a default placeholder while sending, and the base implementation
     * is not called here. When the URL names an existing local file, a loading callback ties the
     * overlay to the image load: shown on start, hidden on complete, cancel or failure.
     */
    @Override
    public void msgSendinging(MessageEntity messageEntity) {
        if (isMine()) {
            VideoMessage videoMessage = ((VideoMessage) messageEntity);
            if (videoMessage.isHorizontal()) {
                messageImage.setImageDrawable(getResources().getDrawable(R.drawable.video_horizontal_default));
            } else {
                messageImage.setImageDrawable(getResources().getDrawable(R.drawable.video_vertical_default));
            }
            if (FileUtil.isFileExist(videoMessage.getUrl())) {
                messageImage.setImageLoaddingCallback(new BubbleImageView.ImageLoaddingCallback() {
                    @Override
                    public void onLoadingComplete(String imgUrl, View view, Bitmap bitmap) {
                        imageProgress.hideProgress();
                    }

                    @Override
                    public void onLoadingStarted(String imgUrl, View view) {
                        imageProgress.showProgress();
                    }

                    @Override
                    public void onLoadingCanceled(String imgUrl, View view) {
                        imageProgress.hideProgress();
                    }

                    @Override
                    public void onLoadingFailed(String imgUrl, View view) {
                        imageProgress.hideProgress();
                    }
                });
            }
        }

    }

    /**
     * Handles every success-type status. An empty or null URL goes to msgStatusError instead,
     * because TextUtils.isEmpty covers both. Otherwise the load status picks one of four setups,
     * and any other value leaves the view as the base call left it.
     */
    @Override
    public void msgSuccess(MessageEntity messageEntity) {
        super.msgSuccess(messageEntity);
        final VideoMessage videoMessage = (VideoMessage) (messageEntity);
        videoMessage.getVideoPath();
        final String imageUrl = videoMessage.getUrl();
        int status = videoMessage.getLoadStatus();

        if (TextUtils.isEmpty(imageUrl)) {
            msgStatusError(messageEntity);
            return;
        }

        switch (status) {
            // Status 1 shows the failed placeholder for the orientation and defers loading until a
            // tap. The tap calls setImageUrl with the captured URL, and the callback drives the
            // spinner and forwards completion or failure to imageLoadListener.
            case 1: {
                messageImage.setImageLoaddingCallback(new BubbleImageView.ImageLoaddingCallback() {
                    @Override
                    public void onLoadingComplete(String imgUrl, View view, Bitmap bitmap) {
                        // Completion is forwarded only when a listener is set; the spinner is
                        // hidden either way.
                        if (imageLoadListener != null) {
                            imageLoadListener.onLoadComplete(imgUrl);
                        }
                        getImageProgress().hideProgress();
                    }


                    @Override
                    public void onLoadingStarted(String imgUrl, View view) {
                        getImageProgress().showProgress();
                    }

                    @Override
                    public void onLoadingCanceled(String imgUrl, View view) {
                        getImageProgress().hideProgress();
                    }

                    @Override
                    public void onLoadingFailed(String imgUrl, View view) {
                        getImageProgress().hideProgress();
                        imageLoadListener.onLoadFailed();
                    }
                });
                if (isMine()) {
                    if (videoMessage.isHorizontal()) {
                        messageImage.setImageDrawable(getResources().getDrawable(R.drawable.video_horizontal_failed));
                    } else {
                        messageImage.setImageDrawable(getResources().getDrawable(R.drawable.video_vertical_failed));
                    }
                } else {
                    if (videoMessage.isHorizontal()) {
                        messageImage.setImageDrawable(getResources().getDrawable(R.drawable.video_horizontal_failed));
                    } else {
                        messageImage.setImageDrawable(getResources().getDrawable(R.drawable.video_vertical_failed));
                    }
                }
                // imageUrl is a final local captured by the lambda, so a tap loads the URL the
                // message had when msgSuccess ran, even if the entity changes afterwards.
                messageImage.setOnClickListener(view -> {
                    messageImage.setImageUrl(imageUrl);
                    if (null != btnImageListener) {
                        btnImageListener.onMsgSuccess();
                    }
                });
            }
            break;
            // Status 2 installs no loading callback and sets no drawable, so the current image
            // stays; a tap only notifies btnImageListener.
            case 2: {
                messageImage.setOnClickListener(view -> {
                    if (null != btnImageListener) {
                        btnImageListener.onMsgSuccess();
                    }
                });
            }
            break;
            // Status 3 shows the default placeholder rather than the failed one, and a tap
            // notifies without loading a URL. The callback registered here shows the spinner on
            // start and on failure, hides it on completion and ignores cancellation.
            case 3: {
                messageImage.setImageLoaddingCallback(new BubbleImageView.ImageLoaddingCallback() {

                    @Override
                    public void onLoadingStarted(String imgUrl, View view) {
                        imageProgress.showProgress();
                    }

                    @Override
                    public void onLoadingComplete(String imgUrl, View view, Bitmap bitmap) {
                        imageProgress.hideProgress();
                    }

                    @Override
                    public void onLoadingFailed(String imgUrl, View view) {
                        imageProgress.showProgress();
                    }

                    @Override
                    public void onLoadingCanceled(String imgUrl, View view) {

                    }
                });
                if (isMine()) {
                    if (videoMessage.isHorizontal()) {
                        messageImage.setImageDrawable(getResources().getDrawable(R.drawable.video_horizontal_default));
                    } else {
                        messageImage.setImageDrawable(getResources().getDrawable(R.drawable.video_vertical_default));
                    }
                } else {
                    if (videoMessage.isHorizontal()) {
                        messageImage.setImageDrawable(getResources().getDrawable(R.drawable.video_horizontal_default));
                    } else {
                        messageImage.setImageDrawable(getResources().getDrawable(R.drawable.video_vertical_default));
                    }
                }
                messageImage.setOnClickListener(view -> {
                    if (null != btnImageListener) {
                        btnImageListener.onMsgSuccess();
                    }
                });
                break;
            }
            // Status 4 keeps the current drawable and loads the captured URL on tap, as status 1
            // does. The spinner shows when loading starts; on completion it is hidden and the
            // loaded URL goes to imageLoadListener, while failure and cancellation change nothing.
            case 4: {
                messageImage.setImageLoaddingCallback(new BubbleImageView.ImageLoaddingCallback() {

                    @Override
                    public void onLoadingStarted(String imgUrl, View view) {
                        getImageProgress().showProgress();
                    }

                    @Override
                    public void onLoadingFailed(String imgUrl, View view) {
                    }

                    @Override
                    public void onLoadingComplete(String imgUrl, View view, Bitmap bitmap) {
                        getImageProgress().hideProgress();
                        imageLoadListener.onLoadComplete(imgUrl);
                    }

                    @Override
                    public void onLoadingCanceled(String imgUrl, View view) {

                    }
                });
                messageImage.setOnClickListener(view -> {
                    messageImage.setImageUrl(imageUrl);
                    if (null != btnImageListener) {
                        btnImageListener.onMsgSuccess();
                    }
                });
            }
            break;
            default:
        }

    }

    /**
     * The installed handlers read the listener field when they fire, not when they are created, so
     * setting a listener later still reaches handlers already in place.
     */
    public void setBtnImageListener(BtnImageListener btnImageListener) {
        this.btnImageListener = btnImageListener;
    }

    public void setImageLoadListener(ImageLoadListener imageLoadListener) {
        this.imageLoadListener = imageLoadListener;
    }

    /**
     * These return the views bound in onFinishInflate and give null if called before inflation has
     * finished.
     */
    public View getMessageLayout() {
        return messageLayout;
    }

    public ImageView getMessageImage() {
        return messageImage;
    }

    public MGProgressbar getImageProgress() {
        return imageProgress;
    }

    /**
     * isMine and parentView are inherited from BaseMsgRenderView; inflater fills both through
     * these accessors right after inflation.
     */
    public boolean isMine() {
        return isMine;
    }

    public void setMine(boolean mine) {
        isMine = mine;
    }

    public ViewGroup getParentView() {
        return parentView;
    }

    public void setParentView(ViewGroup parentView) {
        this.parentView = parentView;
    }
}
