package com.obtania.maoyt.model;

/**
 * 确认询盘时的充值档位（POINT_LIST_URL 的 data.point[] 一项）：level 档位号，point 积分数，
 * enable 为 1 时可选。
 */
public class Point {
    private int level;
    private int point;
    private int enable;

    public int getLevel() {
        return level;
    }

    public int getPoint() {
        return point;
    }

    public int getEnable() {
        return enable;
    }
}
