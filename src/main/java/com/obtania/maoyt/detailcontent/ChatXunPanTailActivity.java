/*
 * Static screen showing the activity_xunpan_tail layout; tapping the back area in the title bar
 * closes it, and the centre title is set to a fixed text.
 */
package com.obtania.maoyt.detailcontent;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;

public class ChatXunPanTailActivity extends ParentActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_xunpan_tail;
        super.onCreate(savedInstanceState);

        ((LinearLayout) findViewById(R.id.title_left_layout)).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.title_center_tv)).setText("社交询盘说明");
    }
}
