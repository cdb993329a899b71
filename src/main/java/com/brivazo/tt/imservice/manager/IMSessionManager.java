package com.brivazo.tt.imservice.manager;

import com.brivazo.tt.DB.DBInterface;
import com.brivazo.tt.DB.entity.MessageEntity;
import com.brivazo.tt.imservice.callback.Packetlistener;
import com.brivazo.tt.imservice.entity.ImageMessage;
import com.brivazo.tt.imservice.entity.RecentInfo;
import com.brivazo.tt.imservice.event.SessionEvent;
import com.brivazo.tt.imservice.event.UnreadEvent;
import com.brivazo.tt.protobuf.IMBaseDefine;
import com.brivazo.tt.protobuf.IMBuddy;
import com.brivazo.tt.utils.Logger;
import com.google.protobuf.CodedInputStream;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 最近会话：网站聊天(10003)与 Messenger(10006) 各一份，存本地库，
 * 由服务器按页下发（2/513），置顶、屏蔽、标记（2/519）与删除（2/517）都经服务器确认后生效。
 */
public class IMSessionManager {

    private static final Logger logger = Logger.getLogger(IMSessionManager.class);
    private static final IMSessionManager inst = new IMSessionManager();
    public static final int PAGE_SIZE = 100;

    private final Map<String, RecentInfo> jsSessions = new LinkedHashMap<>();
    private final Map<String, RecentInfo> fbSessions = new LinkedHashMap<>();
    private volatile boolean sessionListReady;

    public static IMSessionManager instance() {
        return inst;
    }

    private Map<String, RecentInfo> cache(int appId) {
        return appId == 10006 ? fbSessions : jsSessions;
    }

    private static SessionEvent updateEvent(int appId) {
        return appId == 10006 ? SessionEvent.FB_RECENT_SESSION_LIST_UPDATE : SessionEvent.RECENT_SESSION_LIST_UPDATE;
    }

    private static int selfId(int appId) {
        return appId == 10006 ? IMLoginManager.instance().getFbLoginId() : IMLoginManager.instance().getLoginId();
    }

    /** 登录后：先载入本地会话，再取服务器第一页 */
    void onLoginOk(int appId) {
        Map<String, RecentInfo> map = cache(appId);
        synchronized (map) {
            map.clear();
            for (RecentInfo info : DBInterface.instance().loadAllSessions(appId)) {
                map.put(info.getSessionKey(), info);
            }
        }
        if (appId == 10003) {
            sessionListReady = true;
            EventBus.getDefault().post(SessionEvent.RECENT_SESSION_LIST_SUCCESS);
        } else {
            EventBus.getDefault().post(SessionEvent.FB_RECENT_SESSION_LIST_SUCCESS);
        }
        reqRecentContacts(appId, 0);
    }

    void reset() {
        sessionListReady = false;
        synchronized (jsSessions) {
            jsSessions.clear();
        }
        synchronized (fbSessions) {
            fbSessions.clear();
        }
    }

    public boolean isSessionListReady() {
        return sessionListReady;
    }

    /** 网站聊天会话（缓存中的对象本身，次序不定） */
    public List<RecentInfo> getRecentListInfo(int appId) {
        Map<String, RecentInfo> map = cache(appId);
        synchronized (map) {
            return new ArrayList<>(map.values());
        }
    }

    /** Messenger 会话 */
    public List<RecentInfo> getFBRecentListInfo(int appId) {
        return getRecentListInfo(appId);
    }

    public RecentInfo findRecentInfo(String sessionKey, int appId) {
        Map<String, RecentInfo> map = cache(appId);
        synchronized (map) {
            return map.get(sessionKey);
        }
    }

    /** 搜索结果转为会话行（不进缓存） */
    public List<RecentInfo> getRecentListInfo(IMBuddy.IMSearchSessionRsp rsp, int appId) {
        List<RecentInfo> list = new ArrayList<>();
        for (IMBaseDefine.ContactSessionInfo info : rsp.getContactSessionListList()) {
            list.add(toRecentInfo(info, appId));
        }
        return list;
    }

