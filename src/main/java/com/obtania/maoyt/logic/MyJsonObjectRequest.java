/*
 * Builds Volley JSON requests that tag each URL with a stored, incrementing serial number, send
 * only a User-Agent header, skip the cache and use a 15-second timeout with two retries. Each
 * response is parsed into a JSONObject. Along the way its result code is checked: 1701 shows a
 * forced-logout dialog, and 1801 starts a silent re-login through login(). That re-login's own
 * response either refreshes the cached token or sends the user back to the login screen.
 */
package com.obtania.maoyt.logic;

import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obtania.maoyt.CustomApplication;
import com.obtania.maoyt.LoginActivity;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.LogUtil;
import com.obtania.maoyt.util.LogoutUtil;
import com.obtania.maoyt.util.SharePreferencesUtil;
import com.obtania.maoyt.util.StringUtil;
import com.obtania.maoyt.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyJsonObjectRequest extends JsonObjectRequest {

	/**
	 * Holds the URL after domain replacement but without the serial number. parseNetworkResponse
	 * logs it and matches route fragments against it.
	 */
	private String requstUrl = "";

	/**
	 * Each request gets its own policy instance, with a 15,000 ms initial timeout and at most 2
	 * retries.
	 */
	private DefaultRetryPolicy myDefaultRetryPolicy = new DefaultRetryPolicy(
			15 * 1000, 2, 1f);

	/**
	 * Set once re-login returns 103. After that, the 1801 branch stops calling login() for this
	 * instance.
	 */
	boolean isLoginOut = false;

	/**
	 * JSONObject可为空，为空时请求体为空
	 * 
	 * @param method
	 * @param url
	 * @param json
	 * @param listener
	 * @param errorListener
	 */
	public MyJsonObjectRequest(int method, String url, JSONObject json,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// The serial is read before it is incremented below, so with requestID 5 the URL ends in
		// &serial_number=5 and 6 is stored. The '&' join expects url to already carry a query
		// string.
		super(method,
				StringUtil.replaceDomain(url)
						+ "&serial_number="
						+ SharePreferencesUtil.getInstance().getIntValue(
								"requestID"), json == null ? null : json
						.toString(), listener, errorListener);
		SharePreferencesUtil.getInstance().savaKeyValue("requestID",
				SharePreferencesUtil.getInstance().getIntValue("requestID") + 1);
		requstUrl = StringUtil.replaceDomain(url);

		setRetryPolicy(myDefaultRetryPolicy);
		setShouldCache(false);
	}

	/**
	 * JSONObject为空时使用GET，否则使用POST
	 * 
	 * @param url
	 * @param json
	 * @param listener
	 * @param errorListener
	 */
	public MyJsonObjectRequest(String url, JSONObject json,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// Delegates to the JSONObject constructor, which replaces the domain, appends a serial and
		// increments requestID itself. The lines below then increment it again, so each call here
		// advances requestID by two.
		this(json == null ? Method.GET : Method.POST,
				StringUtil.replaceDomain(url)
						+ "&serial_number="
						+ SharePreferencesUtil.getInstance().getIntValue(
								"requestID"), json, listener, errorListener);
		SharePreferencesUtil.getInstance().savaKeyValue("requestID",
				SharePreferencesUtil.getInstance().getIntValue("requestID") + 1);
		// Overwrites the value set by the delegated constructor with a URL that has no serial.
		requstUrl = StringUtil.replaceDomain(url);

		setRetryPolicy(myDefaultRetryPolicy);
		setShouldCache(false);
	}

	/**
	 * 无请求体
	 * 
	 * @param method
	 * @param url
	 * @param listener
	 * @param errorListener
	 */
	public MyJsonObjectRequest(int method, String url,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(
				method,
				StringUtil.replaceDomain(url)
						+ "&serial_number="
						+ SharePreferencesUtil.getInstance().getIntValue(
								"requestID"), (String) null, listener,
				errorListener);
		SharePreferencesUtil.getInstance().savaKeyValue("requestID",
				SharePreferencesUtil.getInstance().getIntValue("requestID") + 1);
		requstUrl = StringUtil.replaceDomain(url);

		setRetryPolicy(myDefaultRetryPolicy);
		setShouldCache(false);
	}

	/**
	 * 请求体可为空
	 * 
	 * @param method
	 * @param url
	 * @param json
	 * @param listener
	 * @param errorListener
	 */
	public MyJsonObjectRequest(int method, String url, String json,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, StringUtil.replaceDomain(url) + "&serial_number="
				+ SharePreferencesUtil.getInstance().getIntValue("requestID"),
				json, listener, errorListener);
		SharePreferencesUtil.getInstance().savaKeyValue("requestID",
				SharePreferencesUtil.getInstance().getIntValue("requestID") + 1);
		requstUrl = StringUtil.replaceDomain(url);

		setRetryPolicy(myDefaultRetryPolicy);
		setShouldCache(false);
	}

	/**
	 * GET请求，无请求体
	 * 
	 * @param url
	 * @param listener
	 * @param errorListener
	 */
	public MyJsonObjectRequest(String url, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		super(Method.GET, StringUtil.replaceDomain(url)
				+ "&serial_number="
				+ SharePreferencesUtil.getInstance().getIntValue("requestID"),
				(String) null, listener, errorListener);
		SharePreferencesUtil.getInstance().savaKeyValue("requestID",
				SharePreferencesUtil.getInstance().getIntValue("requestID") + 1);
		requstUrl = StringUtil.replaceDomain(url);

		setRetryPolicy(myDefaultRetryPolicy);
		setShouldCache(false);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// A fresh map is returned, so only User-Agent is sent and no superclass headers are added.
		Map<String, String> map = new HashMap<String, String>();
		map.put("User-Agent", StringUtil.getUserAgent());
		return map;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(
			NetworkResponse response) {
		try {
			// Decodes with the charset from the response headers, falling back to UTF-8. This
			// string becomes the delivered result.
			String json = new String(response.data, HttpHeaderParser
					.parseCharset(response.headers, "utf-8"));
			LogUtil.i("HttpRequstUrl", requstUrl);
			LogUtil.i("HttpResponse", new String(response.data));

			// The result-code check reparses the body with the platform default charset,
			// separately from json above.
			JSONObject jsonObject_json = new JSONObject(new String(
					response.data));
			// Has its own try, so a failure while handling the result code still lets the response
			// be delivered as a success.
			try {
				if (jsonObject_json.has("result")
						&& jsonObject_json.optInt("result") == 1701) {
					// The device-info and user-delete routes are exempt from the dialog. A
					// non-empty server message replaces the default text.
					if (!requstUrl.contains("getdeviceinfo")&&!requstUrl.contains("r=app/userdelete")) {
						String message="亲，您的账号已在异地强制登陆！";
						if (jsonObject_json.has("message")&&!TextUtils.isEmpty(jsonObject_json.optString("message"))) {
							message=jsonObject_json.optString("message");
						}
						LogoutUtil.getInstance().showLogoutDialog(message,true);
					}
				}else if(jsonObject_json.has("result")&&jsonObject_json.optInt("result")==1801){
					// Starts a background re-login. The response itself is still delivered to the
					// caller unchanged.
					if (!requstUrl.contains("getdeviceinfo")&&!requstUrl.contains("r=app/userdelete")&&!isLoginOut) {
						login();
					}
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return Response.success(new JSONObject(json),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception je) {
			// Any failure, such as a body that is not JSON, reaches the error listener as a
			// ParseError.
			return Response.error(new ParseError(je));
		}
	}

	/**
	 * Re-authenticates with the cached username and password in the query string. It first resets
	 * the serial counter to 0, so the next request built gets serial 0. The request has a null
	 * body, so Volley sends it as GET.
	 */
	private void login() {
		SharePreferencesUtil.getInstance().savaKeyValue("requestID", 0);
		String loginUrl = StringUtil.getLoginUrl();
		loginUrl += "&username="
				+ CustomApplication.cache
						.getAsString(StringUtil.CACHEINPUTUSERNAME);
		loginUrl += "&password="
				+ CustomApplication.cache
						.getAsString(StringUtil.CACHEINPUTPASSWORD);

		JsonObjectRequest jr = new JsonObjectRequest(loginUrl, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.has("result")) {
								if (response.optInt("result") == 103) {
									// Blocks further re-login attempts from this request before
									// asking the user to log in again.
									isLoginOut=true;
									LogoutUtil.getInstance().showLogoutDialog("亲，账号验证已过期，请重新登陆！", true);
								} else if(response.optInt("result")==0) {
									JSONObject dataObject = new JSONObject(
											response.get("data").toString());
									String token = dataObject.optString("token");
									CustomApplication.cache.put(
											StringUtil.USERTOKEN, token);

									int standardTime = Utils.getStandardtime();
									int expireTime = Utils.getExpiretime();
									// A missing or empty companytype falls back to a fixed default
									// string.
									if (dataObject.has("companytype")) {
										String companytype = dataObject.getString("companytype");
										if (!TextUtils.isEmpty(companytype)) {
											CustomApplication.cache.put(StringUtil.COMPANY_TYPE, companytype);
										}else {
											CustomApplication.cache.put(StringUtil.COMPANY_TYPE, "贸易通");
										}
									}else {
										CustomApplication.cache.put(StringUtil.COMPANY_TYPE, "贸易通");
									}
									
									// 记录服务器过期时间
									if (expireTime > standardTime) {
										CustomApplication.cache.put(
												StringUtil.CACHEEXPIRETIME,
												standardTime + "");
									} else {
										CustomApplication.cache.put(
												StringUtil.CACHEEXPIRETIME,
												expireTime + "");
									}
								}else{
									//清空缓存
									CustomApplication.cache.remove(StringUtil.USERTOKEN);
									// 退回到登陆界面
									for (int i = CustomApplication.sActivityStack.size() - 1; i >= 0; i--) {
										// Finishes activities from the top of the stack down. The
										// stack is then replaced with an empty list.
										CustomApplication.sActivityStack.get(i)
												.finish();
									}
									CustomApplication.sActivityStack = new ArrayList<>();
									Intent intent = new Intent(
											CustomApplication.mContext,
											LoginActivity.class);
									// NEW_TASK lets the login screen start from the
									// application-wide context rather than from an Activity.
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									CustomApplication.mContext
											.startActivity(intent);
								}
							}

						} catch (Exception e) {
							LogUtil.i("HttpResponse", e.getMessage());
						}
					}
				}, new Response.ErrorListener() {

					// Network failures of the re-login are ignored, and the cached token stays as
					// it was.
					@Override
					public void onErrorResponse(VolleyError error) {

					}
				});

		// Queued on the shared request queue; the result arrives asynchronously in the listeners
		// above.
		HelperVolley.getInstance().getRequestQueue().add(jr);
	}
}
