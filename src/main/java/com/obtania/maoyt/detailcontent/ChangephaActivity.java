/*
 * Checks a code for the already bound phone before moving on to ChagephbActivity. Tapping the time
 * view requests a code from the ADDCALLER endpoint, which returns the code inside its data object.
 * The next button compares the typed text against that stored code, so the request must succeed
 * before the user can advance.
 */
package com.obtania.maoyt.detailcontent;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangephaActivity extends ParentActivity {

    RelativeLayout re1;
    TextView text1;
    EditText yanzhengma;
    TextView time;
    Button sendshortmessage;
    /**
     * Starts empty and is overwritten by each successful code request, so only the latest code
     * matches.
     */
    String code = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_changepha;
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    private void initData() {
        text1.setText("您已成功绑定：" + getIntent().getStringExtra("phone"));
        // Each tap sends a new request; a failed request or a non-zero result leaves the previous
        // code in place.
        time.setOnClickListener(v -> {
            MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(StringUtil.ADDCALLER + "&token=" + cache.getAsString(USERTOKEN), result -> {

                try {
                    if (result.getInt("result") == 0) {
                        JSONObject data = result.getJSONObject("data");
                        code = data.getString("code");
                        showToast("验证码已发送");


                    } else {

                        showToast(result.getString("message"));
                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                }

            }, volleyError -> {
                showToast("验证码发送失败");
            });
            HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
        });
        sendshortmessage.setText("下一步");
        sendshortmessage.setOnClickListener(v -> {
            // 未获取验证码时不能通过校验
            if (!TextUtils.isEmpty(code) && code.equals(yanzhengma.getText().toString())) {
                startActivity(new Intent(ChangephaActivity.this, ChagephbActivity.class));
            } else {
                showToast("验证码错误");
            }

        });
    }

    private void initView() {

        text1 = findViewById(R.id.text1);

        yanzhengma = findViewById(R.id.yanzhengma);

        time = findViewById(R.id.time);

        re1 = findViewById(R.id.re1);

        sendshortmessage = findViewById(R.id.sendshortmessage);


    }
}
