package com.obtania.maoyt.webrtc.utils;

import com.obtania.maoyt.util.StringUtil;

/**
 * Settings of the audio and video calls.
 */
public class Utils {

    /** Signalling address of the calls, on the same machine as the backend. */
    public static String wssUrl = StringUtil.BASE.replaceFirst("^http", "ws") + "webrtc";

    private Utils() {
    }
}
