/*
 * Stand-in for the WeChat open SDK's IWXAPIEventHandler (served as com.tencent.mm.opensdk:wechat-sdk-android, whose
 * classes fail the JVM's bytecode verifier under Robolectric): the screen that IWXAPI.handleIntent hands WeChat's
 * requests and results to.
 */
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
