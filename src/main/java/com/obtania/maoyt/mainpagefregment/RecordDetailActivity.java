/*
 * Shows one home-visit record and lets the user rate and confirm it. onCreate wires the back and
 * confirm buttons and attaches a RecordScoreFragment to fragment_container. It then reads the
 * record id from the launching intent and fetches the details with the cached user token. The
 * detail response fills the labelled text views, decides whether the confirm button shows and is
 * enabled, and stores the score options for the picker. Tapping confirm slides the score fragment
 * in, and the fragment calls back here for the score picker, the loading dialog, keyboard hiding
 * and the final POST. A successful POST marks the record confirmed, and exit() reports that to the
 * caller.
 */
package com.obtania.maoyt.mainpagefregment;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.google.gson.Gson;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.logic.CustomRequest;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.util.ACache;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.StatusBarUtils;
import com.obtania.maoyt.util.StringUtil;
import com.brivazo.tt.utils.NetworkUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordDetailActivity extends ParentActivity {

    /**
     * Record id taken from the intent's RecordBean. It stays -1 when none is given, and any value
     * of zero or below stops loading.
     */
    private long vid = -1;
    private TextView confirmBtn;
    /**
     * Score options from the detail response, used as the picker's items. It is null until a
     * detail load succeeds, and the picker refuses to open while it is null or empty.
     */
    private List<String> scores;
    private RequestQueue requestQueue;
    private Dialog loadingDialog;
    /**
     * Set from the last confirm response. When true, exit() returns RESULT_OK with record_id so
     * the list can mark the row as confirmed.
     */
    private boolean isConfirmed = false;
    private RecordScoreFragment scoreFragment;
    /**
     * Container holding the score fragment. Its visibility decides whether back closes the
     * fragment or leaves the screen.
     */
    private View scoreFragmentRoot;
    /**
     * Slide animation of the container. It is kept so that a running slide blocks a new one and so
     * onDestroy can cancel it.
     */
    private ValueAnimator scoreAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.layout_record_detail;
        super.onCreate(savedInstanceState);
        StatusBarUtils.StatusBarLightMode(this);
        // Falls back to the application-wide ACache when none is set yet; the token for every
        // request is read from it.
        if (null == cache) {
            cache = ACache.get(getApplicationContext());
        }
        // init must run before loadData, because loadData and getDetail change confirmBtn, which
        // init looks up.
        init();
        loadData();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Cancels both possible in-flight requests by the tags set in getDetail and submitConfirm,
        // so Volley does not deliver their responses to this destroyed activity.
        if (null != requestQueue) {
            requestQueue.cancelAll("aboutRecordDetailRequest");
            requestQueue.cancelAll("aboutRecordConfirmRequest");
        }
        requestQueue = null;
        if (null != loadingDialog) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
        // Stops a running slide so its update listener no longer moves the container.
        if (null != scoreAnimator) {
            scoreAnimator.cancel();
        }
        super.onDestroy();
    }

    private void init() {
        Listener listener = new Listener();

        findViewById(R.id.back_iv).setOnClickListener(listener);

        confirmBtn = findViewById(R.id.confirm);
        confirmBtn.setOnClickListener(listener);

        // The fragment is added once here; afterwards only its container is slid in and out.
        initScoreFragment();
    }

    private void loadData() {
        Intent data = getIntent();
        if (null != data) {
            // Only a RecordListActivity.RecordBean extra is accepted. A missing extra or one of
            // another type leaves vid at -1.
            Object extra = data.getSerializableExtra("recordBean");
            if (extra instanceof RecordListActivity.RecordBean) {
                vid = ((RecordListActivity.RecordBean) extra).id;
            }
        }
        // With no valid id, the error tip replaces the content and no request is made.
        if (vid <= 0) {
            tipBaseError();
            toast(getResources().getString(R.string.op_failed));
            return;
        }
        // Kept hidden until the detail response says whether the record is editable.
        confirmBtn.setVisibility(View.GONE);
        getDetail();
    }

    private void tipBaseError() {
        findViewById(R.id.tip).setVisibility(View.VISIBLE);
        findViewById(R.id.content_root).setVisibility(View.GONE);
    }

    /**
     * Fetches the record's details by GET, with the token and vid in the query string. A loading
     * dialog covers the request, and the confirm button stays disabled until the response decides
     * its state.
     */
    private void getDetail() {
        String token = null;
        if (null != cache) {
            token = cache.getAsString(USERTOKEN);
        }

        // Without a token only a toast is shown; the content stays as laid out and no request is
        // sent.
        if (null == token || token.length() <= 0) {
            toast(getResources().getString(R.string.op_failed));
            return;
        }
        // Created once and reused by submitConfirm and by the fragment's loading callbacks.
        if (null == loadingDialog) {
            loadingDialog = createLoadingDialog(this, "");
        }
        loadingDialog.show();
        confirmBtn.setEnabled(false);

        requestQueue = HelperVolley.getInstance().getRequestQueue();

        // For vid 42, the URL is VISIT_DETAIL followed by the token parameter and then "&vid=42".
        String url = StringUtil.VISIT_DETAIL + "&token=" + token + "&vid=" + vid;

        JsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(url,
                response -> {
                    try {
                        if (null != loadingDialog) {
                            loadingDialog.dismiss();
                        }
                        // There are three outcomes. Result 0 with a visit_info fills the screen
                        // and returns. A non-zero result with a message toasts that message and
                        // returns without hiding the content. Every other case, including a parse
                        // exception, falls through to the error tip.
                        RecordDetailResp resp = new Gson().fromJson(response.toString(), RecordDetailResp.class);
                        if (0 == resp.result) {
                            if (null != resp.data && null != resp.data.visit_info) {
                                RecordDetailBean detail = resp.data.visit_info;

                                // The button is shown only when edit equals 1 and is labelled with
                                // the server's status name. It is disabled when that name starts
                                // with "已", the same prefix RecordBean.isConfirm treats as
                                // confirmed. A null status_name throws here and ends in the error
                                // tip.
                                confirmBtn.setVisibility(1 == detail.edit ? View.VISIBLE : View.GONE);
                                confirmBtn.setText(detail.status_name);
                                confirmBtn.setEnabled(!detail.status_name.startsWith("已"));

                                ((TextView) findViewById(R.id.record_time)).setText(convert("上门时间：", detail.service_time));
                                ((TextView) findViewById(R.id.record_name)).setText(convert("客户经理：", detail.service_uid_name));
                                ((TextView) findViewById(R.id.record_type)).setText(convert("上门项目：", detail.service_content));

                                ((TextView) findViewById(R.id.record_content)).setText(detail.details_content);
                                ((TextView) findViewById(R.id.record_notice)).setText(detail.remind_content);
                                // Stored for onConfirmClick. The picker shows these strings, and
                                // the chosen one is later parsed as an integer score.
                                scores = detail.score_list;
                                return;
                            }
                        } else if (null != resp.message && resp.message.length() > 0) {
                            toast(resp.message);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    tipBaseError();
                    toast(getResources().getString(R.string.op_failed));
                },
                error -> {
                    // On a network or server error the error tip replaces the content. The toast
                    // depends on whether any network is available.
                    confirmBtn.setEnabled(true);
                    if (null != loadingDialog) {
                        loadingDialog.dismiss();
                    }
                    tipBaseError();
                    if (NetworkUtil.isNetWorkAvalible(RecordDetailActivity.this)) {
                        toast(getResources().getString(R.string.op_failed));
                    } else {
                        toast(getResources().getString(R.string.bad_net));
                    }
                });
        jsonObjectRequest.setTag("aboutRecordDetailRequest");
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy());
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Joins label and value and colours only the value part 0xFF333333, leaving the label in the
     * TextView's own colour. For example, a five-character label and the value "abc" give an
     * eight-character string with the span over indices 5 to 8. A null value is appended as the
     * text "null".
     */
    private CharSequence convert(String st0, String st1) {
        SpannableString value = new SpannableString(st0 + st1);
        value.setSpan(new ForegroundColorSpan(0xFF333333), st0.length(), value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return value;
    }

    private void toast(String value) {
        Toast.makeText(RecordDetailActivity.this, value, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the record's id back only after a successful submit. Otherwise the caller gets
     * RESULT_CANCELED and no data.
     */
    private void exit() {
        if (isConfirmed) {
            Intent data = new Intent();
            data.putExtra("record_id", vid);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // While the score container is visible, back goes to the fragment instead of leaving the
        // screen.
        if (scoreFragmentRoot.getVisibility() == View.VISIBLE) {
            scoreFragment.safeExit();
        } else {
            exit();
        }
    }

    /**
     * Posts the score and remark for vid, with the token both in the URL and as a form field. view
     * is the fragment's submit control: it is disabled during the request and stays disabled after
     * a success.
     */
    private void submitConfirm(final View view, int score, final String remark) {
        String token = null;
        if (null != cache) {
            token = cache.getAsString(USERTOKEN);
        }

        // A null view is refused along with a missing token, since both callbacks below enable or
        // disable it.
        if (null == token || token.length() <= 0 || null == view) {
            toast(getResources().getString(R.string.op_failed));
            return;
        }
        if (null == loadingDialog) {
            loadingDialog = createLoadingDialog(this, "");
        }
        loadingDialog.show();
        view.setEnabled(false);

        requestQueue = HelperVolley.getInstance().getRequestQueue();

        String url = StringUtil.VISIT_CONFIRM + "&token=" + token;

        Map<String, String> params = new HashMap<>();
        try {
            params.put("token", token);
            params.put("vid", vid + "");
            params.put("score", score + "");
            params.put("score_content", remark);
        } catch (Exception e) {
            e.printStackTrace();
        }
        CustomRequest customRequest = new CustomRequest(Request.Method.POST, url, params,
                response -> {
                    try {
                        if (null != loadingDialog) {
                            loadingDialog.dismiss();
                        }
                        // A missing or non-numeric result reads as -1, which counts as failure.
                        long result = response.optLong("result", -1);
                        isConfirmed = (0 == result);
                        // Success disables both the fragment's submit view and the confirm button.
                        // Failure re-enables them so the user can retry.
                        view.setEnabled(!isConfirmed);
                        confirmBtn.setEnabled(!isConfirmed);
                        if (isConfirmed) {
                            if (null != scoreFragment) {
                                scoreFragment.onSubmitSuccess();
                            }
                            // Uses the same confirmed label the list writes in updateState, so
                            // both screens show the same status.
                            confirmBtn.setText("已确认");
                        }
                        if (isConfirmed) {
                            toast("确认成功，感谢您的宝贵点评!");
                        } else {
                            // Shows the server's message, or the generic failure text when the
                            // response has none.
                            toast(response.optString("message", getResources().getString(R.string.op_failed)));
                        }
                    } catch (Exception e) {
                        toast(getResources().getString(R.string.op_failed));
                        e.printStackTrace();
                    }
                },
                error -> {
                    // Only the submit view is re-enabled here; the confirm button keeps its
                    // current state.
                    view.setEnabled(true);
                    if (null != loadingDialog) {
                        loadingDialog.dismiss();
                    }
                    if (NetworkUtil.isNetWorkAvalible(RecordDetailActivity.this)) {
                        toast(getResources().getString(R.string.op_failed));
                    } else {
                        toast(getResources().getString(R.string.bad_net));
                    }
                }
        );
        customRequest.setTag("aboutRecordConfirmRequest");
        customRequest.setRetryPolicy(new DefaultRetryPolicy());
        requestQueue.add(customRequest);
    }

    /**
     * Opens a single-column wheel picker over scores, and picking an item passes that string to
     * the fragment through setScore. With no scores loaded, only a failure toast is shown.
     */
    private void onConfirmClick() {
        if (null != scores && scores.size() > 0) {
            OptionsPickerView pickerView = new OptionsPickerBuilder(this,
                    (options1, option2, options3, v) -> {
                        // 返回的分别是三个级别的选中位置
                        try {
                            // options1 is the index in the first and only column, so it maps
                            // straight into scores. An out-of-range index is caught and toasted.
                            String score = scores.get(options1);
                            if (null != scoreFragment) {
                                scoreFragment.setScore(score);
                            } else {
                                toast(getResources().getString(R.string.op_failed));
                            }
                        } catch (Exception e) {
                            toast(getResources().getString(R.string.op_failed));
                        }
                    }
            )
                    .setSubmitText("确定")//确定按钮文字
                    .setCancelText("取消")//取消按钮文字
                    .setTitleText("您对本次服务的评分是：")//标题
                    .setSubCalSize(15)//确定和取消文字大小
                    .setTitleSize(16)//标题文字大小
                    .setTitleColor(0xFF333333)//标题文字颜色
                    .setSubmitColor(0xFF50D2C2)//确定按钮文字颜色
                    .setCancelColor(0xFF50D2C2)//取消按钮文字颜色
                    .setTitleBgColor(0xFFFFFFFF)//标题背景颜色
                    .setBgColor(0xFFFFFFFF)//滚轮背景颜色
                    .setContentTextSize(16)//滚轮文字大小
                    .setLineSpacingMultiplier(3f)// 设置两横线之间的间隔倍数
                    .setLabels("", "", "")//设置选择的三级单位
                    .isCenterLabel(false) //是否只显示中间选中项的label文字，false则每项item全部都带有label。
                    .setCyclic(false, false, false)//循环与否
                    .setSelectOptions(0, 0, 0)  //设置默认选中项
                    .setOutSideCancelable(true)// 点击外部dismiss
                    .isDialog(false)//是否显示为对话框样式
                    .isRestoreItem(true)
                    .build();
            // The second and third levels are null, so only one column is shown.
            pickerView.setPicker(scores, null, null);
            pickerView.show();
        } else {
            toast(getResources().getString(R.string.op_failed));
        }
    }

    /**
     * Registers the callbacks through which the fragment closes itself, drives the shared loading
     * dialog, hides the keyboard, submits the rating and asks for the score list.
     */
    private void initScoreFragment() {
        scoreFragmentRoot = findViewById(R.id.fragment_container);
        scoreFragment = new RecordScoreFragment();
        scoreFragment.setOnExitListener(new RecordScoreFragment.OnExitListener() {
            @Override
            public void onExit() {
                showScoreDetailFragment(false);
            }

            @Override
            public void onShowLoading() {
                // The dialog exists only after getDetail or submitConfirm has created it; before
                // that, these calls do nothing.
                if (null != loadingDialog) {
                    loadingDialog.show();
                }
            }

            @Override
            public void onDismissLoading() {
                if (null != loadingDialog) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onHideImm(View view) {
                RecordDetailActivity.this.hideImm(view);
            }

            @Override
            public void onSubmitClick(View view, String score, String remark) {
                // The score arrives as text, so "4" is parsed to 4. A non-numeric string makes
                // parseInt throw and ends in the failure toast.
                if (null == view || null == score || null == remark) {
                    toast(getResources().getString(R.string.op_failed));
                    return;
                }
                try {
                    submitConfirm(view, Integer.parseInt(score), remark);
                } catch (Exception e) {
                    toast(getResources().getString(R.string.op_failed));
                    e.printStackTrace();
                }
            }

            @Override
            public void showScoreList() {
                onConfirmClick();
            }
        });
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, scoreFragment)
                .commit();
    }

    /**
     * Slides the container horizontally over 200 ms. Showing starts one container width to the
     * right and moves to 0, while hiding moves from 0 to that width. With a width of 600, show
     * animates translationX from 600 to 0 and hide from 0 to 600. A call made while a slide is
     * running is ignored.
     */
    private void showScoreDetailFragment(boolean show) {
        if (null == scoreFragment || null == scoreFragmentRoot) {
            return;
        }
        if (null != scoreAnimator && scoreAnimator.isRunning()) {
            return;
        }
        // 容器的宽度
        int width = scoreFragmentRoot.getWidth();
        // 显示时从右侧一个宽度的位置滑入
        scoreFragmentRoot.setTranslationX(show ? width : 0);
        // Made visible for a hide as well, so the slide-out can be seen; it is set to GONE at the
        // end.
        scoreFragmentRoot.setVisibility(View.VISIBLE);
        // 动画结束时的位置
        float distance = show ? 0 : width;
        // 设置属性动画
        scoreAnimator = ObjectAnimator.ofFloat(show ? width : 0, distance).setDuration(200);
        scoreAnimator.addUpdateListener(animator -> {
            Object value = animator.getAnimatedValue();
            if (value instanceof Float) {
                scoreFragmentRoot.setTranslationX((Float) value);
            }
            // Final visibility is applied once the fraction reaches 0.99 rather than in an end
            // callback. After a hide, this sets the container to GONE.
            if (animator.getAnimatedFraction() >= 0.99f) {
                scoreFragmentRoot.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
        scoreAnimator.start();
    }

    /**
     * Hides the soft keyboard for the window that holds view. A null view does nothing.
     */
    public void hideImm(View view) {
        if (null == view) {
            return;
        }
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private class Listener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Back leaves through exit() so a confirmation is reported. Confirm only opens the
            // score panel; the rating itself is submitted from the fragment.
            switch (view.getId()) {
                case R.id.back_iv:
                    exit();
                    break;
                case R.id.confirm:
                    showScoreDetailFragment(true);
                    break;
            }
        }
    }

    /**
     * Gson target for the detail response. Result 0 means success, and otherwise message carries
     * the server's error text.
     */
    public static class RecordDetailResp implements Serializable {
        public long result;
        public String message;
        public RecordDetailBeanWrapper data;
    }

    public static class RecordDetailBeanWrapper implements Serializable {
        public RecordDetailBean visit_info;
    }

    /**
     * Field names match the JSON keys directly. edit equal to 1 makes the record confirmable, and
     * score_list supplies the picker options.
     */
    public static class RecordDetailBean implements Serializable {
        public long vid;
        public String status_name;
        public String service_time;
        public String service_uid_name;
        public String service_content;
        public String details_content;
        public String remind_content;
        public int edit;
        public List<String> score_list;
    }
}
