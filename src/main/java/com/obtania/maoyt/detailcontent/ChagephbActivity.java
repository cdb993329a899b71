/*
 * Changes the account phone number in two steps. Tapping the time view sends the entered number to
 * the sendsmscode endpoint and keeps the code the server returns. The send button then compares
 * that code with what the user typed and, on a match, posts the number and code to the
 * personal-info change endpoint. On success the cached USERINFO gets the new tel, and
 * ChangephcActivity replaces this screen.
 */
package com.obtania.maoyt.detailcontent;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ChagephbActivity extends ParentActivity {

	EditText mobile;
	EditText yanzhengma;
	RelativeLayout re1;
	TextView time;//计时
	Button sendshortmessage;
	/*验证码*/
	String code = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		layoutid = R.layout.activity_chagephb;
		super.onCreate(savedInstanceState);
		initView();
		initData();
	}

	private void initData() {
		/*点击弹出获取验证码*/
		time.setOnClickListener(view->{
			// The number is checked for null or empty before any request is built.
			if(TextUtils.isEmpty(mobile.getText()==null?null:mobile.getText().toString())){
				showToast("请先填写手机号码");
				return;
			}
			//网络请求接口获取验证码
			JsonObjectRequest request = new MyJsonObjectRequest(StringUtil.BASE_URL + "sendsmscode&token="
					+ cache.getAsString(USERTOKEN) + "&tel=" + Uri.encode(mobile.getText().toString().trim()), response->{
				try{
					if(response.getInt("result") == 0){
						showToast("验证码发送成功");
						// The code from the server is kept so the typed code can be checked before
						// binding.
						code = response.getJSONObject("data").getString("code");
					}
				}catch (JSONException e){
					e.printStackTrace();
				}
			},error->{
				showToast("网络问题");
			});
			HelperVolley.getInstance().getRequestQueue().add(request);
		});
		/*点击发送验证码修改手机*/
		sendshortmessage.setOnClickListener(view->{
			if("".equals(code)){
				//验证码为空
				return;
			}
			// Exact, case-sensitive match against the untrimmed input; on a mismatch nothing
			// happens and no message is shown.
			if(code.equals(yanzhengma.getText().toString())){
				//验证成功：绑定新号码
				String tel = mobile.getText().toString().trim();
				JsonObjectRequest bind = new MyJsonObjectRequest(StringUtil.PERSONAL_INFOCHANGE_URL + "&token="
						+ cache.getAsString(USERTOKEN) + "&tel=" + Uri.encode(tel) + "&code=" + code, response -> {
					try {
						if (response.getInt("result") == 0) {
							// The cache is updated only when a USERINFO object is already stored.
							JSONObject userinfo = cache.getAsJSONObject("USERINFO");
							if (userinfo != null) {
								userinfo.put("tel", tel);
								cache.put("USERINFO", userinfo);
							}
							startActivity(new Intent(this, ChangephcActivity.class));
							finish();
						} else {
							showToast(response.getString("message"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}, error -> showToast("网络问题"));
				HelperVolley.getInstance().getRequestQueue().add(bind);
			}
		});
	}

	private void initView() {
		mobile =(EditText)findViewById(R.id.mobile);
		yanzhengma = (EditText)findViewById(R.id.yanzhengma);
		time = (TextView)findViewById(R.id.time);
		re1 = (RelativeLayout)findViewById(R.id.re1);
		sendshortmessage= (Button)findViewById(R.id.sendshortmessage);
		
	}

}
