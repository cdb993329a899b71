/*
 * Mutable event: an Event kind plus optional text and an untyped search result, all public.
 */
package com.brivazo.tt.imservice.event;

public class UserInfoEvent {

    public enum Event {
        /** 最基本的用户信息已经加载完毕 */
        USER_INFO_OK,
        USER_INFO_UPDATE,

        // 搜索用户，添加好友，删除好友
        /** 搜索用户成功 */
        SEARCH_USER_OK,
        /** 搜索用户失败 */
        SEARCH_USER_FAIL,
        /** 申请添加好友成功 */
        APPLY_ADD_FRIEND_OK,
        /** 申请添加好友失败 */
        APPLY_ADD_FRIEND_FAIL,
        /** 通过/拒绝好友请求成功 */
        ADD_FRIENG_VERIFY_OK,
        /** 通过/拒绝好友请求失败 */
        ADD_FRIENG_VERIFY_FAIL,
        /** 删除好友成功 */
        DEL_FRIEND_OK,
        /** 删除好友失败 */
        DEL_FRIEND_FAIL,
        /** 用户信息获取成功 */
        GET_USERINFO_OK,
        /** 用户信息获取失败 */
        GET_USERINFO_FAIL,

        //有一个用户更新了
        FB_USER_INFO_UPDATE,
        //所有用户更新完成
        FB_USER_INFO_OK,
    }

    /**
     * Null until assigned, and a switch on a null enum throws NullPointerException.
     */
    public Event event;
    public String info;
    /**
     * Declared as Object, so readers must cast it to the stored type.
     */
    public Object searchUser;
}
