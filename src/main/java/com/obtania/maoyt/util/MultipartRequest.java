/*
 * A Volley POST request whose body is the multipart entity that callers fill through
 * getMultiPartEntity. The response bytes are decoded to text and handed to the listener. The URL's
 * host part is rewritten by StringUtil.replaceDomain before Volley sees it. getBody and
 * getBodyContentType both read the same entity when Volley sends the request, so every part must
 * be added before the request is queued.
 */
package com.obtania.maoyt.util;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 上传文件的Volley请求：POST multipart/form-data，返回字符串
 */
public class MultipartRequest extends Request<String> {

	private final MultipartEntity mMultiPartEntity = new MultipartEntity();
	private final Response.Listener<String> mListener;

	public MultipartRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(Method.POST, StringUtil.replaceDomain(url), errorListener);
		mListener = listener;
		// Timeout of 30 seconds, zero retries and a backoff multiplier of 1, so an upload is sent
		// at most once; the response is not cached.
		setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0, 1f));
		setShouldCache(false);
	}

	public MultipartEntity getMultiPartEntity() {
		return mMultiPartEntity;
	}

	@Override
	public String getBodyContentType() {
		return mMultiPartEntity.getContentType();
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		return mMultiPartEntity.toByteArray();
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// Only User-Agent is set here; Volley takes the Content-Type header from
		// getBodyContentType.
		Map<String, String> headers = new HashMap<>();
		headers.put("User-Agent", StringUtil.getUserAgent());
		return headers;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		try {
			// The charset comes from the response's Content-Type header and defaults to UTF-8. An
			// unsupported charset name falls back to the platform's default decoding.
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			parsed = new String(response.data);
		}
		return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(String response) {
		// With a null listener the parsed response is dropped without notice.
		if (mListener != null) {
			mListener.onResponse(response);
		}
	}
}
