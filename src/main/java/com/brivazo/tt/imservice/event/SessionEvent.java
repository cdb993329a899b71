/*
 * Session event kinds: recent session list success, failure and several update variants, plus
 * top-setting and FB-prefixed kinds.
 */
package com.brivazo.tt.imservice.event;

public enum SessionEvent {
    //RecentSession
    /** 最近联系人列表请求成功 */
    RECENT_SESSION_LIST_SUCCESS,
    RECENT_SESSION_LIST_FAILURE,
    RECENT_SESSION_LIST_UPDATE,
    RECENT_SESSION_LIST_UPDATE_BY_NEWFRIEND,
    RECENT_SESSION_LIST_UPDATE_MSG,

    SET_SESSION_TOP,
    FB_RECENT_SESSION_LIST_SUCCESS,
    FB_RECENT_SESSION_LIST_UPDATE,
}
