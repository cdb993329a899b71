/*
 * Builds one drop-down menu per instance() call and reuses it for every later show(). show() picks
 * which of the three entries are visible from the message type and the resend flags, and does not
 * open the window when no entry is left. A tap closes the menu first and then goes to the one
 * OnItemClickListener, if one is set. The speaker entry's label is read from AudioPlayerHandler
 * each time the menu opens, so it follows mode changes made between showings.
 */
package com.obtania.maoyt.ui.echat;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obtania.maoyt.R;
import com.brivazo.tt.ui.helper.AudioPlayerHandler;

/**
 * Long-press menu of a chat bubble: copy (text), resend (a failed message of one's own) and the
 * speaker/earpiece switch (voice).
 */
public class MessageOperatePopup implements View.OnClickListener {

    private final Context context;
    private final PopupWindow popupWindow;
    private final TextView copyTv;
    private final TextView resendTv;
    private final TextView speakerTv;
    private OnItemClickListener listener;

    private MessageOperatePopup(Context context, ViewGroup parent) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.message_operate_popup, parent, false);
        copyTv = view.findViewById(R.id.copy_tv);
        resendTv = view.findViewById(R.id.resend_tv);
        speakerTv = view.findViewById(R.id.speaker_tv);
        copyTv.setOnClickListener(this);
        resendTv.setOnClickListener(this);
        speakerTv.setOnClickListener(this);
        // Wrap-content size lets the window shrink to whichever entries are visible. Focusable
        // plus outside-touchable lets a tap outside or the back key close it. The background is
        // transparent color 0, so only the layout's own look shows.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
    }

    /**
     * Nothing is cached: every call inflates a new view and window, so two calls give two
     * independent menus.
     */
    public static MessageOperatePopup instance(Context context, ViewGroup parent) {
        return new MessageOperatePopup(context, parent);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * @param type    1 text, 2 image or video, 3 voice, 5 emoji
     * @param bResend whether the message may be sent again
     * @param isMine  whether the message is one's own; only those can be resent
     */
    public void show(View anchor, int type, boolean bResend, boolean isMine) {
        // Example: type 3 (voice) with bResend true and isMine false shows only the speaker entry,
        // because resend needs both flags.
        copyTv.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        resendTv.setVisibility(bResend && isMine ? View.VISIBLE : View.GONE);
        if (type == 3) {
            speakerTv.setVisibility(View.VISIBLE);
            int mode = AudioPlayerHandler.getInstance().getAudioMode(context);
            speakerTv.setText(mode == AudioManager.MODE_NORMAL ? R.string.chat_earpiece : R.string.chat_speaker);
        } else {
            speakerTv.setVisibility(View.GONE);
        }
        // With nothing visible, for instance an image (type 2) that may not be resent, the window
        // is not opened and the call has no effect.
        if (copyTv.getVisibility() == View.GONE && resendTv.getVisibility() == View.GONE
                && speakerTv.getVisibility() == View.GONE) {
            return;
        }
        popupWindow.showAsDropDown(anchor);
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void hidePopup() {
        // Can be called whether or not the menu is open.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // The menu closes before dispatch, even when no listener is set, so a tap never leaves it
        // open.
        hidePopup();
        if (listener == null) {
            return;
        }
        // Entries are matched by identity against the three fields; a view that is none of them is
        // ignored.
        if (v == copyTv) {
            listener.onCopyClick();
        } else if (v == resendTv) {
            listener.onResendClick();
        } else if (v == speakerTv) {
            listener.onSpeakerClick();
        }
    }

    public interface OnItemClickListener {
        void onCopyClick();

        void onResendClick();

        void onSpeakerClick();
    }
}
