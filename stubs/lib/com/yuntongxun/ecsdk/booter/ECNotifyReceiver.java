/*
 * Stand-in for the yuntongxun IM SDK's ECNotifyReceiver (served by no registry): the app's
 * receiver of the IM service's broadcasts (action ACTION_RECEIVE), turned into the callbacks below.
 */
package com.yuntongxun.ecsdk.booter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.im.ECMessageNotify;
import com.yuntongxun.ecsdk.im.group.ECGroupNoticeMessage;

public abstract class ECNotifyReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVE = "com.yuntongxun.ecsdk.RECEIVE";
    public static final String EXTRA_KIND = "ec_kind";
    public static final String EXTRA_PAYLOAD = "ec_payload";
    public static final String KIND_MESSAGE = "message";
    public static final String KIND_NOTIFY = "notify";
    public static final String KIND_GROUP_NOTICE = "group_notice";
    public static final String KIND_CALL = "call";
    public static final String KIND_CLICKED = "clicked";

    private Context context;

    public Context getContext() {
        return context;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        this.context = context;
        String kind = intent.getStringExtra(EXTRA_KIND);
        if (KIND_MESSAGE.equals(kind)) {
            onReceivedMessage(context, (ECMessage) intent.getParcelableExtra(EXTRA_PAYLOAD));
        } else if (KIND_NOTIFY.equals(kind)) {
            onReceiveMessageNotify(context, (ECMessageNotify) intent.getParcelableExtra(EXTRA_PAYLOAD));
        } else if (KIND_GROUP_NOTICE.equals(kind)) {
            onReceiveGroupNoticeMessage(context, (ECGroupNoticeMessage) intent.getSerializableExtra(EXTRA_PAYLOAD));
        } else if (KIND_CALL.equals(kind)) {
            onCallArrived(context, intent);
        } else if (KIND_CLICKED.equals(kind)) {
            onNotificationClicked(context, intent.getIntExtra("type", 0), intent.getStringExtra("content"));
        }
    }

    public abstract void onReceivedMessage(Context context, ECMessage msg);

    public abstract void onCallArrived(Context context, Intent intent);

    public abstract void onNotificationClicked(Context context, int notificationType, String content);

    public abstract void onReceiveMessageNotify(Context context, ECMessageNotify notify);

    public abstract void onReceiveGroupNoticeMessage(Context context, ECGroupNoticeMessage notice);
}
