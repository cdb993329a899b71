/*
 * Runs sign-in. On start it puts the last cached username and hashed password back into the two
 * text fields. On a throttled button tap it builds a login URL from the MD5 hex digest, the
 * plaintext kept in shared preferences and an optional domain, then sends it as a JSON request on
 * the shared Volley queue. A result of 0 stores the token, company type, chat credentials, expiry
 * value and feature flags in the inherited cache and opens MainActivity. A result of -999 lists
 * domains in a dialog, and its login button re-runs the same tap handler with the chosen domain.
 * The alreadMd5 flag links the password watcher to the tap handler so a restored digest is not
 * hashed again.
 */
package com.obtania.maoyt;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.LogUtil;
import com.obtania.maoyt.util.SharePreferencesUtil;
import com.obtania.maoyt.util.StringUtil;
import com.obtania.maoyt.util.Utils;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes layoutid, the shared cache, TAG, showToast and createLoadingDialog from ParentActivity.
 * The fields hold the views, the latest request and the values built during one login tap.
 */
public class LoginActivity extends ParentActivity{
    private LinearLayout mBackLayout;
    private TextView mTitleTv;
    private EditText username;
    private EditText password;
    private ImageView nameclose;
    private ImageView passwordclose;
    private JsonObjectRequest loginRequest;
    private RequestQueue requestQueue;
    /**
     * Tag set on every login request so onDestroy can cancel them all from the shared queue by
     * this one name.
     */
    private static String JSONOBJECTREQUESTLOGIN="Login";//请求
    private String strusername="";
    private String strpassword="";
    private static String MD5 = "MD5";//摘要算法
    private String usertoken;//用户token
    /**
     * True only while the password field holds the cached digest rather than typed text. It is set
     * after a cached password is restored and cleared by any change to the field.
     */
    private Boolean alreadMd5 =false;
    /**
     * Filled from the login response just before its value is copied into the cache.
     */
    private String companytype;//判断是否是贸易通
    /**
     * Sets layoutid before calling super.onCreate, then wires the views, restores cached input and
     * installs the login tap handler, where all network work starts.
     */
    public void onCreate(Bundle bundle) {
        layoutid = R.layout.activity_login;
        super.onCreate(bundle);
        //返回键隐藏
        mBackLayout = (LinearLayout) findViewById(R.id.title_left_layout);
        mBackLayout.setVisibility(View.GONE);
        mTitleTv = (TextView) findViewById(R.id.title_center_tv);
        //设置title
        mTitleTv.setText(getResources().getString(R.string.activity_login_title));
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        nameclose = (ImageView) findViewById(R.id.nameclose);
        passwordclose = (ImageView) findViewById(R.id.passwordclose);
        // Shows the username clear icon only while the field is non-empty; the icon's setText("")
        // fires this again and hides it.
        username.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (username.getText() != null && !"".equals(username.getText().toString())) {
                    nameclose.setVisibility(View.VISIBLE);
                } else {
                    nameclose.setVisibility(View.GONE);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void afterTextChanged(Editable s) {

            }
        });

        // Any change here, including a programmatic setText, resets alreadMd5 to false, so edited
        // text is treated as plaintext on the next tap.
        password.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                alreadMd5 =false;
                if (password.getText() != null && !"".equals(password.getText().toString())) {
                    passwordclose.setVisibility(View.VISIBLE);
                } else {
                    passwordclose.setVisibility(View.GONE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void afterTextChanged(Editable s) {

            }
        });

        // Clearing through setText passes through the watchers, which hide the icon and, for the
        // password, reset alreadMd5.
        nameclose.setOnClickListener(v -> username.setText(""));


        passwordclose.setOnClickListener(v -> password.setText(""));
        // The queue comes from HelperVolley and is shared; onDestroy cancels this screen's
        // requests on it by tag.
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        if(cache.getAsString(StringUtil.CACHEINPUTUSERNAME) != null  ){
            username.setText((String) cache.getAsString(StringUtil.CACHEINPUTUSERNAME));
        }
        if(cache.getAsString(StringUtil.CACHEINPUTPASSWORD) != null  ){
            password.setText((String) cache.getAsString(StringUtil.CACHEINPUTPASSWORD));
            // Must come after setText: setText fires the password watcher, which sets alreadMd5
            // back to false, and setting it true here keeps the restored digest from being hashed
            // a second time.
            alreadMd5 =true;
        }

