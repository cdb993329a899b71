/*
 * Two constants, STARTTIME and ENDTIME, with no fields or behaviour.
 */
package com.brivazo.tt.imservice.event;

public enum OtherEvent{
    STARTTIME,
    ENDTIME
}
