/*
 * Lets the user edit their display name. The field starts with the "name" extra, the confirm
 * button sends the trimmed text to the personal-info change endpoint, and the activity itself
 * handles the Volley reply and error. On result 0 the cached USERINFO JSON gets the new username
 * before the screen closes; otherwise a non-empty server message is shown.
 */
package com.obtania.maoyt.detailcontent;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.LogUtil;
import com.obtania.maoyt.util.StringUtil;

import org.json.JSONObject;

/**
 * 修改名字界面
 */
public class ChangeNameActivity extends ParentActivity
		implements View.OnClickListener, Response.Listener<JSONObject>, Response.ErrorListener
{
	private EditText nameEdit;
	private Button confirmBtn;
	private ImageView clearImage;
	private LinearLayout mBackLayout;
	private TextView mTitleTv;
	private String oldName;
	/**
	 * Saved when the request is sent, so onResponse caches the name that was submitted even if the
	 * field changes meanwhile.
	 */
	private String newName;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		layoutid=R.layout.activity_changename;
		super.onCreate(savedInstanceState);
		Intent intent=getIntent();
		oldName=intent.getStringExtra("name");	
		initView();
	}

	/**
	 *  初始化控件并且实现监听器
	 */
	private void initView()
	{
		nameEdit=(EditText) findViewById(R.id.changename_edittext);
		nameEdit.setText(oldName);
		// Puts the cursor after the prefilled name.
		nameEdit.setSelection(nameEdit.length());
		clearImage=(ImageView) findViewById(R.id.changename_clear);
		clearImage.setOnClickListener(this);
		confirmBtn=(Button) findViewById(R.id.changename_btn);
		confirmBtn.setOnClickListener(this);
		mBackLayout = (LinearLayout) findViewById(R.id.title_left_layout);
		mBackLayout.setOnClickListener(this);
		mTitleTv = (TextView) findViewById(R.id.title_center_tv);
		mTitleTv.setText(getResources().getString(R.string.activity_changename_title));
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.changename_clear:
				nameEdit.setText("");
				break;
			case R.id.changename_btn:
				// Trimmed first, so a name of only spaces counts as empty and nothing is sent.
				newName=nameEdit.getText().toString().trim();
				if(TextUtils.isEmpty(newName)){
					Toast.makeText(ChangeNameActivity.this, "用户姓名不能为空", Toast.LENGTH_LONG).show();
				}else{
					JsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(
							StringUtil.PERSONAL_INFOCHANGE_URL+"&token="+cache.getAsString(USERTOKEN)+"&username="+Uri.encode(newName),
							this, this);
					jsonObjectRequest.setTag("changeusername");
					HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
				}	
				break;
			case R.id.title_left_layout:
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	public void onResponse(JSONObject response) {
		try{
			if(response.has("result")&&response.getInt("result") == 0){
				Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
				//缓存一下新用户信息
				if (cache.getAsString("USERINFO") != null) {
					JSONObject userinfo = new JSONObject(cache
							.getAsString("USERINFO"));
					LogUtil.i(TAG, userinfo.toString());
					userinfo.put("username", newName);
					LogUtil.i(TAG, userinfo.toString());
					cache.put("USERINFO", userinfo);
				}
				finish();
			}else if(response.has("result")&&response.has("message")&&!TextUtils.isEmpty(response.getString("message"))){
				Toast.makeText(ChangeNameActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
			}
		}catch (Exception e){
		}
		LogUtil.i(TAG, response.toString());
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		LogUtil.i(TAG, error.getMessage());
		// Every Volley error gets the same retry message, and the screen stays open.
		Toast.makeText(this, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
	}
}
