/*
 * Stand-in for the Huawei HMS push SDK's HmsMessageService (served by no registry). The app
 * declares a subclass for the action MESSAGING_EVENT; the push service hands it new tokens and
 * data messages. With no push service here, the deliver* methods play its part for tests and the
 * start command: deliverNewToken() runs the app's service with a token, and
 * deliverNotificationClick() opens what a tapped notification opens (ACTION_VIEW on the push's
 * intent URI, its "msg_data" extra).
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import java.util.List;

public class HmsMessageService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.huawei.push.action.MESSAGING_EVENT";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token, Bundle bundle) {
    }

    public void onTokenError(Exception e, Bundle bundle) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    private void attach(Context context) {
        attachBaseContext(context);
    }

    /** The app's HmsMessageService, ready to be called, or null when the app declares none. */
    private static HmsMessageService appService(Context context) {
        Context app = context.getApplicationContext();
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent(ACTION_MESSAGING_EVENT).setPackage(app.getPackageName()), 0);
        if (null == found || found.isEmpty()) return null;
        try {
            HmsMessageService service = (HmsMessageService) Class.forName(found.get(0).serviceInfo.name)
                    .getDeclaredConstructor().newInstance();
            service.attach(app);
            return service;
        } catch (Exception e) {
            return null;
        }
    }

    /** The push service gave this device a token. False when the app declares no service. */
    public static boolean deliverNewToken(Context context, String token) {
        HmsMessageService service = appService(context);
        if (null == service) return false;
        service.onNewToken(token, new Bundle());
        return true;
    }

    /** A data message arrived. False when the app declares no service. */
    public static boolean deliverMessage(Context context, String data) {
        HmsMessageService service = appService(context);
        if (null == service) return false;
        service.onMessageReceived(new RemoteMessage(data));
        return true;
    }

    /** The user tapped a notification whose intent is this URI (and "msg_data" extra, if any). */
    public static void deliverNotificationClick(Context context, Uri data, String msgData) {
        Context app = context.getApplicationContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, data).setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (null != msgData) intent.putExtra("msg_data", msgData);
        app.startActivity(intent);
    }
}
