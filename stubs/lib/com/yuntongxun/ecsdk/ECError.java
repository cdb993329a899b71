/*
 * Stand-in for the yuntongxun IM SDK (served by no registry): the result code of an SDK call
 * (200 is success).
 */
package com.yuntongxun.ecsdk;

public class ECError {

    public static final int SUCCESS = 200;
    public static final int NOT_CONNECTED = 171139;
    public static final int LOGIN_INVALID = 171032;
    public static final int MEDIA_FAILED = 560000;

    public int errorCode;
    public String errorMsg;

    public ECError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    @Override
    public String toString() {
        return "ECError[" + errorCode + "," + errorMsg + "]";
    }
}
