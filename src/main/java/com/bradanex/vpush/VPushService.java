/*
 * Base foreground service that keeps a push running. onCreate posts a notification and enters the
 * foreground, and onDestroy leaves the foreground and removes that notification. Subclasses supply
 * only the small icon and the string resource used as the title, so the notification is built the
 * same way for every push backend.
 */
package com.bradanex.vpush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public abstract class VPushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // A new plain Binder is returned on each bind. It carries no methods, so binders are
        // useful only to keep the service bound.
        IBinder binder = new Binder();
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The fixed id 10 ties this notification to the stopForeground(true) call in onDestroy,
        // which removes it again.
        startForeground(10, createNotification());
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification that was posted in onCreate.
        stopForeground(true);
        super.onDestroy();
    }


    private Notification createNotification() {
        // The same channel id is used on every API level. Before Android O the builder still takes
        // the id, but the channel is not created.
        String channelId = "VPush_channel_id_01";
        String channelName = "VPush";
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        //Create a new notification bar channel and set the notification message level
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            // The channel uses low importance, so the ongoing notification stays quiet.
            NotificationChannel channel = new NotificationChannel(channelId, channelName , NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("VPush");
            //Disable the notification light and vibration
            channel.enableLights(false);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }
        //Create a notification bar

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,channelId);
        builder.setSmallIcon(getIcon());
        // getContent() must return a string resource id, not text, because it is resolved through
        // getResources().getString.
        builder.setContentTitle(getResources().getString(getContent()));
        builder.setWhen(System.currentTimeMillis());

        return builder.build();
    }

    /**
     * String resource id for the notification title.
     */
    protected abstract int getContent();

    /**
     * Drawable or mipmap resource id for the small icon.
     */
    protected abstract int getIcon() ;
}
