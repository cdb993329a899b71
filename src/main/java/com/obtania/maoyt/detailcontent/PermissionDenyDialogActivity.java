/*
 * Dialog-style window with no title bar that tells the user a permission must be enabled. Tapping
 * the help text opens PermissionInfoActivity and closes this dialog, and the cancel button only
 * closes it.
 */
package com.obtania.maoyt.detailcontent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obtania.maoyt.R;

/**
 * 这个是外面提示你需要打开权限的提示框
 */
public class PermissionDenyDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog_permission);
        super.onCreate(savedInstanceState);


        Button sure = (Button)findViewById(R.id.submitbutton);
        TextView clickHelp = (TextView)findViewById(R.id.dialog_click);
        clickHelp.setOnClickListener((v)->{
            Intent intent = new Intent(this,PermissionInfoActivity.class);
            startActivity(intent);
            // Finishing after startActivity means returning from the help screen does not show
            // this dialog again.
            this.finish();
        });
        Button cancel = (Button)findViewById(R.id.cancel);
        cancel.setOnClickListener((v)->{
            this.finish();
        });
    }
}
