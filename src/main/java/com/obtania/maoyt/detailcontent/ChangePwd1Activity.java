/*
 * First step of a password change: the user types the current password, which is hashed and
 * compared on the device with the cached hash before moving on. initView masks the field, and a
 * text watcher switches the confirm button's background between gray and orange drawables as the
 * trimmed text becomes empty or not. On a match, the MD5 hex of the input goes as the "pwd" extra
 * to ChangePwd2Activity, started for a result. A result code of 2 from that screen closes this one
 * as well.
 */
package com.obtania.maoyt.detailcontent;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.util.StringUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ChangePwd1Activity extends ParentActivity implements View.OnClickListener {
    private LinearLayout mBackLayout;
    private TextView mTitleTv;
    private EditText nameEdit;
    private ImageView clearImage;
    private Button confirmBtn;
    /**
     * Trimmed current password taken from the last confirm click.
     */
    private String newName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_changename;
        super.onCreate(savedInstanceState);
        initView();
    }


    private void initView() {
        mTitleTv = findViewById(R.id.title_center_tv);
        mTitleTv.setText(R.string.activity_changepwd_title);
        nameEdit = findViewById(R.id.changename_edittext);
        nameEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        nameEdit.setHint(R.string.old_password_hint);

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This callback runs only on edits made after initView returns, by which time
                // confirmBtn is assigned below. The background is only a visual cue: the button
                // stays clickable, and the empty check in onClick still guards the next step.
                if (TextUtils.isEmpty(nameEdit.getText().toString().trim())) {
                    confirmBtn.setBackgroundResource(R.drawable.buttonbordergray);
                } else {
                    confirmBtn.setBackgroundResource(R.drawable.btn_orange_selecter);
                }
            }
        });
        clearImage = findViewById(R.id.changename_clear);
        clearImage.setOnClickListener(this);

        confirmBtn = findViewById(R.id.changename_btn);
        confirmBtn.setText("下一步");
        confirmBtn.setOnClickListener(this);
        // Starts gray because the field starts empty.
        confirmBtn.setBackgroundResource(R.drawable.buttonbordergray);

        findViewById(R.id.changepwd_des).setVisibility(View.VISIBLE);
        mBackLayout = findViewById(R.id.title_left_layout);
        mBackLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.changename_btn:
                newName = nameEdit.getText().toString().trim();
                if (TextUtils.isEmpty(newName)) {
                    Toast.makeText(this, "密码不能为空", Toast.LENGTH_LONG).show();
                    return;
                }

                // The check is local against the cached hash and sends no request; only the hash,
                // not the typed text, is handed to the next screen.
                if (checkOldPassword(newName)) {
                    startActivityForResult(new Intent(this, ChangePwd2Activity.class).putExtra("pwd", getPassword(newName)), 1);

                } else {
                    Toast.makeText(this, "原密码错误", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.changename_clear:
                nameEdit.setText("");
                break;
            case R.id.title_left_layout:
                finish();
                break;
        }
    }

    /**
     * 判断密码是否是自己的密码
     *
     * @return 返回true则是自己的密码
     */
    private boolean checkOldPassword(String pwd) {
        // Hashes pwd with MD5 and compares its lowercase hex form with the value cached under
        // StringUtil.CACHEINPUTPASSWORD. Returns true when that cached value is null or empty, and
        // also when MD5 is unavailable, so in both cases any input passes.
        String oldpwd = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            char[] oldpwdchar = pwd.toCharArray();
            byte[] oldpwdbyte = new byte[oldpwdchar.length];
            for (int i = 0; i < oldpwdchar.length; i++) {
                // Each char is narrowed to its low 8 bits, so ASCII input gives one byte per char,
                // for example 'a' becomes 0x61; a char above 0xFF keeps only its low byte.
                oldpwdbyte[i] = (byte) oldpwdchar[i];
            }
            byte[] md5str = md.digest(oldpwdbyte);
            StringBuilder sb2 = new StringBuilder();
            for (byte b : md5str) {
                // The mask maps negative bytes to 0..255, so byte -1 becomes 255, printed as "ff".
                // Values under 16 get a leading zero, so 10 prints as "0a". The 16-byte digest
                // therefore always yields 32 characters.
                int bt = b & 0xff;
                if (bt < 16) {
                    sb2.append(0);
                }
                sb2.append(Integer.toHexString(bt));
            }
            oldpwd = sb2.toString();
            String inputPassword = cache.getAsString(StringUtil.CACHEINPUTPASSWORD);
            if (TextUtils.isEmpty(inputPassword)) return true;
            if (inputPassword.equals(oldpwd)) {
                return true;
            } else {
                return false;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 获取密码的md5
     *
     * @param password 密码
     */
    private String getPassword(String password) {
        // Same digest and hex encoding as checkOldPassword; if MD5 is unavailable, the plain
        // password is returned unchanged.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 2 from the next step closes this screen too; any other result, including
        // going back, leaves it open for another attempt.
        if (resultCode == 2) {
            finish();
        }
    }
}
