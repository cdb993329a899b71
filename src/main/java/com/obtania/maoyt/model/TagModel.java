/*
 * Inquiry tag as an id and name pair with plain getters and setters; it is Serializable so it can
 * be passed in an Intent or Bundle.
 */
package com.obtania.maoyt.model;

import java.io.Serializable;

/**
 * 询盘标签
 */
public class TagModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private int tagId;
    private String tagName;

    public int getTagId() {
        return tagId;
    }

    public void setTagId(int tagId) {
        this.tagId = tagId;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }
}
