/*
 * Holds one process-wide Volley RequestQueue behind a lazily created singleton. init must run
 * before getRequestQueue, which otherwise throws IllegalArgumentException, and a second init call
 * replaces the queue.
 */
package com.obtania.maoyt.util;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**单例，管理Volley的RequestQueue
 *
 */

public class HelperVolley {

    private static volatile HelperVolley instance;
    private RequestQueue requestQueue = null;

    private HelperVolley() {
    }

    /**获取HelperVolley单例对象*/
    public static HelperVolley getInstance() {
        // Double-checked locking: the volatile field makes the instance built inside the lock
        // visible to threads that skip it.
        if (instance == null) {
            synchronized (HelperVolley.class) {
                if (instance == null) {
                    instance = new HelperVolley();
                }
            }
        }
        return instance;
    }

    /**初始化Volley request Queue*/
    public void init(Context context){
        requestQueue = Volley.newRequestQueue(context);
    }

    /**获取volley requestQueue
     *
     * @throws IllegalArgumentException 如果request Queue 未初始化
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue != null) {
            return requestQueue;
        } else {
            throw new IllegalArgumentException("RequestQueue is not initialized.");
        }
    }

}
