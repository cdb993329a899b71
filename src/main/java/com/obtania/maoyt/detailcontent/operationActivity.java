/*
 * Shows a screen whose header has a title and a back control that finishes it, plus a row that
 * opens the phone dialer with StringUtil.TEL.
 */
package com.obtania.maoyt.detailcontent;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.util.StringUtil;

public class operationActivity extends ParentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the value is already in place when the parent's onCreate
        // runs.
        layoutid = R.layout.activity_operation;
        super.onCreate(savedInstanceState);
        LinearLayout layout = findViewById(R.id.unifycustomtel);
        layout.setOnClickListener(v -> {
            try {
                // ACTION_DIAL only fills in the dialer and places no call. On a device without a
                // dialer, startActivity throws and the catch shows a toast instead.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(StringUtil.TEL));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(operationActivity.this, "未找到拨打电话程序", Toast.LENGTH_SHORT).show();
            }
        });
        LinearLayout layout_left = findViewById(R.id.title_left_layout);
        layout_left.setOnClickListener(v -> finish());
        TextView title = findViewById(R.id.title_center_tv);
        title.setText(getResources().getString(R.string.activity_operation_title));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
