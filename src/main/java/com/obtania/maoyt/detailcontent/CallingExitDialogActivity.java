package com.obtania.maoyt.detailcontent;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;

import com.obtania.maoyt.R;

/**
 * Asks whether to leave the call screen while a call is going on. "挂断" answers RESULT_OK, which
 * ends the call; "取消" (or Back) answers RESULT_CANCELED and the call goes on.
 */
public class CallingExitDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog_calling_exit);
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        Button submit = (Button) findViewById(R.id.submitbutton);
        submit.setOnClickListener(view -> {
            setResult(RESULT_OK);
            finish();
        });
        Button cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(view -> finish());
    }
}