        Button button = (Button) findViewById(R.id.loginbutton);

        button.setOnClickListener((View view) -> {
            // 防止快速点击
            long nowTime = Calendar.getInstance().getTimeInMillis();
            // Taps under 2000 ms after the last accepted one are dropped. For example, last
            // accepted at 10000 ms, a tap at 11500 ms gives 1500 < 2000 and returns with no dialog
            // or request. Only accepted taps update lastClickTime.
            if(nowTime - lastClickTime < MIN_CLICK_DELAY_TIME){
                return;
            }else{
                lastClickTime = nowTime;
            }
            // Touching outside hides this dialog but does not cancel the request; every later
            // branch dismisses it again.
            final Dialog loadingDialog = ParentActivity.createLoadingDialog(this, "");
            loadingDialog.setCanceledOnTouchOutside(true);
            loadingDialog.show();

                // Reset on each tap so a cleared field yields an empty name and triggers the
                // warning below.
                strusername = "";
                if(username.getText() != null && !"".equals(username.getText().toString())){
                    strusername= username.getText().toString();
                }
                // psw starts as the plaintext saved on an earlier hashing tap and is replaced only
                // when this tap hashes fresh input. With a restored digest the older saved value
                // is sent. It is null if nothing was ever saved, and then the psw parameter is
                // left out.
                String psw = SharePreferencesUtil.getInstance().getStringValue("passwordOri");
                // The emptiness test trims, so a password of only spaces goes to the else branch,
                // while a non-blank password is used as typed.
                if(password.getText() != null && !"".equals(password.getText().toString().trim())){

                    strpassword = password.getText().toString();
                    // When alreadMd5 is true, strpassword already holds the cached digest and is
                    // sent as is. If MD5 is unavailable, the exception is logged and strpassword
                    // stays plaintext.
                    if(!alreadMd5) {
                        psw = strpassword;
                        SharePreferencesUtil.getInstance(). savaKeyValue("passwordOri",strpassword);
                        try {
                            MessageDigest md = MessageDigest.getInstance(MD5);
                            // Each char is cast to a byte, keeping its low 8 bits; for example 'a'
                            // (0x61) becomes byte 0x61.
                            char[] charArray = strpassword.toCharArray();

                            byte[] byteArray = new byte[charArray.length];
                            for (int i = 0; i < charArray.length; i++) {
                                byteArray[i] = (byte) charArray[i];
                            }
                            byte[] md5Bytes = md.digest(byteArray);
                            StringBuilder hexValue = new StringBuilder();
                            // Writes two lowercase hex digits per byte. The & 0xff turns a signed
                            // byte such as -1 into 255, giving "ff". A value under 16, such as 10,
                            // gets a leading "0" to give "0a". The 16-byte digest therefore always
                            // becomes 32 characters.
                            for (int i = 0; i < md5Bytes.length; i++) {
                                int val = ((int) md5Bytes[i]) & 0xff;
                                if (val < 16) {
                                    hexValue.append("0");
                                }
                                hexValue.append(Integer.toHexString(val));
                            }
                            strpassword = hexValue.toString();
                        } catch (NoSuchAlgorithmException e) {
                            LogUtil.i(TAG, e.getMessage());
                        }
                    }
                    // The username is checked after hashing, so with an empty username the typed
                    // password is still saved to passwordOri before the warning shows.
                    if("".equals(strusername)){
                        final Toast toast = Toast.makeText(LoginActivity.this, getResources().getString(R.string.USERNAMEWARN), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, 0, 0);
                        toast.show();
                        loadingDialog.dismiss();
                    }else{
                        if("".equals(strpassword)){
                            final Toast toast = Toast.makeText(LoginActivity.this, getResources().getString(R.string.PASSWORDWARN), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, 0, 0);
                            toast.show();
                            loadingDialog.dismiss();
                        }else{
                            // Resets the stored requestID value to 0 before each login request is
                            // sent.
                            SharePreferencesUtil.getInstance().savaKeyValue("requestID",0);
                            String urlStringValue = StringUtil.getLoginUrl();
                            //https
                            if (urlStringValue.startsWith("http://")) {
                                urlStringValue = urlStringValue.replace("http://", "https://");
                            }
                            // Parameters are added with "&", so the base URL from StringUtil must
                            // already carry a query string. Both values are URL-encoded, and
                            // encode turns a failure into an empty value.
                            String url = urlStringValue + "&username=" + encode(strusername) + "&password=" + encode(strpassword);

                            if (psw != null) {
                                url += "&psw=" + encode(psw);
                            }
                            // loginDomain is set only through the domain dialog and is appended
                            // unencoded. It stays for later taps in this activity until that
                            // dialog's cancel button clears it.
                            if (loginDomain != null && loginDomain.length() > 0) {
                                url += "&domain=" + loginDomain;
                            }
                            // Volley delivers both listeners on the main thread, so they can
                            // update views directly; each first dismisses the loading dialog.
                            loginRequest = new MyJsonObjectRequest(url, response -> {
                                loadingDialog.dismiss();
                                try {
                                    // A response without "result" only closes the loading dialog
                                    // and shows no message. A non-integer result falls through to
                                    // the final else branch.
                                    if(response.has("result")){
                                        int lresult = response.optInt("result", -19975);
                                        if(0 == lresult) {
                                            // "data" is re-parsed from its string form; if it is
                                            // missing or not an object this throws, and the catch
                                            // shows the network warning instead of logging in.
                                            JSONObject data = new JSONObject(response.get("data").toString());
                                            long cid = data.optLong("cid", -1);
                                            // cid defaults to -1 when absent and is cached as a
                                            // Long.
                                            cache.put("cacheKeyCid", Long.valueOf(cid));

                                            // A missing token throws here, after only cid from
                                            // this response has been cached.
                                            usertoken = data.get("token").toString();
                                            // A missing or empty companytype falls back to one
                                            // fixed default string, so the cached value is never
                                            // empty after a success.
                                            if(data.has("companytype")) {
                                                companytype = data.getString("companytype");
                                                if (!TextUtils.isEmpty(companytype)) {
                                                    cache.put(StringUtil.COMPANY_TYPE, companytype);
                                                } else {
                                                    cache.put(StringUtil.COMPANY_TYPE, "贸易通");
                                                }
                                            }else{
                                                cache.put(StringUtil.COMPANY_TYPE, "贸易通");
                                            }
                                            cache.put(StringUtil.USERTOKEN, usertoken);
                                            cache.put(StringUtil.CACHEINPUTUSERNAME,strusername);
                                            // Stores the digest, or the plaintext if hashing
                                            // failed, which onCreate later restores with alreadMd5
                                            // set.
                                            cache.put(StringUtil.CACHEINPUTPASSWORD,strpassword);
                                            // Each of name, pass and uid is cached only when its
                                            // key is present; uid goes under the ALIASUID key.
                                            if(data.has("webiminfo")){
                                                JSONObject webiminfo = data.getJSONObject("webiminfo");
                                                if(webiminfo.has("name")) {
                                                    cache.put("webiminfoName", webiminfo.getString("name"));
                                                }
                                                if(webiminfo.has("pass")) {
                                                    cache.put("webiminfoPassword", webiminfo.getString("pass"));
                                                }
                                                if(webiminfo.has("uid")) {
                                                    ParentActivity.cache.put("ALIASUID", webiminfo.getString("uid"));
                                                }
                                            }
                                            // Caches the smaller of the two Utils values as a
                                            // string. With getStandardtime 100 and getExpiretime
                                            // 80, 80 > 100 is false, so "80" is stored. With 100
                                            // and 120, "100" is stored.
                                            int localexpiretime = Utils.getStandardtime();
                                            int localdatetime = Utils.getExpiretime();
                                            if(localdatetime > localexpiretime) {
                                                cache.put(StringUtil.CACHEEXPIRETIME,localexpiretime+"");
                                            }else{
                                                cache.put(StringUtil.CACHEEXPIRETIME,localdatetime+"");
                                            }
                                            // optString returns "" for a missing key, so both
                                            // flags are always written, possibly empty.
                                            String fansTabJumpNew = data.optString("fans_tab");
                                            String showTags = data.optString("show_tags");
                                            cache.put(StringUtil.FANS_TAB,fansTabJumpNew);
                                            cache.put(StringUtil.SHOW_TAGS,showTags);

                                            // finish() removes this screen so Back from
                                            // MainActivity does not return to login.
                                            Intent intent = new Intent(this, MainActivity.class);
                                            startActivity(intent);
                                            finish();
                                        } else if (-999 == lresult) {
                                            JSONObject jo = response.optJSONObject("data");
                                            if (jo != null) {
                                                JSONArray ja = jo.optJSONArray("domain");
                                                if (ja != null && ja.length() > 0) {
                                                    // This is the dialog's login button. It starts
                                                    // disabled and grey and is enabled only after an
                                                    // item is tapped.
                                                    TextView mPositive = new TextView(this);
                                                    mPositive.setEnabled(false);
                                                    mPositive.setTextColor(0xffe0e0e0);
                                                    LinearLayout layout = new LinearLayout(this);
                                                    layout.setOrientation(LinearLayout.VERTICAL);
                                                    // p is raw pixels, while h and w scale with density.
                                                    // At density 2.0, h = 76 px and w = 110 px, but
                                                    // padding stays 30 px.
                                                    int p = 30;
                                                    layout.setPadding(p, p, p, 0);
                                                    float density = getResources().getDisplayMetrics().density;
                                                    int h = (int)(38*density);

                                                    for (int i = 0; i < ja.length(); ++ i) {
                                                        TextView tv = new TextView(this);
                                                        tv.setBackgroundResource(R.drawable.drawable_bg_domain_item);
                                                        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.drawable_mark_domain_item, 0);
                                                        tv.setGravity(Gravity.CENTER_VERTICAL);
                                                        tv.setPadding(p, 0, p, 0);
                                                        tv.setTextColor(0xff333333);
                                                        String item = ja.optString(i);
                                                        tv.setText(item);
                                                        // Deactivates every child of layout, including the
                                                        // button row added later, then activates only this
                                                        // item so exactly one shows as selected. It also
                                                        // enables login and records the item as loginDomain.
                                                        tv.setOnClickListener((View v) -> {
                                                            int child = layout.getChildCount();
                                                            for (int i1 = 0; i1 < child; ++ i1) {
                                                                layout.getChildAt(i1).setActivated(false);
                                                            }
                                                            v.setActivated(true);
                                                            mPositive.setEnabled(true);
                                                            mPositive.setTextColor(0xff30a2a2);
                                                            loginDomain = item;
                                                        });
                                                        layout.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h));
                                                    }
                                                    int w = (int)(55*density);
                                                    LinearLayout divider = new LinearLayout(this);
                                                    TextView mNegative = new TextView(this);
                                                    mNegative.setText("取消");
                                                    mNegative.setTextSize(15);
                                                    mNegative.setTextColor(0xff30a2a2);
                                                    mNegative.setGravity(Gravity.CENTER);
                                                    mNegative.setBackgroundResource(R.drawable.drawable_bg_domain_item);
                                                    divider.addView(mNegative, new LinearLayout.LayoutParams(w, h));
                                                    mPositive.setText("登录");
                                                    mPositive.setTextSize(15);
                                                    mPositive.setGravity(Gravity.CENTER);
                                                    mPositive.setBackgroundResource(R.drawable.drawable_bg_domain_item);
                                                    divider.addView(mPositive, new LinearLayout.LayoutParams(w, h));
                                                    // The button row is right-aligned with half an item
                                                    // height above and below it, for example 38 px each
                                                    // at density 2.0.
                                                    LinearLayout.LayoutParams ld = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, h);
                                                    ld.gravity = Gravity.RIGHT;
                                                    ld.topMargin = h / 2;
                                                    ld.bottomMargin = h / 2;
                                                    layout.addView(divider, ld);

                                                    // Created before the button listeners are set,
                                                    // because both listeners need this dialog in order
                                                    // to dismiss it.
                                                    AlertDialog dialog =
                                                            new AlertDialog.Builder(LoginActivity.this).setTitle("请选择域名").setView(layout).create();
                                                    // Cancel clears loginDomain so the next tap sends no
                                                    // domain parameter.
                                                    mNegative.setOnClickListener((View v) -> {
                                                        loginDomain = null;
                                                        dialog.dismiss();
                                                    });
                                                    // Setting lastClickTime to 0 lets performClick pass
                                                    // the 2000 ms throttle, so the same handler runs
                                                    // again with loginDomain appended and shows a new
                                                    // loading dialog.
                                                    mPositive.setOnClickListener((View v) -> {
                                                        lastClickTime = 0;
                                                        button.performClick();
                                                        dialog.dismiss();
                                                    });
                                                    // Neither Back nor an outside touch closes it, so
                                                    // the dialog is left only through cancel or login.
                                                    dialog.setCancelable(false);
                                                    dialog.setCanceledOnTouchOutside(false);
                                                    dialog.show();
                                                    // Skips the "Empty domain" toast, which is only for
                                                    // the case where there is no list to show.
                                                    return;
                                                }
                                            }
                                            // Reached when data, or its domain array, is missing
                                            // or empty.
                                            final Toast toast = Toast.makeText(LoginActivity.this, "Empty domain", Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, 0, 0);
                                            toast.show();
                                        }else{
                                            final Toast toast = Toast.makeText(LoginActivity.this,
                                                    response.optString("message",
                                                            getResources().getString(R.string.USERNAMEPASSWORDWARN)),
                                                    Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, 0, 0);
                                            toast.show();
                                        }
                                    }
                                } catch (Exception e) {
                                    // Catches JSON errors from the success branch, such as a
                                    // missing data or token, and reports them with the same
                                    // network warning as a failed request.
                                    LogUtil.i(TAG, e.getMessage());
                                    showToast(getResources().getString(R.string.WEBWARN));
                                }
                            }, error -> {
                                // Transport and HTTP errors close the loading dialog and show the
                                // network warning.
                                loadingDialog.dismiss();
                                final Toast toast = Toast.makeText(LoginActivity.this, getResources().getString(R.string.WEBWARN), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, 0, 0);
                                toast.show();
                            });

                            // Only the latest request is kept in loginRequest, but the tag lets
                            // cancelAll reach every login request still queued.
                            loginRequest.setTag(JSONOBJECTREQUESTLOGIN);
                            requestQueue.add(loginRequest);
                        }
                    }
                }else{
                    // Reached when the password field is empty or only whitespace.
                    showToast("请输入密码");
                    loadingDialog.dismiss();
                }
        });
    }

    /**
     * Single-argument URLEncoder.encode uses the platform default charset and turns spaces into
     * "+". Any exception yields an empty string, which is then sent as the parameter value.
     */
    private String encode(String string) {
        try {
            return URLEncoder.encode(string);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Cancelling by tag stops a pending login response from being delivered after the activity is
     * gone. It is skipped when no request was ever built.
     */
    protected void onDestroy(){
        super.onDestroy();
        if(loginRequest != null) {
            requestQueue.cancelAll(JSONOBJECTREQUESTLOGIN);
        }
    }


    //时间控制
    private long lastClickTime=0;
    /**
     * Minimum gap in milliseconds between accepted login taps. It is static and shared, while
     * lastClickTime is per instance.
     */
    public static final int MIN_CLICK_DELAY_TIME=2000;
    /**
     * Domain chosen in the -999 dialog; null or empty means no domain parameter is sent.
     */
    private String loginDomain = null;
}
