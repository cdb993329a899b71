/*
 * Dialog-style prompt with confirm and cancel buttons. Confirm reads the stored `canipphone`
 * value: "0" opens SetVoipPhoneActivity with "phone" set to the unset-label text and "voip" true,
 * and any other value opens VoipActiveActivity. Both buttons close the dialog.
 */
package com.obtania.maoyt.detailcontent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;

import com.obtania.maoyt.R;
import com.obtania.maoyt.util.SharePreferencesUtil;
import com.obtania.maoyt.util.StringUtil;

public class VoipSettingDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog_voipsetting);
        super.onCreate(savedInstanceState);
        Button button = (Button) findViewById(R.id.submitbutton);
        button.setOnClickListener(view -> {
            // Comparing with the constant first means a missing value (null) does not throw and is
            // routed to VoipActiveActivity like any other value that is not "0".
            if ("0".equals(SharePreferencesUtil.getInstance().getStringValue(StringUtil.canipphone))) {
                startActivity(new Intent(VoipSettingDialogActivity.this, SetVoipPhoneActivity.class).putExtra("phone", "未设置").putExtra("voip", true));
            } else {
                startActivity(new Intent(VoipSettingDialogActivity.this, VoipActiveActivity.class));
            }
            finish();
        });
        Button button1 = (Button) findViewById(R.id.cancel);
        button1.setOnClickListener(view -> finish());
    }

}
