/*
 * Shows the same customer_dialog layout with the loading_dialog style. Unlike CustomerDialog it
 * can be cancelled, and both buttons only dismiss it without saving anything.
 */
package com.obtania.maoyt.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.obtania.maoyt.R;

public class DialogforCustomer {
    Context context;
    Dialog dialog;
    public DialogforCustomer(Context context){
        this.context=context;
        View view=View.inflate(context, R.layout.customer_dialog, null);
        dialog= new Dialog(context, R.style.loading_dialog);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        View guanbi=view.findViewById(R.id.guanbi),zhidao=view.findViewById(R.id.zhidao);
        guanbi.setOnClickListener(v -> {
            dialog.dismiss();
        });
        zhidao.setOnClickListener(v -> {
            dialog.dismiss();
        });
    }
    public void showDialog(){
        // Calling this again while the dialog is visible does nothing.
        if (dialog!=null&&!dialog.isShowing()){
            dialog.show();
        }
    }
}
