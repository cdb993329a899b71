/*
 * Describes one HTTP request: URL, method, headers and a JSON body. The setters return this, so
 * calls can be chained.
 */
package com.bradanex.livepush.net;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Request implements Serializable {

    private final String url;
    /**
     * Starts out as an empty object, so getJson() never returns null.
     */
    private JSONObject json;//post json
    /**
     * Keys are unique, so adding a header name again replaces its earlier value.
     */
    private final Map<String, String> headers = new HashMap<>();
    public final boolean isPost;

    public Request(boolean isPost,String url){
        this.json = new JSONObject();
        this.url = url;
        this.isPost = isPost;
    }

    public String getUrl() {
        return url;
    }

    public Request setHeaderJsonType(){
        headers.put("Content-Type","application/json;charset=UTF-8");
        return this;
    }

    public Request addHeader(String key,String value){
        // Null or empty keys are skipped without any error, while a null value is still stored.
        if(key != null && key.length() > 0){
            headers.put(key,value);
        }
        return this;
    }

    /**
     * Returns the live map, so changes made by the caller alter the request's headers.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public Request addJson(String key,Object value){
        if(key != null && key.length() > 0){
            // If JSONObject.put rejects the value, the stack trace is printed and the key is left
            // out, but the chain carries on.
            try {
                json.put(key,value);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return this;
    }

    public JSONObject getJson() {
        return json;
    }

    /**
     * A null argument keeps the current body instead of clearing it.
     */
    public Request setJson(JSONObject json) {
        if(json == null){
            return this;
        }else{
            this.json = json;
        }
        return this;
    }

    public boolean isUrlEmpty(){
        return url == null || url.length() <= 0;
    }
}
