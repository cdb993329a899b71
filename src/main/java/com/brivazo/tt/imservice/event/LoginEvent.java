package com.brivazo.tt.imservice.event;

/**
 * 登录过程的事件（IMLoginManager 发出）。
 */
public enum LoginEvent {
    /** 已在登录中或已登录，未重新连接 */
    LOGINING,
    /** 网站聊天账号登录成功 */
    LOGIN_OK,
    /** 用本地缓存的身份恢复（断线重连成功） */
    LOCAL_LOGIN_SUCCESS,
    /** 连接或服务器内部错误 */
    LOGIN_INNER_FAILED,
    /** 账号或密码错误 */
    LOGIN_AUTH_FAILED,
    /** 没有即时通讯账号 */
    LOGIN_NO_USER,
    /** 请继续登录 Messenger 账号 */
    LOGIN_FB,
    /** Messenger 账号登录成功 */
    FB_LOGIN_OK,
    LOGIN_OUT
}
