/*
 * Posts a system notification for an incoming chat message, but only while the app's main process
 * is not in the foreground. PushNotify checks the message, the "notification" switch in the
 * "ECHAT-SET" preferences and the session type, and plays the default notification sound. It then
 * turns the display type into preview text and passes everything to doNotification. doNotification
 * builds the notification, picks the screen opened on tap from the entity's flag, and posts it
 * under an id that cycles through 1 to 20. The static pushId and notifyTime are shared by every
 * call.
 */
package com.obtania.maoyt.util;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.obtania.maoyt.CustomApplication;
import com.obtania.maoyt.MainActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.echat.ui.EChatActivity;
import com.obtania.maoyt.echat.ui.MessengerChatActivity;
import com.obtania.maoyt.mainpagefregment.FragmentChat;
import com.brivazo.tt.DB.entity.MessageEntity;

import java.util.List;

public class ChatPush {
    /**
     * Millisecond time of the latest sound or post; both PushNotify and doNotification overwrite
     * it.
     */
    private static long notifyTime;
    // 震动
    private static Vibrator mVibrator;
    /**
     * Base for both the notification id and the PendingIntent request code. Because pushId stays
     * in 1..20, the request code pushId % 20 + 1 always equals the id posted, so each visible
     * notification keeps its own PendingIntent.
     */
    private static int pushId = 1;
    private static int pushNum = 0;

    public static void PushNotify(MessageEntity entity, Context mContext) {
        // isBackgroundM also returns false when the process is not found or the lookup throws, so
        // in those cases nothing is shown.
        if (!isBackgroundM(mContext)) {//处于前台直接返回即可
            return;
        }
        if (entity == null) {
            return;
        }
        // The switch defaults to true, so notifications are on when the key has never been saved.
        if (!mContext.getSharedPreferences("ECHAT-SET", Context.MODE_PRIVATE).getBoolean("notification", true)) {
            return;// 消息提示音设置中关闭了新消息通知
        }

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(mContext.getApplicationContext(), notification);
        // The sound plays before the session-type and display-type checks, so it also plays for
        // messages that are dropped or rejected below.
        r.play();
        notifyTime = System.currentTimeMillis();

        int sessionType = entity.getSessionType();
        // Only one-to-one (1) and group (2) sessions go on to build a notification.
        switch (sessionType) {
            case 2: // 群聊
            case 1: // 单聊
                break;
            default:
                return;
        }

        String messageEntityContent = "";
        int displayType = entity.getDisplayType();
        // Display types 1, 4, 7 and 9 show the text. 2 is a photo, 3 is audio, 8 and 10 are files,
        // 11 is a video, and 6 is an inquiry red packet.
        switch (displayType) {
            case 1:
            case 4:
            case 7:
            case 9:
                messageEntityContent = entity.getContent();
                break;
            case 11:
                messageEntityContent = "[Video]";
                break;
            case 2:
                messageEntityContent = "[Photo]";
                break;
            case 3:
                messageEntityContent = "[Audio]";
                break;
            case 8:
            case 10:
                messageEntityContent = "[File]";
                break;
            case 6:
                messageEntityContent = "[询盘红包]";    //此处应该显示询盘红包
                break;
            // This exception is not caught here and reaches the caller after the sound has already
            // played.
            default:
                throw new IllegalArgumentException(
                        "displaytype is illegal,cause by #displaytype#" + displayType);
        }

        switch (sessionType) {
            case 1:
                doNotification(mContext, messageEntityContent, entity.getFromusername(), false, entity);

                break;
            case 2:
                // A group message from "ann" with display type 2 shows as "ann(Group): [Photo]".
                doNotification(mContext, messageEntityContent, entity.getFromusername() + "(Group)", false, entity);
                break;
        }
    }

