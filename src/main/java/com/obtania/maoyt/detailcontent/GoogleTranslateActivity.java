/*
 * Shows a WebView that either opens a translate link passed in as text or sends the text to the
 * backend translate page. The intent's text extra decides the path: an http or https link whose
 * host is translate.google.cn is loaded directly, and anything else is percent-encoded and
 * appended to the translate URL.
 */
package com.obtania.maoyt.detailcontent;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.util.StringUtil;

public class GoogleTranslateActivity extends ParentActivity {
    private TextView titleText;
    private LinearLayout backLayout;
    private WebView mVebview;
    private String mText;
    /**
     * The backend's translate page; the text is sent URL-encoded as the "text" parameter.
     */
    private  final  String baseUrl=StringUtil.TRANSLATE_URL + "&text=";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.layoutid = R.layout.activity_translate;
        super.onCreate(savedInstanceState);
        mText=getIntent().getStringExtra("text");
        this.initView();
    }
    private void initView(){
         titleText = (TextView) findViewById(R.id.title_center_tv);
        titleText.setText("Google翻译");
        backLayout = (LinearLayout) findViewById(R.id.title_left_layout);
        backLayout.setOnClickListener((view)->{
            finish();
        });
        mVebview=(WebView)findViewById(R.id.translate_webview);
        mVebview.getSettings().setDefaultTextEncodingName("UTF-8");
        mVebview.getSettings().setJavaScriptEnabled(true);
        mVebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mVebview.getSettings().setSupportMultipleWindows(true);
        mVebview.setWebViewClient(new WebViewClient());
        mVebview.setWebChromeClient(new WebChromeClient());
        // Text that already is a translate link is opened as is
        if(isTranslateLink(mText)){
            // Loads the trimmed text with its authority set to the host that the check accepted.
            Uri uri = Uri.parse(mText.trim());
            // Rebuilding the authority from the host alone drops any user info or port that the
            // link carried.
            mVebview.loadUrl(uri.buildUpon().encodedAuthority(uri.getHost()).build().toString());
        }else{
            // Uri.encode escapes characters such as & and spaces, so the whole text stays one
            // parameter value.
            mVebview.loadUrl(baseUrl+Uri.encode(mText));
        }

    }

    private static boolean isTranslateLink(String text) {
        Uri uri = Uri.parse(text.trim());
        String scheme = uri.getScheme();
        // Example: an https link to translate.google.cn passes, but the same host with another
        // scheme, or any other host, does not. Scheme and host are compared case-insensitively.
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && "translate.google.cn".equalsIgnoreCase(uri.getHost());
    }
}
