/*
 * Builds and shows a notice dialog as soon as it is constructed. It has an underlined link,
 * optional ignore and close controls, and abstract callbacks that a subclass fills in for each
 * control. The dialog on screen is the inner alertDialog created in the constructor, not this
 * instance, and each click handler runs its callback and dismisses that inner dialog.
 */
package com.obtania.maoyt.ui.dailog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obtania.maoyt.R;
import com.obtania.maoyt.util.StringUtil;

/**
 * 备案信息及删除对话框
 */
public abstract class FilingInfoDialog extends AlertDialog {
    /**
     * The dialog that is actually shown and that every button handler dismisses.
     */
    private AlertDialog alertDialog;

    public abstract void dialogignoreclick();

    public abstract void dialogsubmitclick();

    public abstract void dialogcancelclick();

    public abstract void dialogcloseimageclick();

    public FilingInfoDialog(final Context context, String title, String content, String submit, String cancel, int ignore, int submititem, int canceltem, boolean closeimage, boolean defaultclose) {
        super(context);

        alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setCanceledOnTouchOutside(false);
        // show() must come before setContentView on the window, because AlertDialog installs its
        // own layout when first shown and would replace this one.
        alertDialog.show();
        LayoutInflater inflater = LayoutInflater.from(context);
        RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.dialog_filing_info, null);
        alertDialog.getWindow().setContentView(relativeLayout);

        final TextView dialogtitlecontent = (TextView) relativeLayout.findViewById(R.id.dialogtitlecontent);
        final TextView dialogcontent = (TextView) relativeLayout.findViewById(R.id.dialogcontent);

        dialogcontent.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // Opens the link in whatever app handles ACTION_VIEW for that URI, and leaves the dialog
        // open.
        dialogcontent.setOnClickListener((v) -> {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(StringUtil.FILING_URL)));
        });

        final Button dialogignore = (Button) relativeLayout.findViewById(R.id.dialogignore);
        final Button dialogsubmit = (Button) relativeLayout.findViewById(R.id.dialogsubmit);
        final Button dialogcancel = (Button) relativeLayout.findViewById(R.id.dialogcancel);
        final ImageView dialogcloseimage = (ImageView) relativeLayout.findViewById(R.id.dialogcloseimage);

        // Disabling as well as hiding keeps the icon from taking clicks when closeimage is false.
        dialogcloseimage.setEnabled(closeimage);
        if (closeimage) {
            dialogcloseimage.setVisibility(View.VISIBLE);
        } else {
            dialogcloseimage.setVisibility(View.GONE);
        }

        dialogtitlecontent.setText(title);
        dialogcontent.setText(content);
        dialogsubmit.setText(submit);
        dialogcancel.setText(cancel);

        // These ints go straight to setVisibility, so callers pass View.VISIBLE, INVISIBLE or
        // GONE.
        dialogignore.setVisibility(ignore);
        dialogsubmit.setVisibility(submititem);
        dialogcancel.setVisibility(canceltem);

        // A submit label of 删除 marks a delete action and switches the button to the gray border
        // drawable.
        if ("删除".equals(submit)) {
            dialogsubmit.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.buttonbordergray));
        }

        dialogignore.setOnClickListener(v -> {
            //执行全部忽略
            dialogignoreclick();
            alertDialog.dismiss();
        });

        dialogsubmit.setOnClickListener(v -> {
            // Unlike the other handlers, submit dismisses first and then runs its callback, so the
            // callback runs with the dialog already closed.
            alertDialog.dismiss();
            //执行删除或设置备案
            dialogsubmitclick();
        });

        dialogcancel.setOnClickListener(v -> {
            //执行取消
            dialogcancelclick();
            //隐藏对话框
            alertDialog.dismiss();
        });

        dialogcloseimage.setOnClickListener(v -> {
            dialogcloseimageclick();
            alertDialog.dismiss();
        });
    }
}
