/*
 * Account-management screen whose unregister entry either shows a one-button notice or opens
 * AccountUnregisterActivity. The notice appears when the stored "isLogOff" flag is true, meaning a
 * request was already filed. Otherwise the unregister screen starts with request code 100. This
 * screen closes itself when that request comes back with RESULT_OK.
 */
package com.obtania.maoyt.detailcontent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.util.SharePreferencesUtil;

public class AccountManagerActivity extends ParentActivity{
	private SharePreferencesUtil sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// No setContentView call appears here, so the views found below come from the layout named
		// by layoutid; it has to be set before super.onCreate runs.
		layoutid=R.layout.layout_activity_account_manager;
		super.onCreate(savedInstanceState);
		sp = SharePreferencesUtil.getInstance();
		((LinearLayout)findViewById(R.id.title_left_layout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView)findViewById(R.id.title_center_tv)).setText("账号管理");

		findViewById(R.id.account_unregister).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sp.getBooleanValue("isLogOff") == true){//如果之前申请过了
					final View view = LayoutInflater.from(AccountManagerActivity.this).inflate(R.layout.layout_for_dialog_account, null);
					((TextView)view.findViewById(R.id.title)).setText("提示");

					((TextView)view.findViewById(R.id.message)).setText("您已提交账号注销申请，请不要重复提交。");
					TextView confirm = (TextView)view.findViewById(R.id.confirm);
					confirm.setTextColor(0xff3CA860);
					confirm.setText("知道了");
					View cancelV = view.findViewById(R.id.cancel);
					// INVISIBLE rather than GONE keeps the cancel slot's space, so the lone
					// confirm button stays where the two-button layout places it.
					cancelV.setVisibility(View.INVISIBLE);


					final AlertDialog alertDialog = new AlertDialog.Builder(AccountManagerActivity.this).create();

					confirm.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
						}
					});
					// An AlertDialog installs its own content when first shown, so the custom view
					// is put on the window only after show(); set earlier, it would be replaced.
					alertDialog.show();
					Window window = alertDialog.getWindow();
					if(window != null) {
						window.setContentView(view);
					}
				}else{
					// Request code 100 must match the check in onActivityResult.
					startActivityForResult(new Intent(AccountManagerActivity.this, AccountUnregisterActivity.class), 100);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(Activity.RESULT_OK == resultCode && requestCode == 100) {
			finish();
		}
	}
}
