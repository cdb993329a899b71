/*
 * Mutable holder pairing an event kind with an untyped payload and flag.
 */
package com.brivazo.tt.imservice.event;

public class PriorityEvent {

    public enum Event {
        MSG_RECEIVED_MESSAGE;
    }

    public Event event;
    public Object object;
    public int flag;
}
