/*
 * Holds one row of the recent-session list as mutable fields. equals and hashCode use only flag
 * and sessionKey. So two rows with the same key under different flags are different sessions, and
 * rows that differ only in counts or latest message are equal.
 */
package com.brivazo.tt.imservice.entity;

import java.io.Serializable;

/**
 * 会话列表中的一行：对方、事件、最后一条消息、未读数与置顶/屏蔽/标记状态。
 * flag 为所属业务：10003 网站聊天，10006 Messenger/WhatsApp。
 */
public class RecentInfo implements Serializable {

    private String sessionKey;
    private int peerId;
    /**
     * Defaults to 1, a single chat, using the same 1 and 2 values as MessageEntity.getSessionType.
     */
    private int sessionType = 1;
    /**
     * A long here, while MessageEntity keeps eventid as an int.
     */
    private long eventid;
    /**
     * Defaults to 10003 like MessageEntity's flag, but as a primitive int it can't be null.
     */
    private int flag = 10003;
    private String nickname = "";
    private String email = "";
    private String phone = "";
    private int unReadCnt;
    private int shieldstatus;
    private int mark_id;
    private int ai_status;
    private boolean isTop;
    private int updateTime;
    private int latestMsgType;
    /**
     * Starts empty rather than null, like the other text fields of this row.
     */
    private String latestMsgData = "";
    private int latestMsgId;
    /**
     * These four start at -1, meaning nothing has been chosen yet.
     */
    private int canContact = -1;
    private int goodProduct = -1;
    private int canAccept = -1;
    private int b2bBuyer = -1;

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public int getPeerId() {
        return peerId;
    }

    public void setPeerId(int peerId) {
        this.peerId = peerId;
    }

    public int getSessionType() {
        return sessionType;
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }

    public long getEventid() {
        return eventid;
    }

    public void setEventid(long eventid) {
        this.eventid = eventid;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getUnReadCnt() {
        return unReadCnt;
    }

    public void setUnReadCnt(int unReadCnt) {
        this.unReadCnt = unReadCnt;
    }

    /** 1 已屏蔽 */
    public int getShieldstatus() {
        return shieldstatus;
    }

    public void setShieldstatus(int shieldstatus) {
        this.shieldstatus = shieldstatus;
    }

    /** 0 无标记，1..4 四种标记 */
    public int getMark_id() {
        return mark_id;
    }

    public void setMark_id(int mark_id) {
        this.mark_id = mark_id;
    }

    public int getAi_status() {
        return ai_status;
    }

    public void setAi_status(int ai_status) {
        this.ai_status = ai_status;
    }

    public boolean isTop() {
        return isTop;
    }

    public void setTop(boolean top) {
        isTop = top;
    }

    /** 秒 */
    public int getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(int updateTime) {
        this.updateTime = updateTime;
    }

    public int getLatestMsgType() {
        return latestMsgType;
    }

    public void setLatestMsgType(int latestMsgType) {
        this.latestMsgType = latestMsgType;
    }

    public String getLatestMsgData() {
        return latestMsgData;
    }

    public void setLatestMsgData(String latestMsgData) {
        this.latestMsgData = latestMsgData;
    }

    public int getLatestMsgId() {
        return latestMsgId;
    }

    public void setLatestMsgId(int latestMsgId) {
        this.latestMsgId = latestMsgId;
    }

    /** 以下四项：1 是，0 否，-1 未选 */
    public int getCanContact() {
        return canContact;
    }

    public void setCanContact(int canContact) {
        this.canContact = canContact;
    }

    public int getGoodProduct() {
        return goodProduct;
    }

    public void setGoodProduct(int goodProduct) {
        this.goodProduct = goodProduct;
    }

    public int getCanAccept() {
        return canAccept;
    }

    public void setCanAccept(int canAccept) {
        this.canAccept = canAccept;
    }

    public int getB2bBuyer() {
        return b2bBuyer;
    }

    public void setB2bBuyer(int b2bBuyer) {
        this.b2bBuyer = b2bBuyer;
    }

    /** 同一业务下会话键相同即为同一会话 */
    @Override
    public boolean equals(Object o) {
        // Identity is checked first, so a row with a null sessionKey still equals itself even
        // though the final test would fail for it.
        if (this == o) {
            return true;
        }
        if (!(o instanceof RecentInfo)) {
            return false;
        }
        RecentInfo other = (RecentInfo) o;
        // For example, keys "1_500_9" with flags 10003 and 10006 are unequal, and two distinct
        // rows with null keys are never equal.
        return flag == other.flag && sessionKey != null && sessionKey.equals(other.sessionKey);
    }

    @Override
    public int hashCode() {
        // A null key hashes as 0, so such a row hashes to its flag. Changing sessionKey or flag
        // while a row sits in a hash set or map strands it under the old hash.
        return (sessionKey == null ? 0 : sessionKey.hashCode()) * 31 + flag;
    }
}
