/*
 * Profile screen that shows the user's account name, user name, phone number and the app version,
 * with links to change the name, phone and password and a quit entry. The text fields are filled
 * in onResume from the cached "USERINFO" JSON, not in onCreate, so values are read again each time
 * the screen returns to the foreground. onResume also checks a "QUIT" flag in the "FULLQUIT"
 * preferences and closes the screen when it is set. preferences00 must be assigned in onCreate,
 * before onResume first reads it.
 */
package com.obtania.maoyt.detailcontent;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息界面，
 *          1,基础信息的维护；
 *          2,点击退出,弹出退出对话框；
 */

public class PersonalActivity extends ParentActivity implements View.OnClickListener {
    private LinearLayout nameLayout;
    private LinearLayout phoneLayout;
    private LinearLayout passwordlayout;
    private TextView mTitleTv;
    private LinearLayout mBackLayout;
    private TextView nameText;
    private TextView accountText;
    private TextView phoneText;
    private TextView versionText;
    /**
     * Handle to the "FULLQUIT" preferences, whose boolean "QUIT" tells this screen to close itself
     * on resume.
     */
    SharedPreferences preferences00;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_personal;
        super.onCreate(savedInstanceState);
        initView();
        preferences00 = getSharedPreferences("FULLQUIT", MODE_PRIVATE);
    }

    private void initView() {

        nameText = (TextView) this.findViewById(R.id.personal_name);
        accountText = (TextView) this.findViewById(R.id.personal_account);
        phoneText = (TextView) this.findViewById(R.id.personal_phone);
        nameLayout = (LinearLayout) this.findViewById(R.id.personal_name_layout);
        nameLayout.setOnClickListener(this);
        phoneLayout = (LinearLayout) this.findViewById(R.id.personal_phone_layout);
        phoneLayout.setOnClickListener(this);
        passwordlayout = (LinearLayout) this.findViewById(R.id.personal_password_layout);
        passwordlayout.setOnClickListener(this);
        mBackLayout = (LinearLayout) this.findViewById(R.id.title_left_layout);
        mBackLayout.setOnClickListener(this);
        mTitleTv = (TextView) findViewById(R.id.title_center_tv);
        mTitleTv.setText(getResources().getString(R.string.activity_personal_title));
        versionText = (TextView) this.findViewById(R.id.version_text);
        LinearLayout layout = this.findViewById(R.id.quit);
        layout.setOnClickListener((v)->{
            // The quit entry only opens DialogActivity and does not finish this screen itself;
            // closing relies on the QUIT flag checked in onResume.
            Intent intent = new Intent(this, DialogActivity.class);
            startActivity(intent);
        });

        versionText = (TextView) this.findViewById(R.id.version_text);
        try{
            PackageManager pm = getPackageManager();
            PackageInfo pinfo = null;
            // Flags 0 request only the basic package info, which is enough for versionName. On any
            // failure the error is logged and the version text keeps its layout default.
            pinfo = pm.getPackageInfo(getPackageName(), 0);
            String versionName = pinfo.versionName;
            versionText.setText(versionName);
        }catch(Exception e){
            LogUtil.i(TAG, e.getMessage());
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Boolean quit = preferences00.getBoolean("QUIT", false);
        // When QUIT is true, finish() is requested but the rest of this method still runs, so the
        // fields are filled anyway before the screen closes.
        if(quit){
            LogUtil.i(TAG,"~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~SettingActivity:onResume");
            finish();
        }
        try {
            // With no cached "USERINFO" every field keeps its previous or layout text, and invalid
            // JSON is caught below and only printed.
            if (cache.getAsString("USERINFO") != null) {
                JSONObject object = new JSONObject(cache.getAsString("USERINFO"));
                if (object.has("name")) {
                    // The "name" key fills the account field and the "username" key fills the name
                    // field. A missing key leaves that field untouched.
                    accountText.setText(object.getString("name"));
                }
                if (object.has("username")) {
                    nameText.setText(object.getString("username"));
                }
                if (object.has("tel")) {
                    String phone =object.getString("tel");
                    // An empty or null phone shows the "未设置" placeholder instead.
                    if(TextUtils.isEmpty(phone)){
                        phoneText.setText("未设置");
                    }else{
                        phoneText.setText(phone);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_layout:
                PersonalActivity.this.finish();
                break;
            case R.id.personal_name_layout:
                startActivity(new Intent(this,ChangeNameActivity.class).
                        putExtra("name",nameText.getText().toString()));
                break;
            case R.id.personal_phone_layout:
                startActivity(new Intent(this,ChangePhoneActivity.class).
                        putExtra("phone",phoneText.getText().toString()));
                break;
            case R.id.personal_password_layout:
                startActivity(new Intent(this, ChangePwd1Activity.class));
                break;
        }
    }
}
