/*
 * Stand-in for the WeChat open SDK's IWXAPI (served as com.tencent.mm.opensdk:wechat-sdk-android, whose classes
 * fail the JVM's bytecode verifier under Robolectric), with only the members the app calls. See WXAPIFactory.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
