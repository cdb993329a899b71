/*
 * Fills a picture row each time render is called, which may be on a recycled view. It rebinds the
 * click handler and the load callback to the new message and resets the default picture. It then
 * starts a BubbleImageView load whose events drive the spinner and the ImageLoadListener. Clicks
 * and load reports go to listeners that the owner sets through the two setters; unset listeners
 * are skipped.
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
import com.brivazo.tt.imservice.entity.ImageMessage;

import java.io.File;

/**
 * Picture bubble. A sent picture shows its local file while there is one, else the server's copy;
 * the end of the first load is reported once through ImageLoadListener. Tapping a failed picture
 * asks for a resend, tapping another one opens it.
 */
public class ImageRenderView extends BaseMsgRenderView {

    private View messageLayout;
    private BubbleImageView messageImage;
    private MGProgressbar imageProgress;
    private BtnImageListener btnImageListener;
    private ImageLoadListener imageLoadListener;

    public ImageRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Picks the sent or received layout and fills the base fields isMine and parentView. The
     * layout root must be an ImageRenderView, or the cast fails.
     */
    public static ImageRenderView inflater(Context context, ViewGroup parent, boolean isMine) {
        int layout = isMine ? R.layout.mine_image_echat_item : R.layout.other_image_echat_item;
        ImageRenderView view = (ImageRenderView) LayoutInflater.from(context).inflate(layout, parent, false);
        view.isMine = isMine;
        view.parentView = parent;
        return view;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are looked up once here, after inflation, and reused on every render.
        messageLayout = findViewById(R.id.message_layout);
        messageImage = findViewById(R.id.message_image);
        imageProgress = findViewById(R.id.tt_image_progress);
        // Text is off, so this spinner shows no percentage.
        imageProgress.setShowText(false);
    }

    @Override
    public void render(MessageEntity entity, UserEntity userEntity, Context ctx, UserEntity loginUser) {
        // The base render runs first for the shared parts of the row.
        super.render(entity, userEntity, ctx, loginUser);
        final ImageMessage imageMessage = (ImageMessage) entity;
        // The status is read at click time, not render time, so a message that fails after
        // rendering still asks for a resend.
        messageImage.setOnClickListener(v -> {
            if (btnImageListener == null) {
                return;
            }
            if (isFailed(imageMessage.getStatus())) {
                btnImageListener.onMsgFailure();
            } else {
                btnImageListener.onMsgSuccess();
            }
        });
        String path = imageMessage.getPath();
        // Prefers the local file only while it still exists. A sent picture whose file was
        // deleted, or one with an empty path, loads from getUrl instead.
        String source = !TextUtils.isEmpty(path) && new File(path).exists() ? path : imageMessage.getUrl();
        // Set before setImageUrl, which captures the callback at call time; setting it afterwards
        // would leave this load reporting to the previous message's callback.
        messageImage.setImageLoaddingCallback(new BubbleImageView.ImageLoaddingCallback() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                imageProgress.showProgress();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The spinner hides at every end of the load: complete, canceled or failed.
                imageProgress.hideProgress();
                // A load status of 3 suppresses this report; the status is read when the load
                // ends, not at render time.
                if (imageLoadListener != null && imageMessage.getLoadStatus() != 3) {
                    imageLoadListener.onLoadComplete(imageUri);
                }
            }

            @Override
            public void onLoadingCanceled(String imageUri, View view) {
                imageProgress.hideProgress();
            }

            @Override
            public void onLoadingFailed(String imageUri, View view) {
                imageProgress.hideProgress();
                // The error picture replaces the default one, since BubbleImageView leaves the
                // image untouched on failure.
                messageImage.setImageResource(R.drawable.tt_message_image_error);
                // A load status of 4 suppresses the failure report, as 3 does for success.
                if (imageLoadListener != null && imageMessage.getLoadStatus() != 4) {
                    imageLoadListener.onLoadFailed();
                }
            }
        });
        // Reset first, so a recycled row does not show the previous message's picture while the
        // new one loads; BubbleImageView clears the earlier load itself.
        messageImage.setImageResource(R.drawable.tt_message_image_default);
        messageImage.setImageUrl(source);
    }

    private boolean isFailed(int status) {
        // Status 2 is a failure in every row, but status 4 counts only when flag is not 10003. So
        // a web chat row with status 4 opens the picture instead of asking for a resend.
        return status == 2 || (flag != 10003 && status == 4);
    }

    public ImageView getMessageImage() {
        return messageImage;
    }

    public View getMessageLayout() {
        return messageLayout;
    }

    public void setBtnImageListener(BtnImageListener btnImageListener) {
        this.btnImageListener = btnImageListener;
    }

    public void setImageLoadListener(ImageLoadListener imageLoadListener) {
        this.imageLoadListener = imageLoadListener;
    }

    public interface BtnImageListener {
        void onMsgFailure();

        void onMsgSuccess();
    }

    public interface ImageLoadListener {
        void onLoadComplete(String imageUri);

        void onLoadFailed();
    }
}
