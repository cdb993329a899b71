/*
 * Keeps two in-memory user caches keyed by peer id, one for appId 10003 and one for 10006. Each
 * cache is filled from the local database when that identity logs in, and request 2/515 adds to it
 * later. IMLoginManager drives the lifecycle: onLoginOk or onFbLoginOk after a login succeeds, and
 * reset on logout. Every user the server returns is written to the matching cache and to the
 * database, and a UserInfoEvent tells subscribers which cache changed. findContact reads the cache
 * first and falls back to the database, caching what it finds there.
 */
package com.brivazo.tt.imservice.manager;

import com.brivazo.tt.DB.DBInterface;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.imservice.callback.Packetlistener;
import com.brivazo.tt.imservice.event.UserInfoEvent;
import com.brivazo.tt.protobuf.IMBaseDefine;
import com.brivazo.tt.protobuf.IMBuddy;
import com.brivazo.tt.utils.Logger;
import com.google.protobuf.CodedInputStream;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 用户资料：网站聊天与 Messenger 各一份，先从本地库载入，再按需向服务器取（2/515）。
 */
public class IMContactManager {

    private static final Logger logger = Logger.getLogger(IMContactManager.class);
    private static final IMContactManager inst = new IMContactManager();

    /**
     * These are concurrent maps, so the live maps handed out by the getters can be read while
     * login and request callbacks update them.
     */
    private final Map<Integer, UserEntity> userMap = new ConcurrentHashMap<>();
    private final Map<Integer, UserEntity> fbUserMap = new ConcurrentHashMap<>();
    /**
     * Only onLoginOk sets this, so it reports the 10003 load alone; reset clears it.
     */
    private volatile boolean userDataReady;

    public static IMContactManager instance() {
        return inst;
    }

    /**
     * Copies the server's user record into a UserEntity tagged with the given appId.
     * IMLoginManager also uses this to build the logged-in user from its login response.
     */
    static UserEntity toUserEntity(IMBaseDefine.UserInfo info, int appId) {
        UserEntity u = new UserEntity();
        u.setAppId(appId);
        u.setPeerId(info.getUserId());
        u.setMainName(info.getUserNickName());
        u.setRealName(info.getUserRealName());
        u.setAvatar(info.getAvatarUrl());
        u.setEmail(info.getEmail());
        u.setPhone(info.getUserTel());
        u.setBirthday(info.getBirthday());
        u.setGender(info.getUserGender());
        u.setOnlineStatus(info.getOnlineStatus());
        u.setUserAddress(info.getUserAddress());
        u.setTimezone(info.getTimezone());
        return u;
    }

    /**
     * Rebuilds the 10003 cache from the database. The fresh self record is put in last so it
     * overrides any stored copy, and it is saved before the ready flag is set and USER_INFO_OK is
     * posted.
     */
    void onLoginOk(UserEntity self) {
        userMap.clear();
        for (UserEntity u : DBInterface.instance().loadAllUsers(10003)) {
            userMap.put(u.getPeerId(), u);
        }
        userMap.put(self.getPeerId(), self);
        DBInterface.instance().insertOrUpdateUser(self);
        userDataReady = true;
        EventBus.getDefault().post(event(UserInfoEvent.Event.USER_INFO_OK));
    }

    /**
     * Follows the same steps for the 10006 cache, except that userDataReady is left untouched.
     */
    void onFbLoginOk(UserEntity self) {
        fbUserMap.clear();
        for (UserEntity u : DBInterface.instance().loadAllUsers(10006)) {
            fbUserMap.put(u.getPeerId(), u);
        }
        fbUserMap.put(self.getPeerId(), self);
        DBInterface.instance().insertOrUpdateUser(self);
        EventBus.getDefault().post(event(UserInfoEvent.Event.FB_USER_INFO_OK));
    }

    void reset() {
        userDataReady = false;
        userMap.clear();
        fbUserMap.clear();
    }

    private static UserInfoEvent event(UserInfoEvent.Event e) {
        UserInfoEvent event = new UserInfoEvent();
        event.event = e;
        return event;
    }

    public boolean isUserDataReady() {
        return userDataReady;
    }

    /** 取网站聊天用户资料，到后发 USER_INFO_UPDATE */
    public void reqGetDetaillUsers(ArrayList<Integer> userIds) {
        reqUsers(userIds, 10003);
    }

    /** 取 Messenger 用户资料，到后发 FB_USER_INFO_UPDATE */
    public void getFbDetaillUsers(ArrayList<Integer> userIds) {
        reqUsers(userIds, 10006);
    }

    /**
     * Each received user overwrites its cache entry and database row by peer id. A failure, a
     * timeout or a parse error only writes a log line, and no event is posted.
     */
    private void reqUsers(ArrayList<Integer> userIds, int appId) {
        IMLoginManager login = IMLoginManager.instance();
        // The request carries the caller's own id: getFbLoginId for 10006 and getLoginId for any
        // other appId.
        IMBuddy.IMUsersInfoReq req = IMBuddy.IMUsersInfoReq.newBuilder()
                .setUserId(appId == 10006 ? login.getFbLoginId() : login.getLoginId())
                .addAllUserIdList(new ArrayList<>(userIds))
                .build();
        IMSocketManager.instance().sendRequest(req, 2, 515, appId, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    IMBuddy.IMUsersInfoRsp rsp = IMBuddy.IMUsersInfoRsp.parseFrom((CodedInputStream) response);
                    Map<Integer, UserEntity> map = appId == 10006 ? fbUserMap : userMap;
                    for (IMBaseDefine.UserInfo info : rsp.getUserInfoListList()) {
                        UserEntity u = toUserEntity(info, appId);
                        map.put(u.getPeerId(), u);
                        DBInterface.instance().insertOrUpdateUser(u);
                    }
                    EventBus.getDefault().post(event(appId == 10006
                            ? UserInfoEvent.Event.FB_USER_INFO_UPDATE : UserInfoEvent.Event.USER_INFO_UPDATE));
                } catch (Exception e) {
                    logger.e("contact#users parse failed: %s", e.toString());
                }
            }

            @Override
            public void onFaild() {
                logger.e("contact#users failed");
            }

            @Override
            public void onTimeout() {
                logger.e("contact#users timeout");
            }
        });
    }

    /**
     * Returns the live map itself, so callers see later updates and anything they write lands in
     * the cache.
     */
    public Map<Integer, UserEntity> getUserMap() {
        return userMap;
    }

    public Map<Integer, UserEntity> getFbUserMap() {
        return fbUserMap;
    }

    /** 网站聊天用户，缓存里没有再查本地库 */
    public UserEntity findContact(int peerId) {
        return findContact(peerId, 10003);
    }

    /**
     * Any appId other than 10006 selects the 10003 cache. On a miss, the database is searched by
     * peer id alone, and a row stored under another appId is discarded. A null result is not
     * cached, so the next call goes to the database again.
     */
    public UserEntity findContact(int peerId, int appId) {
        Map<Integer, UserEntity> map = appId == 10006 ? fbUserMap : userMap;
        UserEntity u = map.get(peerId);
        if (u == null) {
            u = DBInterface.instance().getByLoginId(peerId);
            if (u != null && u.getAppId() != appId) {
                u = null;
            }
            if (u != null) {
                map.put(peerId, u);
            }
        }
        return u;
    }
}
