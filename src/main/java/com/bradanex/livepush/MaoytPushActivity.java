/*
 * Reads the cid and live id out of the incoming push bean's tag and keeps the start button
 * disabled while APIUtils.startLivePush fetches the stream server and key. When they arrive, it
 * swaps pushBean for a new bean that carries them along with the old title, image, tag and request
 * code. Callbacks from the push base class set three flags that decide how the screen ends. doExit
 * sends endLivePush at most once, and only after a connection. updateResult stores the isEndByPC
 * flag as the screen's result whenever it changes.
 */
package com.bradanex.livepush;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bradanex.livepush.bean.DataBean;
import com.bradanex.livepush.bean.StartLivePushBean;
import com.bradanex.livepush.net.APIUtils;
import com.bradanex.livepush.net.NetCallback;
import com.bradanex.vpush.PushBean;
import com.bradanex.vpush.R;
import com.bradanex.vpush.VPush;
import com.bradanex.vpush.aws.AWSPushActivity;

/**
 * The broadcast screen of one live. The list passes placeholder stream details and the live in
 * pushBean.tag (DataBean: cid, live id, watch URL); the real stream server and key are asked for
 * here, and start stays off until they arrive. Leaving after the stream ran ends the live. The
 * result tells the list whether the server closed the stream ("isEndByPC").
 */
public class MaoytPushActivity extends AWSPushActivity {

    /**
     * -1 stays when the tag is not a DataBean or its slots do not hold Long values, and is then
     * sent unchanged to the start and end calls.
     */
    private long cid = -1;
    private long liveId = -1;
    /**
     * Set on connection; leaving sends the end request only when this is true.
     */
    private boolean hasConnected = false;
    private boolean isEndByPC = false;
    /**
     * Stops the end request from going out twice, and skips it when the server already closed the
     * stream.
     */
    private boolean isEnded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no push bean the stream details are never fetched and the start button keeps its
        // base state.
        if (null == pushBean) return;
        if (pushBean.tag instanceof DataBean) {
            DataBean tag = (DataBean) pushBean.tag;
            if (tag.first instanceof Long) cid = (Long) tag.first;
            if (tag.second instanceof Long) liveId = (Long) tag.second;
        }
        // Sets an OK result with isEndByPC false at once, so the list gets a result even when the
        // screen closes before any stream error.
        updateResult();
        // Stays disabled until onResponse has swapped in the real server and key.
        findViewById(R.id.start_stop_push).setEnabled(false);
        getStreamInfo();
    }

    private void getStreamInfo() {
        final View startView = findViewById(R.id.start_stop_push);
        APIUtils.startLivePush(cid, liveId, new NetCallback() {
            @Override
            public void onResponse(String response) {
                // Answers that come back after the screen stopped running are dropped.
                if (!isActivityRunning()) return;
                String error = APIUtils.checkOK(response);
                StartLivePushBean stream = APIUtils.extractStartLivePush(response);
                // The fallback text is used when checkOK found no error but extractStartLivePush
                // returned null because the server or key was empty. Either way onError shows the
                // text and closes the screen.
                if (null != error || null == stream) {
                    onError(null != error ? error : "直播推流信息为空");
                    return;
                }
                // The copied fields keep what the list passed, so the new bean differs only in
                // server and key.
                PushBean bean = new PushBean(stream.pushServerUrl, stream.pushKey, MaoytPushActivity.class);
                bean.title = pushBean.title;
                bean.imageUrl = pushBean.imageUrl;
                bean.tag = pushBean.tag;
                bean.requestCode = pushBean.requestCode;
                pushBean = bean;
                startView.setEnabled(true);
            }

            @Override
            public void onError(String error) {
                if (!isActivityRunning()) return;
                toast(error);
                finish();
            }

            @Override
            public void post(Runnable runnable) {
                // Callbacks run on the UI thread through the button's queue, and are dropped when
                // the screen is not running.
                if (isActivityRunning()) startView.post(runnable);
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFinally() {
            }
        });
    }

    @Override
    public void onConnected() {
        super.onConnected();
        hasConnected = true;
    }

    @Override
    public void onError(int code, String msg) {
        super.onError(code, msg);
        if (VPush.ERROR_EOF == code) {
            // The server closed the stream: the live has been ended elsewhere.
            isEndByPC = true;
            isEnded = true;
            updateResult();
        }
    }

    @Override
    protected void doExit() {
        // For example, leaving before any connection sends nothing. After a connection and a
        // server EOF, isEnded is already true, so nothing is sent either.
        if (hasConnected && !isEnded) {
            isEnded = true;
            APIUtils.endLivePush(cid, liveId, new NetCallback() {
                @Override
                public void onResponse(String response) {
                }

                @Override
                public void onError(String error) {
                }

                @Override
                public void post(Runnable runnable) {
                    // The end answer is not used, so its callbacks run straight on the worker
                    // thread.
                    runnable.run();
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onFinally() {
                }
            });
        }
        // The end request is queued before the base exit runs, so the exit does not wait for it.
        super.doExit();
    }

    private void updateResult() {
        Intent data = new Intent();
        data.putExtra("isEndByPC", isEndByPC);
        setResult(RESULT_OK, data);
    }
}
