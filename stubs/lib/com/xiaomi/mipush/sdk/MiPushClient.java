/*
 * Stand-in for the Xiaomi MiPush SDK's MiPushClient (served by no registry). There is no push
 * service: the registration id, aliases and accept time are kept in preferences, each command's
 * result is broadcast to the app's PushMessageReceiver as the service would, and the deliver*
 * methods play the service's part for tests and the start command: a registration (its id comes
 * to onCommandResult "register") and a tap on a notification (onNotificationMessageClicked).
 */
package com.xiaomi.mipush.sdk;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MiPushClient {

    private static final String PREFS = "mipush_standin";

    private MiPushClient() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The registration id, or null before registration. */
    public static String getRegId(Context context) {
        return prefs(context).getString("regId", null);
    }

    public static void clearNotification(Context context) {
        ((NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    public static List<String> getAllAlias(Context context) {
        return new ArrayList<>(prefs(context).getStringSet("alias", new HashSet<>()));
    }

    public static void setAlias(Context context, String alias, String category) {
        Set<String> all = new HashSet<>(prefs(context).getStringSet("alias", new HashSet<>()));
        all.add(alias);
        prefs(context).edit().putStringSet("alias", all).apply();
        command(context, "set-alias", 0, alias, category);
    }

    public static void unsetAlias(Context context, String alias, String category) {
        Set<String> all = new HashSet<>(prefs(context).getStringSet("alias", new HashSet<>()));
        boolean had = all.remove(alias);
        prefs(context).edit().putStringSet("alias", all).apply();
        command(context, "unset-alias", had ? 0 : 1, alias, category);
    }

    /** Pushes show only from startHour:startMin to endHour:endMin each day. */
    public static void setAcceptTime(Context context, int startHour, int startMin, int endHour, int endMin, String category) {
        String start = String.format(java.util.Locale.ROOT, "%02d:%02d", startHour, startMin);
        String end = String.format(java.util.Locale.ROOT, "%02d:%02d", endHour, endMin);
        prefs(context).edit().putString("acceptStart", start).putString("acceptEnd", end).apply();
        command(context, "accept-time", 0, start, end);
    }

    /** The push service registered this device under the given id. */
    public static void deliverRegister(Context context, String regId) {
        prefs(context).edit().putString("regId", regId).apply();
        command(context, "register", 0, regId);
    }

    /** The user tapped a push with this content and these extras. */
    public static void deliverNotificationClicked(Context context, String content, Map<String, String> extra) {
        send(context, PushMessageReceiver.KIND_CLICKED, new MiPushMessage(content, null, null, null, extra));
    }

    private static void command(Context context, String command, long code, String... args) {
        send(context, PushMessageReceiver.KIND_COMMAND, new MiPushCommandMessage(command, Arrays.asList(args), code));
    }

    private static void send(Context context, String kind, Serializable payload) {
        Context app = context.getApplicationContext();
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_KIND, kind)
                .putExtra(PushMessageReceiver.EXTRA_PAYLOAD, payload));
    }
}
