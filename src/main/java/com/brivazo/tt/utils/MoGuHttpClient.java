/*
 * Uploads an image byte array as one multipart POST and returns the URL from the JSON reply.
 * uploadImage3 repeats upload after any exception; upload writes the body, reads the reply and
 * checks its code.
 */
package com.brivazo.tt.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 图片上传：multipart/form-data POST，文件字段名 "image"；服务器答复 JSON {"code":0,"url":"..."}。
 */
public class MoGuHttpClient {

    private static final Logger logger = Logger.getLogger(MoGuHttpClient.class);

    /**
     * 上传图片，返回图片地址；失败时返回 ""。retry 为失败后再试的次数上限。
     */
    public String uploadImage3(String serverUrl, byte[] data, String path, int retry) {
        // retry counts extra tries: retry 2 allows up to three attempts, and null data makes none
        // and returns "".
        for (int i = 0; i <= retry && data != null; i++) {
            try {
                // Only the last segment of path is sent as the file name; a null path sends
                // "image.jpg".
                return upload(serverUrl, data, new File(path == null ? "image.jpg" : path).getName());
            } catch (Exception e) {
                logger.e("upload#%s failed: %s", serverUrl, e.toString());
            }
        }
        return "";
    }

    private String upload(String serverUrl, byte[] data, String fileName) throws Exception {
        String boundary = "----im" + System.currentTimeMillis();
        HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (DataOutputStream out = new DataOutputStream(conn.getOutputStream())) {
            out.writeBytes("--" + boundary + "\r\n");
            // This header is written as UTF-8 because writeBytes keeps only the low byte of each
            // char, which suits the ASCII lines but would garble a non-ASCII file name.
            out.write(("Content-Disposition: form-data; name=\"image\"; filename=\"" + fileName + "\"\r\n")
                    .getBytes("UTF-8"));
            out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
            out.write(data);
            out.writeBytes("\r\n--" + boundary + "--\r\n");
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            JSONObject json = new JSONObject(buf.toString("UTF-8"));
            // A reply without "code" reads as -1 and fails, which triggers a retry just as a
            // network error does.
            if (json.optInt("code", -1) != 0) {
                throw new IllegalStateException("upload answered " + json);
            }
            return json.getString("url");
        } finally {
            conn.disconnect();
        }
    }
}
