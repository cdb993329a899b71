/*
 * Serializable wrapper whose message field holds the list of NoticeModel entries for a notice
 * list.
 */
package com.obtania.maoyt.model;

import java.io.Serializable;
import java.util.List;

public class NoticeListResponse implements Serializable {
    private List<NoticeModel> message;

    public List<NoticeModel> getMessage() {
        return message;
    }

    public void setMessage(List<NoticeModel> message) {
        this.message = message;
    }
}
