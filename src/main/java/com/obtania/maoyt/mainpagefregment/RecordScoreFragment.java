/*
 * Hosts a form where the user picks a service score and writes a comment of at most 200
 * characters, then passes both to a host through OnExitListener. The listener hides the keyboard,
 * shows the score list, receives the submit, shows or dismisses loading and handles the exit. The
 * public setScore and onSubmitSuccess feed results back into the form. scoreHolder stays the
 * string "null" until a parseable score arrives, and safeExit uses it with the text to choose
 * between a confirm dialog and a direct exit. exitFragment touches views that init sets, so
 * onViewCreated must have run before any exit or score call.
 */
package com.obtania.maoyt.mainpagefregment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.obtania.maoyt.R;

/**
 * @desc 记录评分
 */

public class RecordScoreFragment extends Fragment {
    private EditText content;                           // 输入内容
    private RequestQueue requestQueue;                  // 网络请求队列
    private OnExitListener mOnExitListener;             // 退出监听器
    private AlertDialog alertDialog;                    // 退出时，询问用户，提示框
    /**
     * The sentinel "null" makes Integer.parseInt throw, so safeExit treats it as no score;
     * setScore replaces it only with a string that parses.
     */
    private String scoreHolder = "null";                // 分数 holder
    private TextView tipContentLength;                  // 输入框字数长度提示
    /**
     * Shows "N 分" after a valid setScore and goes back to "请选择" in exitFragment.
     */
    private TextView scorePicker;
    private View submit;                                // 提交按钮

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_activity_record_score, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setOnClickListener(v -> {
            if (mOnExitListener != null) {
                mOnExitListener.onHideImm(v);
            }
        });
        LinearLayout title_left_layout = view.findViewById(R.id.title_left_layout);
        title_left_layout.setOnClickListener(v -> safeExit());
        TextView title_center_tv = view.findViewById(R.id.title_center_tv);
        title_center_tv.setText(getResources().getString(R.string.activity_main_score));
        init(view);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.cancelAll("aboutRecordScoreRequest");
        }
        requestQueue = null;
        try {
            if (alertDialog != null) alertDialog.dismiss();
            alertDialog = null;
            if (mOnExitListener != null) mOnExitListener.onDismissLoading();
        } catch (Exception ep) {
            ep.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            safeExit();
        }
    }

    /**
     * safe exit method
     */

    public void safeExit() {
        boolean vs = false; // 分数有效标志
        try {
            int tmp = Integer.parseInt(scoreHolder);
            vs = tmp >= 0;
        } catch (Exception ep) {
            ep.printStackTrace();
        }
        boolean ac = getString(this.content).length() > 0 // 输入有效标志
                || vs;
        if (ac) {
            confirmCancel();
        } else {
            exitFragment();
        }
    }

    // 获取 EditText text string
    private String getString(EditText editText) {
        if (editText == null) return "";
        Editable text = editText.getText();
        if (text == null) return "";
        return text.toString();
    }

    // 退出当前 Fragment
    private void exitFragment() {
        content.setText("");              // reset content(清空输入)
        scoreHolder = "null";             // reset score holder(无评分)
        scorePicker.setText("请选择");     // reset score text(无评分)
        submit.setEnabled(false);         // 禁用提交按钮
        if (mOnExitListener != null) {
            mOnExitListener.onExit();     // 通知监听器退出
        }
    }

    /**
     * @desc 询问是否放弃本次编辑内容，确认后退出编辑
     */

    private void confirmCancel() {
        hideImm(content);
        alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle("提示")
                .setMessage("退出将放弃本次编辑内容，是否退出")
                .setPositiveButton(R.string.confirm, (dialog, which) -> exitFragment())
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                }).create();
        alertDialog.show();
    }

    private void init(View root) {
        root.findViewById(R.id.root).setOnClickListener(this::hideImm);

        // The span colours just "* " red; the label is appended after it as plain text.
        SpannableString spannableString = new SpannableString("* ");
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(0xFFEE3333);
        spannableString.setSpan(foregroundColorSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) root.findViewById(R.id.total_text)).setText(spannableString);
        ((TextView) root.findViewById(R.id.total_text)).append("服务总分:");

        scorePicker = (TextView) root.findViewById(R.id.score_picker);
        // Taps do nothing without a listener, since the score list comes from the host.
        scorePicker.setOnClickListener(v -> {
            if (mOnExitListener != null) {
                hideImm(v);
                mOnExitListener.showScoreList();
            }
        });

        content = root.findViewById(R.id.content);
        content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable == null) return;
                int currentLength = editable.length();
                checkTextExceed(content, editable, 200);
                tipContentLength.setText(currentLength + "/200");
            }
        });

        // Assigned after the watcher is added; the watcher fires only on later edits, when this
        // field is already set.
        tipContentLength = root.findViewById(R.id.tip_content_length);
        submit = root.findViewById(R.id.submit);
        submit.setOnClickListener(this::doSubmit);
    }

    /**
     * 检查输入长度
     */

    private void checkTextExceed(EditText editText, Editable editable, int maxLength) {
        if (editable == null) return;
        int currentLength = editable.length();
        if (currentLength > maxLength) {
            hideImm(editText);
            toast("输入字数超长，已截取。");
            editText.post(() -> {
                editText.setText(editable.subSequence(0, maxLength));
                editText.setSelection(maxLength);// to the end
            });
        }
    }

    /**
     * Passes scoreHolder unchanged as a string, so the host parses it; nothing is sent when there
     * is no listener or no text object.
     */
    private void doSubmit(View view) {
        hideImm(this.content);
        if (mOnExitListener != null && content != null) {
            Editable editable = content.getText();
            if (editable != null) {
                mOnExitListener.onSubmitClick(view, scoreHolder, editable.toString());
            }
        }
    }

    /**
     * 弹出 Toast 提示信息
     *
     * @param message 提示信息
     */

    private void toast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /* 暴露给外部的方法 */


    /**
     * 设置分数状态的监听器
     *
     * @param mOnExitListener 监听器实例
     */

    public void setOnExitListener(OnExitListener mOnExitListener) {
        this.mOnExitListener = mOnExitListener;
    }

    /**
     * 分数选项提交成功的回调方法
     */

    public void onSubmitSuccess() {
        this.content.setEnabled(false);
        exitFragment();
    }

    /**
     * 设置选中的分数
     *
     * @param scoreHolder 分数字符串
     */

    public void setScore(String scoreHolder) {
        try {
            int score = Integer.parseInt(scoreHolder);
            this.scoreHolder = scoreHolder;
            scorePicker.setText(score + " 分");
            submit.setEnabled(true);
        } catch (Exception ep) {
            ep.printStackTrace();
            toast(getResources().getString(R.string.op_failed));
        }
    }

    public interface OnExitListener {
        void onExit();

        void onHideImm(View view);

        void showScoreList();

        void onSubmitClick(View contentView, String scoreHolder, String content);

        void onShowLoading();

        void onDismissLoading();

    }

    /**
     * hide input method
     *
     * @param view view
     */

    public void hideImm(View view) {
        if (mOnExitListener != null) {
            mOnExitListener.onHideImm(view);
        }
    }

}
