/*
 * Wraps android.util.Log: info and debug output depend on the mutable static DEBUG flag, while
 * errors are always written.
 */
package com.obtania.maoyt.util;

import android.util.Log;

/**
 * 日志工具：消息可为 null（常传入 e.getMessage()）。
 */
public class LogUtil {

    public static boolean DEBUG = true;

    public static void i(String tag, String msg) {
        if (DEBUG) {
            // String.valueOf turns a null message into the literal text "null".
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
