/*
 * Part of the stand-in chat server (see ChatServer): reads the app's flag-10000 message coding
 * (com.brivazo.tt.Security: UTF-8 bytes XOR a fixed key, then Base64).
 */
package com.obtania.stub.chat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class Cipher {

    private static final byte[] KEY = "tt-msg-10000".getBytes(StandardCharsets.US_ASCII);

    private Cipher() {
    }

    static String decode(String coded) {
        byte[] data = Base64.getDecoder().decode(coded);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= KEY[i % KEY.length];
        }
        return new String(data, StandardCharsets.UTF_8);
    }
}
