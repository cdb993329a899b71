package com.obtania.maoyt.detailcontent;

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

import org.json.JSONException;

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
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chagephb);
		initView();
		initData();
	}

	private void initData() {
		/*点击弹出获取验证码*/
		yanzhengma.setOnClickListener(view->{
			if(TextUtils.isEmpty(mobile.getText()==null?null:mobile.getText().toString())){
				showToast("请先填写手机号码");
				return;
			}
			//网络请求接口获取验证码
			JsonObjectRequest request = new MyJsonObjectRequest("",response->{
				try{
					if(response.getInt("result") == 0){
						showToast("验证码发送成功");
						code = response.getJSONObject("data").getString("code");
					}
				}catch (JSONException e){
					e.printStackTrace();
				}
			},error->{
				showToast("网络问题");
			});
		});
		/*点击发送验证码修改手机*/
		sendshortmessage.setOnClickListener(view->{
			if("".equals(code)){
				//验证码为空
				return;
			}
			if(code.equals(yanzhengma.getText().toString())){
				//验证成功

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
