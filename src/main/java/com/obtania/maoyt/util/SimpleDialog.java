/*
 * Shows a custom confirm dialog with a title, a message, up to three buttons and a close image,
 * and routes each click to an abstract hook that the subclass implements. Each constructor builds
 * and shows a separate inner AlertDialog at once, inflates dialog_custom_content into its window,
 * fills in and toggles the views from the arguments, then wires every clickable view to call its
 * hook and dismiss that inner dialog. The three constructors repeat the same setup; the second
 * also controls whether Back can cancel, and the third can also hide the back view and swallow the
 * Back and Search keys.
 */
package com.obtania.maoyt.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obtania.maoyt.R;

/**
 * 自定义弹框
 */
public abstract class SimpleDialog extends AlertDialog {
    /**
     * The dialog the user actually sees; these constructors never show this object itself, and
     * every click listener dismisses this inner dialog after its hook runs.
     */
    private AlertDialog alertDialog;


    /**
     * The three visibility ints go straight to setVisibility, so they take View.VISIBLE,
     * View.INVISIBLE or View.GONE; the close image is enabled and shown only when its flag is
     * true.
     */
    public SimpleDialog(Context context, String dialogtitlecontent, String dialogcontent, String dialogsubmittext, String dialogcanceltext, int dialogignorevisibility, int dialogsubmitvisibility, int dialogcancelvisibility, boolean dialogcloseimagevisibility) {
        super(context);
        alertDialog = new AlertDialog.Builder(context).create(); //实例化构造器得到alertdialog对象
        // Touching outside never closes it, while Back still cancels it because cancelable keeps
        // its default of true.
        alertDialog.setCanceledOnTouchOutside(false);
        // The dialog is shown before its content is set because it installs its own layout on
        // first show, which would replace a view set earlier.
        alertDialog.show();
        RelativeLayout dialog_custom_content = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialog_custom_content, null);
        alertDialog.getWindow().setContentView(dialog_custom_content);
        TextView dialogtitlecontentview = (TextView) dialog_custom_content.findViewById(R.id.dialogtitlecontent);
        TextView dialogcontentview = (TextView) dialog_custom_content.findViewById(R.id.dialogcontent);
        Button dialogignoreview = (Button) dialog_custom_content.findViewById(R.id.dialogignore);
        Button dialogsubmitview = (Button) dialog_custom_content.findViewById(R.id.dialogsubmit);
        Button dialogcacncelview = (Button) dialog_custom_content.findViewById(R.id.dialogcancel);
        ImageView dialogcloseimageview = (ImageView) dialog_custom_content.findViewById(R.id.dialogcloseimage);


        //将是否显示关闭按钮传入
        dialogcloseimageview.setEnabled(dialogcloseimagevisibility);
        if (dialogcloseimagevisibility == true) {
            dialogcloseimageview.setVisibility(View.VISIBLE);
        } else {
            dialogcloseimageview.setVisibility(View.GONE);
        }
        //给各个控件赋值
        dialogtitlecontentview.setText(dialogtitlecontent);
        dialogcontentview.setText(dialogcontent);
        dialogsubmitview.setText(dialogsubmittext);
        dialogcacncelview.setText(dialogcanceltext);
        dialogignoreview.setVisibility(dialogignorevisibility);
        dialogsubmitview.setVisibility(dialogsubmitvisibility);
        dialogcacncelview.setVisibility(dialogcancelvisibility);

