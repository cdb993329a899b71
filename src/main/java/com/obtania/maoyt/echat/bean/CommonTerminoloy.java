package com.obtania.maoyt.echat.bean;

/**
 * One canned reply of the chat: type 0 is the offline auto reply, 1 a common phrase, 2 the online
 * auto reply. The id is the one the chat server gave it.
 */
public class CommonTerminoloy {
    private int id;
    private String content;
    private int type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
