/*
 * Describes one chat user as a PeerEntity of type 1 with profile fields. Every text field starts
 * as an empty string and appId starts at 10003, so an unfilled user returns no null from these
 * getters unless a setter was given null.
 */
package com.brivazo.tt.DB.entity;

/**
 * IM 用户（客服自己或访客）。appId 区分网站聊天(10003)与 Messenger(10006) 两套用户。
 */
public class UserEntity extends PeerEntity {

    private int appId = 10003;
    private String mainName = "";
    private String realName = "";
    private String avatar = "";
    private String email = "";
    private String phone = "";
    private String birthday = "";
    /**
     * Left at 0 when unset, which is neither of the values listed on getGender.
     */
    private int gender;
    /**
     * Its 0 default reads as offline per getOnlineStatus.
     */
    private int onlineStatus;
    private String userAddress = "";
    /**
     * A signed whole number of hours, such as 8 for UTC+8 or -5 for UTC-5.
     */
    private int timezone;

    @Override
    public int getType() {
        // Returning 1 makes ImageMessage.buildForSend choose msgType 1, a single chat, when the
        // peer is a user.
        return 1;
    }

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public String getMainName() {
        return mainName;
    }

    public void setMainName(String mainName) {
        this.mainName = mainName;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    /** 1 男，2 女 */
    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    /** 0 离线，1 在线，2 离开 */
    public int getOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(int onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    /** 国家/地区 */
    public String getUserAddress() {
        return userAddress;
    }

    public void setUserAddress(String userAddress) {
        this.userAddress = userAddress;
    }

    /** 相对 UTC 的小时数 */
    public int getTimezone() {
        return timezone;
    }

    public void setTimezone(int timezone) {
        this.timezone = timezone;
    }
}
