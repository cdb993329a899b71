/*
 * Mutable carrier of public fields: a session key, peer details, counters, ids and a MessageEntity
 * list.
 */
package com.brivazo.tt.imservice.event;

import com.brivazo.tt.DB.entity.MessageEntity;

import java.util.List;

public class RefreshHistoryMsgEvent {

    public int eventId;
    public int pullTimes;
    public int lastMsgId;
    public int flag;
    public String sessionKey;
    public int peerId;
    public int peerType;
    /**
     * Null until a sender assigns a list.
     */
    public List<MessageEntity> listMsg;
    public int count;
}