    static RecentInfo toRecentInfo(IMBaseDefine.ContactSessionInfo info, int appId) {
        RecentInfo r = new RecentInfo();
        r.setFlag(appId);
        r.setPeerId(info.getSessionId());
        r.setEventid(info.getEventId());
        r.setSessionKey("1_" + info.getSessionId() + "_" + info.getEventId());
        r.setUpdateTime(info.getUpdatedTime());
        r.setLatestMsgId(info.getLatestMsgId());
        r.setLatestMsgType(info.getLatestMsgType());
        r.setLatestMsgData(preview(info.getLatestMsgData().toStringUtf8()));
        r.setNickname(info.getNickName());
        r.setEmail(info.getEmail());
        r.setPhone(info.getPhone());
        r.setUnReadCnt(info.getUnreadCnt());
        r.setTop(info.getIsTop());
        r.setShieldstatus(info.getShieldStatus());
        r.setMark_id(info.getMarkId());
        r.setAi_status(info.getAiStatus());
        r.setCanContact(info.hasCanContact() ? info.getCanContact() : -1);
        r.setGoodProduct(info.hasGoodProduct() ? info.getGoodProduct() : -1);
        r.setCanAccept(info.hasCanAccept() ? info.getCanAccept() : -1);
        r.setB2bBuyer(info.hasB2BBuyer() ? info.getB2BBuyer() : -1);
        return r;
    }

    /** 下拉刷新：从第一页重取；latestUpdateTime 为锚点，0 表示当前 */
    public void refreshRecentContacts(int latestUpdateTime) {
        reqRecentContacts(10003, latestUpdateTime);
    }

    public void refreshFbRecentContacts(int latestUpdateTime) {
        reqRecentContacts(10006, latestUpdateTime);
    }

    private void reqRecentContacts(int appId, int latestUpdateTime) {
        IMBuddy.IMRecentContactSessionReq req = IMBuddy.IMRecentContactSessionReq.newBuilder()
                .setUserId(selfId(appId))
                .setLatestUpdateTime(latestUpdateTime)
                .setPageNum(1)
                .setPageSize(PAGE_SIZE)
                .build();
        IMSocketManager.instance().sendRequest(req, 2, 513, appId, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    onRepRecentContacts(IMBuddy.IMRecentContactSessionRsp.parseFrom((CodedInputStream) response), appId);
                } catch (Exception e) {
                    logger.e("session#parse failed: %s", e.toString());
                }
            }

            @Override
            public void onFaild() {
                logger.e("session#recent contacts failed");
            }

