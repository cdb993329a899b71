/*
 * Turns a connectivity broadcast into one of two hook calls. It reads the mobile and Wi-Fi network
 * states from ConnectivityManager and calls isConnection() when either is connected, otherwise
 * noConnection(). Both hooks have empty bodies here and do nothing unless overridden.
 */
package com.obtania.maoyt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public  class ConnectionChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the system service there is no state to judge, so neither hook is called.
        if (connectivityManager == null) {
            return;
        }
        NetworkInfo mobNetInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A null NetworkInfo, for a network type the device lacks, counts as disconnected instead
        // of throwing.
        boolean isConnection = (mobNetInfo != null && mobNetInfo.isConnected())
                || (wifiNetInfo != null && wifiNetInfo.isConnected());
        if (isConnection) {
            isConnection();
        } else {
            noConnection();
        }
    }

    public void noConnection() {
    }

    public void isConnection() {
    }
}
