/*
 * Confirms logout in a dialog-styled activity. Confirming sends a logout request with the cached
 * token. On either a response or a network error, quitAndClear logs out of the IM service, reports
 * device info with the old token, removes cached session entries, detaches the push alias for the
 * active channel, updates two preference files and closes the dialog. Because both outcomes run
 * the same cleanup, local state is cleared even when the server cannot be reached. Cancel only
 * closes the dialog.
 */
package com.obtania.maoyt.detailcontent;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obtania.maoyt.CustomApplication;
import com.obtania.maoyt.LoginActivity;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.LogUtil;
import com.obtania.maoyt.util.StringUtil;
import com.brivazo.tt.imservice.manager.IMLoginManager;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class DialogActivity extends Activity {
	/**
	 * Set from the launch extra. When true, the confirm button is disabled while the request is
	 * pending.
	 */
	private boolean fromSetting = false;
	private RequestQueue requestQueue;
	private static String WARN00 = "亲，网络不给力，请重新加载！";
	private SharedPreferences preferences;
	private SharedPreferences preferences0;
	/**
	 * FULLQUIT holds the flags read and written in quitAndClear; IMLOGIN receives LOGINFLAG
	 * written as false.
	 */
	private static final String SHAREDPREFERENCES_NAME = "FULLQUIT";
	private static final String SHAREDPREFERENCES_NAME0 = "IMLOGIN";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_dialog);
		super.onCreate(savedInstanceState);
		
		// 如果是从设置页跳转到本页的
		Intent intent = getIntent();
		fromSetting = intent.getBooleanExtra("fromSetting", false);
		
		preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, Activity.MODE_PRIVATE);
		preferences0 = getSharedPreferences(SHAREDPREFERENCES_NAME0, Activity.MODE_PRIVATE);
		Button submitbutton = (Button) findViewById(R.id.submitbutton);
		Button cancel = (Button) findViewById(R.id.cancel);
		requestQueue = HelperVolley.getInstance().getRequestQueue();
		submitbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// The button is only disabled when launched from settings. The error path
				// re-enables it in every case, while both paths end by finishing the activity
				// through quitAndClear.
				if (fromSetting) {
					view.setEnabled(false);
				}
				// The token is appended as a query parameter; if none is cached, string
				// concatenation inserts the text "null".
				String submitLogOutUrl = StringUtil.LOGOUT_URL + "&token="
						+ ParentActivity.cache.getAsString(ParentActivity.USERTOKEN);
				JsonObjectRequest jsonRequest = new MyJsonObjectRequest(submitLogOutUrl,
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								quitAndClear();
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError volleyError) {
								view.setEnabled(true);
								quitAndClear();
							}
						});
				requestQueue.add(jsonRequest);
				// Tagged "logout" so the request can be cancelled by tag through the queue.
				jsonRequest.setTag("logout");
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	/**
	 * Order matters: the IM logout runs first, and the device report reads USERTOKEN before that
	 * entry is removed below. Everything after it sits in one try block, so an exception at any
	 * step skips the remaining steps, including finish(), and leaves the dialog open.
	 */
	private void quitAndClear() {
		IMLoginManager.instance().setKickout(false);
		IMLoginManager.instance().logOut();
		try {
			uploadDeviceInfo(ParentActivity.cache.getAsString("USERTOKEN"));
			// 清除Cache
			if (ParentActivity.cache.getAsString("USERTOKEN") != null) {
				ParentActivity.cache.remove("USERTOKEN");
			}
			if (ParentActivity.cache.getAsString("EXPIRETIME") != null) {
				ParentActivity.cache.remove("EXPIRETIME");
			}
			if (ParentActivity.cache.getAsString("MAINPAGEOBJECT") != null) {
				ParentActivity.cache.remove("MAINPAGEOBJECT");
			}
			if (ParentActivity.cache.getAsString("USERINFO") != null) {
				ParentActivity.cache.remove("USERINFO");
			}
			if (ParentActivity.cache.getAsString("COMPANYINFO") != null) {
				ParentActivity.cache.remove("COMPANYINFO");
			}
			if (ParentActivity.cache.getAsString("MOBILEURL") != null) {
				ParentActivity.cache.remove("MOBILEURL");
			}
			if (ParentActivity.cache.getAsString("LOGOURL") != null) {
				ParentActivity.cache.remove("LOGOURL");
			}
			if (ParentActivity.cache.getAsString("WEEKTRAFFIC") != null) {
				ParentActivity.cache.remove("WEEKTRAFFIC");
			}
			if (ParentActivity.cache.getAsString("MYUSERPAGE") != null) {
				ParentActivity.cache.remove("MYUSERPAGE");
			}
			if (ParentActivity.cache.getAsString("REPORTOBJECT") != null) {
				ParentActivity.cache.remove("REPORTOBJECT");
			}
			if (ParentActivity.cache.getAsString("USERLIST") != null) {
				ParentActivity.cache.remove("USERLIST");
			}
			if (ParentActivity.cache.getAsString("WEEK") != null) {
				ParentActivity.cache.remove("WEEK");
			}
			if (ParentActivity.cache.getAsString("INQUIRYUNREAD") != null) {
				ParentActivity.cache.remove("INQUIRYUNREAD");
			}
			if (ParentActivity.cache.getAsString("INQUIRYTODAY") != null) {
				ParentActivity.cache.remove("INQUIRYTODAY");
			}
			if (ParentActivity.cache.getAsString("INQUIRYTOTAL") != null) {
				ParentActivity.cache.remove("INQUIRYTOTAL");
			}
			if (ParentActivity.cache.getAsString("PICTRUECENTER") != null) {
				ParentActivity.cache.remove("PICTRUECENTER");
			}
			if (ParentActivity.cache.getAsString("WEBIM") != null) {
				ParentActivity.cache.remove("WEBIM");
			}
			if (ParentActivity.cache.getAsString("NEWINQUIRYLIST") != null) {
				ParentActivity.cache.remove("NEWINQUIRYLIST");
			}
			if (ParentActivity.cache.getAsString("NEWINQUIRYLIST2") != null) {
				ParentActivity.cache.remove("NEWINQUIRYLIST2");
			}
			if (ParentActivity.cache.getAsString("NEWINQUIRYLIST3") != null) {
				ParentActivity.cache.remove("NEWINQUIRYLIST3");
			}
			if (ParentActivity.cache.getAsString("xunpan_str") != null) {
				ParentActivity.cache.remove("xunpan_str");
			}
			if (ParentActivity.cache.getAsString("yixiang_str") != null) {
				ParentActivity.cache.remove("yixiang_str");
			}
			if (ParentActivity.cache.getAsString("huishouzhan_str") != null) {
				ParentActivity.cache.remove("huishouzhan_str");
			}
			// 取消Alias
			if (StringUtil.PUSH_CHANNEL_XIAOMI == StringUtil.getPushChannel()) {
				MiPushClient.clearNotification(CustomApplication.mContext);
				List<String> pushList = MiPushClient.getAllAlias(CustomApplication.mContext);
				if (pushList.size() > 0)
				for (String tAlias : pushList) {
					MiPushClient.unsetAlias(CustomApplication.mContext, tAlias , null);
				}
			} else if (StringUtil.PUSH_CHANNEL_OTHER == StringUtil.getPushChannel()) {
				// On the other channel, notifications are cleared and the alias is replaced with
				// "0". The callback logs only a zero result code and ignores any other result.
				JPushInterface.clearAllNotifications(this);
				JPushInterface.setAlias(this, "0", new TagAliasCallback() {

					@Override
					public void gotResult(int code, String alias, Set<String> tags) {
						if (code == 0) {
							LogUtil.i("JPush", "setAliaSuccess");
						}
					}

				});
			}
			// This runs only when FULLQUIT's LOGINFLAG is false, including when it is absent. QUIT
			// is then set true in FULLQUIT, and LOGINFLAG is written false in the IMLOGIN file.
			// apply() saves each change asynchronously.
			if (!preferences.getBoolean("LOGINFLAG", false)) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("QUIT", true);
				editor.apply();
				editor = preferences0.edit();
				editor.putBoolean("LOGINFLAG", false);
				editor.apply();
			}
			// 构造登录页Intent（未启动）
			Intent intent = new Intent(this, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 上传设备信息
	 */
	private void uploadDeviceInfo(String token) {
		// Sends the given token with devicebrand 0 and an empty devicetoken. Both listeners are
		// null, so the response and any error are ignored and nothing waits on the result.
		String uploadlogurl = StringUtil.DEVICE_INFO_URL + "&token="
				+ token + "&devicebrand=0&devicetoken=";

		MyJsonObjectRequest uploadRequest = new MyJsonObjectRequest(uploadlogurl,
				null, null);
		HelperVolley.getInstance().getRequestQueue().add(uploadRequest);
	}
}
