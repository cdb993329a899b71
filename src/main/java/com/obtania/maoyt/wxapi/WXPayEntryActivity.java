/*
 * Handles the WeChat Pay result that the SDK hands to this activity. On success it opens the
 * points purchase result screen, filled from the order number, points and originating page that
 * earlier screens saved in shared preferences. Any other result only shows a toast. The first
 * launch and any later intent both go through the same handleIntent call into onResp, which
 * finishes the activity on every branch.
 */
package com.obtania.maoyt.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.obtania.maoyt.detailcontent.BuyPointSucessActivity;
import com.obtania.maoyt.util.SharePreferencesUtil;
import com.obtania.maoyt.util.StringUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付结果页：微信支付后由微信启动并交回结果。发起支付的页面（wxtoactivity：balance 或 lack）、
 * 订单号（payno）与所购积分（pointdone）由余额页或积分不足页存下。与支付宝路径相同：成功打开充值结果页，
 * 取消提示“支付取消”，其他提示“支付失败”，随后关闭。
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String WXPAY_TOAC = "wxtoactivity";
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API is built with the pay app id so that handleIntent can parse the result intent,
        // and onNewIntent later relies on this field already being set.
        api = WXAPIFactory.createWXAPI(this, StringUtil.appidwxpay);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest result intent, not the one that first
        // launched the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            SharePreferencesUtil sp = SharePreferencesUtil.getInstance();
            Intent intent = new Intent(this, BuyPointSucessActivity.class);
            intent.putExtra("payno", sp.getStringValue("payno"));
            try {
                // The points are stored as a string, so a non-numeric value falls back to 0
                // instead of breaking the success path.
                intent.putExtra("point", Integer.parseInt(sp.getStringValue("pointdone")));
            } catch (NumberFormatException e) {
                intent.putExtra("point", 0);
            }
            intent.putExtra("tag", sp.getStringValue(WXPAY_TOAC));
            startActivity(intent);
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            Toast.makeText(this, "支付取消", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();
        }
        // Finishing here on every result code keeps this result screen off the back stack.
        finish();
    }
}
