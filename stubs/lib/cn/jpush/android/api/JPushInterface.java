/*
 * Stand-in for the JPush SDK's JPushInterface (served by no registry). There is no push service:
 * the settings the app makes (alias, stop/resume, silent and push times) are kept in preferences,
 * and deliverNotificationOpened() does what the SDK does when the user taps a push: it broadcasts
 * NOTIFICATION_OPENED with the push's extras (JSON) to this app. Tests and the start command call it.
 */
package cn.jpush.android.api;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import cn.jpush.android.data.JPushLocalNotification;

import java.util.HashSet;
import java.util.Set;

public final class JPushInterface {

    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    private static final String PREFS = "jpush_standin";
    private static final String CHANNEL = "jpush";

    private JPushInterface() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Sets the device's alias; the answer (0 = done) comes back on the main thread. */
    public static void setAlias(Context context, String alias, TagAliasCallback callback) {
        prefs(context).edit().putString("alias", alias).apply();
        if (null != callback) {
            new Handler(Looper.getMainLooper()).post(() -> callback.gotResult(0, alias, new HashSet<>()));
        }
    }

    public static void addLocalNotification(Context context, JPushLocalNotification notification) {
        if (isPushStopped(context)) return;
        Context app = context.getApplicationContext();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent opened = new Intent(ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName()).putExtra(EXTRA_EXTRA, "{}");
        PendingIntent pi = PendingIntent.getBroadcast(app, (int) notification.getBuilderId(), opened,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        CharSequence label = app.getApplicationInfo().loadLabel(app.getPackageManager());
        manager.notify((int) notification.getBuilderId(), new NotificationCompat.Builder(app, CHANNEL)
                .setSmallIcon(app.getApplicationInfo().icon)
                .setContentTitle(label)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build());
    }

    public static void clearAllNotifications(Context context) {
        ((NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /** Daily quiet hours, from startHour:startMinute to endHour:endMinute. */
    public static void setSilenceTime(Context context, int startHour, int startMinute, int endHour, int endMinute) {
        prefs(context).edit().putInt("silenceStart", startHour * 60 + startMinute)
                .putInt("silenceEnd", endHour * 60 + endMinute).apply();
    }

    /** The week days (0 = Sunday; null = every day) and hours pushes may show. */
    public static void setPushTime(Context context, Set<Integer> weekDays, int startHour, int endHour) {
        Set<String> days = null;
        if (null != weekDays) {
            days = new HashSet<>();
            for (Integer day : weekDays) days.add(String.valueOf(day));
        }
        prefs(context).edit().putStringSet("pushDays", days).putInt("pushStart", startHour)
                .putInt("pushEnd", endHour).apply();
    }

    public static void resumePush(Context context) {
        prefs(context).edit().putBoolean("stopped", false).apply();
    }

    public static void stopPush(Context context) {
        prefs(context).edit().putBoolean("stopped", true).apply();
    }

    public static boolean isPushStopped(Context context) {
        return prefs(context).getBoolean("stopped", false);
    }

    /**
     * The user tapped a push whose extras are the given JSON: broadcasts NOTIFICATION_OPENED to the
     * app, as the push service does. False (nothing sent) while push is stopped.
     */
    public static boolean deliverNotificationOpened(Context context, String extrasJson) {
        if (isPushStopped(context)) return false;
        Context app = context.getApplicationContext();
        app.sendBroadcast(new Intent(ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName())
                .putExtra(EXTRA_EXTRA, extrasJson));
        return true;
    }
}
