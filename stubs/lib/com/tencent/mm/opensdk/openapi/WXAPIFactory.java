/*
 * Stand-in for the WeChat open SDK's WXAPIFactory (served as com.tencent.mm.opensdk:wechat-sdk-android, whose
 * classes fail the JVM's bytecode verifier under Robolectric). A billing stand-in: there is no WeChat app here, so
 * registerApp keeps the app id and sendReq keeps the request. A pay request is answered as WeChat answers it, by
 * starting the app's pay-result screen (<package>.wxapi.WXPayEntryActivity), which hands the intent to handleIntent:
 * the user cancelled, always, unless a test has itself set the answer of the next payment with answerNext(...).
 * Whether an order is paid is the backend's business, never this class's. Tests read what was sent with
 * sentRequests().
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {

    private static final String ERR_CODE = "wxapi_pay_err_code";
    private static final List<BaseReq> SENT = new ArrayList<>();
    private static Integer nextErrCode;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new Api(context.getApplicationContext(), appId);
    }

    /** For tests: the requests handed to sendReq, oldest first. */
    public static synchronized List<BaseReq> sentRequests() {
        return new ArrayList<>(SENT);
    }

    /** For tests: the errCode that the next payment answers (BaseResp.ErrCode.ERR_OK paid, ERR_USER_CANCEL, ERR_COMM). */
    public static synchronized void answerNext(int errCode) {
        nextErrCode = errCode;
    }

    private static final class Api implements IWXAPI {
        private final Context context;
        private String appId;

        Api(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return appId != null && !appId.isEmpty();
        }

        @Override
        public boolean sendReq(BaseReq req) {
            int errCode;
            synchronized (WXAPIFactory.class) {
                SENT.add(req);
                if (!(req instanceof PayReq)) {
                    return false;
                }
                errCode = nextErrCode == null ? BaseResp.ErrCode.ERR_USER_CANCEL : nextErrCode;
                nextErrCode = null;
            }
            Intent result = new Intent().setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(ERR_CODE, errCode);
            context.startActivity(result);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra(ERR_CODE)) {
                return false;
            }
            PayResp resp = new PayResp();
            resp.errCode = intent.getIntExtra(ERR_CODE, BaseResp.ErrCode.ERR_COMM);
            handler.onResp(resp);
            return true;
        }
    }
}
