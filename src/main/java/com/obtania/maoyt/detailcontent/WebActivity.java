/*
 * Hosts a WebView that loads the address passed in the "URL" extra and, when given, shows the
 * "COMPANYDOMAIN" extra as the title instead of the default resource title. JavaScript, file
 * access, zoom controls and script-opened windows are enabled, and pages come from cache when
 * present. The back key walks the page history first and closes the screen only when there is
 * nowhere left to go back.
 */
package com.obtania.maoyt.detailcontent;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;

public class WebActivity extends ParentActivity {

    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_web;
        super.onCreate(savedInstanceState);
        TextView titleTv = (TextView) findViewById(R.id.title_center_tv);
        titleTv.setText(getResources().getString(R.string.activity_web_title));

        LinearLayout titlebackiv = (LinearLayout) findViewById(R.id.title_left_layout);
        titlebackiv.setOnClickListener(v -> finish());

        webview = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webview.getSettings();
        // 如果访问的页面中有Javascript，则webview必须设置支持Javascript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        // A cached copy is used even if stale, and the network is used only when nothing is
        // cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setUseWideViewPort(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.supportMultipleWindows();
        webSettings.setAllowFileAccess(true);

        webSettings.setNeedInitialFocus(true);

        // 设置支持缩放
        webSettings.setBuiltInZoomControls(true);
        // 允许JS自动打开窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        class MyWebChromeClient extends WebChromeClient {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        }
        webview.setWebChromeClient(new MyWebChromeClient());

        Intent it = getIntent();
        String url = "";
        if (it != null) {
            url = it.getStringExtra("URL");
            String name = it.getStringExtra("COMPANYDOMAIN");
            // Null, empty and the literal text "null" all count as no address; the page is left
            // blank and a centered toast is shown instead.
            if (url != null && !"".equals(url) && !"null".equals(url)) {// 加载顯示的網頁
                webview.loadUrl(url);
            } else {// 沒有數據顯示的頁面
                Toast tos = Toast.makeText(this, "无效地址", Toast.LENGTH_SHORT);
                tos.setGravity(Gravity.CENTER, 0, 0);
                tos.show();
            }

            // The same three empty cases keep the default title from the string resource.
            if (name != null && !"".equals(name) && !"null".equals(name)) {
                titleTv.setText(name);
            }

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with page history goes back one page and consumes the key. Without history it
        // finishes, and the event still reaches the parent handler.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webview.canGoBack()) {
                webview.goBack(); // 后退
                return true;
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
