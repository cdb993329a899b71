/*
 * Guides the user through activating VoIP calling for the phone number held in the cached user
 * info. On creation it reads that number, wires the views and, through yanzhengdataDefault, asks
 * the server for the activation state; if `telstate` is "2", the screen switches straight to the
 * success layout. Otherwise the user requests a code (ADDCALLER), which is shown on screen so it
 * can be entered during the verification phone call. The user then presses verify, and
 * yanzhengdata queries the state again. The callbacks share `code`, `finishYanzheng` and
 * `verifyTime`. Each state query saves `telstate` under `canipphone` in shared preferences, which
 * onActivityResult reads when the phone-change screen returns.
 */
package com.obtania.maoyt.detailcontent;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.obtania.maoyt.MainActivity;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.SharePreferencesUtil;
import com.obtania.maoyt.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class VoipActiveActivity extends ParentActivity {

    Button getma, yanzhen;
    TextView yanzhengma, shuoming, cellPhone, name, hint, tipText;
    /**
     * HTML fragment passed through Html.fromHtml on success, so the font tag colours the
     * per-minute cost.
     */
    String tail = "恭喜，您现在可通过 VoIP 电话联系买家了，\n" +
            "每分钟通话消耗<font color='#ff0000'>1积分</font>，限呼叫海外电话号码。";
    LinearLayout activityvoipactive;
    Dialog dialog, dialog1, dialog2;
    String phoneNumber;
    ImageView changePhone, tipsIcon;
    /**
     * Stays null until the first successful ADDCALLER response and keeps its last value after a
     * failed verification.
     */
    String code;
    /**
     * Set when a state query returns telstate "2". From then on the yanzhen button opens
     * MainActivity instead of querying again.
     */
    private boolean finishYanzheng = false;
    /**
     * Counts failed verifications made with the button. The first-check-on-entry in
     * yanzhengdataDefault never changes it.
     */
    private int verifyTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place when the parent's
        // onCreate runs.
        layoutid = R.layout.activity_voip_active;
        super.onCreate(savedInstanceState);
        // If USERINFO is missing or has no "tel", the exception is only logged and phoneNumber
        // stays null.
        try {
            phoneNumber = new JSONObject(cache.getAsString("USERINFO")).getString("tel");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // initView must run first: it uses phoneNumber, and initData's listeners and callbacks use
        // the views it looks up.
        initView();
        initData();
    }

    private void initData() {
        // A single dialog is created here and reused for every code request.
        dialog = createLoadingDialog(this, "验证码发送中，请注意接听电话");
        getma.setOnClickListener(view -> {
            tipsIcon.setImageResource(R.drawable.warning2);
            hint.setVisibility(View.VISIBLE);
            name.setVisibility(View.GONE);
            // Shows `hint` and hides `name` before sending, clearing any earlier success or
            // failure label.
            MyJsonObjectRequest request = new MyJsonObjectRequest(StringUtil.ADDCALLER + "&token=" + cache.getAsString(USERTOKEN),
                    response -> {
                        // The dialog is dismissed first in both the success and the error
                        // callbacks, so it never stays open after a reply.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        try {
                            // Result 0 puts the returned code on screen and swaps getma for the
                            // verify button. It also hides changePhone so the number cannot change
                            // while verification is in progress. Any other result only shows the
                            // server's message.
                            if (response.getInt("result") == 0) {
                                code = response.getJSONObject("data").getString("code");
                                tipText.setVisibility(View.VISIBLE);
                                tipText.setTextColor(getResources().getColor(R.color.dialgtextblack));
                                tipText.setText("1 请接听系统打给您的验证电话\n2 并按语音提示输入获取的验证码。");
                                getma.setVisibility(View.GONE);
                                yanzhengma.setVisibility(View.VISIBLE);
                                yanzhengma.setText(code);
                                yanzhen.setVisibility(View.VISIBLE);
                                changePhone.setVisibility(View.GONE);
                            } else {
                                showToast(response.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }, error -> {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                showToast("网络链接错误");
            });
            // Timeout of 15000 ms, one retry and a backoff multiplier of 1.0, so both attempts
            // wait 15 s each.
            request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
            HelperVolley.getInstance().getRequestQueue().add(request);
            // The dialog is shown after queuing. Volley delivers responses on the main thread, so
            // the dismiss in a callback runs after this show.
            dialog.show();
        });
        yanzhen.setOnClickListener(view -> {
            // Ignored until a code has been received, unless the number was found active on entry.
            // After a failure the old code stays set, so verifying again is possible.
            if (code == null && !finishYanzheng) {
                return;
            }
            if (finishYanzheng) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("voip", true);
                startActivity(intent);
                finish();
            } else {
                yanzhengdata();
            }
        });
        // Checks once on entry whether the number is already active, so an active user can skip
        // the code steps.
        yanzhengdataDefault();
    }

    private void initView() {
        tipsIcon = (ImageView) findViewById(R.id.tips_icon);
        name = (TextView) findViewById(R.id.name);
        hint = (TextView) findViewById(R.id.hint);
        yanzhen = (Button) findViewById(R.id.yanzheng);
        shuoming = (TextView) findViewById(R.id.shuoming);
        getma = (Button) findViewById(R.id.getma);
        yanzhengma = (TextView) findViewById(R.id.yanzhengma);
        activityvoipactive = (LinearLayout) findViewById(R.id.activity_voip_active);
        ((TextView) findViewById(R.id.title_center_tv)).setText("VoIP电话激活");
        findViewById(R.id.title_left_layout).setOnClickListener(view -> finish());
        cellPhone = (TextView) findViewById(R.id.cellphone);
        cellPhone.setText(phoneNumber);
        changePhone = (ImageView) findViewById(R.id.change_phone);
        tipText = (TextView) findViewById(R.id.tips);
        changePhone.setOnClickListener(view -> {
            Intent intent = new Intent(this, ChangePhoneActivity.class);
            intent.putExtra("phone", phoneNumber);
            // Request code 101 is the only case that onActivityResult handles.
            startActivityForResult(intent, 101);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // resultCode is ignored. The stored `canipphone` decides: "2" means active, so the
            // screen goes to MainActivity. Any other value re-reads "tel" from the cache to show
            // the possibly changed number.
            case 101:
                // 更换手机号返回
                if ("2".equals(SharePreferencesUtil.getInstance().getStringValue(StringUtil.canipphone))) {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("voip", true);
                    startActivity(intent);
                    finish();
                } else {
                    try {
                        phoneNumber = new JSONObject(cache.getAsString("USERINFO")).getString("tel");
                        cellPhone.setText(phoneNumber);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    private void yanzhengdata() {
        // A new dialog is created on each call, so repeated verifications do not share one dialog
        // object.
        dialog1 = createLoadingDialog(this, "正在验证是否激活成功");
        MyJsonObjectRequest request = new MyJsonObjectRequest(StringUtil.TELLINFO + "&token=" + cache.getAsString(USERTOKEN) + "&isverify=1", response -> {
            if (dialog1.isShowing()) {
                dialog1.dismiss();
            }
            try {
                if (response.getInt("result") == 0) {
                    String canipphone1 = response.getJSONObject("data").getString("telstate");
                    // Saved before branching, so the value in preferences reflects this check even
                    // when it fails.
                    SharePreferencesUtil.getInstance().savaKeyValue(StringUtil.canipphone, canipphone1);
                    if ("2".equals(canipphone1)) {
                        // The success layout hides the number and code rows and relabels yanzhen
                        // "确定". Its next tap takes the finishYanzheng branch.
                        finishYanzheng = true;
                        ((LinearLayout) name.getParent()).setGravity(Gravity.CENTER);
                        tipsIcon.setImageResource(R.drawable.complete);
                        name.setText("激活成功");
                        name.setVisibility(View.VISIBLE);
                        name.setTextColor(getResources().getColor(R.color.phone));
                        hint.setVisibility(View.GONE);
                        shuoming.setVisibility(View.VISIBLE);
                        shuoming.setGravity(Gravity.CENTER_HORIZONTAL);
                        shuoming.setTextColor(getResources().getColor(R.color.textorange));
                        shuoming.setText(Html.fromHtml(tail));
                        findViewById(R.id.cellphone_tips).setVisibility(View.GONE);
                        findViewById(R.id.yanzhengma_tips).setVisibility(View.GONE);
                        ((LinearLayout) cellPhone.getParent()).setVisibility(View.GONE);
                        yanzhengma.setVisibility(View.GONE);
                        getma.setVisibility(View.GONE);
                        tipText.setVisibility(View.GONE);
                        findViewById(R.id.line).setVisibility(View.GONE);
                        yanzhen.setText("确定");
                        findViewById(R.id.success_tips).setVisibility(View.VISIBLE);
                    } else {
                        // Counting goes 1 on the first failure, which keeps the tip hidden, then
                        // 2, 3 and so on. From the second failure on, the tip asking the user to
                        // contact support is shown.
                        verifyTime++;
                        if (verifyTime >= 2) {
                            tipText.setVisibility(View.VISIBLE);
                            tipText.setTextColor(getResources().getColor(R.color.phone_faild));
                            tipText.setText("如果一直激活失败，请联系您的客服经理寻求帮助。");
                        } else {
                            tipText.setVisibility(View.GONE);
                        }
                        tipsIcon.setImageResource(R.drawable.warning);
                        hint.setVisibility(View.GONE);
                        name.setText("激活失败");
                        name.setTextColor(getResources().getColor(R.color.phone_faild));
                        name.setVisibility(View.VISIBLE);
                        changePhone.setVisibility(View.VISIBLE);
                        // Masks the old code and brings back getma and changePhone, so the user
                        // must request a fresh code. Hiding yanzhen prevents re-verifying until
                        // then.
                        yanzhengma.setText("******");
                        getma.setVisibility(View.VISIBLE);
                        shuoming.setText("请您重新点击“获取验证码”。");
                        yanzhen.setVisibility(View.GONE);
                    }
                } else {
                    // A nonzero result is handled exactly like a not-yet-active state and uses the
                    // same counter.
                    verifyTime++;
                    if (verifyTime >= 2) {
                        tipText.setVisibility(View.VISIBLE);
                        tipText.setTextColor(getResources().getColor(R.color.phone_faild));
                        tipText.setText("如果一直激活失败，请联系您的客服经理寻求帮助。");
                    } else {
                        tipText.setVisibility(View.GONE);
                    }
                    tipsIcon.setImageResource(R.drawable.warning);
                    hint.setVisibility(View.GONE);
                    name.setText("激活失败");
                    name.setTextColor(getResources().getColor(R.color.phone_faild));
                    name.setVisibility(View.VISIBLE);
                    changePhone.setVisibility(View.VISIBLE);
                    yanzhengma.setText("******");
                    getma.setVisibility(View.VISIBLE);
                    shuoming.setText("请您重新点击“获取验证码”。");
                    yanzhen.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            // A network error only closes the dialog. The layout and verifyTime stay as they were,
            // so the user can press verify again.
            if (dialog1.isShowing()) {
                dialog1.dismiss();
            }
        });
        HelperVolley.getInstance().getRequestQueue().add(request);
        dialog1.show();
    }

    /**
     * Runs the same state query as yanzhengdata, but acts only on telstate "2". Other states,
     * nonzero results and errors leave the initial layout untouched. It still stores telstate in
     * preferences.
     */
    private void yanzhengdataDefault() {
        dialog2 = createLoadingDialog(this, "");
        MyJsonObjectRequest request = new MyJsonObjectRequest(StringUtil.TELLINFO + "&token=" + cache.getAsString(USERTOKEN) + "&isverify=1", response -> {
            if (dialog2.isShowing()) {
                dialog2.dismiss();
            }
            try {
                if (response.getInt("result") == 0) {
                    String canipphone1 = response.getJSONObject("data").getString("telstate");
                    SharePreferencesUtil.getInstance().savaKeyValue(StringUtil.canipphone, canipphone1);
                    if ("2".equals(canipphone1)) {
                        finishYanzheng = true;
                        ((LinearLayout) name.getParent()).setGravity(Gravity.CENTER);
                        tipsIcon.setImageResource(R.drawable.complete);
                        name.setText("激活成功");
                        name.setVisibility(View.VISIBLE);
                        name.setTextColor(getResources().getColor(R.color.phone));
                        hint.setVisibility(View.GONE);
                        shuoming.setVisibility(View.VISIBLE);
                        shuoming.setGravity(Gravity.CENTER_HORIZONTAL);
                        shuoming.setTextColor(getResources().getColor(R.color.textorange));
                        shuoming.setText(Html.fromHtml(tail));
                        findViewById(R.id.cellphone_tips).setVisibility(View.GONE);
                        findViewById(R.id.yanzhengma_tips).setVisibility(View.GONE);
                        ((LinearLayout) cellPhone.getParent()).setVisibility(View.GONE);
                        yanzhengma.setVisibility(View.GONE);
                        getma.setVisibility(View.GONE);
                        tipText.setVisibility(View.GONE);
                        findViewById(R.id.line).setVisibility(View.GONE);
                        yanzhen.setText("确定");
                        // Made visible explicitly because on entry no code has been requested yet.
                        // In yanzhengdata the button is already visible, since it was just
                        // pressed.
                        yanzhen.setVisibility(View.VISIBLE);
                        findViewById(R.id.success_tips).setVisibility(View.VISIBLE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            if (dialog2.isShowing()) {
                dialog2.dismiss();
            }
        });
        HelperVolley.getInstance().getRequestQueue().add(request);
        dialog2.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
