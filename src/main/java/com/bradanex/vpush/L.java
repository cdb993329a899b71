package com.bradanex.vpush;

import android.util.Log;

/**
 * Logging for the push classes.
 */
public class L {

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
