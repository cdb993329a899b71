/*
 * Connects the app to the ECDevice instant-messaging SDK, stores incoming chat messages through
 * ChatDbUtil and reacts when the session is lost. initYuntx initializes the SDK when needed and,
 * once it is ready, calls setupParamsAndLogin, which registers a connection listener and a message
 * listener and then logs in with the user id cached under "WEBIM". Incoming online and offline
 * messages are written to the chat database. Each is followed by a notification, sound or
 * vibration, and a callback to the single registered MessageReciveListener. When the connection
 * fails with certain error codes, or the account is signed in elsewhere, clearData wipes cached
 * user data, drops push aliases and builds a dialog that sends the user back to LoginActivity.
 */
package com.obtania.maoyt.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.view.View;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.maoyt.CustomApplication;
import com.obtania.maoyt.LoginActivity;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.WelcomeActivity;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.brivazo.tt.imservice.manager.IMLoginManager;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECInitParams;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.OnChatReceiveListener;
import com.yuntongxun.ecsdk.im.ECFileMessageBody;
import com.yuntongxun.ecsdk.im.ECImageMessageBody;
import com.yuntongxun.ecsdk.im.ECMessageNotify;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;
import com.yuntongxun.ecsdk.im.group.ECGroupNoticeMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Singleton holding the messaging session state; the two preference files and the dialog field are
 * shared with the callbacks registered in setupParamsAndLogin, which run long after that method
 * returns.
 */
public class YuntxUtil {

    /**
     * Set on the first getInstance call and returned unchanged by later calls.
     */
    public static YuntxUtil 				mInstance;

    private static final String             TAG                 = YuntxUtil.class.getSimpleName();

    /**
     * "IMLOGIN" preferences: LOGINFLAG is set true when a login is sent and false when clearData
     * runs.
     */
    private SharedPreferences 				loginPreferences;

    /**
     * "FULLQUIT" preferences, where clearData writes QUIT as false.
     */
    private SharedPreferences 				quitPreferences;

    /**
     * Rebuilt on every setupParamsAndLogin call that finds a cached "WEBIM" id, and null before
     * the first such call.
     */
    private ECInitParams 					params;


    /**
     * The argument is the sender id of an online message received while the app is in the
     * foreground, and null after a successful connection or for each stored offline message.
     */
    public interface MessageReciveListener{

        public void onReciveMessage(String sender);
    }

    /**
     * Only one listener is kept, and setting a new one replaces the old. Every call site checks
     * for null first, so having no listener is allowed.
     */
    private MessageReciveListener myListener;

    /**
     * Non-null while the dialog built by clearData is pending; clearData returns early in that
     * state, and the dialog's confirm button resets it to null.
     */
    private SimpleDialog                    simpleDialog;

    public void setMessageListener(MessageReciveListener listener){
        this.myListener = listener;
    }

    /**
     * Both preference files are read through CustomApplication.mContext, so that context must
     * exist before the first getInstance call.
     */
    private YuntxUtil(){
        loginPreferences = CustomApplication.mContext.getSharedPreferences("IMLOGIN",Context.MODE_PRIVATE);

        quitPreferences = CustomApplication.mContext.getSharedPreferences("FULLQUIT",Context.MODE_PRIVATE);
    }

    /**
     * Creates the instance on first use only; later calls return the same object.
     */
    public static YuntxUtil getInstance(){

        if(mInstance == null){
            mInstance = new YuntxUtil();
        }

        return mInstance;
    }


    /**
     * setupParamsAndLogin runs from the asynchronous onInitialized callback, while a failed init
     * goes straight to clearData with the retry message and no login is tried. If the SDK is
     * already initialized, login setup starts at once.
     */
    public void initYuntx(){
        if(!ECDevice.isInitialized()){
            ECDevice.initial(CustomApplication.mContext, new ECDevice.InitListener() {
                @Override
                public void onInitialized() {
                    LogUtil.i(TAG, "初始化云通讯IM成功！");
                    setupParamsAndLogin();

                }

                @Override
                public void onError(Exception exception) {
                    clearData("亲，登录失败，请重试");
                    LogUtil.i(TAG, "初始化云通讯IM失败！" + exception.getMessage());
                }
            });
        }else{
            setupParamsAndLogin();
        }
    }


