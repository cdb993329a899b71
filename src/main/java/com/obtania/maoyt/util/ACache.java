/*
 * Stores values as one file per key under a cache directory, with one instance per directory path.
 * Strings and JSON are written as UTF-8 text. Other Serializables are written with
 * ObjectOutputStream. Both paths end in write, and every read goes through read, which gives null
 * for a missing or unreadable file. Putting null deletes the key. A JSON value stored as a plain
 * String can still be read back with getAsJSONObject, but getAsObject on text data fails to
 * deserialize and returns null.
 */
package com.obtania.maoyt.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件缓存：每个键一个文件（目录 cacheDir/ACache）。字符串、JSONObject、JSONArray 以文本保存，
 * 可用 getAsString 读回；其他可序列化对象以 Java 序列化保存，用 getAsObject 读回。
 * 同一目录只有一个实例，所以各处取到的是同一份缓存。
 */
public class ACache {

    /**
     * Keyed by the absolute directory path and guarded by synchronizing on the map itself.
     */
    private static final Map<String, ACache> INSTANCES = new HashMap<>();
    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public static ACache get(Context context) {
        // Using the application context gives every caller the same path, and so the same
        // instance.
        File dir = new File(context.getApplicationContext().getCacheDir(), "ACache");
        synchronized (INSTANCES) {
            ACache cache = INSTANCES.get(dir.getAbsolutePath());
            if (cache == null) {
                cache = new ACache(dir);
                INSTANCES.put(dir.getAbsolutePath(), cache);
            }
            return cache;
        }
    }

    private File file(String key) {
        try {
            // URL-encoding turns any key into a single file name. For example, "a/b c" becomes
            // "a%2Fb+c", so a slash in a key cannot create a subdirectory.
            return new File(dir, java.net.URLEncoder.encode(key, "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void write(String key, byte[] data) {
        // Recreated in case the directory was removed after construction.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file(key))) {
            out.write(data);
        } catch (IOException e) {
            // A write failure is only logged, and the caller is not told.
            LogUtil.e("ACache", e.getMessage());
        }
    }

    private synchronized byte[] read(String key) {
        File f = file(key);
        if (!f.exists()) {
            return null;
        }
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    public void put(String key, String value) {
        if (value == null) {
            remove(key);
            return;
        }
        write(key, value.getBytes(StandardCharsets.UTF_8));
    }

    public void put(String key, JSONObject value) {
        put(key, value == null ? null : value.toString());
    }

    public void put(String key, JSONArray value) {
        put(key, value == null ? null : value.toString());
    }

    public void put(String key, Serializable value) {
        if (value == null) {
            remove(key);
            return;
        }
        // Strings go to the text path so that getAsString can read them back.
        if (value instanceof String) {
            put(key, (String) value);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            LogUtil.e("ACache", e.getMessage());
            // If serialization fails, nothing is written and any earlier value for the key stays.
            return;
        }
        write(key, bytes.toByteArray());
    }

    public String getAsString(String key) {
        byte[] data = read(key);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public JSONObject getAsJSONObject(String key) {
        String s = getAsString(key);
        try {
            // Malformed JSON gives null, the same as a missing key.
            return s == null ? null : new JSONObject(s);
        } catch (Exception e) {
            return null;
        }
    }

    public JSONArray getAsJSONArray(String key) {
        String s = getAsString(key);
        try {
            return s == null ? null : new JSONArray(s);
        } catch (Exception e) {
            return null;
        }
    }

    public Object getAsObject(String key) {
        byte[] data = read(key);
        if (data == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    public boolean hasKey(String key) {
        return file(key).exists();
    }

    /**
     * Returns false when no file existed for the key.
     */
    public synchronized boolean remove(String key) {
        return file(key).delete();
    }
}
