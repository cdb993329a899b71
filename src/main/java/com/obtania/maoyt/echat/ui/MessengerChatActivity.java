/*
 * Binds the shared chat screen to MessengerAdapter by forwarding each adapter hook to the one
 * instance built in createAdapter, which therefore must run first. Unlike the web chat, it marks
 * the own side by the Facebook login id and passes the flag into the adapter. Unread counts are
 * cleared through the Fb variant of the unread manager. The person screen is opened with the
 * channel worked out from the inherited updateTime.
 */
package com.obtania.maoyt.echat.ui;

import android.content.Intent;
import android.widget.BaseAdapter;

import com.obtania.maoyt.customadapter.MessengerAdapter;
import com.brivazo.tt.DB.entity.MessageEntity;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.imservice.manager.IMLoginManager;
import com.brivazo.tt.imservice.service.IMService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Conversation with a Messenger or WhatsApp contact (flag 10006).
 */
public class MessengerChatActivity extends BaseChatActivity {

    private MessengerAdapter messengerAdapter;

    @Override
    protected int defaultFlag() {
        return 10006;
    }

    @Override
    protected int selfId() {
        return IMLoginManager.instance().getFbLoginId();
    }

    @Override
    protected BaseAdapter createAdapter() {
        messengerAdapter = new MessengerAdapter(false, this, peerId, flag);
        return messengerAdapter;
    }

    @Override
    protected void setAdapterService(IMService imService, UserEntity loginUser) {
        messengerAdapter.setImService(imService, loginUser);
    }

    @Override
    protected void addItem(MessageEntity msg) {
        messengerAdapter.addItem(msg);
    }

    @Override
    protected void loadHistory(List<MessageEntity> list) {
        messengerAdapter.loadHistoryList(list);
    }

    @Override
    protected void updateItem(MessageEntity msg) {
        messengerAdapter.updateItemState(msg);
    }

    @Override
    protected MessageEntity topMessage() {
        return messengerAdapter.getTopMsgEntity();
    }

    @Override
    protected void hidePopup() {
        messengerAdapter.hidePopup();
    }

    @Override
    protected void readSession() {
        if (imService != null) {
            imService.getUnReadMsgManager().readFbUnreadSessionByEventId(sessionKey, eventId);
        }
    }

    /** A contact whose last message is from before 2023-04-01 came through Messenger, later ones through WhatsApp. */
    @Override
    protected void openPersonInfo() {
        Intent intent = new Intent(this, MessengerPersonActivity.class);
        intent.putExtra("uid", peerId);
        // A zero or negative updateTime means no last-message time is known, so the message-type
        // indicator is turned off.
        intent.putExtra("showMsgType", updateTime > 0);
        intent.putExtra("isMessenger", isMessenger(updateTime));
        startActivity(intent);
    }

    /**
     * updateTime is in seconds, and the cutoff is brought to seconds by dividing its milliseconds
     * by 1000. A time exactly at the cutoff still counts as Messenger. The cutoff is parsed in the
     * device's default time zone, so its instant moves with the zone. Example: an updateTime of 0
     * gives true.
     */
    private static boolean isMessenger(int updateTime) {
        try {
            Date cut = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse("2023-04-01 00:00:00");
            return cut != null && updateTime <= cut.getTime() / 1000;
        } catch (Exception e) {
            // If the cutoff text cannot be parsed, the contact is treated as Messenger.
            return true;
        }
    }
}
