/*
 * Stand-in for the WeChat open SDK's BaseResp (served as com.tencent.mm.opensdk:wechat-sdk-android, whose classes
 * fail the JVM's bytecode verifier under Robolectric): the base of the results WeChat hands back, with the error
 * code the app reads.
 */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
}
