/*
 * Forwards push notifications that arrive as an ACTION_VIEW deep link to WelcomeActivity with
 * extras, then finishes itself. When the intent carries a msg_data JSON string, it builds either a
 * call launch (the payload has av_app_id) or a text-message launch. Without msg_data, or when that
 * JSON fails to parse, it routes by the URI's inquiry_type and inquiry_id query parameters. For
 * any other action it sets the welcome layout and stays open without forwarding.
 */
package com.obtania.maoyt.receiver;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.WelcomeActivity;
import com.obtania.maoyt.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiverActivity extends ParentActivity {
    private boolean flag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // layoutid is assigned before super.onCreate runs, so it is already set during
        // ParentActivity's onCreate.
        layoutid = R.layout.activity_welcome;
        super.onCreate(savedInstanceState);
        LogUtil.e("HuaweiReceiver1", "onCreate");
        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (uri != null) {
                String inquiryType = uri.getQueryParameter("inquiry_type");
                String inquiryID = uri.getQueryParameter("inquiry_id");
                // Label mapping: an inquiry_type of "12" gives 2, and anything else, including a
                // missing parameter, gives 1. For example, ?inquiry_type=5 gives 1.
                int inquirytype = "12".equals(uri.getQueryParameter("inquiry_type")) ? 2 : 1;
                LogUtil.e("HuaweiReceiver448", intent.getStringExtra("msg_data"));
                // A msg_data extra takes priority over the query parameters. Both successful
                // branches return, so the query routing below runs only without msg_data or after
                // a JSONException.
                if (intent.hasExtra("msg_data")) {
                    String jsonString = intent.getStringExtra("msg_data");
                    JSONObject json = null;
                    try {
                        json = new JSONObject(jsonString);
                        // The presence of av_app_id alone marks a call. Missing fields fall back
                        // to defaults: room "0", stream 0, event 0, session type 1, sender 0 and
                        // name "?".
                        if (json.has("av_app_id")) {
                            // audio/video call
                            String room_id = json.has("room_id") ? json.getString("room_id") : "0";
                            int stream_type = json.has("stream_type") ? json.getInt("stream_type") : 0;
                            // Only stream_type 2 enables video. A value of 1, or a missing field
                            // that defaults to 0, gives an audio-only call.
                            boolean video_enable = stream_type == 2 ? true : false;
                            int eventId = json.has("event_id") ? json.getInt("event_id") : 0;
                            int session_type = json.has("session_type") ? json.getInt("session_type") : 1;
                            int from_userid = json.has("from_user_id") ? json.getInt("from_user_id") : 0;
                            String from_user_name = json.has("from_user_name") ? json.getString("from_user_name") : "?";
                            int id = json.has("app_id") ? json.getInt("app_id") : 0;
                            Intent intentnew = new Intent(this, WelcomeActivity.class);
                            intentnew.putExtra("typevodice", "typevodice");
                            // room_id is read as a string and passed on as an Integer, so "42"
                            // becomes 42.
                            intentnew.putExtra("roomId", Integer.valueOf(room_id));
                            intentnew.putExtra("videoEnable", video_enable);
                            intentnew.putExtra("eventId", eventId);
                            intentnew.putExtra("sessiontype", session_type);
                            intentnew.putExtra("toid", from_userid);
                            intentnew.putExtra("name", from_user_name);
                            intentnew.putExtra("appid", id);
                            intentnew.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intentnew);
                            // finish() removes this pass-through activity so Back does not return
                            // to it, and return skips the query-parameter routing.
                            finish();
                            return;
                        } else {
                            // Any other msg_data payload is treated as a text message, marked by
                            // typevodice "typetext". It carries only the sender, event and app
                            // ids.
                            int id = json.has("app_id") ? json.getInt("app_id") : 0;
                            int eventId = json.has("event_id") ? json.getInt("event_id") : 0;
                            int from_userid = json.has("from_user_id") ? json.getInt("from_user_id") : 0;
                            String from_user_name = json.has("from_user_name") ? json.getString("from_user_name") : "?";
                            Intent intentnew = new Intent(this, WelcomeActivity.class);
                            intentnew.putExtra("typevodice", "typetext");
                            intentnew.putExtra("eventId", eventId);
                            intentnew.putExtra("toid", from_userid);
                            intentnew.putExtra("name", from_user_name);
                            intentnew.putExtra("appid", id);
                            intentnew.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intentnew);
                            finish();
                            LogUtil.e("HuaweiReceiver4410", "finish");
                            return;
                        }
                    } catch (JSONException e) {
                        // When parsing fails, or a field read throws before startActivity, control
                        // falls through to the query-parameter routing below.
                        e.getMessage();
                    }
                }
                // no usable message data: route by query parameters
                if ("imnotify".equals(inquiryType)) {
                    Intent intentnew = new Intent(this, WelcomeActivity.class);
                    intentnew.putExtra("IMNOTIFY", true);
                    intentnew.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentnew);
                    finish();
                } else if (!TextUtils.isEmpty(inquiryID)) {
                    Intent intentnew = new Intent(this, WelcomeActivity.class);
                    intentnew.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intentnew.putExtra("IID", inquiryID);
                    intentnew.putExtra("lable", inquirytype);
                    intentnew.putExtra("isPush", "1");
                    startActivity(intentnew);
                    finish();
                } else {
                    LogUtil.e("HuaweiReceiver5", "WelcomeActivity");
                    Intent intentnew = new Intent(this, WelcomeActivity.class);
                    intentnew.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentnew);
                    finish();
                }
            } else {
                // An ACTION_VIEW intent without a data URI still forwards to WelcomeActivity, with
                // no extras.
                Intent intentnew = new Intent(this, WelcomeActivity.class);
                intentnew.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentnew);
                finish();
            }
        }
    }

}
