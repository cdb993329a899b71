/*
 * Stand-in for the WeChat open SDK's PayResp (served as com.tencent.mm.opensdk:wechat-sdk-android, whose classes
 * fail the JVM's bytecode verifier under Robolectric): the result of a WeChat Pay request.
 */
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
}