    /**
     * Any exception is caught and printed, so a failed post never reaches the caller. entity is
     * read only when isEventid is false.
     */
    public static void doNotification(Context mContext, String content, String from, boolean isEventid, MessageEntity entity) {
        try {
            notifyTime = System.currentTimeMillis();
            NotificationManager nm = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                // The channel with id "1" is created on every call. Registering an existing id
                // again is allowed and does not duplicate the channel.
                NotificationChannel channel = new NotificationChannel("1", "Channel1", NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.setShowBadge(true);
                channel.enableVibration(true);

                //最后在notificationmanager中创建该通知渠道
                nm.createNotificationChannel(channel);
                mBuilder = new NotificationCompat.Builder(mContext, "1");

            } else {
                mBuilder = new NotificationCompat.Builder(mContext);
            }
            Intent mIntent;
            if (isEventid) {
                // For event notifications the intent names only the package, with no target
                // activity and no extras.
                mIntent = new Intent();
                mIntent.setPackage("com.obtania.maoyt");
            } else {
                // Flag 10003 opens EChatActivity and flag 10006 opens MessengerChatActivity, each
                // with the session key and sender. Any other flag opens MainActivity.
                if (entity.getFlag() == 10003) {
                    mIntent = new Intent(mContext, EChatActivity.class);
                    mIntent.putExtra("chat_session_key", entity.getSessionKey());
                    mIntent.putExtra("PeerId", String.valueOf(entity.getFromId()));
                    mIntent.putExtra("Eventid", String.valueOf(entity.getEventid()));
                    mIntent.putExtra("EMAIL", entity.getFromusername());
                    mIntent.putExtra("NoReadNum", 1);
                } else if (entity.getFlag() == 10006) {
                    mIntent = new Intent(mContext, MessengerChatActivity.class);
                    mIntent.putExtra("chat_session_key", entity.getSessionKey());
                    mIntent.putExtra("PeerId", String.valueOf(entity.getFromId()));
                    mIntent.putExtra("Eventid", String.valueOf(entity.getEventid()));
                    mIntent.putExtra("EMAIL", entity.getFromusername());
                    mIntent.putExtra("NoReadNum", 1);
                    mIntent.putExtra("flag", 10006);
                    mIntent.putExtra("markId", FragmentChat.Mark.NO_MARK.mark);
                } else {
                    mIntent = new Intent(mContext, MainActivity.class);
                    // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of
                    // stacking a new one. There the "flag" extra is the String "NOTIFICATION",
                    // while the 10006 branch puts an int.
                    mIntent.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    mIntent.putExtra("flag", "NOTIFICATION");
                }
            }
            PendingIntent mPendingIntent;         //判断手机版本，判断是否是31及以上版本的
            // From API 31 on, a PendingIntent must state whether it is mutable, so FLAG_IMMUTABLE
            // is added. FLAG_UPDATE_CURRENT replaces the extras of an earlier intent that used the
            // same request code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mPendingIntent = PendingIntent.getActivity(mContext, pushId % 20 + 1, mIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                mPendingIntent = PendingIntent.getActivity(mContext, pushId % 20 + 1, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            }
            mBuilder.setContentTitle("贸易通")
                    .setContentIntent(mPendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentText(from + ": " + content)
                    .setSmallIcon(R.drawable.app);
            Notification myNotify = mBuilder.build();
            // Auto-cancel removes the notification once the user taps it.
            myNotify.flags |= Notification.FLAG_AUTO_CANCEL;
            // When pushId is 20, all earlier notifications are cleared and the id wraps to 1.
            // Trace: pushId 19 posts id 20, and the next call (pushId 20) clears all and posts id
            // 1.
            if (pushId == 20) {
                nm.cancelAll();
                pushId = 0;
            }
            pushId++;

            nm.notify(pushId, myNotify);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Treats a null context as background. It compares the package of the top activity in the
     * newest task with the application's package, and any exception, such as an empty task list,
     * counts as background.
     */
    private static boolean isBackground(Context context) {
        if (context == null) {
            return true;
        }
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
            ComponentName componentInfo = runningTaskInfos.get(0).topActivity;
            if (!componentInfo.getPackageName().equals(CustomApplication.mContext.getPackageName())) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.getMessage();
            return true;
        }
    }

    /**
     * Finds the running process whose name equals the package name, so ":suffix" processes never
     * match. That process is background unless its importance is IMPORTANCE_FOREGROUND.
     */
    public static boolean isBackgroundM(Context context) {

        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(context.getPackageName())) {
                    Log.i(context.getPackageName(), "此appimportace =" + appProcess.importance + ",context.getClass().getName()=" + context.getClass().getName());
                    if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        Log.e("eeeeeeeeeeee", "处于后台" + appProcess.processName);
                        return true;
                    } else {
                        Log.e("eeeeeeeeeeee", "处于前台" + appProcess.processName);
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when no process matches or an exception is caught, for example a null process
        // list. The app is then reported as foreground.
        return false;
    }
}
