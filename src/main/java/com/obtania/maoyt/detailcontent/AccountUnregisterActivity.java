/*
 * Two-page account-unregister form. Page one picks a preset reason or free text of up to 200
 * characters. Page two takes an 11-character contact. Submit or the keyboard's Go action opens a
 * confirmation dialog whose confirm button unlocks after a six-second countdown. Confirming shows
 * a loading dialog and sends a delete request with the cached token. A "0" result logs out of IM,
 * wipes cached login data and push aliases, and restarts the app at the login screen. The
 * countdown, the dialogs and the submit view are shared between these steps, and onDestroy cancels
 * the tagged request and the pending callbacks.
 */
package com.obtania.maoyt.detailcontent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.obtania.maoyt.CustomApplication;
import com.obtania.maoyt.LoginActivity;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.LogUtil;
import com.obtania.maoyt.util.SharePreferencesUtil;
import com.obtania.maoyt.util.StringUtil;
import com.brivazo.tt.imservice.manager.IMLoginManager;
import com.brivazo.tt.imservice.service.IMService;
import com.brivazo.tt.imservice.support.IMServiceConnector;
import com.brivazo.tt.utils.NetworkUtil;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class AccountUnregisterActivity extends ParentActivity {
	public static String holderStreet = "";
	/**
	 * Package-visible so DeleteUserListener can post to it; it also serves as the message queue
	 * for the countdown callbacks.
	 */
	View submit;
	private AlertDialog alertDialog;

	private Dialog loadingDialog;
	/**
	 * Names of the two preference files read and written in clear().
	 */
	private static final String SHAREDPREFERENCES_NAME = "FULLQUIT";//完全退出
	private static final String SHAREDPREFERENCES_NAME0 = "IMLOGIN";

	private View next;
	private EditText contact;
	private View page1;
	private View page2;

	/**
	 * Limit for the free-text reason; the contact field uses its own limit of 11.
	 */
	public static final int TEXT_LENGTH_LIMIT = 200;
	private TextView tipOtherReasonLength;
	private EditText otherReason;
	private TextView tipContactLength;

	/**
	 * Seconds left in the countdown. It is decremented before display, so starting at 6 the button
	 * shows 5,4,3,2,1,0 and is enabled on the seventh run, about six seconds after the dialog
	 * opens.
	 */
	private int count = 6;
	private TextView confirmBtn;
	private SharePreferencesUtil sp;

	/**
	 * Stops by itself once confirmBtn is null, which the dialog's dismiss listener ensures.
	 */
	private Runnable countDownRunnable = new Runnable() {
		@Override
		public void run() {
			if (confirmBtn != null) {
				count--;
				if (count < 0) {
					confirmBtn.setText("确认注销");
					confirmBtn.setTextColor(0xfff83c3c);
					confirmBtn.setEnabled(true);
				} else {
					confirmBtn.setText("确认注销(" + count + ")");
					confirmBtn.setEnabled(false);

					// Reposts through the submit view's queue, so each tick runs on the UI thread
					// one second after the last.
					submit.postDelayed(countDownRunnable, 1000);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		layoutid = R.layout.layout_activity_account_unregister;
		super.onCreate(savedInstanceState);
		sp = SharePreferencesUtil.getInstance();
		((LinearLayout) findViewById(R.id.title_left_layout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.title_center_tv)).setText("账号注销");
		init();
		// imService is filled in asynchronously once the connector reports the service is bound.
		imServiceConnector.connect(this);
	}

	private void confirmUnregister() {
		// Drops any tick still queued from an earlier dialog so two countdowns never run at once.
		submit.removeCallbacks(countDownRunnable);
		hideImm(contact);
		View confirm;
		final View view = LayoutInflater.from(this).inflate(R.layout.layout_for_dialog_account, null);
		((TextView)view.findViewById(R.id.title)).setText("提示");

		((TextView)view.findViewById(R.id.message)).setText("账号执行注销后无法找回，请您仔细考虑，谨慎操作。提交注销后后台将会执行账号删除指令，您将无法使用当前账号登录。\n\n确认注销账号吗?");
		confirm = view.findViewById(R.id.confirm);
		// The countdown runnable updates this reference, so it must point at the confirm view of
		// the dialog now being built.
		confirmBtn = (TextView) confirm;
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(null != alertDialog)
					alertDialog.dismiss();
				// Dismissing first fires the dismiss listener, which nulls confirmBtn and stops
				// the countdown before the request starts.
				doSubmit();
			}
		});
		view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(null != alertDialog)
					alertDialog.dismiss();
			}
		});
		alertDialog = new AlertDialog.Builder(this).create();
		// Runs for every way the dialog closes (confirm, cancel, back), restoring count to 6 so
		// the next dialog counts from scratch.
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				count = 6;
				submit.removeCallbacks(countDownRunnable);
				confirmBtn = null;
			}
		});
		alertDialog.show();
		Window window = alertDialog.getWindow();
		if(window != null) {
			window.setContentView(view);
			// The countdown starts only after the custom view is on the window; this first run
			// shows 5 and disables the button.
			countDownRunnable.run();
		}

	}

	private RequestQueue requestQueue;
	private IMService imService = null;

	/**
	 * Runs after unregisterIM has shown the loading dialog, so every early return dismisses it. It
	 * fails fast when the inherited cache or its token is missing or empty.
	 */
	private void doSubmit2() {
		hideImm(contact);
		if(cache==null){
			toast(getResources().getString(R.string.op_failed));
			if(null != loadingDialog)
				loadingDialog.dismiss();
			return ;
		}
		String usertoken = (String)cache.getAsString(USERTOKEN);
		if(usertoken==null || usertoken.length()<=0){
			toast(getResources().getString(R.string.op_failed));
			if(null != loadingDialog)
				loadingDialog.dismiss();
			return;
		}
		// Disabled while the request is in flight. The failure paths re-enable it; the success
		// path does not, because the activity finishes.
		submit.setEnabled(false);

		if(requestQueue == null){
			requestQueue = HelperVolley.getInstance().getRequestQueue();
		}
		StringBuffer urls = new StringBuffer("https://www.maoyt.com/index.php?r=app/userdelete");
		urls.append("&token=").append(usertoken);

		MyJsonObjectRequest accountDeleteRequest = new MyJsonObjectRequest(urls.toString(), new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try{
					if(null != loadingDialog)
						loadingDialog.dismiss();

					// A missing "result" defaults to "-1", so only an explicit "0" counts as
					// success.
					String result = response.optString("result", "-1");
					if("0".equals(result)){
						toast("账号注销成功");
						clear();
						finish();
					}else{
						submit.setEnabled(true);
						// Shows the server's message when present, otherwise the generic failure
						// text.
						String message = response.optString("message", getResources().getString(R.string.op_failed));
						toast(message);
					}
				}catch(Exception e){
					submit.setEnabled(true);
					toast(getResources().getString(R.string.op_failed));
					e.printStackTrace();
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				submit.setEnabled(true);

				if(null != loadingDialog)
					loadingDialog.dismiss();
				// Separates an offline device (bad_net) from a failure with a connection
				// (op_failed).
				if(NetworkUtil.isNetWorkAvalible(AccountUnregisterActivity.this)){
					toast(getResources().getString(R.string.op_failed));
				}else{
					toast(getResources().getString(R.string.bad_net));
				}
			}
		});

		// The tag lets onDestroy cancel this request with cancelAll.
		accountDeleteRequest.setTag("aboutUnregisterRequest");
		// A 9-second timeout with zero retries means one attempt only; the backoff multiplier of 1
		// never comes into play.
		accountDeleteRequest.setRetryPolicy(new DefaultRetryPolicy(9*1000, 0, 1f));
		requestQueue.add(accountDeleteRequest);

	}

	private final IMServiceConnector imServiceConnector = new IMServiceConnector() {
		@Override
		public void onIMServiceConnected() {
			imService = getIMService();
		}

		@Override
		public void onServiceDisconnected() {

		}
	};

	/**
	 * Ordered teardown after a successful delete: IM logout, device-info upload, cache wipe,
	 * push-alias reset, preference flags, then a fresh login task. Any exception inside the try is
	 * only printed and skips every later step, including the navigation.
	 */
	private void clear(){
		IMLoginManager.instance().setKickout(false);
		IMLoginManager.instance().logOut();

		try{
			// Must run before the token is removed from the cache below, since it reads the token
			// from there.
			uploadDeviceInfo((String) cache.getAsString("USERTOKEN"));
			if(cache.getAsString("USERTOKEN")!=null){
				cache.remove("USERTOKEN");
			}
			if(cache.getAsString("EXPIRETIME")!=null){
				cache.remove("EXPIRETIME");
			}
			if(cache.getAsString("MAINPAGEOBJECT")!=null){
				cache.remove("MAINPAGEOBJECT");
			}
			if(cache.getAsString("USERINFO")!=null){
				cache.remove("USERINFO");
			}
			if(cache.getAsString("COMPANYINFO")!=null){
				cache.remove("COMPANYINFO");
			}
			if(cache.getAsString("MOBILEURL")!=null){
				cache.remove("MOBILEURL");
			}
			if(cache.getAsString("LOGOURL")!=null){
				cache.remove("LOGOURL");
			}
			if(cache.getAsString("WEEKTRAFFIC")!=null){
				cache.remove("WEEKTRAFFIC");
			}
			if(cache.getAsString("MYUSERPAGE")!=null){
				cache.remove("MYUSERPAGE");
			}
			if(cache.getAsString("REPORTOBJECT")!=null){
				cache.remove("REPORTOBJECT");
			}
			if(cache.getAsString("USERLIST")!=null){
				cache.remove("USERLIST");
			}
			if(cache.getAsString("WEEK")!=null){
				cache.remove("WEEK");
			}
			//--------------------------------------询盘相关
			String inquiryCountUnread = "INQUIRYUNREAD" ;
			String inquiryCountTODAY = "INQUIRYTODAY" ;
			String inquiryCountTotal = "INQUIRYTOTAL" ;
			if(cache.getAsString(inquiryCountUnread)!=null){
				cache.remove(inquiryCountUnread);
			}
			if(cache.getAsString(inquiryCountTODAY)!=null){
				cache.remove(inquiryCountTODAY);
			}
			if(cache.getAsString(inquiryCountTotal)!=null){
				cache.remove(inquiryCountTotal);
			}
			//--------------------------------------
			String pictrueCenterAccount = "PICTRUECENTER" ;
			if(cache.getAsString(pictrueCenterAccount)!=null){
				cache.remove(pictrueCenterAccount);
			}
			//------------------------------------
			String webimAccount = "WEBIM" ;
			if(cache.getAsString(webimAccount)!=null){
				cache.remove(webimAccount);
			}
			//--------------------------------------新询盘数据
			String inquiry_account = "NEWINQUIRYLIST" ;
			if(cache.getAsString(inquiry_account)!=null){
				cache.remove(inquiry_account);
			}
			String inquiry_account2 = "NEWINQUIRYLIST2" ;
			if(cache.getAsString(inquiry_account2)!=null){
				cache.remove(inquiry_account2);
			}
			String inquiry_account3 = "NEWINQUIRYLIST3" ;
			if(cache.getAsString(inquiry_account3)!=null){
				cache.remove(inquiry_account3);
			}
			//--------------------------------------首页询盘折线图数据
			if(null!=cache.getAsString("xunpan_str")) cache.remove("xunpan_str");
			if(null!=cache.getAsString("yixiang_str")) cache.remove("yixiang_str");
			if(null!=cache.getAsString("huishouzhan_str")) cache.remove("huishouzhan_str");
			//--------------------------------------
			cache.remove(StringUtil.USERTOKEN);
			cache.remove(StringUtil.CACHEINPUTUSERNAME);
			cache.remove(StringUtil.CACHEINPUTPASSWORD);
			// With the Xiaomi channel, every alias registered for the app is unset. With the other
			// channel, the JPush alias is overwritten with "0".
			if (StringUtil.PUSH_CHANNEL_XIAOMI == StringUtil.getPushChannel()) {
				MiPushClient.clearNotification(CustomApplication.mContext);
				List<String> myAllAttias = MiPushClient.getAllAlias(CustomApplication.mContext);
				if (myAllAttias.size() > 0) {
					for (String s : myAllAttias) {

						MiPushClient.unsetAlias(CustomApplication.mContext, s, null);
					}
				}
			} else if (StringUtil.PUSH_CHANNEL_OTHER == StringUtil.getPushChannel()) {
				JPushInterface.clearAllNotifications(this);
				JPushInterface.setAlias(this, "0", new TagAliasCallback() {
					@Override
					public void gotResult(int i, String s, Set<String> set) {
						// A code of 0 is the success case and is only logged; other codes are
						// ignored.
						if (i == 0) {
							LogUtil.i("JPush", "setAliaSuccess");
						}
					}
				});
			}

			SharedPreferences sharedPreferences=getSharedPreferences(SHAREDPREFERENCES_NAME,MODE_PRIVATE);
			SharedPreferences sharedPreferences0=getSharedPreferences(SHAREDPREFERENCES_NAME0,MODE_PRIVATE);
			boolean LoginFlag= sharedPreferences.getBoolean("LOGINFLAG", false);//记录是否应该完全退出
			if(!LoginFlag){//如果是false,说明不应该完全退出

				// The same key name LOGINFLAG is read from FULLQUIT but written to IMLOGIN.
				// apply() writes both files in the background.
				SharedPreferences.Editor editor=sharedPreferences.edit();
				editor.putBoolean("QUIT", false);
				editor.apply();

				SharedPreferences.Editor editor0=sharedPreferences0.edit();
				editor0.putBoolean("LOGINFLAG", false);
				editor0.apply();
			}
			Intent mainIntent = new Intent(AccountUnregisterActivity.this,LoginActivity.class);
			// CLEAR_TASK together with NEW_TASK removes every activity in the current task, so
			// back cannot return to the deleted account's screens.
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(mainIntent);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	//发送推送设置指令
	private void uploadDeviceInfo(String token){
		// No listeners are passed, so nothing here reacts to the reply. devicebrand is "0" and
		// devicetoken is empty.
		MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(StringUtil.DEVICE_INFO_URL+"&token="+token+"&devicebrand="+"0"+"&devicetoken="+"",null,null);
		HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
	}

	/**
	 * Creates the loading dialog on first use and shows it. In both branches success runs at once
	 * on the calling thread, so doSubmit2 follows straight away.
	 */
	private void unregisterIM(Runnable success) {
		if (loadingDialog == null) {
			loadingDialog = createLoadingDialog(this, "");
		}
		loadingDialog.show();
		if (imService == null) {
			success.run();
			return;
		}

		success.run();
	}

	/**
	 * If unregisterIM throws, success still runs from the catch, so the delete request is
	 * attempted either way.
	 */
	private void doSubmit() {//注销账号

		Runnable success = new Runnable() {
			@Override
			public void run() {
				doSubmit2();
			}
		};
		try {
			unregisterIM(success);
		} catch (Exception e) {
			e.printStackTrace();
			success.run();
		}
	}

	/**
	 * Uses a limit of 200, the same value as TEXT_LENGTH_LIMIT.
	 */
	private void checkTextExceed(EditText editText, Editable editable) {
		checkTextExceed(editText, editable, 200);
	}

	/**
	 * Truncation is posted instead of done inside afterTextChanged, so the setText that re-fires
	 * the watcher runs outside the current callback. For example, 205 characters with limit 200:
	 * the counter briefly shows 205, then the text is cut to the first 200 with the cursor at 200,
	 * and the re-fired watcher shows 200 and truncates nothing.
	 */
	private void checkTextExceed(final EditText editText, final Editable editable, final int length) {
		if(null == editable) return;
		if (editable.length() > length) {
			hideImm(editText);
			toast("输入字数超长，已截取。");
			editText.post(new Runnable() {
				@Override
				public void run() {
					editText.setText(editable.subSequence(0, length));
					editText.setSelection(length);
				}
			});
		}
	}

	private void init() {
		page1 = findViewById(R.id.page_1);
		page2 = findViewById(R.id.page_2);
		next = findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves forward only; no control here goes back to page one.
				page1.setVisibility(View.GONE);
				page2.setVisibility(View.VISIBLE);
			}
		});
		otherReason = findViewById(R.id.other_reason);
		tipOtherReasonLength = findViewById(R.id.tip_other_reason_length);
		otherReason.addTextChangedListener(new TextWatcher() {//其他原因部分
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (null == s) return;
				checkTextExceed(otherReason, s, TEXT_LENGTH_LIMIT);
				final int length = s.length();
				tipOtherReasonLength.setText(length + "/" + TEXT_LENGTH_LIMIT);
				// Follows the text length whatever reason is checked; the radio listener resets
				// the Next state on every change of selection.
				next.setEnabled(length > 0);
			}
		});
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.reason_group);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {//注销原因
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Presets enable Next at once and hide the free-text field. reason_3 needs
				// non-empty text. Any other ID changes nothing.
				switch (checkedId) {
					case R.id.reason_0:
					case R.id.reason_1:
					case R.id.reason_2:
						next.setEnabled(true);
						otherReason.setVisibility(View.GONE);
						tipOtherReasonLength.setVisibility(View.GONE);
						break;
					case R.id.reason_3:    //其他原因，需填写内容
						next.setEnabled(otherReason.getText().length() > 0);
						otherReason.setVisibility(View.VISIBLE);
						tipOtherReasonLength.setVisibility(View.VISIBLE);
						break;
				}
			}
		});
		// Tapping empty space on the root hides the keyboard.
		findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideImm(v);
			}
		});
		tipContactLength = findViewById(R.id.tip_contact_length);
		contact = findViewById(R.id.contact);
		contact.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (null == s) return;
				checkTextExceed(contact, s, 11);
				final int length = s.length();
				tipContactLength.setText(length + "/" + 11);
				// Submit is enabled only at exactly 11 characters. Pasting 13 disables it until
				// the posted truncation cuts the text to 11, which enables it.
				boolean enabled = length == 11;
				submit.setEnabled(enabled);
			}
		});
		contact.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				// The Go action opens the same confirmation as the submit button and consumes the
				// event; other actions fall through.
				if (EditorInfo.IME_ACTION_GO == actionId) {
					confirmUnregister();
					result = true;
				}
				return result;
			}
		});
		submit = findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmUnregister();
			}
		});
		// Empty, so the watcher keeps submit disabled until 11 characters are entered.
		contact.setText("");
	}

	private void toast(String s) {
		Toast.makeText(AccountUnregisterActivity.this, s, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Uses the given view's window token, so any view attached to this window works.
	 */
	public void hideImm(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static boolean isAlreadyUnregister() {
		return false;
	}

	@Override
	protected void onDestroy() {
		// Cancelling the tagged request keeps its callbacks from touching views and dialogs after
		// destruction. Removing the countdown stops further ticks.
		imServiceConnector.disconnect(this);
		if(null != requestQueue)
			requestQueue.cancelAll("aboutUnregisterRequest");

		submit.removeCallbacks(countDownRunnable);
		// Dismissals are wrapped so a failure cannot skip super.onDestroy.
		try {
			if (null != alertDialog)
				alertDialog.dismiss();
			alertDialog = null;
			if (null != loadingDialog)
				loadingDialog.dismiss();
			loadingDialog = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
