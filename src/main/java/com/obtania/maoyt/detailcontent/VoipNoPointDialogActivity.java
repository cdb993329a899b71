/*
 * Dialog-style screen shown when the points balance is too low to call. It reads the balance from
 * the "FULLQUIT" preferences, with -1 if none is stored, shows it in red inside HTML text, and
 * offers a button that opens BalanceActivity and closes itself.
 */
package com.obtania.maoyt.detailcontent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obtania.maoyt.BalanceActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.util.StringUtil;

public class VoipNoPointDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before setContentView adds content, or the
        // framework rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_voip_nopoint);
        super.onCreate(savedInstanceState);
        Button button = (Button) findViewById(R.id.submitbutton);
        TextView textview = (TextView) findViewById(R.id.dialog_text);
        int point = getSharedPreferences("FULLQUIT", MODE_PRIVATE).getInt(StringUtil.SP_Point, -1);
        textview.setText(Html.fromHtml("您当前的积分余额为 <font color='#ff0000'>" + point + "</font> 积分，VoIP电话每分钟通话消耗 <font color='#ff0000'>1</font> 积分，请进行积分充值后呼叫买家。"));
        button.setOnClickListener(view -> {
            startActivity(new Intent(VoipNoPointDialogActivity.this, BalanceActivity.class));
            finish();
        });
    }

}
