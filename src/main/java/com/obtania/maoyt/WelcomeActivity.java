/*
 * Splash screen that waits one second on the main thread and then opens either the main screen or
 * the login screen. The choice depends on whether the cache holds a token that has not expired.
 * When it opens the main screen, it forwards the launch extras and may restart the main screen's
 * task.
 */
package com.obtania.maoyt;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.obtania.maoyt.util.StringUtil;

/**
 * 启动页：已登录（有 token 且未过期）进入主界面，否则进入登录页。
 * 推送、通知带来的参数原样转给主界面。
 */
public class WelcomeActivity extends ParentActivity {

    /** 启动页停留时间（毫秒） */
    private static final long DELAY = 1000;
    /**
     * The Handler is bound to the main looper, so jump runs on the UI thread. The Runnable is kept
     * in a field so that onDestroy removes exactly the callback that was posted.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable jump = this::jump;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_welcome;
        super.onCreate(savedInstanceState);
        handler.postDelayed(jump, DELAY);
    }

    private boolean isLoggedIn() {
        // An empty token means logged out. A missing expiry time means logged in, and an
        // unparseable one means logged out.
        if (TextUtils.isEmpty(cache.getAsString(StringUtil.USERTOKEN))) {
            return false;
        }
        String expire = cache.getAsString(StringUtil.CACHEEXPIRETIME);
        if (TextUtils.isEmpty(expire)) {
            return true;
        }
        try {
            // The expiry is compared in seconds: the current milliseconds divided by 1000. The
            // test is strictly greater, so an expiry equal to the current second already counts as
            // expired.
            return Long.parseLong(expire.trim()) > System.currentTimeMillis() / 1000;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void jump() {
        Intent intent;
        if (isLoggedIn()) {
            intent = new Intent(this, MainActivity.class);
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            // 推送以 isPush="1" 送来询盘通知，主界面以 isPush="isPush" 打开询盘页
            if (intent.hasExtra("isPush")) {
                intent.putExtra("isPush", "isPush");
            }
            // 主界面为 singleTask，已运行时只收到 onNewIntent，而询盘、聊天、通话推送只在 onCreate 中处理：
            // 带这些参数时重建主界面，与冷启动时打开同一处
            if (intent.hasExtra("isPush") || intent.hasExtra("IID") || intent.hasExtra("typevodice")) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        startActivity(intent);
        // Finishing removes the splash screen, so Back from the next screen does not return to it.
        finish();
    }

    @Override
    protected void onDestroy() {
        // If the user leaves within the one-second delay, this stops the pending jump from
        // starting a screen after the activity is gone.
        handler.removeCallbacks(jump);
        super.onDestroy();
    }
}
