/*
 * Collects a feedback message and an optional contact string and POSTs them with the user's token
 * to the server's feedback endpoint. Text watchers cap the message at 200 characters and the
 * contact at 50, update the length counters, and enable the submit button only when the message is
 * non-empty. The user can submit from the button or from the contact field's GO key, and a loading
 * dialog shows while the request is on the shared Volley queue. Leaving with any text typed asks
 * for confirmation first. onDestroy cancels the tagged request and dismisses any open dialog.
 */
package com.obtania.maoyt.detailcontent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.logic.CustomRequest;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.StringUtil;
import com.brivazo.tt.utils.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends ParentActivity {
    /**
     * Length cap for the message; the contact field uses its own cap of 50.
     */
    public static final int TEXT_LENGTH_LIMIT = 200;

    private EditText content;
    private EditText contact;
    private View submit;

    private TextView tipContentLength;
    private TextView tipContactLength;

    private AlertDialog alertDialog;
    private Dialog loadingDialog;

    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.layout_activity_feedback;
        super.onCreate(savedInstanceState);

        LinearLayout leftBack = (LinearLayout) findViewById(R.id.title_left_layout);
        leftBack.setOnClickListener(v -> {
            safeExit();
        });
        TextView title = (TextView) findViewById(R.id.title_center_tv);
        title.setText(getResources().getString(R.string.activity_main_feedback));

        init();
    }

    @Override
    public void onBackPressed() {
        safeExit();
    }

    @Override
    protected void onDestroy() {
        // The queue is only fetched in doSubmit, so it is null if nothing was submitted.
        if (requestQueue != null) {
            requestQueue.cancelAll("aboutFeedbackRequest");
        }
        requestQueue = null;

        // Dialogs still showing when the activity is destroyed would leak their window, so both
        // are dismissed here. The catch keeps a failing dismiss from stopping super.onDestroy.
        try {
            if (null != alertDialog) {
                alertDialog.dismiss();
            }
            alertDialog = null;
            if (null != loadingDialog) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;

        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    private void confirmCancel() {
        hideImm(content);

        alertDialog = new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("退出将放弃本次编辑内容，是否退出")
                .setPositiveButton(R.string.confirm, (dialog, which) -> finish())
                .setNegativeButton(R.string.cancel, (dialog, which) -> {

                }).create();
        alertDialog.show();
    }

    private void safeExit() {
        // The screen closes straight away only when both fields are empty. Any typed character,
        // even in the contact field alone, brings up the confirm dialog.
        if (0 >= getString(content).length() && 0 >= getString(contact).length()) {
            finish();
        } else {
            confirmCancel();
        }
    }

    /**
     * Returns an empty string instead of null for a missing view or missing text, so callers can
     * compare length directly.
     */
    private String getString(EditText editText) {
        String text = "";

        if (null == editText) {
            return text;
        }

        Editable editable = editText.getText();

        if (null == editable) {
            return text;
        }

        text = editable.toString();

        return text;
    }

    private void checkTextExceed(EditText editText, Editable editable) {
        checkTextExceed(editText, editable, TEXT_LENGTH_LIMIT);
    }

    private void checkTextExceed(EditText editText, Editable editable, final int limit) {
        if (null == editable) {
            return;
        }

        // Example: pasting 205 characters into the message shows a toast, and the posted task cuts
        // the text to the first 200 and puts the cursor at the end.
        if (editable.length() > limit) {
            hideImm(editText);
            showToast("输入字数超长，已截取。");
            // Posting defers setText until the watcher callback has returned, instead of changing
            // the text from inside it. That setText fires afterTextChanged again with a length
            // equal to the limit, so the text is not truncated twice.
            editText.post(() -> {
                editText.setText(editable.subSequence(0, limit));
                editText.setSelection(limit);
            });
        }
    }

    private void init() {
        findViewById(R.id.root).setOnClickListener(this::hideImm);

        tipContentLength = (TextView) findViewById(R.id.tip_content_length);
        tipContactLength = (TextView) findViewById(R.id.tip_contact_length);

        content = (EditText) findViewById(R.id.content);
        content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (null == s) {
                    return;
                }

                int length = s.length();
                boolean enable = length > 0;

                submit.setEnabled(enable);

                // The contact field's GO action submits only while the message has text. With an
                // empty message the action is unspecified, and the editor listener below returns
                // false.
                contact.setImeOptions(enable ? EditorInfo.IME_ACTION_GO : EditorInfo.IME_ACTION_UNSPECIFIED);

                checkTextExceed(content, s);

                // This runs after checkTextExceed has only scheduled the cut, so an over-long
                // paste briefly shows e.g. 205/200 until the truncated text updates it to 200/200.
                tipContentLength.setText(length + "/" + TEXT_LENGTH_LIMIT);
            }
        });

        contact = (EditText) findViewById(R.id.contact);
        contact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (null == s) {
                    return;
                }

                checkTextExceed(contact, s, 50);

                int length = s.length();
                tipContactLength.setText(length + "/50");
            }
        });
        contact.setOnEditorActionListener((v, actionId, event) -> {
            if (EditorInfo.IME_ACTION_GO == actionId) {
                doSubmit();
                return true;
            } else {
                return false;
            }
        });

        submit = findViewById(R.id.submit);
        submit.setOnClickListener(v -> doSubmit());
    }

    private void doSubmit() {

        hideImm(content);

        String token = null;
        if (null != cache) {
            token = cache.getAsString(ParentActivity.USERTOKEN);
        }

        // Without a stored token nothing is sent, and only a failure toast is shown.
        if (null == token || 0 >= token.length()) {
            toast(getResources().getString(R.string.op_failed));
            return;
        }

        if (null == loadingDialog) {
            loadingDialog = createLoadingDialog(this, "");
        }
        loadingDialog.show();

        // The button stays disabled until either callback enables it again, so a second tap cannot
        // queue a duplicate submission.
        submit.setEnabled(false);

        requestQueue = HelperVolley.getInstance().getRequestQueue();
        String url = StringUtil.BASE_URL + "feedback";
        // The token goes both in the URL and in the POST body map.
        url += "&token=" + token;
        final Map<String, String> map = new HashMap<String, String>();
        try {
            map.put("token", token);
            map.put("content", content.getText().toString());
            map.put("contact", contact.getText().toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any successful response counts as success; its content is not inspected.
        CustomRequest customRequest = new CustomRequest(Request.Method.POST, url, map, jsonObject -> {
            try {
                submit.setEnabled(true);

                if (null != loadingDialog) {
                    loadingDialog.dismiss();
                }
                toast("提交成功，感谢您的反馈!");
                finish();

            } catch (Exception e) {
                toast(getResources().getString(R.string.op_failed));
                e.printStackTrace();
            }

        }, volleyError -> {
            submit.setEnabled(true);

            if (null != loadingDialog) {
                loadingDialog.dismiss();
            }
            // A failure is reported as a bad network only when the device has no connection;
            // otherwise it is a generic failure.
            if (NetworkUtil.isNetWorkAvalible(FeedbackActivity.this)) {
                toast(getResources().getString(R.string.op_failed));
            } else {
                toast(getResources().getString(R.string.bad_net));

            }
        });

        customRequest.setTag("aboutFeedbackRequest");
        customRequest.setRetryPolicy(new DefaultRetryPolicy());
        requestQueue.add(customRequest);
    }

    private void toast(final String text) {
        showToast(text);
    }

    /**
     * Public with a View parameter so it can serve as the root view's click listener, which means
     * tapping the background hides the keyboard.
     */
    public void hideImm(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
