/*
 * Renders a video message bubble in the chat list as a thumbnail with a progress bar, and
 * reconfigures the thumbnail, its click handler and its image-load callback for each message
 * state. The static inflater picks a layout by sender side and records the side and parent.
 * onFinishInflate binds the child views that every state method uses, so those methods only work
 * after inflation. msgFailure, msgSendinging, msgSuccess and msgStatusError each rework the same
 * thumbnail view, and the last one called decides the current click handler and load callback.
 * Taps and load results leave through the two listener interfaces, which callers install with
 * setBtnImageListener and setImageLoadListener.
 */
package com.obtania.maoyt.ui.echat;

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

    private View messageLayout; // 中间布局，不包括头像
    private BubbleImageView messageImage; // 视频缩略图
    private MGProgressbar imageProgress; // 进度条
    private ImageView tt_center_image;
    /**
     * Receives thumbnail taps. msgFailure's handler calls it directly, so it must be set before a
     * failed message's thumbnail can be tapped.
     */
    private BtnImageListener btnImageListener;
    /**
     * Receives thumbnail load results from msgSuccess. The status 1 failure callback and the
     * status 4 completion callback call it directly, so it must be set before those loads run.
     */
    private ImageLoadListener imageLoadListener;


    public NewVideoRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 工厂模式，方便调用inflater
     */
    public static NewVideoRenderView inflater(Context context, ViewGroup parent, boolean isMine) {
        // Outgoing and incoming messages use different layouts. The root of either layout must be
        // a NewVideoRenderView, or the cast below throws ClassCastException. The side is stored
        // before returning because the state methods branch on isMine().
        int layout = isMine ? R.layout.mine_video_new_echat_item : R.layout.other_video_new_echat_item;

        NewVideoRenderView simpleTextView = (NewVideoRenderView)LayoutInflater.from(context).inflate(layout, parent,false);
        simpleTextView.setMine(isMine);
        simpleTextView.setParentView(parent);

        return simpleTextView;
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        messageLayout = findViewById(R.id.message_layout);
        messageImage = (BubbleImageView) this.findViewById(R.id.message_image);
        imageProgress = (MGProgressbar) this.findViewById(R.id.tt_image_progress);
        tt_center_image = this.findViewById(R.id.tt_center_image);
        // Turns off the progress bar's text once at inflation, so later showProgress calls display
        // the bar without a label.
        imageProgress.setShowText(false);
    }

    @Override
    public void render(MessageEntity msg, UserEntity userEntity,Context context, UserEntity loginUser) {
        super.render(msg, userEntity, context, loginUser);
    }

    @Override
    public void msgFailure(MessageEntity entity) {
        super.msgFailure(entity);
        // Overwrites any click handler set earlier by msgSuccess, so a tap on a failed bubble goes
        // only to onMsgFailure.
        messageImage.setOnClickListener(v->{
           btnImageListener.onMsgFailure();
        });
        // The cast is unconditional, so entity must be a VideoMessage. Its orientation picks the
        // horizontal or the vertical failed placeholder.
        VideoMessage videoMessage = (VideoMessage) entity;
        if(videoMessage.isHorizontal()){
            messageImage.setImageDrawable(getResources().getDrawable(R.drawable.video_horizontal_failed));
        }else{
            messageImage.setImageDrawable(getResources().getDrawable(R.drawable.video_vertical_failed));
        }
        // Hides the bar whatever earlier state left it visible.
        imageProgress.hideProgress();
    }


    @Override
    public void msgStatusError(MessageEntity entity) {
        // Also reached from msgSuccess when the message has no URL. Only the progress bar is
        // hidden here; the thumbnail and the click handler keep their previous values.
        super.msgStatusError(entity);
        imageProgress.hideProgress();
    }

    @Override
    public void msgSendinging(MessageEntity entity) {
        // Only outgoing messages get a placeholder while sending. For incoming messages this
        // method changes nothing.
        if (isMine()) {
            VideoMessage videoMessage = (VideoMessage) entity;
            if(videoMessage.isHorizontal()){
                messageImage.setImageDrawable(getResources().getDrawable(R.drawable.video_horizontal_default));
            }else{
                messageImage.setImageDrawable(getResources().getDrawable(R.drawable.video_vertical_default));
            }

            // Here the URL is treated as a local file path. The callback is installed only when
            // that file exists, and it ties the progress bar to messageImage's load events: shown
            // on start, hidden on complete, cancel or failure.
            String localUrl = videoMessage.getUrl();
            if (FileUtil.isFileExist(localUrl)) { // 本地已有该文件
                messageImage.setImageLoaddingCallback(new BubbleImageView.ImageLoaddingCallback() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        imageProgress.showProgress();
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        imageProgress.hideProgress();
                    }

                    @Override
                    public void onLoadingCanceled(String imageUri, View view) {
                        imageProgress.hideProgress();
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view) {
                        imageProgress.hideProgress();
                    }

                });
            }
        }

    }

    @Override
    public void msgSuccess(MessageEntity entity) {
        super.msgSuccess(entity);
        final VideoMessage videoMessage = (VideoMessage) entity;
        videoMessage.getVideoPath();
        final String remoteUrl = videoMessage.getUrl();
        int load_status = videoMessage.getLoadStatus();

        // 没有服务器地址时无法显示
        if (TextUtils.isEmpty(remoteUrl)) {
            // Falls back to the error state and returns before any callback or click handler is
            // installed.
            msgStatusError(entity);
            return;
        }
        // Each load status installs its own callback and click handler. A status other than 1 to 4
        // leaves the view as the base class's msgSuccess left it.
        switch (load_status) {
            // Status 1 shows the failed placeholder and loads remoteUrl only on a tap. Load
            // completion and failure are forwarded to imageLoadListener.
            case 1:
                messageImage.setImageLoaddingCallback(new BubbleImageView.ImageLoaddingCallback() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        getImageProgress().showProgress();
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view) {
                        getImageProgress().hideProgress();
                        imageLoadListener.onLoadFailed();

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {

                        if(imageLoadListener!=null){
                            imageLoadListener.onLoadComplete(imageUri);
                        }
                        getImageProgress().hideProgress();

                    }

                    @Override
                    public void onLoadingCanceled(String imageUri, View view) {
                        getImageProgress().hideProgress();

                    }
                });

                if(isMine()){
                    if(videoMessage.isHorizontal()){
                        messageImage.setImageDrawable(getResources().getDrawable(R.drawable.video_horizontal_failed));
                    }else{
                        messageImage.setImageDrawable(getResources().getDrawable(R.drawable.video_vertical_failed));
                    }
                }else{
                    if(videoMessage.isHorizontal()){
                        messageImage.setImageDrawable(getResources().getDrawable(R.drawable.video_horizontal_failed));
                    }else{
                        messageImage.setImageDrawable(getResources().getDrawable(R.drawable.video_vertical_failed));
                    }
                }
                // A tap first sets remoteUrl as the bubble's image URL and then notifies
                // btnImageListener.
                messageImage.setOnClickListener(v -> {
                    messageImage.setImageUrl(remoteUrl);
                    if(btnImageListener!=null){
                        btnImageListener.onMsgSuccess();
                    }
                });
                break;
            // Status 3 shows the default placeholder. A tap only notifies btnImageListener and
            // never sets remoteUrl on the image.
            case 3:
                messageImage.setImageLoaddingCallback(new BubbleImageView.ImageLoaddingCallback() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        imageProgress.showProgress();
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view) {

                        imageProgress.showProgress();
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        imageProgress.hideProgress();

                    }

                    @Override
                    public void onLoadingCanceled(String imageUri, View view) {
                    }
                });
                if(isMine()){
                    if(videoMessage.isHorizontal()){
                        messageImage.setImageDrawable(getResources().getDrawable(R.drawable.video_horizontal_default));
                    }else{
                        messageImage.setImageDrawable(getResources().getDrawable(R.drawable.video_vertical_default));
                    }
                }else{
                    if(videoMessage.isHorizontal()){
                        messageImage.setImageDrawable(getResources().getDrawable(R.drawable.video_horizontal_default));
                    }else{
                        messageImage.setImageDrawable(getResources().getDrawable(R.drawable.video_vertical_default));
                    }
                }
                messageImage.setOnClickListener(v -> {
                    if(btnImageListener!=null){
                        btnImageListener.onMsgSuccess();
                    }
                });
                break;
            // Status 2 keeps the current thumbnail and load callback and replaces only the click
            // handler.
            case 2:
                messageImage.setOnClickListener(v -> {
                    if(btnImageListener!=null){
                        btnImageListener.onMsgSuccess();

                    }
                });
                break;
            // Status 4 sets no placeholder, and its callback reports completion to
            // imageLoadListener. As in status 1, a tap sets remoteUrl and then notifies
            // btnImageListener.
            case 4:
                messageImage.setImageLoaddingCallback(new BubbleImageView.ImageLoaddingCallback() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        getImageProgress().showProgress();

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        getImageProgress().hideProgress();
                        imageLoadListener.onLoadComplete(imageUri);
                    }

                    @Override
                    public void onLoadingCanceled(String imageUri, View view) {
                    }
                });
                messageImage.setOnClickListener(v -> {
                    messageImage.setImageUrl(remoteUrl);
                    if(btnImageListener!=null){
                        btnImageListener.onMsgSuccess();
                    }
                });
                break;
        }
    }


    public void setBtnImageListener(BtnImageListener btnImageListener) {
        this.btnImageListener = btnImageListener;
    }

    public void setImageLoadListener(ImageLoadListener imageLoadListener) {
        this.imageLoadListener = imageLoadListener;
    }

    /**
     * onMsgFailure fires for taps set up by msgFailure; onMsgSuccess fires for taps set up by
     * msgSuccess for statuses 1 to 4.
     */
    public interface BtnImageListener {
        void onMsgFailure();

        void onMsgSuccess();
    }

    /**
     * onLoadComplete receives the URI of the loaded thumbnail. onLoadFailed is called only from
     * the status 1 callback.
     */
    public interface ImageLoadListener {
        void onLoadComplete(String imageUri);
        void onLoadFailed();
    }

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
     * isMine and parentView are fields of BaseMsgRenderView. inflater fills them through these
     * setters.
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
