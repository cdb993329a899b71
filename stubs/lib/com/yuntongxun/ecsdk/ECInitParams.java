/*
 * Stand-in for the yuntongxun IM SDK (served by no registry): the account an IM login uses.
 */
package com.yuntongxun.ecsdk;

public class ECInitParams {

    public enum LoginAuthType {NORMAL_AUTH, PASSWORD_AUTH}

    public enum LoginMode {AUTO, FORCE_LOGIN}

    private String userid;
    private String appKey;
    private String token;
    private LoginAuthType authType = LoginAuthType.NORMAL_AUTH;
    private LoginMode mode = LoginMode.AUTO;

    private ECInitParams() {
    }

    public static ECInitParams createParams() {
        return new ECInitParams();
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAuthType(LoginAuthType authType) {
        this.authType = authType;
    }

    public void setMode(LoginMode mode) {
        this.mode = mode;
    }

    public String getUserid() {
        return userid;
    }

    /** A login needs the user id, app key and token. */
    public boolean validate() {
        return notEmpty(userid) && notEmpty(appKey) && notEmpty(token) && null != authType && null != mode;
    }

    private static boolean notEmpty(String s) {
        return null != s && s.trim().length() > 0;
    }
}
