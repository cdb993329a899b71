/*
 * Overrides the JPush wake-result callback only to delegate to WakedResultReceiver, adding
 * nothing.
 */
package com.obtania.maoyt.receiver;

import android.content.Context;

import cn.jpush.android.service.WakedResultReceiver;

public class MyWakedResultReceiver extends WakedResultReceiver {

    @Override
    public void onWake(Context context, int notificationId) {
        super.onWake(context, notificationId);
    }
}
