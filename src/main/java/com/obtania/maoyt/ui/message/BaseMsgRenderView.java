/*
 * Base row for chat messages. Subclasses inflate a mine or other layout, set isMine and
 * parentView, and override render, calling super first. That way the avatar and the spinner and
 * failure views are set before the subclass fills in its content. The status hooks only toggle
 * those two views, and subclasses may override them. Each view is found by id, and a missing one
 * is skipped by showPortrait and setVisible.
 */
package com.obtania.maoyt.ui.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.obtania.maoyt.R;
import com.obtania.maoyt.echat.widget.CharAvatarView;
import com.brivazo.tt.DB.entity.MessageEntity;
import com.brivazo.tt.DB.entity.UserEntity;

/**
 * A chat row: the sender's avatar beside a bubble, with a spinner while one's own message is sent
 * and a failure mark when sending failed. render shows the avatar and then calls the hook for the
 * message's status (1 sending, 2 failed, 3 sent).
 */
public abstract class BaseMsgRenderView extends RelativeLayout {

    protected CharAvatarView portrait;
    protected ImageView messageFailed;
    protected ProgressBar loadingProgressBar;
    /**
     * Set by each subclass inflater. It chooses whose avatar is shown and whether the spinner or
     * failure mark may appear.
     */
    protected boolean isMine;
    protected ViewGroup parentView;
    protected int flag = 10003;

    public BaseMsgRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        portrait = findViewById(R.id.user_portrait);
        messageFailed = findViewById(R.id.message_state_failed);
        loadingProgressBar = findViewById(R.id.progressBar);
    }

    /**
     * @param userEntity the peer of the conversation
     * @param loginUser  the user of this app
     */
    public void render(MessageEntity entity, UserEntity userEntity, Context ctx, UserEntity loginUser) {
        // One's own row shows the logged-in user, any other row shows the peer. A null user ends
        // up as "?".
        showPortrait(isMine ? loginUser : userEntity);
        switch (entity.getStatus()) {
            case 1:
                msgSendinging(entity);
                break;
            case 2:
                msgFailure(entity);
                break;
            case 3:
                msgSuccess(entity);
                break;
            // Any other status, for example 0, hides both the spinner and the failure mark.
            default:
                msgStatusError(entity);
                break;
        }
    }

    private void showPortrait(UserEntity user) {
        if (portrait == null) {
            return;
        }
        // An avatar URL takes precedence over the name. A user with neither shows "?".
        if (user != null && !TextUtils.isEmpty(user.getAvatar())) {
            // Glide loads a centre-cropped bitmap. setResource wraps it in a circular
            // RoundedBitmapDrawable instead of setting the square bitmap directly.
            Glide.with(getContext()).asBitmap().load(user.getAvatar()).centerCrop().into(new BitmapImageViewTarget(portrait) {
                @Override
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable circle = RoundedBitmapDrawableFactory.create(getResources(), resource);
                    circle.setCircular(true);
                    portrait.setImageDrawable(circle);
                }
            });
        } else if (user != null && !TextUtils.isEmpty(user.getMainName())) {
            portrait.setText(user.getMainName());
        } else {
            portrait.setText("?");
        }
    }

    public void msgFailure(MessageEntity entity) {
        // The failure mark only shows on one's own rows, so a received message with status 2 shows
        // neither view.
        setVisible(messageFailed, isMine);
        setVisible(loadingProgressBar, false);
    }

    public void msgStatusError(MessageEntity entity) {
        setVisible(messageFailed, false);
        setVisible(loadingProgressBar, false);
    }

    public void msgSendinging(MessageEntity entity) {
        setVisible(messageFailed, false);
        // Likewise, the spinner only appears for one's own sending messages.
        setVisible(loadingProgressBar, isMine);
    }

    public void msgSuccess(MessageEntity entity) {
        setVisible(messageFailed, false);
        setVisible(loadingProgressBar, false);
    }

    /**
     * A view that findViewById did not find is skipped, so a layout without it still renders.
     */
    protected static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** The chat the row belongs to: 10003 web chat, 10006 Messenger. */
    public void setFlag(int flag) {
        this.flag = flag;
    }

    public ImageView getMessageFailed() {
        return messageFailed;
    }
}
