/*
 * Decides, from two times in seconds, whether a time label goes between messages.
 */
package com.brivazo.tt.utils;

/**
 * 聊天时间。
 */
public class DateUtil {

    /** 相邻两条消息相隔超过 5 分钟（秒）时在中间显示时间 */
    public static boolean needDisplayTime(int lastTime, int nowTime) {
        return nowTime - lastTime > 5 * 60;
    }
}
