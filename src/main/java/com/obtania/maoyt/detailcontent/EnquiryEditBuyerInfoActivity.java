/*
 * Lets the user edit a buyer's contact details and notes and save them to the server. The
 * launching intent supplies the record id and the current values, which fill eleven text fields.
 * The save button reads the fields back, builds a GET URL with each value URL-encoded, and queues
 * it on the shared Volley queue. A success reply closes the screen and any other reply shows its
 * message. Leaving the screen cancels the pending save by its tag.
 */
package com.obtania.maoyt.detailcontent;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EnquiryEditBuyerInfoActivity extends ParentActivity implements View.OnClickListener {
    /**
     * Eleven inputs, one per buyer field. Each pairs with the same-named string field below, which
     * holds the intent value at start and the trimmed input at save time.
     */
    private EditText facebook_url_edt, linkedin_url_edt, twitter_url_edt, instagram_edt, notes_edt,
            sendername_edt, whatsapp_edt, sendermail_edt, senderphone_edt, wechat_edt, skype_edt;
    private RequestQueue requestQueue;
    /**
     * Sent as the save_one parameter on every save; nothing in this class changes it from 0.
     */
    private int save_one = 0;
    /**
     * Record id from the launching intent; it is appended to the save URL without encoding.
     */
    private String iid = "";
    private String facebook_url = "", linkedin_url = "", twitter_url = "", instagram_url = "",
            sendername = "", whatsapp = "", sendermail = "",
            senderphone = "", wechat = "", skype = "", notes = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.layoutid = R.layout.activity_buyer_info_edit;
        // Window features must be requested before the window gets its content, so this call and
        // the fullscreen flags come before super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().setWindowAnimations(R.style.popWindow_animation);
        super.onCreate(savedInstanceState);
        // initView must run first, because getIntentInfo writes into the edit texts that initView
        // looks up.
        this.initView();
        this.getIntentInfo();
    }

    private void initView() {
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        ((TextView) findViewById(R.id.title)).setText("买家信息");
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.cancel_ll).setOnClickListener(this);
        findViewById(R.id.save_ll).setOnClickListener(this);
        facebook_url_edt = (EditText) findViewById(R.id.facebook_edt);
        linkedin_url_edt = (EditText) findViewById(R.id.linkedin_edt);
        twitter_url_edt = (EditText) findViewById(R.id.twitter_edt);
        instagram_edt = (EditText) findViewById(R.id.instagram_edt);
        notes_edt = (EditText) findViewById(R.id.remark_content_edt);
        sendername_edt = (EditText) findViewById(R.id.nickname_edt);
        whatsapp_edt = (EditText) findViewById(R.id.whatsapp_edt);
        sendermail_edt = (EditText) findViewById(R.id.email_edt);
        senderphone_edt = (EditText) findViewById(R.id.phone_edt);
        wechat_edt = (EditText) findViewById(R.id.wechat_edt);
        skype_edt = (EditText) findViewById(R.id.skype_edt);

    }

    private void getIntentInfo() {
        iid = this.getIntent().getStringExtra("iid");
        facebook_url = this.getIntent().getStringExtra("facebook_url");
        linkedin_url = this.getIntent().getStringExtra("linkedin_url");
        twitter_url = this.getIntent().getStringExtra("twitter_url");
        instagram_url = this.getIntent().getStringExtra("instagram_url");
        sendername = this.getIntent().getStringExtra("sendername");
        whatsapp = this.getIntent().getStringExtra("whatsapp");
        sendermail = this.getIntent().getStringExtra("sendermail");
        senderphone = this.getIntent().getStringExtra("senderphone");
        wechat = this.getIntent().getStringExtra("wechat");
        skype = this.getIntent().getStringExtra("skype");
        notes = this.getIntent().getStringExtra("notes");

        facebook_url_edt.setText(facebook_url);
        linkedin_url_edt.setText(linkedin_url);
        twitter_url_edt.setText(twitter_url);
        instagram_edt.setText(instagram_url);
        notes_edt.setText(notes);
        sendername_edt.setText(sendername);
        whatsapp_edt.setText(whatsapp);
        sendermail_edt.setText(sendermail);
        senderphone_edt.setText(senderphone);
        wechat_edt.setText(wechat);
        skype_edt.setText(skype);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.save_ll:
                submitBuyerInfo();
                break;
            // Both cancel targets close the screen without saving, so any edits are dropped.
            case R.id.cancel:
            case R.id.cancel_ll:
                finish();
                break;
        }
    }

    private void submitBuyerInfo() {
        // Trimming means a field holding only spaces is saved as empty. These strings come from
        // toString and are never null, which encode relies on.
        facebook_url = facebook_url_edt.getText().toString().trim();
        twitter_url = twitter_url_edt.getText().toString().trim();
        instagram_url = instagram_edt.getText().toString().trim();
        linkedin_url = linkedin_url_edt.getText().toString().trim();
        sendername = sendername_edt.getText().toString().trim();
        whatsapp = whatsapp_edt.getText().toString().trim();
        sendermail = sendermail_edt.getText().toString().trim();
        senderphone = senderphone_edt.getText().toString().trim();
        wechat = wechat_edt.getText().toString().trim();
        skype = skype_edt.getText().toString().trim();
        notes = notes_edt.getText().toString().trim();

        // Only the eleven user fields pass through encode, so a value like "a&b c" goes out as
        // "a%26b+c" and cannot split into extra parameters. The token, iid and save_one are
        // appended as they are.
        String URL = StringUtil.FANS_INFO_SAVE + "&token=" + cache.getAsString(ParentActivity.USERTOKEN)
                + "&iid=" + iid + "&save_one=" + save_one + "&facebook_url=" + encode(facebook_url)
                + "&linkedin_url=" + encode(linkedin_url) + "&twitter_url=" + encode(twitter_url)
                + "&instagram_url=" + encode(instagram_url) + "&sendermail=" + encode(sendermail)
                + "&sendername=" + encode(sendername) + "&senderphone=" + encode(senderphone)
                + "&wechat=" + encode(wechat) + "&whatsapp=" + encode(whatsapp)
                + "&skype=" + encode(skype) + "&notes=" + encode(notes);
        JsonObjectRequest request = new MyJsonObjectRequest(URL, jsonObject -> {
            try {
                // has() guards getInt, so a reply without result counts as a failure. A
                // non-numeric result makes getInt throw, and the catch then shows the generic
                // failure toast.
                if (jsonObject.has("result") && jsonObject.getInt("result") == 0) {
                    showToast("提交成功");
                    finish();
                } else {
                    showToast(jsonObject.optString("message"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToast("提交失败");
            }
        }, volleyError -> showToast("提交失败"));
        // The tag lets onDestroy cancel this request if the screen closes before the reply
        // arrives.
        request.setTag("submitFansInfo");
        requestQueue.add(request);
    }

    // Escapes a user-entered value so it stays a single query parameter
    private static String encode(String value) {
        try {
            // UTF-8 is a charset every Java platform must support, so the raw-value fallback is
            // not expected to run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling by tag keeps a late reply from showing a toast or finishing an activity that
        // is already gone.
        requestQueue.cancelAll("submitFansInfo");
    }
}
