/*
 * Opens a web page in a WebView with a plain back bar. The title and page address are taken from
 * the intent; a missing or empty address leaves the page blank.
 */
package com.obtania.maoyt.detailcontent;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;

/**
 * 协议、隐私政策等网页：标题取 "lable"，页面地址取 "address"。
 */
public class PrivateActivity extends ParentActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_private;
        super.onCreate(savedInstanceState);
        ((LinearLayout) findViewById(R.id.title_left_layout)).setOnClickListener(v -> finish());
        String lable = getIntent().getStringExtra("lable");
        String address = getIntent().getStringExtra("address");
        if (!TextUtils.isEmpty(lable)) {
            ((TextView) findViewById(R.id.title_center_tv)).setText(lable);
        }
        webView = (WebView) findViewById(R.id.private_webview);
        // With a WebViewClient set, links open in this WebView rather than handing off to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        if (!TextUtils.isEmpty(address)) {
            webView.loadUrl(address);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first walks back through the page history; the screen closes only when
        // there is none.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
