/*
 * Lets the user edit or bind a phone number, or enter one as the first step of VoIP activation
 * when the boolean "voip" extra is true. onCreate reads the old number and that flag, and initView
 * fills the field and picks the title, hints and button text. The confirm button sends the number
 * to the profile-change endpoint through the shared Volley queue. On a zero result, onResponse
 * writes the new number into the cached USERINFO JSON, and canipPhone then refreshes the phone
 * state before the screen closes, opening VoipActiveActivity first in the VoIP case.
 */
package com.obtania.maoyt.detailcontent;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.LogUtil;
import com.obtania.maoyt.util.SharePreferencesUtil;
import com.obtania.maoyt.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePhoneActivity extends ParentActivity implements View.OnClickListener, Response.Listener<JSONObject>, Response.ErrorListener {
    private LinearLayout mBackLayout;
    private TextView mTitleTv;
    private EditText nameEdit;
    private ImageView clearImage;
    private Button confirmBtn;
    /**
     * Number from the last confirm click, kept in a field because onResponse writes it into the
     * cached USERINFO after the request returns.
     */
    private String newName;

    private String oldPhone;
    TextView tips1, tips2;
    /**
     * Also decides whether VoipActiveActivity is opened once the phone state refresh finishes.
     */
    private boolean withVoip;//是否从voip激活走的
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_changephone;
        super.onCreate(savedInstanceState);
        oldPhone = getIntent().getStringExtra("phone");
        withVoip = getIntent().getBooleanExtra("voip",false);
        initView();
    }

    /**
     * Limits the forced focus and keyboard to the first resume, so returning to this screen later
     * does not pop the keyboard again.
     */
    private boolean isFirst = true;

    @Override
    protected void onResume() {
        super.onResume();
        if (isFirst) {
            nameEdit.setFocusable(true);
            nameEdit.setFocusableInTouchMode(true);
            nameEdit.requestFocus();
            //使输入框获得光标，并调出输入面板
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            isFirst = false;
        }
    }

    private void initView() {
        mTitleTv = findViewById(R.id.title_center_tv);

        nameEdit = findViewById(R.id.changename_edittext);
        nameEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        // When the incoming number equals the not-set placeholder, the field starts empty instead
        // of showing that text; the same comparison below picks the bind title.
        nameEdit.setText("未设置".equals(oldPhone) ? "" : oldPhone);
        // Puts the cursor after the existing text, for example at index 11 for an 11-digit number.
        nameEdit.setSelection(nameEdit.length());

        clearImage = findViewById(R.id.changename_clear);
        clearImage.setOnClickListener(this);

        confirmBtn = findViewById(R.id.changename_btn);
        confirmBtn.setOnClickListener(this);

        mBackLayout = findViewById(R.id.title_left_layout);
        mBackLayout.setOnClickListener(this);

        tips1 = findViewById(R.id.tips1);
        tips2 = findViewById(R.id.tips2);
        // VoIP mode shows both tips and relabels the button as a next step; otherwise the tips are
        // hidden and the title depends on whether a number was already set.
        if (withVoip){
            mTitleTv.setText("VoIP电话激活");
            tips1.setVisibility(View.VISIBLE);
            tips2.setVisibility(View.VISIBLE);
            confirmBtn.setText("下一步");
        }else {
            tips1.setVisibility(View.GONE);
            tips2.setVisibility(View.GONE);
            mTitleTv.setText("未设置".equals(oldPhone) ? "绑定手机号码" : getResources().getString(R.string.activity_changephone_title));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.changename_btn:
                // Trimmed, so input made only of spaces counts as empty and is rejected with a
                // toast before any request is built.
                newName = nameEdit.getText().toString().trim();
                if (TextUtils.isEmpty(newName)) {
                    Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_LONG).show();
                    return;
                }
                // Uri.encode keeps characters such as '+' or spaces intact as a query value, for
                // example "+86 1" becomes "%2B86%201".
                JsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(StringUtil.PERSONAL_INFOCHANGE_URL + "&token=" + cache.getAsString(USERTOKEN) + "&tel=" + Uri.encode(newName), this, this);
                jsonObjectRequest.setTag("changeuserphone");
                HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
                break;
            case R.id.changename_clear:
                nameEdit.setText("");
                break;
            case R.id.title_left_layout:
                finish();
                break;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        LogUtil.i(TAG, error.getMessage());
        Toast.makeText(this, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // Only a result of exactly 0 counts as success. Other results show the server message
            // when it is present and non-empty, and otherwise show nothing. A JSON error here is
            // caught silently, and the response is logged in every case.
            if (response.has("result") && response.getInt("result") == 0) {
                Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show();
                // The cache update and the canipPhone call run only when USERINFO is cached;
                // without it the toast appears but the screen stays open.
                if (cache.getAsString("USERINFO") != null) {
                    JSONObject jsonObject = new JSONObject(cache.getAsString("USERINFO"));
                    LogUtil.i(TAG, jsonObject.toString());
                    jsonObject.put("tel", newName);
                    LogUtil.i(TAG, jsonObject.toString());
                    cache.put("USERINFO", jsonObject);
                    canipPhone();
                }
            }else if (response.has("result") && response.has("message") && !TextUtils.isEmpty(response.getString("message"))){
                Toast.makeText(this,response.getString("message"),Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {

        }
        LogUtil.i(TAG, response.toString());
    }

    /**
     * 修改电话号码成功之后从新获取一些预查电话的请求
     */
    private void canipPhone() {
        // Both callbacks finish the activity, so the screen closes whether or not the refresh
        // succeeds. On success, finish is called before parsing, but the rest of the lambda still
        // runs: telstate from the data object is saved under StringUtil.canipphone, or the server
        // message is toasted for a non-zero result.
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(StringUtil.TELLINFO + "&token=" + cache.getAsString(USERTOKEN), result -> {
            if (withVoip){
                startActivity(new Intent(this,VoipActiveActivity.class));
            }
            finish();
            try {
                if (result.getInt("result") == 0) {
                    JSONObject data = result.getJSONObject("data");
                    String telstatestr = data.getString("telstate");
                    SharePreferencesUtil.getInstance().savaKeyValue(StringUtil.canipphone, telstatestr);

                } else {
                    showToast(result.getString("message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, volleyError -> {
            if (withVoip){
                startActivity(new Intent(this,VoipActiveActivity.class));
            }
            finish();
        });
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

}
