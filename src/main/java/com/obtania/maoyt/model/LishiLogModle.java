/*
 * Holds one entry of the web chat history list: the sender, the time of the last message, that
 * message, the sender's country and two flags. Every value is a string or the nested message, and
 * it is read through getters only.
 */
package com.obtania.maoyt.model;

/**
 * 网页聊天历史记录（webimlist 的一项）
 */
public class LishiLogModle {

    private String id;
    private String sendername;
    private String sendermail;
    private String lasttime;
    /**
     * Nested object for the last message; it stays null when the entry carries none.
     */
    private Message message;
    private String countryname;
    /**
     * Kept as a string like hasattachment, so its values are compared as text.
     */
    private String ismobile;
    private String hasattachment;

    public String getId() {
        return id;
    }

    public String getSendername() {
        return sendername;
    }

    public String getSendermail() {
        return sendermail;
    }

    public String getLasttime() {
        return lasttime;
    }

    public Message getMessage() {
        return message;
    }

    public String getCountryname() {
        return countryname;
    }

    public String getIsmobile() {
        return ismobile;
    }

    public String getHasattachment() {
        return hasattachment;
    }

    /** 最后一条消息：type 4 图片，6 文件，其他为文字 */
    public static class Message {
        private String type;
        private String content;

        public String getType() {
            return type;
        }

        public String getContent() {
            return content;
        }
    }
}
