/*
 * Shows the customer_dialog layout as a dialog that cannot be cancelled. Either of its two buttons
 * closes it and saves true under "voipguid" through SharePreferencesUtil.
 */
package com.obtania.maoyt.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.obtania.maoyt.R;
import com.obtania.maoyt.util.SharePreferencesUtil;

public class CustomerDialog {
    Context context;
    Dialog dialog;

    public CustomerDialog(final Context context) {
        this.context = context;
        View view;
        view = View.inflate(context, R.layout.customer_dialog, null);
        dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(view);
        View  biv_guanbi, btn_zhidao;

        btn_zhidao = view.findViewById(R.id.zhidao);
        biv_guanbi=view.findViewById(R.id.guanbi);

        btn_zhidao.setOnClickListener(v -> {
            dialog.dismiss();
            SharePreferencesUtil.getInstance().savaKeyValue("voipguid", true);
        });
        biv_guanbi.setOnClickListener(v -> {
            dialog.dismiss();
            SharePreferencesUtil.getInstance().savaKeyValue("voipguid", true);
        });
        // Back and outside touches cannot close it, so dismissal happens only through the two
        // buttons, and each of them writes the "voipguid" flag.
        dialog.setCancelable(false);
    }
    public void showGuideDialog() {
        if (dialog != null)
            dialog.show();
    }
}
