/*
 * Shows an on/off switch for auto reply, stored as the "AutoReply" boolean in the "ECHAT-SET"
 * preferences, and shows the auto_layout section only while it is on. Each toggle writes the new
 * value immediately.
 */
package com.obtania.maoyt.echat.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;

/**
 * AutoReplyActivity <br>
 * 功能描述:自动回复设置 <br>
 */
public class AutoReplyActivity extends ParentActivity {

    private LinearLayout leftTitleLayout;
    private TextView titleTv;
    private ImageView backIv;
    private Switch autoreplySwitch;
    private RelativeLayout autoLayout;
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_auto_replay;
        super.onCreate(savedInstanceState);
        findViews();
        initViews();
    }

    private void findViews(){
        leftTitleLayout = (LinearLayout) findViewById(R.id.title_left_layout);
        titleTv = (TextView) findViewById(R.id.title_center_tv);
        backIv = (ImageView) findViewById(R.id.back_iv);
        autoLayout = (RelativeLayout) findViewById(R.id.auto_layout);
        autoreplySwitch = (Switch)findViewById(R.id.autoreply_switch);
    }

    private void initViews(){
        leftTitleLayout.setOnClickListener((View view)-> this.finish());
        titleTv.setText("Auto Reply");
        sp = getSharedPreferences("ECHAT-SET",MODE_PRIVATE);
        boolean autoReply = sp.getBoolean("AutoReply",false);
        // The saved value is applied before the listener is attached, so this setChecked writes
        // nothing; the visibility for the starting state is set separately below.
        autoreplySwitch.setChecked(autoReply);
        // Each change updates the section's visibility and then saves the flag with apply, so the
        // setting is stored without a separate save step.
        autoreplySwitch.setOnCheckedChangeListener((CompoundButton compoundButton, boolean b)->{
            SharedPreferences.Editor editor = sp.edit();
            if (b){
                autoLayout.setVisibility(View.VISIBLE);
            }else {
                autoLayout.setVisibility(View.GONE);
            }
            editor.putBoolean("AutoReply",b);
            editor.apply();
        });

        if (autoReply){
            autoLayout.setVisibility(View.VISIBLE);
        }else {
            autoLayout.setVisibility(View.GONE);
        }
    }
}
