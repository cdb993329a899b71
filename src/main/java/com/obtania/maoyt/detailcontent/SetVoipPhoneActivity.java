/*
 * Takes a phone number for VoIP activation and sends it to the server as the user's tel value,
 * together with the cached login token. When the result is 0, it writes the new number into the
 * cached USERINFO JSON and then sends a second request. When that request finishes, by success or
 * by error, the screen opens VoipActiveActivity and closes itself. The submitted number is kept in
 * newName so the response handler stores exactly the value that was sent.
 */
package com.obtania.maoyt.detailcontent;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.LogUtil;
import com.obtania.maoyt.util.StringUtil;

import org.json.JSONObject;

public class SetVoipPhoneActivity extends ParentActivity implements View.OnClickListener, Response.Listener<JSONObject>, Response.ErrorListener {
	private TextView mTitleTv;
	private LinearLayout mBackLayout;

	private EditText nameEdit;
	private ImageView clearImage;

	/**
	 * Cleared after the first onResume, so focus and the soft keyboard are forced only once, not
	 * each time the screen comes back to the front.
	 */
	private boolean isFirst = true;// 是否是进入界面后第一次点击输入框
	private Button confirmBtn;
	private String newName;

	TextView tips1;
	TextView tips2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		layoutid = R.layout.activity_voipphone;
		super.onCreate(savedInstanceState);

		// Runs after super.onCreate, and every view it looks up comes from the layout chosen
		// through layoutid.
		initView();

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isFirst) {

			nameEdit.setFocusable(true);
			nameEdit.setFocusableInTouchMode(true);
			nameEdit.requestFocus();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			isFirst = false;
		}
	}

	private void initView() {
		mTitleTv = (TextView) findViewById(R.id.title_center_tv);
		mTitleTv.setText("VoIP电话激活");

		nameEdit = (EditText) findViewById(R.id.changename_edittext);
		// A phone input type brings up a number keypad. Nothing else limits what characters can be
		// typed.
		nameEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		clearImage = (ImageView) findViewById(R.id.changename_clear);
		clearImage.setOnClickListener(this);
		confirmBtn = (Button) findViewById(R.id.changename_btn);
		confirmBtn.setOnClickListener(this);

		mBackLayout = (LinearLayout) findViewById(R.id.title_left_layout);
		mBackLayout.setOnClickListener(this);
		tips1 = (TextView) findViewById(R.id.tips1);
		tips2 = (TextView) findViewById(R.id.tips2);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_left_layout:
				finish();
				break;
			case R.id.changename_btn:
				// 点击保存按钮调用的事件
				String num = nameEdit.getText().toString().trim();
				// Only input that is blank after trimming is rejected. No format check is made
				// before sending.
				if (TextUtils.isEmpty(num)) {
					Toast.makeText(SetVoipPhoneActivity.this, "手机号码不能为空", Toast.LENGTH_LONG).show();
				} else {
					newName = num;

					MyJsonObjectRequest changeuserphone = new MyJsonObjectRequest(
							StringUtil.PERSONAL_INFOCHANGE_URL + "&token=" + cache.getAsString(USERTOKEN) + "&tel=" + Uri.encode(newName), this, this);
					// The tag lets this request be picked out in the shared Volley queue.
					changeuserphone.setTag("changeuserphone");
					LogUtil.i(TAG, StringUtil.PERSONAL_INFOCHANGE_URL);
					HelperVolley.getInstance().getRequestQueue().add(changeuserphone);
				}
				break;
			case R.id.changename_clear:
				nameEdit.setText("");
				break;
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		LogUtil.i(TAG, error.getMessage());
		Toast.makeText(SetVoipPhoneActivity.this, "网络连接失败，请稍后重试", Toast.LENGTH_SHORT).show();

	}

	@Override
	public void onResponse(JSONObject response) {
		try {
			// Success is result 0. Any other result shows the server's message only when one is
			// present and non-empty. A response without a result field does nothing except the
			// final log.
			if (response.has("result") && response.getInt("result") == 0) {
				Toast.makeText(SetVoipPhoneActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
				// The follow-up request runs only when cached user info exists. Without it, the
				// success toast shows but the screen stays open.
				if (cache.getAsString("USERINFO") != null) {
					JSONObject jsb = new JSONObject(cache.getAsString("USERINFO"));
					LogUtil.i(TAG, jsb.toString());
					jsb.put("tel", newName);
					LogUtil.i(TAG, jsb.toString());
					cache.put("USERINFO", jsb);
					canipPhone();

				}

			} else if (response.has("result")) {
				if (response.has("message") && !TextUtils.isEmpty(response.getString("message"))) {
					Toast.makeText(SetVoipPhoneActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {

		}
		// Sits after the try block, so the raw response is logged whether parsing succeeded or
		// threw.
		LogUtil.i(TAG, response.toString());


	}

	/**
	 * Both callbacks do the same thing and never read the response body, so the activation screen
	 * opens whatever the outcome.
	 */
	private void canipPhone() {
		MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(StringUtil.TELLINFO + "&token=" + cache.getAsString(ParentActivity.USERTOKEN),
				response -> {
					startActivity(new Intent(SetVoipPhoneActivity.this, VoipActiveActivity.class));
					finish();
				}, error -> {
			startActivity(new Intent(SetVoipPhoneActivity.this, VoipActiveActivity.class));
			finish();
		});
		HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
	}
}
