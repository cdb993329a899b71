/*
 * Stand-in for the WeChat open SDK's BaseReq (served as com.tencent.mm.opensdk:wechat-sdk-android, whose classes
 * fail the JVM's bytecode verifier under Robolectric): the base of the requests handed to IWXAPI.sendReq.
 */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
