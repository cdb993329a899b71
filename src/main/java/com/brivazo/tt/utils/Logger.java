/*
 * Wraps Android Log with the simple class name as tag, and formats a message only when arguments
 * are passed.
 */
package com.brivazo.tt.utils;

import android.util.Log;

import java.util.Locale;

/**
 * 带类名标签的日志；消息可带 String.format 参数。
 */
public class Logger {

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(Class<?> cls) {
        return new Logger(cls.getSimpleName());
    }

    private static String format(String msg, Object... args) {
        if (msg == null) {
            return "null";
        }
        // Without arguments the text is logged as it is, so a stray "%" in it cannot break
        // formatting.
        if (args == null || args.length == 0) {
            return msg;
        }
        try {
            return String.format(Locale.ROOT, msg, args);
        } catch (Exception e) {
            return msg;
        }
    }

    public void d(String msg, Object... args) {
        Log.d(tag, format(msg, args));
    }

    public void w(String msg, Object... args) {
        Log.w(tag, format(msg, args));
    }

    public void e(String msg, Object... args) {
        Log.e(tag, format(msg, args));
    }
}
