/*
 * Message server connection states, from requesting its addresses through connecting and
 * disconnection, plus a separate LOGIN_OTHER state.
 */
package com.brivazo.tt.imservice.event;

/**
 *  网络事件: socket 连接状态
 */
public enum  SocketEvent {
    NONE,
    // LOGIN_MESSAGE_SERVER
    REQING_MSG_SERVER_ADDRS,
    REQ_MSG_SERVER_ADDRS_FAILED,
    REQ_MSG_SERVER_ADDRS_SUCCESS,

    CONNECTING_MSG_SERVER,
    CONNECT_MSG_SERVER_SUCCESS,
    CONNECT_MSG_SERVER_FAILED,
    
    MSG_SERVER_DISCONNECTED,
    LOGIN_OTHER
}
