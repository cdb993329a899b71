/*
 * Second step of a password change: takes the new password twice, validates it on the device, then
 * sends the old hash from the "pwd" extra and the MD5 hex of the new password to the
 * profile-change endpoint. onClick runs its checks in a fixed order and stops at the first failure
 * with a toast. On a zero result, the response handler caches the new hash under
 * StringUtil.CACHEINPUTPASSWORD, the value ChangePwd1Activity compares against, and shows the
 * logout dialog. newName carries the new hash from the click to the response.
 */
package com.obtania.maoyt.detailcontent;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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
import com.obtania.maoyt.util.LogoutUtil;
import com.obtania.maoyt.util.StringUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ChangePwd2Activity extends ParentActivity implements View.OnClickListener, Response.Listener<JSONObject>, Response.ErrorListener {
    private LinearLayout mBackLayout;
    private TextView mTitleTv;
    private EditText newPwdEdit, confirmPwdEdit;
    private ImageView newPwdClear, confirmPwdClear;
    private Button confirmBtn;
    /**
     * MD5 hex of the new password, set just before sending; onResponse caches it on success.
     */
    private String newName;

    /**
     * Hash of the current password produced by the previous step, sent unchanged as passwordold.
     */
    private String oldPwd;

    /**
     * 判断密码中是否包含中文
     */
    private Pattern chinesePattern = Pattern.compile("[\u4E00-\u9FA5]");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_changepwd2;
        super.onCreate(savedInstanceState);
        oldPwd = getIntent().getStringExtra("pwd");
        initView();
    }

    private void initView() {
        newPwdEdit = findViewById(R.id.changepwd_newpassword);

        confirmPwdEdit = findViewById(R.id.changepwd_confirmpassword);

        newPwdClear = findViewById(R.id.changepwd_newpassword_clear);
        newPwdClear.setOnClickListener(this);

        confirmPwdClear = findViewById(R.id.changepwd_confirmpassword_clear);
        confirmPwdClear.setOnClickListener(this);

        confirmBtn = findViewById(R.id.changepwd_btn);
        confirmBtn.setOnClickListener(this);

        mBackLayout = findViewById(R.id.title_left_layout);
        mBackLayout.setOnClickListener(this);

        mTitleTv = findViewById(R.id.title_center_tv);
        mTitleTv.setText(getResources().getString(R.string.activity_changepwd_title));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.changepwd_btn:
                // Both fields are trimmed, so surrounding spaces are neither validated nor hashed;
                // " abc123 " is sent as the hash of "abc123".
                String newPwd = newPwdEdit.getText().toString().trim();
                String confirmPwd = confirmPwdEdit.getText().toString().trim();
                if (TextUtils.isEmpty(newPwd)) {
                    Toast.makeText(this, "新密码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(confirmPwd)) {
                    Toast.makeText(this, "确认密码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Once the two values are equal, only newPwd needs the remaining Chinese-character
                // and length checks.
                if (!newPwd.equals(confirmPwd)) {
                    Toast.makeText(this, "两次密码不一致", Toast.LENGTH_SHORT).show();
                    return;
                }

                // find() rejects the password if even one character anywhere falls in the
                // pattern's range.
                if (chinesePattern.matcher(newPwd).find()) {
                    Toast.makeText(this, "密码不能包括中文字符", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Length is counted in chars after trimming: 6 and 32 pass, while 5 or 33 fail.
                if (!(newPwd.length() >= 6 && newPwd.length() <= 32)) {
                    Toast.makeText(this, "密码长度为6-32位", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The same hash is sent as passwordnew and, on success, cached as the new stored
                // password.
                newName = getPassword(newPwd);
                JsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(StringUtil.PERSONAL_INFOCHANGE_URL + "&token=" + cache.getAsString(USERTOKEN) + "&passwordold=" + oldPwd + "&passwordnew=" + newName, this, this);
                jsonObjectRequest.setTag("changeusername");
                HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
                break;
            case R.id.changepwd_confirmpassword_clear:
                confirmPwdEdit.setText("");
                break;
            case R.id.changepwd_newpassword_clear:
                newPwdEdit.setText("");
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
            // Success requires result exactly 0, and the cache is updated before the logout dialog
            // is shown. Non-zero results show the server message when it is non-empty; otherwise
            // nothing visible happens. The response is logged in every case.
            if (response.has("result") && response.getInt("result") == 0) {
                Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
                cache.put(StringUtil.CACHEINPUTPASSWORD,newName);
                LogoutUtil.getInstance().showLogoutDialog("",false);
            }else if (response.has("result") && response.has("message") && !TextUtils.isEmpty(response.getString("message"))){
                    Toast.makeText(this,response.getString("message"),Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.i(TAG, response.toString());
    }


    /**
     * 获取密码的md5
     *
     * @param password 密码
     */
    private String getPassword(String password) {
        // Same as the hashing in ChangePwd1Activity: MD5 over each char's low byte, two lowercase
        // hex digits per byte, 32 characters in total. Returns the input unchanged if MD5 is
        // unavailable.
        String newPassword = password;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            char[] oldpwdchar = password.toCharArray();
            byte[] oldpwdbyte = new byte[oldpwdchar.length];
            for (int i = 0; i < oldpwdchar.length; i++) {
                oldpwdbyte[i] = (byte) oldpwdchar[i];
            }
            byte[] md5str = md.digest(oldpwdbyte);
            StringBuilder sb2 = new StringBuilder();
            for (byte b : md5str) {
                int bt = b & 0xff;
                if (bt < 16) {
                    sb2.append(0);
                }
                sb2.append(Integer.toHexString(bt));
            }
            newPassword = sb2.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return newPassword;
    }
}
