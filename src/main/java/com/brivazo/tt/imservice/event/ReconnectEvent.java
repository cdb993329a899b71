/*
 * Four reconnect outcomes, NONE first, declared as plain enum constants.
 */
package com.brivazo.tt.imservice.event;

public enum ReconnectEvent{
    NONE,
    SUCCESS,
    DISABLE,
    CONNECT_SERVER_FAIL;
}
