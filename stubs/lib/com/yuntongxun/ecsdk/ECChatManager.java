/*
 * Stand-in for the yuntongxun IM SDK (served by no registry): sends messages and fetches files.
 * There is no IM server: a message sent while logged in is kept in the stand-in's outbox
 * (ECDevice.getSentMessages()); a picture or file must exist locally and gets its own file as
 * remote address. Downloads copy the remote file (http(s) or file) to the local path. Results come
 * back on the main thread.
 */
package com.yuntongxun.ecsdk;

import android.os.Handler;
import android.os.Looper;

import com.yuntongxun.ecsdk.im.ECFileMessageBody;
import com.yuntongxun.ecsdk.im.ECImageMessageBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class ECChatManager {

    public interface OnSendMessageListener {
        void onSendMessageComplete(ECError error, ECMessage message);

        void onProgress(String msgId, int total, int progress);
    }

    public interface OnDownloadMessageListener {
        void onDownloadMessageComplete(ECError error, ECMessage message);

        /** Bytes in all, and bytes so far. */
        void onProgress(String msgId, int total, int progress);
    }

    private final Handler main = new Handler(Looper.getMainLooper());

    ECChatManager() {
    }

    public void sendMessage(ECMessage msg, OnSendMessageListener listener) {
        ECError error;
        if (!ECDevice.isLoggedIn()) {
            error = new ECError(ECError.NOT_CONNECTED, "not logged in");
        } else if (msg.getBody() instanceof ECFileMessageBody) {
            ECFileMessageBody body = (ECFileMessageBody) msg.getBody();
            File file = null == body.getLocalUrl() ? null : new File(body.getLocalUrl());
            if (null == file || !file.isFile()) {
                error = new ECError(ECError.MEDIA_FAILED, "file not found: " + body.getLocalUrl());
            } else {
                body.setLength(file.length());
                body.setRemoteUrl(file.toURI().toString());
                if (body instanceof ECImageMessageBody) ((ECImageMessageBody) body).setThumbnailFileUrl(body.getRemoteUrl());
                error = new ECError(ECError.SUCCESS, "ok");
            }
        } else {
            error = new ECError(ECError.SUCCESS, "ok");
        }
        if (ECError.SUCCESS == error.errorCode) ECDevice.outbox(msg);
        final ECError result = error;
        main.post(() -> listener.onSendMessageComplete(result, msg));
    }

    public void downloadMediaMessage(ECMessage msg, OnDownloadMessageListener listener) {
        Thread worker = new Thread(() -> {
            ECError error = new ECError(ECError.SUCCESS, "ok");
            try {
                ECFileMessageBody body = (ECFileMessageBody) msg.getBody();
                URLConnection conn = new URL(body.getRemoteUrl()).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                final int total = conn.getContentLength();
                File target = new File(body.getLocalUrl());
                if (null != target.getParentFile()) target.getParentFile().mkdirs();
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                    byte[] buf = new byte[8192];
                    int done = 0;
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        done += n;
                        final int soFar = done;
                        if (total > 0) main.post(() -> listener.onProgress(msg.getMsgId(), total, soFar));
                    }
                }
                body.setLength(target.length());
            } catch (Exception e) {
                error = new ECError(ECError.MEDIA_FAILED, String.valueOf(e.getMessage()));
            }
            final ECError result = error;
            main.post(() -> listener.onDownloadMessageComplete(result, msg));
        }, "ec-download");
        worker.setDaemon(true);
        worker.start();
    }
}
