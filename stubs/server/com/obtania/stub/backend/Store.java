/*
 * Part of the stand-in backend (see BackendServer): the in-memory store, seeded from stubs/server/data/*.json.
 * Each data file is one JSON object whose top-level keys are tables (JSON arrays of records) or settings.
 */
package com.obtania.stub.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.UUID;

public class Store {

    public final JSONObject db = new JSONObject();
    private int nextId = 100000;

    public Store() {
        File dir = new File(System.getProperty("maoyt.stubdata", "stubs/server/data"));
        File[] files = dir.listFiles((d, n) -> n.endsWith(".json"));
        if (files == null) return;
        java.util.Arrays.sort(files);
        try {
            for (File f : files) {
                JSONObject o = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                    String k = it.next();
                    db.put(k, o.get(k));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("stub data: " + e, e);
        }
    }

    /** A table (created empty when missing). */
    public synchronized JSONArray table(String name) {
        JSONArray t = db.optJSONArray(name);
        if (t == null) {
            t = new JSONArray();
            try {
                db.put(name, t);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return t;
    }

    /** The first record of a table whose field equals value, or null. */
    public synchronized JSONObject find(String table, String field, Object value) {
        JSONArray t = table(table);
        for (int i = 0; i < t.length(); i++) {
            JSONObject o = t.optJSONObject(i);
            if (o != null && String.valueOf(value).equals(o.optString(field, null))) return o;
        }
        return null;
    }

    public synchronized boolean remove(String table, String field, Object value) {
        JSONArray t = table(table);
        for (int i = 0; i < t.length(); i++) {
            JSONObject o = t.optJSONObject(i);
            if (o != null && String.valueOf(value).equals(o.optString(field, null))) {
                t.remove(i);
                return true;
            }
        }
        return false;
    }

    public synchronized int newId() {
        return nextId++;
    }

    public static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** A successful reply: result 0 with the given data. */
    public static JSONObject ok(Object data) {
        JSONObject o = new JSONObject();
        try {
            o.put("result", 0);
            o.put("message", "success");
            o.put("data", data == null ? new JSONObject() : data);
        } catch (Exception ignored) {
        }
        return o;
    }

    public static JSONObject fail(int result, String message) {
        JSONObject o = new JSONObject();
        try {
            o.put("result", result);
            o.put("message", message);
        } catch (Exception ignored) {
        }
        return o;
    }
}
