package com.obtania.maoyt.ui.facebookmessenger;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obtania.maoyt.R;
import com.brivazo.tt.DB.entity.MessageEntity;
import com.brivazo.tt.DB.entity.UserEntity;

/**
 * Row base of the Messenger/WhatsApp chat (flag 10006). Besides sending (1), failed (2) and sent
 * (3) it knows WhatsApp's delivery states: 4 failed, 5 submitted, 6 delivered, 7 read; a received
 * message (8) counts as sent. The delivery state of one's own message is written under the bubble.
 */
public abstract class BaseMsgRenderView extends com.obtania.maoyt.ui.message.BaseMsgRenderView {

    public static final int WA_FAILURE = 4;
    public static final int WA_SUBMITTED = 5;
    public static final int WA_DELIVERED = 6;
    public static final int WA_READ = 7;
    public static final int RECEIVED = 8;

    protected TextView messageState;

    public BaseMsgRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        messageState = findViewById(R.id.message_state_tv);
    }

    @Override
    public void render(MessageEntity entity, UserEntity userEntity, Context ctx, UserEntity loginUser) {
        showState(0);
        super.render(entity, userEntity, ctx, loginUser);
        switch (entity.getStatus()) {
            case WA_FAILURE:
                waMsgFailure(entity);
                break;
            case WA_SUBMITTED:
                waMsgSubmitted(entity);
                break;
            case WA_DELIVERED:
                waMsgDelivered(entity);
                break;
            case WA_READ:
                waMsgRead(entity);
                break;
            case RECEIVED:
                msgSuccess(entity);
                break;
            default:
                break;
        }
    }

    /** The base's own dispatch sends 4 to 8 to msgStatusError; the WhatsApp hooks follow it. */
    public void waMsgSubmitted(MessageEntity entity) {
        showState(R.string.chat_wa_submitted);
    }

    public void waMsgDelivered(MessageEntity entity) {
        showState(R.string.chat_wa_delivered);
    }

    public void waMsgRead(MessageEntity entity) {
        showState(R.string.chat_wa_read);
    }

    public void waMsgFailure(MessageEntity entity) {
        setVisible(messageFailed, isMine);
        showState(R.string.chat_wa_failed);
    }

    private void showState(int textRes) {
        if (messageState == null) {
            return;
        }
        if (textRes == 0 || !isMine) {
            messageState.setVisibility(GONE);
        } else {
            messageState.setVisibility(VISIBLE);
            messageState.setText(textRes);
        }
    }
}
