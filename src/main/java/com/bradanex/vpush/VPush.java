package com.bradanex.vpush;

import android.content.Context;
import android.view.Surface;
import android.view.View;

public interface VPush {
    /**
     * Error codes passed to VPushCallback.onError. AWSPush sends ERROR_UNKNOWN_NOT_SHOW for ERROR
     * or INVALID session states.
     */
    int ERROR_UNKNOWN_NOT_SHOW = -1;
    int ERROR_UNKNOWN = 0;
    int ERROR_TIMEOUT = 1;
    int ERROR_CANNOT_RESOLVE_SERVER = 2;
    int ERROR_EOF = 3;
    int ERROR_BUFFER_EXHAUSTED = 4;
    int ERROR_SOCKET_ERROR = 5;

    /**
     * Initialize the engine and callback
     * @param context context
     * @param callback Status callbacks during initialization
     */
    void init(Context context, VPushCallback callback);

    /**
     * Logout state and interface callback resource
     */
    void release();

    /**
     * Start push
     * @param serverUrl server address
     * @param key server stream key
     */
    void start(String serverUrl, String key);

    /**
     * Stop push
     */
    void stop();


    void switchCamera(boolean isFrontCamera);

    boolean isPushing();

    boolean isFrontCamera();

    /**
     * May return null; AWSPush always does.
     */
    Surface getCustomInputSource();

    View getLocalPreview();
}
