/*
 * Drives login for two identities that share one user name and password. appId 10003 logs in
 * first, through the socket's server lookup and onMsgServerConnected. Its success posts LOGIN_FB,
 * and loginFbServer then repeats the login under appId 10006. A successful 10003 login opens the
 * per-user database, fills IMContactManager and IMSessionManager, and fetches common phrases. A
 * drop after login starts up to three timed re-login attempts through scheduleReconnect, and a
 * kick-out or logOut stops them. logOut clears all state along with the caches and the database.
 */
package com.brivazo.tt.imservice.manager;

import android.content.Context;
import android.text.TextUtils;

import com.brivazo.tt.DB.DBInterface;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.imservice.callback.Packetlistener;
import com.brivazo.tt.imservice.event.LoginEvent;
import com.brivazo.tt.imservice.event.PushEvent;
import com.brivazo.tt.imservice.event.ReconnectEvent;
import com.brivazo.tt.imservice.event.SocketEvent;
import com.brivazo.tt.protobuf.IMBaseDefine;
import com.brivazo.tt.protobuf.IMLogin;
import com.brivazo.tt.utils.Logger;
import com.google.protobuf.CodedInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * 登录、断线重连、被踢与退出。一个账号有两个身份：网站聊天(appId 10003, getLoginId)
 * 与 Messenger(appId 10006, getFbLoginId)，用同一组账号密码分别登录。
 */
public class IMLoginManager {

    private static final Logger logger = Logger.getLogger(IMLoginManager.class);
    private static final IMLoginManager inst = new IMLoginManager();
    /** 掉线后重连的次数上限，间隔 2、4、8 秒 */
    private static final int MAX_RECONNECT = 3;

    private Context ctx;
    private String loginName;
    private String loginPwd;
    /**
     * These hold the peer ids from the last successful login of each identity. Both are 0 before
     * any login and after logOut.
     */
    private volatile int loginId;
    private volatile int fbLoginId;
    private UserEntity loginInfo;
    private volatile boolean logined;
    private volatile boolean logining;
    /**
     * This is true once a 10003 login has succeeded with the current credentials. It lets
     * onLoginRes recognise a re-login of the same user and skip reopening the database.
     */
    private volatile boolean everLogined;
    /**
     * onKickout sets this flag. It blocks relogin and the auto-reconnect in onDisconnected until
     * login or setKickout(false) clears it.
     */
    private volatile boolean kickout;
    /**
     * The value is -1 when no reconnect cycle is running. Otherwise it counts the attempts already
     * scheduled, from 0 to 3.
     */
    private int reconnectTimes = -1;

    public static IMLoginManager instance() {
        return inst;
    }

    public void onStartIMManager(Context context) {
        ctx = context.getApplicationContext();
    }

