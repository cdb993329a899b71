/*
 * Binds the shared chat screen to the web-chat adapter by forwarding each hook the base activity
 * calls to the one EchatAdapter built in createAdapter. createAdapter must therefore run before
 * any other adapter hook, or echatAdapter is still null. The logged-in user's id marks the own
 * side, and tapping the peer opens ChatPersonActivity.
 */
package com.obtania.maoyt.echat.ui;

import android.content.Intent;
import android.widget.BaseAdapter;

import com.obtania.maoyt.customadapter.EchatAdapter;
import com.brivazo.tt.DB.entity.MessageEntity;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.imservice.manager.IMLoginManager;
import com.brivazo.tt.imservice.service.IMService;

import java.util.List;

/**
 * Conversation with a visitor of the web chat (flag 10003).
 */
public class EChatActivity extends BaseChatActivity {

    private EchatAdapter echatAdapter;

    @Override
    protected int defaultFlag() {
        return 10003;
    }

    @Override
    protected int selfId() {
        return IMLoginManager.instance().getLoginId();
    }

    @Override
    protected BaseAdapter createAdapter() {
        echatAdapter = new EchatAdapter(false, this, peerId);
        return echatAdapter;
    }

    @Override
    protected void setAdapterService(IMService imService, UserEntity loginUser) {
        echatAdapter.setImService(imService, loginUser);
    }

    @Override
    protected void addItem(MessageEntity msg) {
        echatAdapter.addItem(msg);
    }

    @Override
    protected void loadHistory(List<MessageEntity> list) {
        echatAdapter.loadHistoryList(list);
    }

    @Override
    protected void updateItem(MessageEntity msg) {
        echatAdapter.updateItemState(msg);
    }

    @Override
    protected MessageEntity topMessage() {
        return echatAdapter.getTopMsgEntity();
    }

    @Override
    protected void hidePopup() {
        echatAdapter.hidePopup();
    }

    /**
     * Clears only the unread messages of this session and event; while no service is bound,
     * nothing happens.
     */
    @Override
    protected void readSession() {
        if (imService != null) {
            imService.getUnReadMsgManager().readUnreadSessionByEventId(sessionKey, eventId);
        }
    }

    @Override
    protected void openPersonInfo() {
        // The peer's uid and the current flag go along as extras, so the profile screen shows the
        // same contact in the same channel.
        Intent intent = new Intent(this, ChatPersonActivity.class);
        intent.putExtra("uid", peerId);
        intent.putExtra("flag", flag);
        startActivity(intent);
    }
}