        //在下面重新设置删除按钮的颜色
        if ("删除".equals(dialogsubmittext)) {
            // Only a submit label exactly equal to "删除" gets the gray bordered background; any
            // other label keeps the layout's default.
            dialogsubmitview.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.buttonbordergray));
        }
        // The hook runs before dismiss, so the dialog closes after every click whatever the hook
        // does.
        dialogignoreview.setOnClickListener(v -> {
            dialogignoreclick();
            alertDialog.dismiss();
        });
        dialogsubmitview.setOnClickListener(v -> {
            dialogsubmitclick();
            alertDialog.dismiss();
        });
        dialogcacncelview.setOnClickListener(v -> {
            dialogcancelclick();
            alertDialog.dismiss();
        });
        dialogcloseimageview.setOnClickListener(v -> {
            dialogcloseimageclick();
            alertDialog.dismiss();
        });
    }

    public SimpleDialog(Context context, String dialogtitlecontent, String dialogcontent, String dialogsubmittext,
                        String dialogcanceltext, int dialogignorevisibility, int dialogsubmitvisibility,
                        int dialogcancelvisibility, boolean dialogcloseimagevisibility, Boolean cancelable) {
        super(context);
        alertDialog = new AlertDialog.Builder(context).create(); //实例化构造器得到alertdialog对象
        alertDialog.setCanceledOnTouchOutside(false);
        // Only Boolean.FALSE makes it non-cancelable; null and TRUE both give setCancelable(true),
        // so passing null leaves Back able to cancel.
        alertDialog.setCancelable(!Boolean.FALSE.equals(cancelable));
        alertDialog.show();
        RelativeLayout dialog_custom_content = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialog_custom_content, null);
        alertDialog.getWindow().setContentView(dialog_custom_content);
        TextView dialogtitlecontentview = (TextView) dialog_custom_content.findViewById(R.id.dialogtitlecontent);
        TextView dialogcontentview = (TextView) dialog_custom_content.findViewById(R.id.dialogcontent);
        Button dialogignoreview = (Button) dialog_custom_content.findViewById(R.id.dialogignore);
        Button dialogsubmitview = (Button) dialog_custom_content.findViewById(R.id.dialogsubmit);
        Button dialogcacncelview = (Button) dialog_custom_content.findViewById(R.id.dialogcancel);
        ImageView dialogcloseimageview = (ImageView) dialog_custom_content.findViewById(R.id.dialogcloseimage);

        dialogcloseimageview.setEnabled(dialogcloseimagevisibility);
        if (dialogcloseimagevisibility == true) {
            dialogcloseimageview.setVisibility(View.VISIBLE);
        } else {
            dialogcloseimageview.setVisibility(View.GONE);
        }
        dialogtitlecontentview.setText(dialogtitlecontent);
        dialogcontentview.setText(dialogcontent);
        dialogsubmitview.setText(dialogsubmittext);
        dialogcacncelview.setText(dialogcanceltext);
        dialogignoreview.setVisibility(dialogignorevisibility);
        dialogsubmitview.setVisibility(dialogsubmitvisibility);
        dialogcacncelview.setVisibility(dialogcancelvisibility);

        if ("删除".equals(dialogsubmittext)) {
            dialogsubmitview.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.buttonbordergray));
        }

        // Listeners are attached even to hidden views; a view set to GONE cannot be clicked, so
        // its hook simply never runs.
        dialogignoreview.setOnClickListener(v -> {
            dialogignoreclick();
            alertDialog.dismiss();
        });
        dialogsubmitview.setOnClickListener(v -> {
            dialogsubmitclick();
            alertDialog.dismiss();
        });
        dialogcacncelview.setOnClickListener(v -> {
            dialogcancelclick();
            alertDialog.dismiss();
        });
        dialogcloseimageview.setOnClickListener(v -> {
            dialogcloseimageclick();
            alertDialog.dismiss();
        });
    }

    //可选择隐藏返回按钮并屏蔽返回键
    public SimpleDialog(Context context, String dialogtitlecontent, String dialogcontent, String dialogsubmittext,
                        String dialogcanceltext, int dialogignorevisibility, int dialogsubmitvisibility,
                        int dialogcancelvisibility, boolean dialogcloseimagevisibility, Boolean cancelable,
                        boolean hideback) {
        // With hideback false this behaves exactly like the second constructor.
        super(context);
        alertDialog = new AlertDialog.Builder(context).create();//实例化构造器得到alertdialog对象
        // Same rule as before: only Boolean.FALSE stops Back from cancelling, and it is set before
        // show so it applies from the first frame.
        alertDialog.setCancelable(!Boolean.FALSE.equals(cancelable));
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        RelativeLayout dialog_custom_content = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialog_custom_content, null);//把弹窗的布局找出来
        alertDialog.getWindow().setContentView(dialog_custom_content);
        TextView dialogtitlecontentview = (TextView) dialog_custom_content.findViewById(R.id.dialogtitlecontent);
        TextView dialogcontentview = (TextView) dialog_custom_content.findViewById(R.id.dialogcontent);
        Button dialogignoreview = (Button) dialog_custom_content.findViewById(R.id.dialogignore);
        Button dialogsubmitview = (Button) dialog_custom_content.findViewById(R.id.dialogsubmit);
        Button dialogcacncelview = (Button) dialog_custom_content.findViewById(R.id.dialogcancel);
        ImageView dialogcloseimageview = (ImageView) dialog_custom_content.findViewById(R.id.dialogcloseimage);

        //将是否显示关闭按钮传入
        dialogcloseimageview.setEnabled(dialogcloseimagevisibility);
        if (dialogcloseimagevisibility == true) {
            dialogcloseimageview.setVisibility(View.VISIBLE);
        } else {
            dialogcloseimageview.setVisibility(View.GONE);
        }
        dialogtitlecontentview.setText(dialogtitlecontent);
        dialogcontentview.setText(dialogcontent);
        dialogsubmitview.setText(dialogsubmittext);
        dialogcacncelview.setText(dialogcanceltext);
        dialogignoreview.setVisibility(dialogignorevisibility);
        dialogsubmitview.setVisibility(dialogsubmitvisibility);
        dialogcacncelview.setVisibility(dialogcancelvisibility);

        //修改删除按钮背景颜色
        if ("删除".equals(dialogsubmittext)) {
            dialogsubmitview.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.buttonbordergray));
        }

        dialogignoreview.setOnClickListener(v -> {
            dialogignoreclick();
            alertDialog.dismiss();
        });
        //隐藏返回按钮
        if (hideback) {
            // INVISIBLE rather than GONE keeps the back view's space, so the rest of the layout
            // does not shift.
            dialog_custom_content.findViewById(R.id.dialog_back).setVisibility(View.INVISIBLE);

            //下面重写back事件
            alertDialog.setOnKeyListener((dialog, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                return false;
            });
        }

        dialogsubmitview.setOnClickListener(v -> {
            dialogsubmitclick();
            alertDialog.dismiss();
        });
        dialogcacncelview.setOnClickListener(v -> {
            dialogcancelclick();
            alertDialog.dismiss();
        });
        dialogcloseimageview.setOnClickListener(v -> {
            dialogcloseimageclick();
            alertDialog.dismiss();
        });
    }

    /**
     * Each hook is called from its view's click listener just before the dialog is dismissed; all
     * four must be implemented even when their views are hidden.
     */
    public abstract void dialogignoreclick();

    public abstract void dialogsubmitclick();

    public abstract void dialogcancelclick();

    public abstract void dialogcloseimageclick();
}
