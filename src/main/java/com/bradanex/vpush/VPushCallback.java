package com.bradanex.vpush;

import android.view.View;

/**
 * All AWSPush state events reach this callback through onPost, so onPost decides their thread.
 */
public interface VPushCallback {
    void onConnecting();//Connecting to the server

    void onConnected();//Have connected to the server

    void onDisconnected();//The server has been disconnected

    void onError(int errorType,String errorMsg);//Push error

    /**
     * onRemoveRunnable must cancel pending posts of the same runnable, or the push ticker keeps
     * running.
     */
    void onPost(Runnable runnable,int delayMs);//Post runnable to UI

    void onRemoveRunnable(Runnable runnable);

    void onSwitchCameraStart();//Start switching camera

    void onSwitchCameraEnd(boolean isFrontCamera, boolean isSuccess);//Camera switching completed

    /**
     * May return null; then the preset settings are used unchanged.
     */
    ConfigBean getConfig();

    void onLocalPreviewReady(View preview);

    void onTick(long milliseconds,String timeText);//Elapsed push time, e.g. "00:00:24"
}
