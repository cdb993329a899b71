/*
 * Holds one chat message as plain fields with getters and setters, and is the base that
 * ImageMessage and MixMessage copy field by field in their converting constructors. Three methods
 * derive data. getSessionType reads msgType. buildSessionKey combines that type with the peer id
 * and eventid and stores the result in sessionKey. getSendContent turns content into the UTF-8
 * bytes sent to the server.
 */
package com.brivazo.tt.DB.entity;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * 一条聊天消息（数据库 Message 表的一行）；各消息类型继承它。
 * displayType: 1 文本 2 图片 3 语音 4 图文混排 6 红包 7 系统 8 富文本 9 视频 11 新视频；
 * status: 1 发送中 2 失败 3 成功。
 */
public class MessageEntity implements Serializable {

    /**
     * Boxed, so it stays null on a freshly constructed message until a setter assigns it.
     */
    protected Long id;
    protected int msgId;
    protected int fromId;
    protected int toId;
    protected String content;
    protected int msgType;
    protected String sessionKey;
    protected int displayType;
    protected int status;
    /**
     * ImageMessage.buildForSend fills created and updated with whole seconds since the epoch, not
     * milliseconds.
     */
    protected int created;
    protected int updated;
    protected String fromusername;
    protected int eventid;
    /**
     * Defaults to 10003, the website chat value named in RecentInfo. Because it is an Integer,
     * setFlag(null) is accepted and getFlag then returns null.
     */
    protected Integer flag = 10003;
    protected String traContent;
    protected boolean isMsgDataTranslated;

    private boolean isGIfEmo;

    public MessageEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public int getFromId() {
        return fromId;
    }

    public void setFromId(int fromId) {
        this.fromId = fromId;
    }

    public int getToId() {
        return toId;
    }

    public void setToId(int toId) {
        this.toId = toId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public int getDisplayType() {
        return displayType;
    }

    public void setDisplayType(int displayType) {
        this.displayType = displayType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getCreated() {
        return created;
    }

    public void setCreated(int created) {
        this.created = created;
    }

    public int getUpdated() {
        return updated;
    }

    public void setUpdated(int updated) {
        this.updated = updated;
    }

    public String getFromusername() {
        return fromusername;
    }

    public void setFromusername(String fromusername) {
        this.fromusername = fromusername;
    }

    public int getEventid() {
        return eventid;
    }

    public void setEventid(int eventid) {
        this.eventid = eventid;
    }

    public Integer getFlag() {
        return flag;
    }

    public void setFlag(Integer flag) {
        this.flag = flag;
    }

    public String getTraContent() {
        return traContent;
    }

    public void setTraContent(String traContent) {
        this.traContent = traContent;
    }

    public boolean getIsMsgDataTranslated() {
        return isMsgDataTranslated;
    }

    public void setIsMsgDataTranslated(boolean isMsgDataTranslated) {
        this.isMsgDataTranslated = isMsgDataTranslated;
    }

    public boolean isGIfEmo() {
        return isGIfEmo;
    }

    public void setGIfEmo(boolean GIfEmo) {
        isGIfEmo = GIfEmo;
    }

    /** 单聊 1，群聊 2（msgType 17 及以上为群消息） */
    public int getSessionType() {
        // Any msgType from 17 up counts as a group, so 17 gives 2 and 1 gives 1. The threshold
        // matches the 17 that ImageMessage.buildForSend assigns for group peers.
        return msgType >= 17 ? 2 : 1;
    }

    /**
     * 会话键 "类型_对方id_事件id"。isSend 为 true 时对方是 toId，否则是 fromId。
     */
    public String buildSessionKey(boolean isSend) {
        // A sent message's peer is its recipient and a received one's peer is its sender, so both
        // directions of one conversation produce the same key. For example, msgType 17, toId 500,
        // eventid 9 and isSend true give "2_500_9".
        int peerId = isSend ? toId : fromId;
        // Also overwrites the sessionKey field, so calling this replaces any key set earlier
        // through setSessionKey.
        sessionKey = getSessionType() + "_" + peerId + "_" + eventid;
        return sessionKey;
    }

    /** 发往服务器的消息体 */
    public byte[] getSendContent() {
        try {
            // Null content yields an empty array rather than null; only the catch branch returns
            // null.
            return content == null ? new byte[0] : content.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
