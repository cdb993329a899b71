/*
 * Converts JSON, given either as an org.json object or as text, into an instance of a given class
 * through one shared Gson. The object overload turns its argument into text and hands it to the
 * string overload.
 */
package com.obtania.maoyt.util;

import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * JSON 与对象互转（Gson）。解析失败返回 null。
 */
public class JsonUtil {

    private static final Gson GSON = new Gson();

    public static <T> T convertJsonToObj(JSONObject json, Class<T> cls) {
        return json == null ? null : convertJsonToObj(json.toString(), cls);
    }

    public static <T> T convertJsonToObj(String json, Class<T> cls) {
        try {
            return GSON.fromJson(json, cls);
        } catch (Exception e) {
            LogUtil.e("JsonUtil", e.getMessage());
            return null;
        }
    }
}