    public void setupParamsAndLogin(){

           // Without a cached "WEBIM" user id no listener is registered and no login happens; only
           // a log line is written.
           if(ParentActivity.cache.getAsString("WEBIM") != null){
                params  = ECInitParams.createParams();
                params.setUserid(ParentActivity.cache.getAsString("WEBIM"));
                params.setAppKey("YOUR_YUNTX_APP_KEY");
                params.setToken("YOUR_YUNTX_APP_TOKEN");
                params.setAuthType(ECInitParams.LoginAuthType.NORMAL_AUTH);
                params.setMode(ECInitParams.LoginMode.FORCE_LOGIN);

                // Only onConnectState acts; onConnect and onDisconnect have empty bodies.
                ECDevice.setOnDeviceConnectListener(new ECDevice.OnECDeviceConnectListener() {
                    @Override
                    public void onConnect() {

                    }

                    @Override
                    public void onDisconnect(ECError error) {

                    }

                    @Override
                    public void onConnectState(ECDevice.ECConnectState state,ECError error) {
                        // Only CONNECT_FAILED and CONNECT_SUCCESS are handled, and other states
                        // pass through without effect.
                        if ( state == ECDevice.ECConnectState.CONNECT_FAILED){
                            // The error is read only on failure. Code 175004 leads to the server
                            // logout request and then the dialog, 171032 clears data directly with
                            // the retry message, and any other code is only logged.
                            if ( error.errorCode == 175004){
                                // 账号异地登录
                                showLogoutDialog();
                            }else if(error.errorCode == 171032){
                                LogUtil.i(TAG, "MainActivity连接状态失败");
                                clearData("亲，登录失败，请重试");
                            }else{
                                LogUtil.i(TAG, "MainActivity连接状态失败");
                            }
                        }else if(state == ECDevice.ECConnectState.CONNECT_SUCCESS){
                            // Success is reported to the listener with a null sender, the same
                            // value the offline path passes.
                            if(myListener != null){
                                myListener.onReciveMessage(null);
                            }
                            LogUtil.i(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~MainActivity账号登陆成功");
                        }
                    }
                });


                ECDevice.setOnChatReceiveListener(new OnChatReceiveListener() {
                    // Holds the offline message count most recently reported through
                    // onOfflineMessageCount.
                    private int usercount;


                    //单独处理在线消息
                    @Override
                    public void OnReceivedMessage(ECMessage msg) {
                        LogUtil.i(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~MainActivity获取在线消息");
                        // A null message is dropped before any type check.
                        if(msg == null){
                            return;
                        }
                        ECMessage.Type type = msg.getType();
                        LogUtil.i(TAG,"josn"+msg.getUserData());
                        // Each of the three handled types has a background and a foreground
                        // branch. In the background the owner is msg.getTo() and a status-bar
                        // notification is posted; in the foreground the owner is the cached
                        // "WEBIM" id, a sound plays and the listener gets the sender id. Types
                        // other than TXT, IMAGE and FILE are ignored.
                        if (type ==ECMessage.Type.TXT) {
                            if (isBackground(CustomApplication.mContext)) {
                                String user = msg.getTo();
                                String form = msg.getForm();
                                // The text comes from the body's string form: the
                                // "ECTextMessageBody:" prefix is removed, then the first and last
                                // characters are cut off. A remainder of n characters keeps n-2,
                                // and a remainder shorter than two characters makes substring
                                // throw.
                                String content = msg.getBody().toString().replace("ECTextMessageBody:", "");
                                content = content.substring(1,content.length()-1);
                                String userData = msg.getUserData();
                                // The last two arguments are the kind code and a length: 0 and 0
                                // for text, 1 and 0 for images, and 2 with the body's length for
                                // files.
                                ChatDbUtil.mainPageInsertOnLineMessage(user, form, content, userData,null,0,0);
                                // showNotify reads its totals from the database, so the insert
                                // must come first for this message to be counted.
                                showNotify(msg.getTo());
                            } else {
                                String user =  ParentActivity.cache.getAsString("WEBIM");
                                String form = msg.getForm();
                                String content = msg.getBody().toString().replace("ECTextMessageBody:", "");
                                content = content.substring(1,content.length()-1);
                                String msgDate = new SimpleDateFormat("yyyyMMdd HH:mm:ss",Locale.CHINA).format(msg.getMsgTime());
                                String userData = msg.getUserData();
                                ChatDbUtil.mainPageInsertOnLineMessage(user, form, content, userData, null, 0,0);
                                showSound();
                                if(myListener != null){
                                    myListener.onReciveMessage(form);
                                }
                            }
                        }else if(type == ECMessage.Type.IMAGE){
                            ECImageMessageBody msgBody = (ECImageMessageBody) msg.getBody();
                            String thumbnailFileUrl = msgBody.getThumbnailFileUrl();
                            String remoteUrl = msgBody.getRemoteUrl();
                            if (isBackground(CustomApplication.mContext)) {
                                String user = msg.getTo();
                                String form = msg.getForm();
                                String content = ((ECImageMessageBody) msg.getBody()).getFileName();
                                String msgDate = new SimpleDateFormat("yyyyMMdd HH:mm:ss",Locale.CHINA).format(msg.getMsgTime());
                                String userData = msg.getUserData();
                                // For images and files the user data is Base64-decoded before
                                // storage, while text messages store it unchanged. The image's
                                // remote URL, not its thumbnail, is what gets stored.
                                ChatDbUtil.mainPageInsertOnLineMessage(user, form, content, new String(Base64.decode(userData.getBytes(), Base64.DEFAULT)), remoteUrl,1,0);
                                showNotify(msg.getTo());
                            } else {
                                String user =  ParentActivity.cache.getAsString("WEBIM");
                                String form = msg.getForm();
                                String content = ((ECImageMessageBody)msg.getBody()).getFileName();
                                String msgDate = new SimpleDateFormat("yyyyMMdd HH:mm:ss",Locale.CHINA).format(msg.getMsgTime());
                                String userData = msg.getUserData();
                                ChatDbUtil.mainPageInsertOnLineMessage(user, form, content, new String(Base64.decode(userData.getBytes(), Base64.DEFAULT)), remoteUrl, 1,0);
                                showSound();
                                if(myListener != null){
                                    myListener.onReciveMessage(form);
                                }
                            }
                        }else if(type == ECMessage.Type.FILE){
                            ECFileMessageBody msgBody = (ECFileMessageBody) msg.getBody();
                            // Despite its name this holds the file's remote URL, which is stored
                            // as the link for kind 2.
                            String thumbnailFileUrl = msgBody.getRemoteUrl();
                            long length = msgBody.getLength();
                            if (isBackground(CustomApplication.mContext)) {
                                String user = msg.getTo();
                                String form = msg.getForm();
                                String content = msgBody.getFileName();
                                String userData = msg.getUserData();
                                ChatDbUtil.mainPageInsertOnLineMessage(user, form, content, new String(Base64.decode(userData.getBytes(), Base64.DEFAULT)), thumbnailFileUrl, 2,length);
                                showNotify(msg.getTo());
                            } else {
                                String user =  ParentActivity.cache.getAsString("WEBIM");
                                String form = msg.getForm();
                                String content = msgBody.getFileName();
                                String msgDate = new SimpleDateFormat("yyyyMMdd HH:mm:ss",Locale.CHINA).format(msg.getMsgTime());
                                String userData = msg.getUserData();
                                ChatDbUtil.mainPageInsertOnLineMessage(user, form, content, new String(Base64.decode(userData.getBytes(), Base64.DEFAULT)), thumbnailFileUrl, 2,length);
                                showSound();
                                if(myListener != null){
                                    myListener.onReciveMessage(form);
                                }
                            }
                        }
                    }

                    //统计离线消息数
                    @Override
                    public void onOfflineMessageCount(int count) {
                        // Overwritten on each report, so only the latest count is kept.
                        usercount = count;
                    }

                    @Override
                    public int onGetOfflineMessage() {
                        // The SDK receives -1 from every call.
                        return -1;
                    }

                    @Override
                    //处理离线消息
                    public void onReceiveOfflineMessage(List<ECMessage> msgs) {
                        LogUtil.i(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~MainActivity获取离线消息");
                        // Each offline message is stored with the cached "WEBIM" id as owner, and
                        // msg.getMsgTime() is passed as an extra argument, unlike on the online
                        // path. No notification is posted, whether or not the app is in the
                        // background.
                        for (int i=0;i<msgs.size();i++){
                            ECMessage msg = msgs.get(i);
                            LogUtil.i(TAG,"~~~~"+msg.getForm()+"..\n"+msg.getUserData());
                            ECMessage.Type type = msg.getType();
                            String user = ParentActivity.cache.getAsString("WEBIM");
                            String form = msg.getForm();
                            String msgDate = new SimpleDateFormat("yyyyMMdd HH:mm:ss",Locale.CHINA).format(msg.getMsgTime());
                            String userData = msg.getUserData();
                            if (type == ECMessage.Type.TXT){
                                // Offline text comes from getMessage() directly. Unlisted types
                                // fall back to trimming the body string the way online text does,
                                // and they store an empty link.
                                String content = ((ECTextMessageBody)msg.getBody()).getMessage();
                                ChatDbUtil.mainPageInsertOnLineMessage(user, form, content, userData, null, 0,0, msg.getMsgTime());
                            }else if(type == ECMessage.Type.IMAGE){
                                ECImageMessageBody imBody = (ECImageMessageBody) msg.getBody();
                                String thumbnailFileUrl = imBody.getThumbnailFileUrl();
                                String remoteUrl = imBody.getRemoteUrl();
                                ChatDbUtil.mainPageInsertOnLineMessage(user, form, imBody.getFileName(), new String(Base64.decode(userData.getBytes(), Base64.DEFAULT)), remoteUrl, 1,0, msg.getMsgTime());
                            }else if(type == ECMessage.Type.FILE){
                                ECFileMessageBody imBody = (ECFileMessageBody) msg.getBody();
                                String thumbnailFileUrl = imBody.getFileExt();
                                LogUtil.i(TAG, "~~~thumbnailFileUrl~" + thumbnailFileUrl);
                                String remoteUrl = imBody.getRemoteUrl();
                                String fileName = imBody.getFileName();
                                long length = imBody.getLength();
                                ChatDbUtil.mainPageInsertOnLineMessage(user, form, fileName, new String(Base64.decode(userData.getBytes(), Base64.DEFAULT)), remoteUrl, 2,length, msg.getMsgTime());
                            }else {
                                String content = msg.getBody().toString().replace("ECTextMessageBody:", "");
                                content = content.substring(1,content.length()-1);
                                ChatDbUtil.mainPageInsertOnLineMessage(user, form, content, userData, "", 0,0, msg.getMsgTime());
                            }
                            // The listener is called once per message with a null sender, so a
                            // batch of five messages gives five calls.
                            if(myListener != null){
                                myListener.onReciveMessage(null);
                            }
                        }

                        // Sound and vibration happen at most once per batch, after every message
                        // is stored.
                        if(msgs !=null && msgs.size()>0){
                            showSound();
                        }
                    }

                    //统计离线消息处理结束
                    @Override
                    public void onReceiveOfflineMessageCompletion() {
                        LogUtil.i(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~MainActivity离线消息拉取完成");
                    }

                    @Override
                    public void onServicePersonVersion(int version) {

                    }

                    @Override
                    public void onReceiveDeskMessage(ECMessage ecMessage) {

                    }

                    @Override
                    public void onSoftVersion(String s, int i) {

                    }

                    @Override
                    public void OnReceiveGroupNoticeMessage(ECGroupNoticeMessage ecGroupNoticeMessage) {

                    }

                    @Override
                    public void onReceiveMessageNotify(ECMessageNotify ecMessageNotify) {

                    }
                });

                if(params.validate()){
                    ECDevice.login(params);
                    SharedPreferences.Editor editor = loginPreferences.edit();
                     editor.putBoolean("LOGINFLAG", true);
                    editor.apply();
                }
           }else{
               LogUtil.i(TAG,"nooooooooo");
           }
    }

    /**
     * Compares the package of the top activity in the most recent task with the app's own package.
     * A null context, or a null or different package, counts as background. For example, with
     * another app's activity on top this returns true, so an incoming message raises a
     * notification instead of a sound.
     */
    private boolean isBackground(Context context) {
        if(context == null){
            return true;
        }

        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> mRunningProcess = mActivityManager.getRunningTasks(1);
        ActivityManager.RunningTaskInfo stackInfo =  mRunningProcess.get(0);
        String mRecentName = stackInfo.topActivity.getPackageName();
        if(mRecentName == null){
            return true;
        }
        if (!mRecentName.equals(CustomApplication.mContext.getPackageName())){
            return true;
        }
        return false;
    }
    /**
     *  显示通知
     */
    private  void showNotify(String userId) {

        // Both totals are read for userId from the database. For example, buyers 2 and num 5
        // produce a text saying that 2 buyers sent 5 messages.
        int num = ChatDbUtil.queryTotalNum(userId);
        int buyers = ChatDbUtil.queryBuyerTotalNum(userId);

        long when = System.currentTimeMillis();
        String title = "贸易通即时询盘";
        String message =  "有"+buyers+"个买家给您发来"+num+"条消息，请查看";

        Context context =CustomApplication.mContext;

        // Opens WelcomeActivity with the IMNOTIFY extra. SINGLE_TOP with CLEAR_TOP brings an
        // existing WelcomeActivity to the top instead of adding another.
        Intent notificationIntent = new Intent(context, WelcomeActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("IMNOTIFY",true);

        // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one
        // PendingIntent, and its extras are replaced by the latest ones.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.app);
        builder.setWhen(when);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setContentIntent(contentIntent);
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);


        Notification notification= builder.build();
        // The fixed id 1 makes each new notification replace the previous one, and auto-cancel
        // removes it when tapped.
        CustomApplication.mNotificationManager.notify(1, notification);
    }

    /**
     * Runs when the connection fails because the account signed in elsewhere. It asks the server
     * to log out the cached token. Whether that request succeeds or fails, it signs out of
     * IMLoginManager with the kick-out flag cleared and then calls clearData with the forced-login
     * message.
     */
    public void showLogoutDialog(){

        LogUtil.i(TAG, "账号异地登陆");

        // The user token is appended to LOGOUT_URL as "token".
        String logoutURL = StringUtil.LOGOUT_URL + "&token="
                + ParentActivity.cache.getAsString(ParentActivity.USERTOKEN);
        MyJsonObjectRequest logoutRequest = new MyJsonObjectRequest(logoutURL,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject siginJson) {
                        IMLoginManager.instance().setKickout(false);
                        IMLoginManager.instance().logOut();
                        // 更改UI 跳转到登陆界面
                        clearData("亲，您的账号已在异地强制登陆！");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                IMLoginManager.instance().setKickout(false);
                IMLoginManager.instance().logOut();
                // 跳转到登陆界面
                clearData("亲，您的账号已在异地强制登陆！");
            }
        });
        // Volley delivers one of the two callbacks later; this method returns as soon as the
        // request is queued.
        HelperVolley.getInstance().getRequestQueue().add(logoutRequest);
        logoutRequest.setTag("logout");
    }

    private void clearData(String msg){

        // Only one logout flow runs at a time. While a dialog is pending, further calls from init
        // errors, connection failures or the logout request return here without touching any data.
        if(simpleDialog != null){
            return;
        }

        try{
            // LOGINFLAG is cleared first, so it stays false even if a later step throws into the
            // catch below.
            SharedPreferences.Editor editor = loginPreferences.edit();
            editor.putBoolean("LOGINFLAG", false);
            editor.apply();

            // 清除掉用户信息
            if (ParentActivity.cache.getAsString("USERTOKEN") != null) {
                // Each cached key is removed only when a value is present. "WEBIM" is among them,
                // so setupParamsAndLogin will not log in again until that id is cached anew.
                ParentActivity.cache.remove("USERTOKEN");
            }
            // 过期时间
            if (ParentActivity.cache.getAsString("EXPIRETIME") != null) {
                ParentActivity.cache.remove("EXPIRETIME");
            }
            // MainPageObjectJson;
            if (ParentActivity.cache
                    .getAsString("MAINPAGEOBJECT") != null) {
                ParentActivity.cache
                        .remove("MAINPAGEOBJECT");
            }
            // 用户信息
            if (ParentActivity.cache
                    .getAsString("USERINFO") != null) {
                ParentActivity.cache
                        .remove("USERINFO");
            }
            // 企业信息
            if (ParentActivity.cache
                    .getAsString("COMPANYINFO") != null) {
                ParentActivity.cache
                        .remove("COMPANYINFO");
            }
            // 单品url
            if (ParentActivity.cache
                    .getAsString("MOBILEURL") != null) {
                ParentActivity.cache
                        .remove("MOBILEURL");
            }
            // LOGO url
            if (ParentActivity.cache
                    .getAsString("LOGOURL") != null) {
                ParentActivity.cache
                        .remove("LOGOURL");
            }
            // 7日流量
            if (ParentActivity.cache
                    .getAsString("WEEKTRAFFIC") != null) {
                ParentActivity.cache
                        .remove("WEEKTRAFFIC");
            }
            // 我的用户页
            if (ParentActivity.cache.getAsString("MYUSERPAGE") != null) {
                ParentActivity.cache.remove("MYUSERPAGE");
            }
            // 我的报表
            if (ParentActivity.cache.getAsString("REPORTOBJECT") != null) {
                ParentActivity.cache.remove("REPORTOBJECT");
            }
            // 用户列表
            if (ParentActivity.cache.getAsString("USERLIST") != null) {
                ParentActivity.cache.remove("USERLIST");
            }
            if (ParentActivity.cache.getAsString("WEEK") != null) {
                ParentActivity.cache.remove("WEEK");
            }
            // 询盘管理页
            if (ParentActivity.cache
                    .getAsString("INQUIRYUNREAD") != null) {
                ParentActivity.cache
                        .remove("INQUIRYUNREAD");
            }
            // 询盘管理今日询盘页
            if (ParentActivity.cache
                    .getAsString("INQUIRYTODAY") != null) {
                ParentActivity.cache
                        .remove("INQUIRYTODAY");
            }
            // 询盘管理所有询盘页
            if (ParentActivity.cache
                    .getAsString("INQUIRYTOTAL") != null) {
                ParentActivity.cache
                        .remove("INQUIRYTOTAL");
            }
            // 图片中心
            if (ParentActivity.cache
                    .getAsString("PICTRUECENTER") != null) {
                ParentActivity.cache
                        .remove("PICTRUECENTER");
            }
            //IM
            if (ParentActivity.cache.getAsString("WEBIM") != null) {
                ParentActivity.cache
                        .remove("WEBIM");
            }

            //推送
            int type = StringUtil.getPushChannel();
            // The push client reset depends on StringUtil.getPushChannel. The Xiaomi channel
            // clears notifications and unsets every alias MiPushClient reports, the other channel
            // clears notifications and sets the JPush alias to "0", and any other value skips push
            // cleanup.
            if(StringUtil.PUSH_CHANNEL_XIAOMI == type){
                MiPushClient.clearNotification(CustomApplication.mContext);

                List<String> alias = MiPushClient.getAllAlias(CustomApplication.mContext);

                if(alias.size() > 0){
                    for(String item : alias){
                        MiPushClient.unsetAlias(CustomApplication.mContext, item, null);
                    }
                }
            }else if(StringUtil.PUSH_CHANNEL_OTHER ==  type){
                JPushInterface.clearAllNotifications(CustomApplication.mContext);

                JPushInterface.setAlias(CustomApplication.mContext, "0", new TagAliasCallback() {
                    @Override
                    public void gotResult(int code, String alias, Set<String> tags) {
                        // Only a success code is logged; other results are ignored.
                        if(code == 0){
                            LogUtil.i("JPush","setAliaSuccess");
                        }
                    }
                });
            }

            LogUtil.i(TAG,"~~~~~~~~~~~~~~~~~~~~~~~~~~~~登出");

            // The editor variable is reused for the second preference file.
            editor = quitPreferences.edit();
            editor.putBoolean("QUIT",false);
            editor.apply();

            // Without an application context no dialog is built. The data above is already
            // cleared, and simpleDialog stays null, so later calls run again.
            if(CustomApplication.mContext == null){
                return;
            }

            Context context;

            // The topmost tracked activity is preferred as the dialog context, and the application
            // context is the fallback when the stack is empty.
            if(CustomApplication.sActivityStack.size()>0){
                context = CustomApplication.sActivityStack.get(CustomApplication.sActivityStack.size() - 1);
            }else{
                context = CustomApplication.mContext;
            }
            // Only the confirm callback has a body; the close, ignore and cancel callbacks do
            // nothing.
            simpleDialog = new SimpleDialog(context, "提示", msg,"确定", "",
                    View.GONE, View.VISIBLE, View.GONE, false, true,true) {

                @Override
                public void dialogsubmitclick() {
                    // Clearing simpleDialog here lets later clearData calls run again.
                    simpleDialog.dismiss();
                    simpleDialog = null;
                    // Finishes the tracked activities from the top down, then replaces the stack
                    // with an empty list and starts LoginActivity. NEW_TASK is set because the
                    // start uses the application context rather than an activity.
                    for (int j = CustomApplication.sActivityStack.size()-1;j>=0; j--) {
                        Activity activity = CustomApplication.sActivityStack.get(j);
                        LogUtil.i(TAG, activity.getClass().getSimpleName());
                        activity.finish();
                    }

                    CustomApplication.sActivityStack = new ArrayList<Activity>();
                    Intent intent = new Intent(CustomApplication.mContext,
                            LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    CustomApplication.mContext.startActivity(intent);
                }

                @Override
                public void dialogcloseimageclick() {

                }

                @Override
                public void dialogignoreclick() {

                }

                @Override
                public void dialogcancelclick() {

                }
            };
        }catch (Exception e){
            // Any exception skips the remaining steps, including the dialog, and is only logged by
            // its message.
            LogUtil.i(TAG,e.getMessage());
        }
    }

    /**
     * Fetched from the system on the first vibration and shared by every later call.
     */
    private static Vibrator mVibrator;
    private void showSound(){

        // Sound defaults to on. Vibration runs only when "ytxnodisturb" is true, which defaults to
        // false.
        // SettingActivity keeps both switches in "YTXSETTING".
        SharedPreferences ytxSetting = CustomApplication.mContext.getSharedPreferences("YTXSETTING", Context.MODE_PRIVATE);
        // The settings are read on every call, so a changed switch applies to the next message.
        Boolean isSound = ytxSetting.getBoolean("ytxsound", true);
        Boolean isNoDisturb = ytxSetting.getBoolean("ytxnodisturb",false);



        if(isSound){
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // A ringtone is looked up for the default notification sound on each call and played
            // once.
            Ringtone r = RingtoneManager.getRingtone(CustomApplication.mContext.getApplicationContext(), notification);
            r.play();
        }

        if(isNoDisturb){
            if(mVibrator == null){
                mVibrator = (Vibrator) CustomApplication.mContext.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
            }
            // Vibrates for 1000 ms, that is, one second per call.
            mVibrator.vibrate(1000);
        }

    }
}
