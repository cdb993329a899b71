/*
 * Handles JPush notification-open broadcasts by sending the user into WelcomeActivity. It first
 * parses the JSON extras string for inquiry_id and inquiry_type, leaving both empty when the
 * bundle, the string or valid JSON is missing. Then, only for the NOTIFICATION_OPENED action, it
 * picks one of three launch intents from those two values.
 */
package com.obtania.maoyt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.obtania.maoyt.WelcomeActivity;
import com.obtania.maoyt.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送点击通知栏
 */

public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String inquiryId = "";
        String inquiryType = "";
        // Parsing runs for every action, but its results are used only when the action is a
        // notification open.
        if (null != bundle) {
            if (intent.getExtras().getString("cn.jpush.android.EXTRA") != null) {
                String content = intent.getExtras().getString("cn.jpush.android.EXTRA");
                Log.e("PushMessageReceiver1",content+"   8888");
                JSONObject json = null;
                try {
                    json = new JSONObject(content);
                    if (json.has("inquiry_id")) {
                        // get(...).toString() accepts a numeric id as well as a string one, so 123
                        // becomes "123".
                        inquiryId = json.get("inquiry_id").toString();
                    }
                    if (json.has("inquiry_type")) {
                        inquiryType = json.getString("inquiry_type");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
            // An IM notification wins over an inquiry id. When inquiry_type equals
            // StringUtil.IMNOTIFY, only the IMNOTIFY flag is passed on.
            if (StringUtil.IMNOTIFY.equals(inquiryType)) {
                Intent intentnew = new Intent(context, WelcomeActivity.class);
                intentnew.putExtra("IMNOTIFY", true);
                intentnew.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentnew);
            } else if (!TextUtils.isEmpty(inquiryId)) {
                Intent intentnew = new Intent(context, WelcomeActivity.class);
                intentnew.putExtra("IID", inquiryId);
                intentnew.putExtra("isPush", "1");
                if (!TextUtils.isEmpty(inquiryType)) {
                    // An inquiry_type of "12" maps to lable 2, and any other non-empty type maps
                    // to 1. With no type, the lable extra is left out.
                    intentnew.putExtra("lable", inquiryType.equals("12") ? 2 : 1);
                }
                intentnew.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentnew);
            } else {
                // With neither an IM type nor an id, WelcomeActivity opens with no extras.
                Intent intentnew = new Intent(context, WelcomeActivity.class);
                intentnew.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentnew);
            }
        }
    }
}
