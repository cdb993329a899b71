/*
 * Names one unread-count change for subscribers, which switch on the public event field.
 * IMMessageManager posts UNREAD_MSG_RECEIVED after saving each received message.
 */
package com.brivazo.tt.imservice.event;

/**
 * 未读数变化（IMUnreadMsgManager 发出）。
 */
public class UnreadEvent {

    public enum Event {
        /** 未读会话标为已读 */
        SESSION_READED_UNREAD_MSG,
        SESSION_READED_UNREAD_FB_MSG,
        /** 已读会话标回未读 */
        SESSION_UNREAD_READ_MSG,
        SESSION_UNREAD_READ_FB_MSG,
        /** 会话列表（含未读数）已更新 */
        UNREAD_MSG_LIST_OK,
        /** 收到新消息 */
        UNREAD_MSG_RECEIVED
    }

    public Event event;

    public UnreadEvent(Event event) {
        this.event = event;
    }
}
