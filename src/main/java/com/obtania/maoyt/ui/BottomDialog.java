/*
 * Builds a bottom-anchored, full-width dialog that shows a name and number and offers an action
 * button and a cancel button. The action depends on the tag set through setTag: "1" opens
 * VoipActiveActivity, and "2" opens IpdialActivity with the name and number passed as "name" and
 * "tocall". The constructor only builds the dialog; showDialogbottom displays it.
 */
package com.obtania.maoyt.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obtania.maoyt.R;
import com.obtania.maoyt.detailcontent.IpdialActivity;
import com.obtania.maoyt.detailcontent.VoipActiveActivity;

public class BottomDialog {
    Context context;
    Dialog dialog;
    String tag;

    public void setTag(String tag) {
        this.tag = tag;
    }

    public BottomDialog(final Context context, String name, String number) {
        this.context = context;
        View view;
        view = View.inflate(context, R.layout.bottomdialog, null);
        dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(view);
        ((TextView) view.findViewById(R.id.name)).setText(name);
        ((TextView) view.findViewById(R.id.number)).setText(number);
        view.findViewById(R.id.boip).setOnClickListener(v -> {
            // With no tag, the click returns before dismiss, so the dialog stays open; an
            // unrecognised tag starts nothing but still closes it.
            if (tag==null){
                return;
            }
            if ("1".equals(tag)) {
                context.startActivity(new Intent(context, VoipActiveActivity.class));
            } else if ("2".equals(tag)){
                Intent intent = new Intent(context, IpdialActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("tocall", number);
                context.startActivity(intent);
            }
            dialog.dismiss();
        });

        view.findViewById(R.id.cacel).setOnClickListener(v -> {
            dialog.dismiss();
        });

        // Window settings go after setContentView: bottom gravity, the anidialog animation, a 5px
        // bottom padding, then width MATCH_PARENT and height WRAP_CONTENT applied through
        // setAttributes.
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.anidialog);
        window.getDecorView().setPadding(0, 0, 0, 5);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);

    }

    public void showDialogbottom() {
        if (dialog != null) {
            dialog.show();
        }
    }
}
