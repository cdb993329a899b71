/*
 * Shows the fixed user guide layout, titled "使用指南", with a back area that closes the screen.
 */
package com.obtania.maoyt.detailcontent;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;

/**
 * 使用指南：设置页"使用说明"进入，页面内容在布局里。
 */
public class UserGuideActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_user_guide;
        super.onCreate(savedInstanceState);
        ((LinearLayout) findViewById(R.id.title_left_layout)).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.title_center_tv)).setText("使用指南");
    }
}
