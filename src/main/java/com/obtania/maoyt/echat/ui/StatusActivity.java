/*
 * Lets the user pick online or departure status. The current value comes from the "status" extra,
 * or 2 if that is absent, and is shown with a marker. Tapping a row finishes with result code 1001
 * and the chosen value, 1 or 2, under "status". Leaving through the back area sets no result, so
 * the caller keeps its current status.
 */
package com.obtania.maoyt.echat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;

public class StatusActivity extends ParentActivity {
    private int status;
    private TextView titleTv;
    private ImageView backIv;
    private ImageView onlineIv,departureIv;
    private LinearLayout leftTitleLayout;
    private RelativeLayout onlineLayout,departureLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_status;
        super.onCreate(savedInstanceState);
        getIntents();
        findViews();
        initViews();
    }

    private void getIntents() {
        // Defaults to 2, departure, when the caller passed no status.
        status =getIntent().getIntExtra("status",2);
    }

    private void findViews() {
        titleTv = (TextView) findViewById(R.id.title_center_tv);
        backIv = (ImageView) findViewById(R.id.back_iv);
        leftTitleLayout = (LinearLayout) findViewById(R.id.title_left_layout);
        onlineLayout  = (RelativeLayout) findViewById(R.id.online_layout);
        departureLayout = (RelativeLayout) findViewById(R.id.departure_layout);
        onlineIv = (ImageView) findViewById(R.id.oline_status_iv);
        departureIv = (ImageView) findViewById(R.id.departure_iv);
    }

    private void initViews() {
        leftTitleLayout.setOnClickListener(view -> {
            finish();
        });
        titleTv.setText("Status");
        // Only 1 and 2 have markers; any other value leaves both hidden.
        if (1 == status) {
            onlineIv.setVisibility(View.VISIBLE);
        }else if (2 == status){
            departureIv.setVisibility(View.VISIBLE);
        }
        onlineLayout.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.putExtra("status", 1);
            // 1001 is the code PersonInfoActivity checks before reading the status extra.
            setResult(1001, intent);
            finish();
        });
        departureLayout.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.putExtra("status", 2);
            setResult(1001, intent);
            finish();
        });
    }
}
