/*
 * Part of the stand-in backend (see BackendServer): the chat actions. "/msg_server" is the IM address lookup
 * (the app's SystemConfigSp LOGINSERVER points here): it starts this backend's stand-in chat server on first use
 * and answers with its address.
 */
package com.obtania.stub.backend;

import com.obtania.stub.chat.ChatServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.WeakHashMap;

public final class ChatActions {

    private static final Map<Store, ChatServer> servers = new WeakHashMap<>();

    private ChatActions() {
    }

    static void register(BackendServer s) {
        s.onOpen("/msg_server", req -> {
            JSONObject o = new JSONObject();
            o.put("code", 0);
            o.put("priorIP", "127.0.0.1");
            o.put("backupIP", "127.0.0.1");
            o.put("port", chatServer(s).port());
            return o;
        });
        s.onOpen("/chatupload", req -> chatUpload(s, req));
    }

    /**
     * "/chatupload": the chat's image, file and avatar upload (the app's UPLOAD_IMG_SERVER, UPLOAD_FILE_SERVER and
     * MSFSSERVER): keeps the
     * part "image" under <maoyt.stubfiles>/chat/<md5>/<file name> and answers {"code":0,"url":...}, the address the
     * file is then served at (its last part is the file's name, which downloads keep).
     */
    private static JSONObject chatUpload(BackendServer s, Req req) throws Exception {
        byte[] data = req.files.get("image");
        if (data == null || data.length == 0) {
            return new JSONObject().put("code", 1).put("msg", "no file");
        }
        String name = new java.io.File(req.fileNames.getOrDefault("image", "file")).getName();
        StringBuilder md5 = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(data)) {
            md5.append(String.format("%02x", b));
        }
        java.io.File dir = new java.io.File(new java.io.File(System.getProperty("maoyt.stubfiles", "target/stub-uploads"), "chat"),
                md5.toString());
        dir.mkdirs();
        java.nio.file.Files.write(new java.io.File(dir, name).toPath(), data);
        String url = "http://127.0.0.1:" + s.port() + "/uploads/chat/" + md5 + "/"
                + name.replace("%", "%25").replace("#", "%23").replace("?", "%3F");
        return new JSONObject().put("code", 0).put("url", url);
    }

    /** The chat server that goes with this backend (started on first use). */
    public static synchronized ChatServer chatServer(BackendServer s) {
        ChatServer chat = servers.get(s.store);
        if (chat == null) {
            try {
                chat = new ChatServer(s.store).start(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            servers.put(s.store, chat);
        }
        return chat;
    }
}