            @Override
            public void onTimeout() {
                logger.e("session#recent contacts timeout");
            }
        });
    }

    /** 一页会话并入缓存与本地库，并通知列表刷新 */
    public void onRepRecentContacts(IMBuddy.IMRecentContactSessionRsp rsp, int appId) {
        merge(rsp.getContactSessionListList(), appId);
        EventBus.getDefault().post(updateEvent(appId));
        EventBus.getDefault().post(new UnreadEvent(UnreadEvent.Event.UNREAD_MSG_LIST_OK));
    }

    /** 上拉得到的更早一页，只并入，由调用方自行刷新 */
    public void onRepMoreRecentContacts(IMBuddy.IMRecentContactSessionRsp rsp, int appId) {
        merge(rsp.getContactSessionListList(), appId);
    }

    private void merge(List<IMBaseDefine.ContactSessionInfo> list, int appId) {
        Map<String, RecentInfo> map = cache(appId);
        for (IMBaseDefine.ContactSessionInfo info : list) {
            RecentInfo r = toRecentInfo(info, appId);
            synchronized (map) {
                map.put(r.getSessionKey(), r);
            }
            DBInterface.instance().insertOrUpdateSession(r);
        }
    }

    /** 删除会话 */
    public void reqRemoveSession(RecentInfo info, int flag) {
        IMBuddy.IMRemoveSessionReq req = IMBuddy.IMRemoveSessionReq.newBuilder()
                .setUserId(selfId(flag))
                .setSessionId(info.getPeerId())
                .setEventId((int) info.getEventid())
                .build();
        IMSocketManager.instance().sendRequest(req, 2, 517, flag, new Result(info, flag) {
            @Override
            void onOk(CodedInputStream response) throws Exception {
                if (IMBuddy.IMRemoveSessionRsp.parseFrom(response).getResultCode() != 0) {
                    return;
                }
                Map<String, RecentInfo> map = cache(flag);
                synchronized (map) {
                    map.remove(info.getSessionKey());
                }
                DBInterface.instance().deleteSession(info.getSessionKey(), flag);
                EventBus.getDefault().post(updateEvent(flag));
                EventBus.getDefault().post(new UnreadEvent(UnreadEvent.Event.UNREAD_MSG_LIST_OK));
            }
        });
    }

    /** 屏蔽/取消屏蔽（按当前状态切换） */
    public void setShieldSession(RecentInfo info, int flag) {
        update(info, flag, base(info, flag).setShieldStatus(info.getShieldstatus() == 1 ? 0 : 1), updateEvent(flag));
    }

    /** 置顶/取消置顶（按当前状态切换），完成后发 SET_SESSION_TOP */
    public void setTopSession(RecentInfo info, int flag) {
        update(info, flag, base(info, flag).setIsTop(!info.isTop()), SessionEvent.SET_SESSION_TOP);
    }

    /** 标记会话：markId 0 无标记、1..4；其余四项 1 是 0 否 -1 未选 */
    public void setMarkSession(RecentInfo info, int markId, int canContact, int goodProduct, int canAccept,
                               int b2bBuyer, int flag) {
        update(info, flag, base(info, flag).setMarkId(markId).setCanContact(canContact).setGoodProduct(goodProduct)
                .setCanAccept(canAccept).setB2BBuyer(b2bBuyer), updateEvent(flag));
    }

    private static IMBuddy.IMSessionUpdateReq.Builder base(RecentInfo info, int flag) {
        return IMBuddy.IMSessionUpdateReq.newBuilder()
                .setUserId(selfId(flag))
                .setSessionId(info.getPeerId())
                .setEventId((int) info.getEventid());
    }

    private void update(RecentInfo info, int flag, IMBuddy.IMSessionUpdateReq.Builder req, SessionEvent done) {
        IMSocketManager.instance().sendRequest(req.build(), 2, 519, flag, new Result(info, flag) {
            @Override
            void onOk(CodedInputStream response) throws Exception {
                IMBuddy.IMSessionUpdateRsp rsp = IMBuddy.IMSessionUpdateRsp.parseFrom(response);
                if (rsp.getResultCode() != 0) {
                    return;
                }
                RecentInfo r = toRecentInfo(rsp.getSession(), flag);
                info.setTop(r.isTop());
                info.setShieldstatus(r.getShieldstatus());
                info.setMark_id(r.getMark_id());
                info.setCanContact(r.getCanContact());
                info.setGoodProduct(r.getGoodProduct());
                info.setCanAccept(r.getCanAccept());
                info.setB2bBuyer(r.getB2bBuyer());
                RecentInfo cached = findRecentInfo(info.getSessionKey(), flag);
                if (cached != null && cached != info) {
                    cached.setTop(r.isTop());
                    cached.setShieldstatus(r.getShieldstatus());
                    cached.setMark_id(r.getMark_id());
                    cached.setCanContact(r.getCanContact());
                    cached.setGoodProduct(r.getGoodProduct());
                    cached.setCanAccept(r.getCanAccept());
                    cached.setB2bBuyer(r.getB2bBuyer());
                }
                DBInterface.instance().insertOrUpdateSession(cached != null ? cached : info);
                EventBus.getDefault().post(done);
            }
        });
    }

    /**
     * 收到或发出一条消息后更新会话的最后消息；会话不在缓存中则重取第一页。
     * 返回该会话（可能为 null）。
     */
    RecentInfo onMessage(MessageEntity msg, int peerId, boolean incoming) {
        int appId = msg.getFlag() == null ? 10003 : msg.getFlag();
        RecentInfo r = findRecentInfo(msg.getSessionKey(), appId);
        if (r == null) {
            reqRecentContacts(appId, 0);
            return null;
        }
        r.setLatestMsgId(msg.getMsgId());
        r.setLatestMsgType(msg.getMsgType());
        r.setLatestMsgData(preview(msg.getContent()));
        r.setUpdateTime(msg.getCreated());
        if (incoming && r.getShieldstatus() != 1) {
            r.setUnReadCnt(r.getUnReadCnt() + 1);
        }
        DBInterface.instance().insertOrUpdateSession(r);
        EventBus.getDefault().post(updateEvent(appId));
        return r;
    }

    /** 会话行显示的最后消息：图片消息显示为 [Photo]，与列表对图片的显示一致 */
    private static String preview(String content) {
        return ImageMessage.isImageContent(content) ? "[Photo]" : content;
    }

    /** 只关心成功回包的监听 */
    private abstract static class Result extends Packetlistener {
        final RecentInfo info;
        final int flag;

        Result(RecentInfo info, int flag) {
            this.info = info;
            this.flag = flag;
        }

        abstract void onOk(CodedInputStream response) throws Exception;

        @Override
        public void onSuccess(Object response) {
            try {
                onOk((CodedInputStream) response);
            } catch (Exception e) {
                logger.e("session#%s failed: %s", info.getSessionKey(), e.toString());
            }
        }

        @Override
        public void onFaild() {
            logger.e("session#%s request failed", info.getSessionKey());
        }

        @Override
        public void onTimeout() {
            logger.e("session#%s request timeout", info.getSessionKey());
        }
    }
}
