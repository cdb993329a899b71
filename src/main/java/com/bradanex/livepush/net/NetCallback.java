/*
 * Events a network request reports to its caller, plus a post hook.
 */
package com.bradanex.livepush.net;

public interface NetCallback {
    void onResponse(String response);
    void onError(String error);
    void post(Runnable runnable);
    void onStart();
    void onFinally();
}
