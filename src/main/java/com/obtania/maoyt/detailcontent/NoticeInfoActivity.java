/*
 * Shows the full text of one notice. It takes the NoticeModel passed in the "model" extra, puts
 * its title in the header, and asks the server for the notice body with the notice id and the
 * cached user token. It then renders the returned HTML in a WebView. The WebView must be set up in
 * initView before initData sends the request, because the response callback writes straight into
 * webView.
 */
package com.obtania.maoyt.detailcontent;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.logic.ResponseListener;
import com.obtania.maoyt.model.NoticeModel;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.LogUtil;
import com.obtania.maoyt.util.StringUtil;

import org.json.JSONObject;

/**
 * 通告消息详情页面
 */
public class NoticeInfoActivity extends ParentActivity {

    private NoticeModel noticeModel;

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_noticeinfo_layout;
        super.onCreate(savedInstanceState);
        // Precondition: the intent carries a serializable NoticeModel under "model", as
        // NoticeListActivity.onItemClick supplies. Without any extras, getExtras() returns null
        // and this line throws. The title may be null when no matching type was found.
        noticeModel = (NoticeModel) this.getIntent().getExtras().getSerializable("model");
        initView();
        initData();
    }

    private void initView() {
        ((TextView)this.findViewById(R.id.title_center_tv)).setText(noticeModel.getTitle());
        webView = findViewById(R.id.noticeinfo_webview);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Text zoom is a percentage, so 280 draws the text at 2.8 times its normal size, on top of
        // the wide-viewport and overview scaling set above.
        webView.getSettings().setTextZoom(280);
        this.findViewById(R.id.title_left_layout).setOnClickListener((view) -> {
           this.finish();
        });
    }

    private void initData() {
        MyJsonObjectRequest request = new MyJsonObjectRequest(StringUtil.NOTICE_INFO_URL + "&id=" + noticeModel.getId()+ "&token=" +
                cache.getAsString(USERTOKEN), new ResponseListener<JSONObject>(){
            public void onResponse(JSONObject response) {
                super.onResponse(response);
                try {
                    // A result of 0 marks success. Any other value shows the server's own
                    // "message" as a toast and leaves the page blank.
                    if (response.getInt("result") == 0) {
                        JSONObject jsonObject = response.getJSONObject("data");
                        // If "data" has no "message" key, nothing is loaded and the WebView stays
                        // empty with no error shown.
                        if (jsonObject.has("message")) {
                            String content = jsonObject.getString("message");
                            // With a null base URL, relative links and resources inside the HTML
                            // have nothing to resolve against.
                            webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
                        }
                    } else {
                        Toast.makeText(NoticeInfoActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e2) {
                    // Malformed JSON, such as a missing "result" or "data" key, is only logged,
                    // and the user sees no feedback.
                    LogUtil.i(TAG, e2.getMessage());
                }
            }
        }, error -> Toast.makeText(NoticeInfoActivity.this, "加载失败", Toast.LENGTH_SHORT).show());
        request.setTag("queryNoticeList");
        HelperVolley.getInstance().getRequestQueue().add(request);
    }
}