    /**
     * An empty name or password fails at once with LOGIN_NO_USER. With the same credentials, a
     * login in progress gets LOGINING back and a connected session gets LOCAL_LOGIN_SUCCESS,
     * without any network traffic. New credentials clear everLogined, so the next success opens a
     * fresh database.
     */
    public void login(String name, String pwd) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)) {
            EventBus.getDefault().post(LoginEvent.LOGIN_NO_USER);
            return;
        }
        boolean same = name.equals(loginName) && pwd.equals(loginPwd);
        if (same && (logining || (logined && IMSocketManager.instance().isSocketConnect()))) {
            // 已登录时告知登录已成功（如推送重建的主界面据此打开会话）
            EventBus.getDefault().post(logining ? LoginEvent.LOGINING : LoginEvent.LOCAL_LOGIN_SUCCESS);
            return;
        }
        if (!same) {
            everLogined = false;
        }
        loginName = name;
        loginPwd = pwd;
        // Starting a login clears an earlier kick-out.
        kickout = false;
        logining = true;
        IMSocketManager.instance().reqMsgServerAddrs();
    }

    /** 用已有的账号重新连接登录 */
    public void relogin() {
        // There is nothing to reuse after logOut, and a kicked-out session must not log itself
        // back in.
        if (TextUtils.isEmpty(loginName) || kickout) {
            return;
        }
        login(loginName, loginPwd);
    }

    /** 连上消息服务器后发登录包 */
    void onMsgServerConnected() {
        IMLogin.IMLoginReq req = IMLogin.IMLoginReq.newBuilder()
                .setUserName(loginName)
                .setPassword(loginPwd)
                .setClientType(IMBaseDefine.ClientType.CLIENT_TYPE_ANDROID)
                .build();
        // The request goes out under appId 10003. A parse error, a failure and a timeout all
        // become LOGIN_INNER_FAILED, which onLoginFailed may turn into another reconnect attempt.
        IMSocketManager.instance().sendRequest(req, 1, 257, 10003, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    onLoginRes(IMLogin.IMLoginRes.parseFrom((CodedInputStream) response));
                } catch (Exception e) {
                    logger.e("login#parse failed: %s", e.toString());
                    onLoginFailed(LoginEvent.LOGIN_INNER_FAILED);
                }
            }

            @Override
            public void onFaild() {
                onLoginFailed(LoginEvent.LOGIN_INNER_FAILED);
            }

            @Override
            public void onTimeout() {
                onLoginFailed(LoginEvent.LOGIN_INNER_FAILED);
            }
        });
    }

    /**
     * Only REFUSE_REASON_NONE goes on. The two known refusals map to their own events, and every
     * other code maps to LOGIN_INNER_FAILED.
     */
    private void onLoginRes(IMLogin.IMLoginRes res) {
        switch (res.getResultCode()) {
            case REFUSE_REASON_NONE:
                break;
            case REFUSE_REASON_NO_USER:
                onLoginFailed(LoginEvent.LOGIN_NO_USER);
                return;
            case REFUSE_REASON_AUTH_FAILED:
                onLoginFailed(LoginEvent.LOGIN_AUTH_FAILED);
                return;
            default:
                onLoginFailed(LoginEvent.LOGIN_INNER_FAILED);
                return;
        }
        UserEntity self = IMContactManager.toUserEntity(res.getUserInfo(), 10003);
        // A success for the same account while everLogined is still set, as after an
        // auto-reconnect, keeps the open database and posts LOCAL_LOGIN_SUCCESS instead of
        // LOGIN_OK.
        boolean relogin = everLogined && self.getPeerId() == loginId;
        loginId = self.getPeerId();
        loginInfo = self;
        if (!relogin) {
            DBInterface.instance().initDbHelp(ctx, loginId);
        }
        // The flags are set before the managers are told, so isLogined already returns true for
        // anything they start.
        logined = true;
        logining = false;
        everLogined = true;
        IMContactManager.instance().onLoginOk(self);
        IMSessionManager.instance().onLoginOk(10003);
        reqCommonMsgs(null);
        // A success that ends a reconnect cycle resets the counter and posts
        // ReconnectEvent.SUCCESS.
        if (reconnectTimes >= 0) {
            reconnectTimes = -1;
            EventBus.getDefault().post(ReconnectEvent.SUCCESS);
        }
        EventBus.getDefault().post(relogin ? LoginEvent.LOCAL_LOGIN_SUCCESS : LoginEvent.LOGIN_OK);
        EventBus.getDefault().post(LoginEvent.LOGIN_FB);
    }

    /**
     * Always drops the connection. An inner failure during a reconnect cycle schedules the next
     * attempt and posts nothing; any other failure is posted as it is.
     */
    private void onLoginFailed(LoginEvent event) {
        logger.e("login#failed %s", event.name());
        logining = false;
        IMSocketManager.instance().disconnectMsgServer();
        if (event == LoginEvent.LOGIN_INNER_FAILED && reconnectTimes >= 0) {
            scheduleReconnect();
            return;
        }
        EventBus.getDefault().post(event);
    }

    /** Messenger 身份登录（收到 LOGIN_FB 后由界面调用） */
    public void loginFbServer() {
        // This runs only after a 10003 login, and it reuses those credentials under appId 10006.
        if (!logined) {
            return;
        }
        IMLogin.IMLoginReq req = IMLogin.IMLoginReq.newBuilder()
                .setUserName(loginName)
                .setPassword(loginPwd)
                .setClientType(IMBaseDefine.ClientType.CLIENT_TYPE_ANDROID)
                .build();
        IMSocketManager.instance().sendRequest(req, 1, 257, 10006, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    IMLogin.IMLoginRes res = IMLogin.IMLoginRes.parseFrom((CodedInputStream) response);
                    // A refusal or any error is only logged. No event is posted and fbLoginId
                    // keeps its old value.
                    if (res.getResultCode() != IMBaseDefine.ResultType.REFUSE_REASON_NONE) {
                        logger.e("login#fb refused: %s", res.getResultString());
                        return;
                    }
                    UserEntity self = IMContactManager.toUserEntity(res.getUserInfo(), 10006);
                    fbLoginId = self.getPeerId();
                    IMContactManager.instance().onFbLoginOk(self);
                    IMSessionManager.instance().onLoginOk(10006);
                    EventBus.getDefault().post(LoginEvent.FB_LOGIN_OK);
                } catch (Exception e) {
                    logger.e("login#fb parse failed: %s", e.toString());
                }
            }

            @Override
            public void onFaild() {
                logger.e("login#fb failed");
            }

            @Override
            public void onTimeout() {
                logger.e("login#fb timeout");
            }
        });
    }

    /** 连接失败（查地址或建连） */
    void onConnectFailed() {
        // Outside a reconnect cycle the failure reaches subscribers as LOGIN_INNER_FAILED; inside
        // one, it only schedules the next attempt.
        logining = false;
        if (reconnectTimes >= 0) {
            scheduleReconnect();
        } else {
            EventBus.getDefault().post(LoginEvent.LOGIN_INNER_FAILED);
        }
    }

    /** 掉线：已登录且未被踢时自动重连 */
    void onDisconnected() {
        // Only a session that was logged in and not kicked out starts a reconnect cycle at 0.
        // logined is cleared before scheduling, so the same-credentials shortcut in login cannot
        // swallow the re-login.
        logining = false;
        if (logined && !kickout) {
            logined = false;
            reconnectTimes = 0;
            scheduleReconnect();
        }
        // Cleared in every case, including a drop before the login finished.
        logined = false;
    }

    /**
     * The delay is 2000 ms shifted left by the attempts so far, so counts 0, 1 and 2 give 2 s, 4 s
     * and 8 s. A failed attempt comes back here through onConnectFailed or onLoginFailed. Once the
     * count reaches MAX_RECONNECT, which happens after the third failure, the cycle ends with
     * CONNECT_SERVER_FAIL.
     */
    private void scheduleReconnect() {
        if (reconnectTimes >= MAX_RECONNECT) {
            reconnectTimes = -1;
            EventBus.getDefault().post(ReconnectEvent.CONNECT_SERVER_FAIL);
            return;
        }
        long delay = 2000L << reconnectTimes;
        reconnectTimes++;
        IMSocketManager.instance().schedule(this::relogin, delay);
    }

    /**
     * kickout is set before disconnecting, so a following onDisconnected does not reconnect, and
     * any running reconnect cycle ends.
     */
    void onKickout(IMLogin.IMKickUser kick) {
        logger.e("login#kicked, reason %d", kick.getKickReason());
        kickout = true;
        logined = false;
        reconnectTimes = -1;
        IMSocketManager.instance().disconnectMsgServer();
        EventBus.getDefault().post(SocketEvent.LOGIN_OTHER);
    }

    /**
     * With loginName cleared, a relogin that is already scheduled returns without doing anything.
     */
    public void logOut() {
        logined = false;
        logining = false;
        everLogined = false;
        reconnectTimes = -1;
        loginName = null;
        loginPwd = null;
        loginId = 0;
        fbLoginId = 0;
        loginInfo = null;
        IMSocketManager.instance().disconnectMsgServer();
        IMSessionManager.instance().reset();
        IMContactManager.instance().reset();
        DBInterface.instance().close();
        EventBus.getDefault().post(LoginEvent.LOGIN_OUT);
    }

    /**
     * 取常用语（1/282 的类型 1），存于 ECHAT-SET 的 CommonTerminoloyList（常用语界面与会话只读这里），
     * 之后（无论成败）执行 done
     */
    public void reqCommonMsgs(Runnable done) {
        // loginId is read at call time, so it is 0 before any 10003 login. This request is sent
        // without an appId argument.
        IMLogin.IMGetCommonMsgReq req = IMLogin.IMGetCommonMsgReq.newBuilder().setUserId(loginId).setAppId(10003).build();
        IMSocketManager.instance().sendRequest(req, 1, 282, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    IMLogin.IMGetCommonMsgRes res = IMLogin.IMGetCommonMsgRes.parseFrom((CodedInputStream) response);
                    // Only entries of type COMMON_MSG_TYPE_COMMON are kept, each stored as
                    // content, id and type and wrapped under a CommonTerminoloyList key. A refusal
                    // or a missing context leaves the stored list as it was.
                    if (res.getResultCode() == IMBaseDefine.ResultType.REFUSE_REASON_NONE && ctx != null) {
                        JSONArray list = new JSONArray();
                        for (IMBaseDefine.CommonMessageInfo info : res.getCommonMsgListList()) {
                            if (info.getType() == IMBaseDefine.CommonMsgType.COMMON_MSG_TYPE_COMMON) {
                                list.put(new JSONObject().put("content", info.getMsgData().toStringUtf8())
                                        .put("id", info.getMsgId()).put("type", info.getType().getNumber()));
                            }
                        }
                        ctx.getSharedPreferences("ECHAT-SET", Context.MODE_PRIVATE).edit()
                                .putString("CommonTerminoloyList", new JSONObject().put("CommonTerminoloyList", list).toString())
                                .apply();
                    }
                } catch (Exception e) {
                    logger.e("login#common msgs: %s", e.toString());
                }
                // Success ends by calling onFaild, so done runs exactly once whatever the outcome,
                // including a parse error.
                onFaild();
            }

            @Override
            public void onFaild() {
                if (done != null) {
                    done.run();
                }
            }

            @Override
            public void onTimeout() {
                onFaild();
            }
        });
    }

    /** 上报推送 token（appId 10003 或 10006） */
    public void reqDeviceToken(String token, IMBaseDefine.PushFlag pushFlag, int appId) {
        // The 10006 identity reports under fbLoginId and any other appId under loginId; pushFlag
        // is optional.
        IMLogin.IMDeviceTokenReq.Builder req = IMLogin.IMDeviceTokenReq.newBuilder()
                .setUserId(appId == 10006 ? fbLoginId : loginId)
                .setDeviceToken(token);
        if (pushFlag != null) {
            req.setPushFlag(pushFlag);
        }
        IMSocketManager.instance().sendRequest(req.build(), 1, 261, appId, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                // Any reply counts as success; the response body is not read.
                EventBus.getDefault().post(new PushEvent(PushEvent.Event.DEVICE_TOKEN_REPORTED, appId));
            }

            @Override
            public void onFaild() {
                logger.e("login#device token not sent");
            }

            @Override
            public void onTimeout() {
                logger.e("login#device token timeout");
            }
        });
    }

    public boolean isKickout() {
        return kickout;
    }

    public void setKickout(boolean kickout) {
        this.kickout = kickout;
    }

    public boolean isLogined() {
        return logined;
    }

    public int getLoginId() {
        return loginId;
    }

    public int getFbLoginId() {
        return fbLoginId;
    }

    public UserEntity getLoginInfo() {
        return loginInfo;
    }
}
