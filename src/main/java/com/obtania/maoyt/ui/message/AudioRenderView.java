/*
 * Renders a voice message row. The base render runs first and sets the avatar and send state.
 * After that, the entity is cast to AudioMessage, the clip length is shown with a trailing double
 * quote (12 shows 12"), and a touch listener goes on the bubble. The unread state is kept on the
 * AudioMessage itself. Because of that, a row rendered again after the first tap finds read status
 * 2 and keeps the dot hidden.
 */
package com.obtania.maoyt.ui.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import android.widget.TextView;

import com.obtania.maoyt.R;
import com.brivazo.tt.DB.entity.MessageEntity;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.imservice.entity.AudioMessage;

/**
 * Voice bubble: its length in seconds, a playing animation, and a red dot on a received clip
 * nobody has listened to yet (read status 1). The first tap on such a clip marks it listened to
 * (read status 2) and tells BtnImageListener; playing is the adapter's click handler.
 */
public class AudioRenderView extends BaseMsgRenderView {

    private View messageLayout;
    private View audioAnttView;
    private TextView audioDuration;
    private View unreadNotify;
    private BtnImageListener btnImageListener;

    public AudioRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Views should be built only through this method, since it sets isMine and parentView after
     * inflation and render reads them.
     */
    public static AudioRenderView inflater(Context context, ViewGroup parent, boolean isMine) {
        int layout = isMine ? R.layout.mine_audio_echat_item : R.layout.other_audio_echat_item;
        AudioRenderView view = (AudioRenderView) LayoutInflater.from(context).inflate(layout, parent, false);
        view.isMine = isMine;
        view.parentView = parent;
        return view;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        messageLayout = findViewById(R.id.message_layout);
        audioAnttView = findViewById(R.id.audio_antt_view);
        audioDuration = findViewById(R.id.audio_duration);
        unreadNotify = findViewById(R.id.audio_unread_notify);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void render(MessageEntity entity, UserEntity userEntity, Context ctx, UserEntity loginUser) {
        super.render(entity, userEntity, ctx, loginUser);
        // Any entity that is not an AudioMessage throws ClassCastException here.
        final AudioMessage audioMessage = (AudioMessage) entity;
        audioDuration.setText(audioMessage.getAudiolength() + "\"");
        unreadNotify.setVisibility(!isMine && audioMessage.getReadStatus() == 1 ? View.VISIBLE : View.GONE);
        // Each render replaces the previous touch listener, so a recycled row only reacts for the
        // entity it was last rendered with.
        messageLayout.setOnTouchListener((v, event) -> {
            // Only the finger lifting counts. With no listener set, a tap changes nothing and the
            // read status stays 1.
            if (event.getAction() == MotionEvent.ACTION_UP && btnImageListener != null) {
                if (!isMine && audioMessage.getReadStatus() == 1) {
                    audioMessage.setReadStatus(2);
                    unreadNotify.setVisibility(View.GONE);
                    btnImageListener.onClickUnread();
                } else {
                    btnImageListener.onClickReaded();
                }
            }
            // Returning false leaves the event unconsumed, so the bubble's own click handling
            // still runs after this.
            return false;
        });
    }

    public View getMessageLayout() {
        return messageLayout;
    }

    public View getAudioAnttView() {
        return audioAnttView;
    }

    public void setBtnImageListener(BtnImageListener btnImageListener) {
        this.btnImageListener = btnImageListener;
    }

    /**
     * onClickUnread fires only on the first tap of an unheard received clip. onClickReaded fires
     * on every other lifting tap.
     */
    public interface BtnImageListener {
        void onClickUnread();

        void onClickReaded();
    }
}
