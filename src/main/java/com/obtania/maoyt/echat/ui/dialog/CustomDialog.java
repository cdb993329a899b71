/*
 * Builds a two-button confirm/cancel dialog whose message and button labels can be given in the
 * constructor. onCreate inflates the layout, turns off cancelling by touching outside, binds the
 * views and wires the clicks. The clicks only forward to the listeners set through the two
 * setters. The listeners are read at click time, so they can be set before or after show().
 * Neither button dismisses the dialog itself, so a listener has to do that.
 */
package com.obtania.maoyt.echat.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.obtania.maoyt.R;

public class CustomDialog extends Dialog {

    private TextView cancleTv, confirmTv;
    private TextView contentTv;
    private onNoOnclickListener noOnclickListener;
    private onYesOnclickListener yesOnclickListener;
    private String content, cancle, confirm;

    public interface onYesOnclickListener {
        void onYesOnclick();
    }

    public interface onNoOnclickListener {
        void onNoClick();
    }

    public void setNoOnclickListener(onNoOnclickListener noOnclickListener) {
        this.noOnclickListener = noOnclickListener;
    }

    public void setYesOnclickListener(onYesOnclickListener yesOnclickListener) {
        this.yesOnclickListener = yesOnclickListener;
    }

    /**
     * Leaves content and both labels null, so initView keeps the layout's own texts.
     */
    public CustomDialog(Context context, int themeResId) {
        super(context, themeResId);

    }

    public CustomDialog(Context context, int themeResId, String content, String cancle, String confirm) {
        super(context, themeResId);
        this.content = content;
        this.cancle = cancle;
        this.confirm = confirm;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_custom);

        // Only the two buttons or the back key can close the dialog, and the back key closes it
        // without calling either listener.
        setCanceledOnTouchOutside(false);

        findView();
        initView();
        initEvent();
    }

    private void findView() {
        contentTv = findViewById(R.id.content_tv);
        cancleTv = findViewById(R.id.cancel);
        confirmTv = findViewById(R.id.confirm);
    }

    private void initView() {
        // Null or empty strings are skipped, so the layout's default text stays for that view.
        if (!TextUtils.isEmpty(content)) {
            contentTv.setText(content);
        }
        if (!TextUtils.isEmpty(confirm)) {
            confirmTv.setText(confirm);
        }
        if (!TextUtils.isEmpty(cancle)) {
            cancleTv.setText(cancle);
        }
    }

    private void initEvent() {
        confirmTv.setOnClickListener(view -> {
            // A tap with no listener set does nothing, and the dialog stays open.
            if (yesOnclickListener != null) {
                yesOnclickListener.onYesOnclick();
            }
        });
        cancleTv.setOnClickListener(view -> {
            if (noOnclickListener != null) {
                noOnclickListener.onNoClick();
            }
        });
    }
}
