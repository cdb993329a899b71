package com.brivazo.tt.imservice.manager;

import com.brivazo.tt.DB.DBInterface;
import com.brivazo.tt.imservice.entity.RecentInfo;
import com.brivazo.tt.imservice.event.UnreadEvent;
import com.brivazo.tt.protobuf.IMMessage;

import de.greenrobot.event.EventBus;

/**
 * 未读数：取自各会话的未读计数（屏蔽的会话不计）；标已读/未读时告知服务器（3/771）。
 */
public class IMUnreadMsgManager {

    private static final IMUnreadMsgManager inst = new IMUnreadMsgManager();

    public static IMUnreadMsgManager instance() {
        return inst;
    }

    public int getTotalUnreadCount(int appId) {
        int total = 0;
        for (RecentInfo r : IMSessionManager.instance().getRecentListInfo(appId)) {
            if (r.getShieldstatus() != 1) {
                total += r.getUnReadCnt();
            }
        }
        return total;
    }

    public int getFbUnreadCount() {
        return getTotalUnreadCount(10006);
    }

    /** 会话标为已读（打开会话或左滑“标为已读”） */
    public void readUnreadSessionByEventId(String sessionKey, int eventId) {
        mark(sessionKey, eventId, 10003, false, UnreadEvent.Event.SESSION_READED_UNREAD_MSG);
    }

    public void readFbUnreadSessionByEventId(String sessionKey, int eventId) {
        mark(sessionKey, eventId, 10006, false, UnreadEvent.Event.SESSION_READED_UNREAD_FB_MSG);
    }

    /** 已读会话标回未读 */
    public void unReadReadSessionByRecentInfo(RecentInfo info) {
        mark(info.getSessionKey(), (int) info.getEventid(), 10003, true, UnreadEvent.Event.SESSION_UNREAD_READ_MSG);
    }

    public void unReadFbReadSessionByRecentInfo(RecentInfo info) {
        mark(info.getSessionKey(), (int) info.getEventid(), 10006, true, UnreadEvent.Event.SESSION_UNREAD_READ_FB_MSG);
    }

    private void mark(String sessionKey, int eventId, int appId, boolean unread, UnreadEvent.Event done) {
        int peerId = peerOf(sessionKey);
        RecentInfo r = IMSessionManager.instance().findRecentInfo(sessionKey, appId);
        if (r != null) {
            r.setUnReadCnt(unread ? Math.max(1, r.getUnReadCnt()) : 0);
            DBInterface.instance().insertOrUpdateSession(r);
        }
        IMMessage.IMMsgDataReadAck ack = IMMessage.IMMsgDataReadAck.newBuilder()
                .setUserId(appId == 10006 ? IMLoginManager.instance().getFbLoginId() : IMLoginManager.instance().getLoginId())
                .setSessionId(peerId)
                .setEventId(eventId)
                .setUnread(unread)
                .build();
        IMSocketManager.instance().sendRequest(ack, 3, 771, appId, null);
        EventBus.getDefault().post(new UnreadEvent(done));
    }

    /** 会话键 "类型_对方id_事件id" 中的对方 id */
    static int peerOf(String sessionKey) {
        try {
            return Integer.parseInt(sessionKey.split("_")[1]);
        } catch (Exception e) {
            return 0;
        }
    }
}
