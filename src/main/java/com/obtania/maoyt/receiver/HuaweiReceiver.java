/*
 * Handles HMS push callbacks. A non-empty new token is stored in the shared application cache
 * under "device_token", and MainActivity.uploadDeviceInfo is then called with the user token read
 * from ParentActivity's cache. Token errors are only printed, and incoming messages are left to
 * the base class.
 */
package com.obtania.maoyt.receiver;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.obtania.maoyt.CustomApplication;
import com.obtania.maoyt.MainActivity;
import com.obtania.maoyt.ParentActivity;
import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

public class HuaweiReceiver extends HmsMessageService {
    private String TAG = "HuaweiReceiver";
    public final static int RECEIVE_PUSH_MSG = 0x100;
    public final static int RECEIVE_TOKEN_MSG = 0x101;
    public final static int RECEIVE_NOTIFY_CLICK_MSG = 0x102;
    public final static int RECEIVE_TAG_LBS_MSG = 0x103;

    @Override
    public void onNewToken(String token, Bundle bundle) {
        // A null or empty token is ignored, so the cache write and the upload happen only for a
        // real token.
        if (!TextUtils.isEmpty(token)) {
            CustomApplication.cache.put("device_token", token);
            Log.i("HUAWEI_TOKEN", "get token: " + token);
            MainActivity.uploadDeviceInfo(ParentActivity.cache.getAsString(ParentActivity.USERTOKEN));
        }
    }

    @Override
    public void onTokenError(Exception e, Bundle bundle) {
        e.printStackTrace();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Callback method called when a new message is received.
        super.onMessageReceived(message);
    }

    public void showPushMessage(final int id, final String msg) {
    }
}
