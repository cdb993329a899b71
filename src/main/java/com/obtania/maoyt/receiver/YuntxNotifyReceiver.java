/*
 * Turns messages from the SDK's notify receiver into status-bar alerts by handing them to an
 * in-process service. Each callback builds an Intent for NotifyService that carries an operation
 * code, a message sub-type and the SDK object, then starts the service. The service checks the
 * operation code, then the sub-type. For sub-type 17, text messages are stored through ChatDbUtil,
 * stored counts are read back, and one summary notification is posted that opens WelcomeActivity.
 */
package com.obtania.maoyt.receiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.obtania.maoyt.CustomApplication;
import com.obtania.maoyt.R;
import com.obtania.maoyt.WelcomeActivity;
import com.obtania.maoyt.util.ChatDbUtil;
import com.obtania.maoyt.util.LogUtil;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.booter.ECNotifyReceiver;
import com.yuntongxun.ecsdk.im.ECMessageNotify;
import com.yuntongxun.ecsdk.im.group.ECGroupNoticeMessage;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class YuntxNotifyReceiver extends ECNotifyReceiver {

    private static final String TAG = YuntxNotifyReceiver.class.getSimpleName();

    /**
     * Extra keys shared by the receiver, which writes them, and NotifyService, which reads them
     * back; changing either string on one side only stops dispatch.
     */
    public static final String SERVICE_OPT_CODE = "service_opt_code";
    public static final String MESSAGE_SUB_TYPE = "message_type";

    /**
     * Operation code for message events; it must stay non-zero, because receiveImp treats 0 as "no
     * operation" and returns.
     */
    public static final int EVENT_TYPE_MESSAGE = 2;

    public Intent buildServiceAction(int opCode) {
        LogUtil.i(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~YuntxNotifyReceiver:buildServiceAction");
        Intent action = new Intent(getContext(), NotifyService.class);
        action.putExtra(SERVICE_OPT_CODE, opCode);
        return action;
    }

    /**
     * Layers the sub-type on top of the message operation code, so the service reads two levels:
     * SERVICE_OPT_CODE equal to 2, then MESSAGE_SUB_TYPE.
     */
    public Intent buildMessageServiceAction(int subType) {
        LogUtil.i(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~YuntxNotifyReceiver:buildMessageServiceAction");
        Intent action = buildServiceAction(EVENT_TYPE_MESSAGE);
        action.putExtra(MESSAGE_SUB_TYPE, subType);
        return action;
    }

    /**
     * 当前状态将消息推送至状态栏
     */
    @Override
    public void onReceivedMessage(Context context, ECMessage msg) {
        LogUtil.i(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~YuntxNotifyReceiver:onReceivedMessage");
        // Sub-type 17 is the only one dispatchOnReceiveMessage acts on; the SDK message is passed
        // as a Parcelable under "sdk_im_message".
        Intent intent = buildMessageServiceAction(17);
        intent.putExtra("sdk_im_message", msg);
        context.startService(intent);
    }

    /* (non-Javadoc)
     * @see com.yuntongxun.ecsdk.booter.ECNotifyReceiver#onCallArrived(android.content.Context, android.content.Intent)
     */
    @Override
    public void onCallArrived(Context context, Intent intent) {

    }

    /* (non-Javadoc)
     * @see com.yuntongxun.ecsdk.booter.ECNotifyReceiver#onNotificationClicked(android.content.Context, int, java.lang.String)
     */
    @Override
    public void onNotificationClicked(Context context, int notificationType, String content) {

    }


    @Override
    public void onReceiveMessageNotify(Context context, ECMessageNotify ntf) {
        LogUtil.i(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~YuntxNotifyReceiver:onReceiveMessageNotify");
        // Sub-type 20 matches no branch in dispatchOnReceiveMessage, so this intent reaches the
        // service but posts nothing.
        Intent intent = buildMessageServiceAction(20);
        intent.putExtra("sdk_im_message", ntf);
        context.startService(intent);
    }

    /**
     * Declared static so the system can create it without an outer receiver instance; it keeps no
     * state between start commands.
     */
    public static class NotifyService extends Service {

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        /**
         * 重写onStartCommand方法
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            LogUtil.i(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~YuntxNotifyReceiver:onStartCommand");
            receiveImp(intent);
            return super.onStartCommand(intent, flags, startId);
        }

        /**
         * 接收intent传来的数据
         */
        private void receiveImp(Intent intent) {
            // The system can deliver a null intent when it restarts a service.
            if (intent == null)
                return;
            /** 判断服务类型 */
            int option = intent.getIntExtra(SERVICE_OPT_CODE, 0);
            if (option == 0)
                return;
            if (EVENT_TYPE_MESSAGE == option) {
                dispatchOnReceiveMessage(intent);
            }
        }

        /**
         * 分发数据
         */
        private void dispatchOnReceiveMessage(Intent intent) {
            LogUtil.i(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~dispatchOnReceiveMessage");
            if (intent == null)
                return;
            // -1 is the default when the extra is missing and means there is nothing to dispatch.
            int type = intent.getIntExtra(MESSAGE_SUB_TYPE, -1);
            if (type == -1)
                return;
            if (17 == type) {
                LogUtil.i(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~YuntxNotifyReceiver获取在线消息");
                // 在线消息通知，可以考虑在通知栏显示
                ECMessage msg = intent.getParcelableExtra("sdk_im_message");
                // The message read from the extra is used without a null check, so an intent with
                // sub-type 17 but no "sdk_im_message" extra throws here.
                ECMessage.Type imType = msg.getType();
                if (imType == ECMessage.Type.TXT) {
                    final String userName = msg.getTo();
                    final String fromName = msg.getForm();
                    String content = msg.getBody().toString();
                    // The body's string form has the prefix removed, then its first and last
                    // characters dropped, so a remainder "abcde" becomes "bcd"; a remainder
                    // shorter than two characters makes substring throw.
                    content = content.replace("ECTextMessageBody:", "");
                    content = content.substring(1, content.length() - 1);

                    String msgTime = null;
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.CHINA);
                    msgTime = sdf.format(msg.getMsgTime());

                    // Only text messages are stored; image and file messages skip storage but
                    // still trigger the notification below using existing counts.
                    ChatDbUtil.mainPageInsertOnLineMessage(userName, fromName, content, msg.getUserData(), null, 0, 0L);
                } else if (imType == ECMessage.Type.IMAGE) {
                } else if (imType == ECMessage.Type.FILE) {
                }

                // Both counts are looked up by the message's recipient, so the text reflects all
                // stored messages, not just this one.
                int allNum = ChatDbUtil.queryTotalNum(msg.getTo());
                int buyerNum = ChatDbUtil.queryBuyerTotalNum(msg.getTo());
                String contentStr = "有" + buyerNum + "个买家给您发来" + allNum + "条消息，请查看";

                Intent notifyIntent = new Intent(NotifyService.this, WelcomeActivity.class);
                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notifyIntent.putExtra("IMNOTIFY", true);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its
                // extras instead of creating another per message.
                PendingIntent pitent = PendingIntent.getActivity(NotifyService.this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(NotifyService.this);
                builder.setAutoCancel(true);
                builder.setSmallIcon(R.drawable.app);
                builder.setWhen(System.currentTimeMillis());
                builder.setContentTitle("贸易通即时询盘");

                builder.setContentText(contentStr);
                builder.setContentIntent(pitent);

                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
                // The fixed id 1 makes each new message replace the previous notification, so only
                // the latest totals are visible.
                CustomApplication.mNotificationManager.notify(1, builder.build());
            }

        }
    }

    @Override
    public void onReceiveGroupNoticeMessage(Context context, ECGroupNoticeMessage groupNoticeMessage) {

    }

}
