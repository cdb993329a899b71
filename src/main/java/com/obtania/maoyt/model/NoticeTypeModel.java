/*
 * Pairs a notice type number with its display name; a notice's type is matched against this type
 * to find its title.
 */
package com.obtania.maoyt.model;

import java.io.Serializable;

/**
 * 通告消息类型：名称和类型编号（首页接口 message_type 的一项）。
 */
public class NoticeTypeModel implements Serializable {
    private String name;
    private int type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
