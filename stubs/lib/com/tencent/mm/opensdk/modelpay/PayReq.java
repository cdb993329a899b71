/*
 * Stand-in for the WeChat open SDK's PayReq (served as com.tencent.mm.opensdk:wechat-sdk-android, whose classes
 * fail the JVM's bytecode verifier under Robolectric): the WeChat Pay request with the fields the app fills in.
 */
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
    public String extData;
}
