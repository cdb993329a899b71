/*
 * Carries word that a push device token reached the server, with the appId (10003 or 10006) it was
 * reported under.
 */
package com.brivazo.tt.imservice.event;

/**
 * 推送相关：设备 token 已报给消息服务器。
 */
public class PushEvent {

    public enum Event {
        DEVICE_TOKEN_REPORTED
    }

    private final Event event;
    /** 10003 或 10006 */
    public final int appId;

    public PushEvent(Event event, int appId) {
        this.event = event;
        this.appId = appId;
    }

    public Event getEvent() {
        return event;
    }
}
