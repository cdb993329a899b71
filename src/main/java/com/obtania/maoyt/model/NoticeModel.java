/*
 * Holds one notice from the list data. Only id and title have setters; title is filled in by the
 * page from the matching type name, so it stays null until then.
 */
package com.obtania.maoyt.model;

import java.io.Serializable;

/**
 * 通告消息：列表接口的一条（id、type、subject、pubtime），title 是页面按 type 查出的类型名。
 */
public class NoticeModel implements Serializable {
    private int id;
    private int type;
    private String subject;
    private String pubtime;
    private String title;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public String getSubject() {
        return subject;
    }

    public String getPubtime() {
        return pubtime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
