/*
 * Shows an empty screen titled "聊天记录" on the country-list layout, with a back area that closes it.
 */
package com.obtania.maoyt.detailcontent;

import android.os.Bundle;
import android.widget.TextView;

import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;

/**
 * 回收站的聊天入口（回收站中该入口隐藏）：只有标题与返回
 */
public class ShanChatListActivity extends ParentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Reuses the country layout only for its title bar.
		layoutid = R.layout.activity_country;
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.title_center_tv)).setText("聊天记录");
		findViewById(R.id.title_left_layout).setOnClickListener(v -> finish());
	}
}
