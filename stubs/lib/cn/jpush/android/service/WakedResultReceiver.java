/*
 * Stand-in for the JPush SDK (served by no registry): told when the app was woken by the push
 * service; the kind of wake comes in the "wake_type" extra.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WakedResultReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        onWake(context, intent.getIntExtra("wake_type", 0));
    }

    public void onWake(Context context, int wakeType) {
    }
}
