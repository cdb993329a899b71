/*
 * Stand-in for the WeChat open SDK's WXAPIFactory (served as com.tencent.mm.opensdk:wechat-sdk-android, whose
 * classes fail the JVM's bytecode verifier under Robolectric). A billing stand-in: there is no WeChat app here, so
 * registerApp keeps the app id and sendReq keeps the request and answers false (nothing sent, nothing paid), as
 * the SDK does on a device without WeChat. Tests read what was sent with sentRequests().
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelbase.BaseReq;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {

    private static final List<BaseReq> SENT = new ArrayList<>();

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new Api(appId);
    }

    /** For tests: the requests handed to sendReq, oldest first. */
    public static synchronized List<BaseReq> sentRequests() {
        return new ArrayList<>(SENT);
    }

    private static final class Api implements IWXAPI {
        private String appId;

        Api(String appId) {
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return appId != null && !appId.isEmpty();
        }

        @Override
        public boolean sendReq(BaseReq req) {
            synchronized (WXAPIFactory.class) {
                SENT.add(req);
            }
            return false;
        }
    }
}
