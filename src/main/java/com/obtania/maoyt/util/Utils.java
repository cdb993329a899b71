/*
 * Small static helpers: two independent click throttles with separate timestamps, a
 * thousands-separator formatter, expiry timestamps in epoch seconds, and a test for blank strings.
 */
package com.obtania.maoyt.util;

import java.text.DecimalFormat;

/**
 * 通用小工具：防重复点击、数字格式化、登录有效期。
 */
public class Utils {

    private static long lastDoubleClickTime;
    private static long lastClickTime;
    /** 登录的标准有效期：7 天 */
    private static final int STANDARD_SECONDS = 7 * 24 * 3600;
    /** 登录的最长有效期：30 天 */
    private static final int EXPIRE_SECONDS = 30 * 24 * 3600;

    /** 500 毫秒内的再次点击返回 true。 */
    public static synchronized boolean isFastDoubleClick() {
        long now = System.currentTimeMillis();
        long diff = now - lastDoubleClickTime;
        // A negative difference, which happens when the clock moves back, counts as a slow click
        // and resets the timestamp. A rejected click leaves the timestamp alone, so the window is
        // measured from the last accepted click.
        if (diff >= 0 && diff < 500) {
            return true;
        }
        lastDoubleClickTime = now;
        return false;
    }

    /** 1 秒内的再次点击返回 true。 */
    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        long diff = now - lastClickTime;
        // Works like isFastDoubleClick but with a 1000 ms window and its own timestamp, so the two
        // throttles never affect each other.
        if (diff >= 0 && diff < 1000) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /** 千分位格式：12345 → 12,345 */
    public static String FormatNumber(int number) {
        // The grouping separator follows the default locale, so it is not always a comma.
        return new DecimalFormat("#,###").format(number);
    }

    /** 按标准有效期算出的过期时间（秒）。 */
    public static int getStandardtime() {
        // Current epoch seconds, truncated to int, plus 604800 (7 × 24 × 3600).
        return (int) (System.currentTimeMillis() / 1000) + STANDARD_SECONDS;
    }

    /** 按最长有效期算出的过期时间（秒）。 */
    public static int getExpiretime() {
        // Current epoch seconds plus 2592000 (30 × 24 × 3600).
        return (int) (System.currentTimeMillis() / 1000) + EXPIRE_SECONDS;
    }

    public static boolean isNull(String s) {
        // Strings that contain only whitespace also count as null.
        return s == null || s.trim().length() == 0;
    }
}
