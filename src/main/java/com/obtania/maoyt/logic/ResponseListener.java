/*
 * A response listener that only logs each response's toString() under the httpRespose tag.
 */
package com.obtania.maoyt.logic;

import com.android.volley.Response;
import com.obtania.maoyt.util.LogUtil;

public class ResponseListener<T> implements Response.Listener<T> {
	@Override
	public void onResponse(T response) {
		LogUtil.i("httpRespose",response.toString());
	}

}
