/*
 * Encodes message text by XOR-ing its UTF-8 bytes with a fixed key and then Base64-encoding the
 * result without line breaks. XOR with the same key undoes it.
 */
package com.brivazo.tt;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * flag 为 10000 的消息内容在发送前的编码：UTF-8 字节与密钥逐字节异或后做 Base64，
 * 服务器以同一密钥还原。
 */
public class Security {

    private static final byte[] KEY = "tt-msg-10000".getBytes(StandardCharsets.US_ASCII);
    private static final Security instance = new Security();

    public static Security getInstance() {
        return instance;
    }

    public byte[] EncryptMsg(String content) {
        byte[] data = (content == null ? "" : content).getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < data.length; i++) {
            // The key repeats: KEY has 12 bytes, so byte 12 uses KEY[0] again.
            data[i] ^= KEY[i % KEY.length];
        }
        return Base64.encode(data, Base64.NO_WRAP);
    }
}
