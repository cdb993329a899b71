/*
 * Turns Xiaomi push callbacks into app actions and records push settings. A notification click
 * reads the message's extra map and starts WelcomeActivity, or sometimes EnquiryDetailActivity,
 * with extras taken from either the nested "msg_data" JSON (chat or audio/video payloads) or the
 * inquiry_type/inquiry_id keys. Command results keep the registration id, alias, topic, accept
 * time and account in instance fields. A successful "register" command also stores the id in
 * CustomApplication.cache and calls MainActivity.uploadDeviceInfo with the user token from
 * ParentActivity.cache.
 */
package com.obtania.maoyt.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.obtania.maoyt.CustomApplication;
import com.obtania.maoyt.MainActivity;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.WelcomeActivity;
import com.obtania.maoyt.detailcontent.EnquiryDetailActivity;
import com.obtania.maoyt.util.LogUtil;
import com.obtania.maoyt.util.StringUtil;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class XiaomiReceiver extends PushMessageReceiver {
    private String TAG = "XiaomiReceiver";

    /**
     * Registration id, set only when a "register" command succeeds, from either onCommandResult or
     * onReceiveRegisterResult.
     */
    private String mRegId;
    private String mMessage;
    private String mTopic;
    private String mAlias;
    private String mUserAccount;
    private String mStartTime;
    private String mEndTime;
    private long mResultCode = -1;
    private String mReason;
    private String mCommand;

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        // Only the first non-empty value among topic, alias and user account is stored, in that
        // priority order, so at most one of the three fields changes per message.
        mMessage = message.getContent();
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        LogUtil.e(TAG, "onNotificationMessageClicked" + message.getExtra());
        mMessage = message.getContent();
        // Without an extra map there is nothing to route on, so the app opens plainly;
        // FLAG_ACTIVITY_NEW_TASK is required because a receiver context is not an Activity.
        if (message.getExtra() == null) {
            Intent intent6 = new Intent(context, WelcomeActivity.class);
            intent6.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent6);
            return;
        } else {
            // Empty-string defaults let the later equals and isEmpty checks run without null
            // checks, e.g. type.equals("12") below.
            String type = "";
            if (message.getExtra().containsKey("inquiry_type")) {
                type = message.getExtra().get("inquiry_type");
            }
            String id = "";
            if (message.getExtra().containsKey("inquiry_id")) {
                id = message.getExtra().get("inquiry_id");
            }
            JSONObject paramMap = null;
            try {
                // The whole extra map becomes a JSON object; "msg_data" holds a JSON document
                // stored as a string, so it is parsed a second time.
                paramMap = new JSONObject(message.getExtra());
                LogUtil.e(TAG, paramMap.toString() + "    ");
                if (paramMap.has("msg_data")) {
                    JSONObject msg_data = new JSONObject(paramMap.getString("msg_data"));
                    if (!msg_data.has("av_app_id")) {//即时通讯类离线信息
                        // Missing numeric keys fall back to 0 and a missing name to "?", so the
                        // launched activity always gets every extra.
                        int appid = 0;
                        if (msg_data.has("app_id")) {
                            appid = msg_data.getInt("app_id");
                        }
                        int eventid = 0;
                        if (msg_data.has("event_id")) {
                            eventid = msg_data.getInt("event_id");
                        }
                        int fromuser = 0;
                        if (msg_data.has("from_user_id")) {
                            fromuser = msg_data.getInt("from_user_id");
                        }
                        String fromusername = "?";
                        if (msg_data.has("from_user_name")) {
                            fromusername = msg_data.getString("from_user_name");
                        }

                        Intent intent = new Intent(context, WelcomeActivity.class);
                        // The "typevodice" extra tells WelcomeActivity which payload follows:
                        // "typetext" here, "typevodice" in the audio/video branch; returning skips
                        // the inquiry routing below.
                        intent.putExtra("typevodice", "typetext");
                        intent.putExtra("eventId", eventid);
                        intent.putExtra("toid", fromuser);
                        intent.putExtra("name", fromusername);
                        intent.putExtra("appid", appid);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        return;
                    } else {//音视频类离线推送
                        // The room id arrives as a string and is converted with Integer.valueOf
                        // below, so it must hold a decimal integer such as "1024".
                        String room_id = "0";
                        if (msg_data.has("room_id")) {
                            room_id = msg_data.getString("room_id");
                        }
                        //streamType 1：音频 2：视频
                        int streamType = 0;
                        if (msg_data.has("stream_type")) {
                            streamType = msg_data.getInt("stream_type");
                        }
                        // stream_type 2 gives true; 1 or a missing key (0) gives false.
                        boolean videoEnable = streamType == 2 ? true : false;
                        int eventid = 0;
                        if (msg_data.has("event_id")) {
                            eventid = msg_data.getInt("event_id");
                        }
                        // Unlike the other numbers, session type defaults to 1 rather than 0.
                        int sessiontype = 1;
                        if (msg_data.has("session_type")) {
                            sessiontype = msg_data.getInt("session_type");
                        }
                        int fromuser = 0;
                        if (msg_data.has("from_user_id")) {
                            fromuser = msg_data.getInt("from_user_id");
                        }
                        String fromuser_name = "?";
                        if (msg_data.has("from_user_name")) {
                            fromuser_name = msg_data.getString("from_user_name");
                        }
                        int appid = 0;
                        if (msg_data.has("app_id")) {
                            appid = msg_data.getInt("app_id");
                        }
                        Intent intent = new Intent(context, WelcomeActivity.class);
                        intent.putExtra("typevodice", "typevodice");
                        intent.putExtra("roomId", Integer.valueOf(room_id));
                        intent.putExtra("videoEnable", videoEnable);
                        intent.putExtra("eventId", eventid);
                        intent.putExtra("sessiontype", sessiontype);
                        intent.putExtra("toid", fromuser);
                        intent.putExtra("name", fromuser_name);
                        intent.putExtra("appid", appid);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        return;
                    }
                }
            } catch (JSONException e) {
                e.getMessage();
            }
            // Reached when msg_data is absent or unparseable: IMNOTIFY type sets the IMNOTIFY
            // flag, otherwise a non-empty id passes IID with lable 2 for type "12" and 1 for
            // anything else, otherwise the app opens with no extras.
            if (StringUtil.IMNOTIFY.equals(type)) {
                Intent intent5 = new Intent(context, WelcomeActivity.class);
                intent5.putExtra("IMNOTIFY", true);
                intent5.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent5);
            } else if (!TextUtils.isEmpty(id)) {
                Intent intent2 = new Intent(context, WelcomeActivity.class);
                intent2.putExtra("IID", id);
                intent2.putExtra("lable", type.equals("12") ? 2 : 1);
                intent2.putExtra("isPush", "1");
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent2);
            } else {
                LogUtil.e(TAG, "5555555555");
                Intent intent6 = new Intent(context, WelcomeActivity.class);
                intent6.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent6);
            }

        }

        // Runs after the launch above whenever the extra map is non-null and no msg_data branch
        // returned, so a second activity start follows; with inquiry_id present it opens
        // EnquiryDetailActivity directly, e.g. inquiry_type "12" gives lable 2.
        if (!message.getExtra().containsKey("inquiry_id")) {
            Intent intent5 = new Intent(context, WelcomeActivity.class);
            intent5.putExtra("IMNOTIFY", true);
            intent5.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent5);
        } else {
            Intent intent = new Intent(context, EnquiryDetailActivity.class);
            intent.putExtra("IID", message.getExtra().get("inquiry_id"));
            intent.putExtra("lable", "12".equals(message.getExtra().get("inquiry_type")) ? 2 : 1);
            intent.putExtra("isPush", "1");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        LogUtil.i(TAG, "onNotificationMessageArrived");
        mMessage = message.getContent();
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Missing or short argument lists yield null, e.g. "register" supplies only cmdArg1, while
        // "accept-time" supplies start and end as cmdArg1 and cmdArg2.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        LogUtil.i(TAG, "onCommandResult" + command + cmdArg1 + cmdArg2);
        if ("register".equals(command)) {
            // Result code 0 means success; any other code leaves every field unchanged.
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                // The id is cached before the upload call, and the upload receives the user token
                // read from ParentActivity.cache under USERTOKEN.
                CustomApplication.cache.put("xiaomi_token", mRegId);
                String useToken = ParentActivity.cache.getAsString(ParentActivity.USERTOKEN);
                MainActivity.uploadDeviceInfo(useToken);
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            // Unsetting an alias stores the returned argument in mAlias, just as setting it does.
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        } else if ("set-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                mUserAccount = cmdArg1;
            }
        }
    }


    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        LogUtil.i(TAG, "onReceiveRegisterResult");
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
            }
        }
    }

}
