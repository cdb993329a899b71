/*
 * Checks after a fixed delay whether VoIP calling has become active, then offers the matching next
 * step. initdata builds one TELLINFO request and posts a message that queues the request 5000 ms
 * later, while a non-cancelable dialog is shown. The response stores `telstate` under
 * `canipphone`. "2" makes the button open IpdialActivity. Any other state, a nonzero result or a
 * network error calls showFailed, which points the button back to VoipActiveActivity. onDestroy
 * removes the pending message, cancels the request and closes the dialog, so none of them acts on
 * a destroyed screen.
 */
package com.obtania.maoyt.detailcontent;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.SharePreferencesUtil;
import com.obtania.maoyt.util.StringUtil;

import org.json.JSONException;

public class VoipBoolActivity extends ParentActivity {

    TextView name, content;
    LinearLayout activityvoipactive;
    Dialog dialog;
    /**
     * Built in initdata and queued by the handler. It is kept as a field so onDestroy can cancel
     * it.
     */
    MyJsonObjectRequest request;
    Button yanzheng;
    // 收到延迟消息后才发出激活状态查询
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                HelperVolley.getInstance().getRequestQueue().add(request);
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_voip_bool;
        super.onCreate(savedInstanceState);
        initView();
        initdata();
    }

    @Override
    protected void onDestroy() {
        // If the screen closes within the 5 s delay, the queued message is dropped and the request
        // is never sent.
        handler.removeCallbacksAndMessages(null);
        if (request != null) {
            request.cancel();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    private void initdata() {
        dialog = createLoadingDialog(this, "正在验证是否激活成功");
        // Not cancelable, so the user cannot dismiss the dialog during the delay and the server
        // round trip.
        dialog.setCancelable(false);
        request = new MyJsonObjectRequest(StringUtil.TELLINFO + "&token=" + cache.getAsString(USERTOKEN) + "&isverify=1", response -> {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            try {
                if (response.getInt("result") == 0) {
                    String canuseip = response.getJSONObject("data").getString("telstate");
                    SharePreferencesUtil.getInstance().savaKeyValue(StringUtil.canipphone, canuseip);
                    if ("2".equals(canuseip)) {
                        name.setText("验证成功");
                        content.setText("您现在可以使用免费 VOIP 电话了！");
                        yanzheng.setText("立即使用");
                        // The button target is set only after the answer arrives. On a network
                        // error the button leads back to activation.
                        yanzheng.setOnClickListener(view-> {
                            startActivity(new Intent(this, IpdialActivity.class));
                            finish();
                        });
                    } else {
                        showFailed();
                    }
                } else {
                    showFailed();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            showFailed();
        });
        // Timeout of 15000 ms, up to 3 retries and a multiplier of 1.0. That gives at most 4
        // attempts of 15 s each, about 60 s, after the 5 s delay.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 3, 1.0f));
        // `what` is 1 to match the check in handleMessage.
        handler.sendEmptyMessageDelayed(1, 5000);
        // The dialog appears at once, so it covers the whole 5 s wait as well as the request.
        dialog.show();
    }

    /**
     * Shows that the line is not active yet; the button leads back to activation.
     */
    private void showFailed() {
        name.setText("验证失败");
        name.setTextColor(Color.RED);
        content.setText("请重新获取验证码，进验证激活！");
        yanzheng.setText("重新验证");
        yanzheng.setOnClickListener(view-> {
            startActivity(new Intent(this, VoipActiveActivity.class));
            finish();
        });
    }

    private void initView() {
        name = (TextView) findViewById(R.id.name);
        content = findViewById(R.id.content);
        yanzheng = (Button) findViewById(R.id.yanzheng);
        activityvoipactive = (LinearLayout) findViewById(R.id.activity_voip_active);
        ((TextView) findViewById(R.id.title_center_tv)).setText("VoIP电话激活");
        findViewById(R.id.title_left_layout).setOnClickListener(view -> finish());
    }
}
