/*
 * Part of the stand-in backend (see BackendServer): the in-memory store, seeded from stubs/server/data/*.json.
 * Each data file is one JSON object whose top-level keys are tables (JSON arrays of records) or settings.
 * A date in a data file may be written relative to the day the store is loaded: "today-3 09:00:00".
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
                    db.put(k, relativeDates(o.get(k)));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("stub data: " + e, e);
        }
    }

    /** The value with each "today-N[ rest]" text replaced by the date N days ago (yyyy-MM-dd) and the rest. */
    private static Object relativeDates(Object v) throws Exception {
        if (v instanceof JSONObject) {
            JSONArray names = ((JSONObject) v).names();
            for (int i = 0; names != null && i < names.length(); i++) {
                ((JSONObject) v).put(names.getString(i), relativeDates(((JSONObject) v).get(names.getString(i))));
            }
        } else if (v instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) v).length(); i++) ((JSONArray) v).put(i, relativeDates(((JSONArray) v).get(i)));
        } else if (v instanceof String && ((String) v).matches("today-\\d+( .*)?")) {
            String s = (String) v;
            int end = s.indexOf(' ') < 0 ? s.length() : s.indexOf(' ');
            return java.time.LocalDate.now().minusDays(Integer.parseInt(s.substring(6, end))) + s.substring(end);
        }
        return v;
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
