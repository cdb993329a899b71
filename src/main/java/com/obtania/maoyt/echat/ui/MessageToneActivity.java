/*
 * Shows a settings screen for the message notification switch, backed by the boolean
 * "notification" in the private "ECHAT-SET" preferences. onCreate binds the views, then initViews
 * wires the back area and checks whether the system allows this app's notifications. If they are
 * off it offers a dialog that opens the app's system settings; otherwise it loads the saved switch
 * state. Any later flip of the switch is written straight back to the preferences.
 */
package com.obtania.maoyt.echat.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.echat.ui.dialog.CustomDialog;

/**
 * 设置消息提醒
 */
public class MessageToneActivity extends ParentActivity {

    private LinearLayout leftTitleLayout;
    private TextView titleTv;
    private ImageView backIv;
    private Switch notificationToggle;

    private SharedPreferences sp;
    /**
     * Action string for the system app-details screen; paired with a "package" URI naming this
     * app, it opens that app's settings page.
     */
    public static final String SETTINGS_ACTION="android.settings.APPLICATION_DETAILS_SETTINGS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_message_tone;
        super.onCreate(savedInstanceState);
        findViews();
        initViews();
    }

    private void findViews() {
        leftTitleLayout = (LinearLayout) findViewById(R.id.title_left_layout);
        titleTv = (TextView) findViewById(R.id.title_center_tv);
        backIv = (ImageView) findViewById(R.id.back_iv);
        notificationToggle = (Switch) findViewById(R.id.notification_toggle);

    }

    private void initViews() {
        leftTitleLayout.setOnClickListener((View v) -> finish());
        titleTv.setText("Message Tone");

        sp = getSharedPreferences("ECHAT-SET", MODE_PRIVATE);
        // When system notifications are off, the switch is not loaded from preferences and keeps
        // its layout state. The Yes button opens the settings page for this package, and both
        // buttons dismiss the dialog.
        if (!NotificationManagerCompat.from(MessageToneActivity.this).areNotificationsEnabled()) {
            CustomDialog dialog = new CustomDialog(this, R.style.DialogTheme, "Open system notification", "Cancle", "Yes");
            dialog.setNoOnclickListener(() -> dialog.dismiss());
            dialog.setYesOnclickListener(() -> {
                Intent intent = new Intent().setAction(SETTINGS_ACTION)
                        .setData(Uri.fromParts("package", getApplicationContext().getPackageName(), null));
                startActivity(intent);
                dialog.dismiss();
            });
            dialog.show();
        } else {
            // A missing key counts as true, so the switch starts on until the user turns it off.
            if (sp.getBoolean("notification", true)) {
                notificationToggle.setChecked(true);
            } else {
                notificationToggle.setChecked(false);
            }
        }
        // Registered after the initial setChecked, so loading the saved value does not trigger a
        // write; apply stores each change asynchronously.
        notificationToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean("notification", isChecked);
            edit.apply();
        });
    }

}
