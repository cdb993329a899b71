/*
 * Lists the user's home-visit records and opens one in detail. On create it fetches the list with
 * the cached token, fills a RecyclerView and shows an empty tip when there are no rows. Tapping a
 * row starts RecordDetailActivity with that RecordBean and request code 1000. A record_id returned
 * from there marks the matching row confirmed in place. Leaving always returns RESULT_OK with the
 * count of rows not yet confirmed.
 */
package com.obtania.maoyt.mainpagefregment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.util.ACache;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.StatusBarUtils;
import com.obtania.maoyt.util.StringUtil;
import com.brivazo.tt.utils.NetworkUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RecordListActivity extends ParentActivity {

    private RequestQueue requestQueue;
    private TextView tipView;
    private Adapter mAdapter;
    private Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.layout_record_list;
        super.onCreate(savedInstanceState);
        StatusBarUtils.StatusBarLightMode(this);
        // Falls back to the application-wide ACache when none is set yet, since the token is read
        // from it.
        if (null == cache) {
            cache = ACache.get(getApplicationContext());
        }
        init();
        loadData();
    }

    @Override
    public void finish() {
        super.finish();
    }

    private void init() {
        tipView = findViewById(R.id.tip_view);
        findViewById(R.id.back_iv).setOnClickListener(view -> exit());
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(RecordListActivity.this, RecyclerView.VERTICAL, false));
        list.setAdapter(mAdapter = new Adapter());
    }

    @Override
    protected void onDestroy() {
        if (null != requestQueue) {
            // Cancels the list request by its tag so that a late response is not delivered to this
            // destroyed activity.
            requestQueue.cancelAll("aboutRecordRequest");
        }
        requestQueue = null;
        if (null != loadingDialog) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
        super.onDestroy();
    }

    /**
     * Fetches the list by GET with the token as the only added parameter. Without a token only a
     * toast is shown and the list stays empty.
     */
    private void loadData() {
        String token = null;
        if (null != cache) {
            token = cache.getAsString(USERTOKEN);
        }

        if (null == token || token.length() <= 0) {
            toast(getResources().getString(R.string.op_failed));
            return;
        }
        // A new dialog is created on every call, unlike the detail screen, which reuses one.
        loadingDialog = createLoadingDialog(this, "");
        loadingDialog.show();

        requestQueue = HelperVolley.getInstance().getRequestQueue();

        String url = StringUtil.VISIT_LIST + "&token=" + token;

        JsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(url,
                response -> {
                    try {
                        if (null != loadingDialog) {
                            loadingDialog.dismiss();
                        }
                        RecordList resp = new Gson().fromJson(response.toString(), RecordList.class);
                        // Result 0 with data replaces the adapter contents; a null visit_list
                        // gives an empty list and shows the tip. A non-zero result with a message
                        // toasts that message. Anything else, including a parse exception, gets
                        // the generic failure toast.
                        if (0 == resp.result) {
                            if (null != resp.data) {
                                mAdapter.setData(resp.data.visit_list);
                                mAdapter.notifyDataSetChanged();
                                tipView.setVisibility(mAdapter.getItemCount() <= 0 ? View.VISIBLE : View.GONE);
                                return;
                            }
                        } else if (null != resp.message && resp.message.length() > 0) {
                            toast(resp.message);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    toast(getResources().getString(R.string.op_failed));
                },
                error -> {
                    if (null != loadingDialog) {
                        loadingDialog.dismiss();
                    }
                    if (NetworkUtil.isNetWorkAvalible(RecordListActivity.this)) {
                        toast(getResources().getString(R.string.op_failed));
                    } else {
                        toast(getResources().getString(R.string.bad_net));
                    }
                });
        jsonObjectRequest.setTag("aboutRecordRequest");
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy());
        requestQueue.add(jsonObjectRequest);
    }

    private void toast(String value) {
        Toast.makeText(RecordListActivity.this, value, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Applies only results from the detail screen's request code 1000 that carry a positive
        // record_id. The detail screen sets one only after a successful confirm.
        if (resultCode == RESULT_OK && 1000 == requestCode && null != data) {
            long id = data.getLongExtra("record_id", -1);
            if (id > 0) {
                mAdapter.updateState(id);
            }
        }
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    /**
     * Reports the unconfirmed count on every exit, whether from the back key or the back icon.
     */
    private void exit() {
        Intent data = new Intent();
        data.putExtra("unreadCount", getUnreadCount());
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Counts rows whose status does not start with "已". For example, three rows with one "已确认"
     * give 2, and an empty list gives 0.
     */
    private int getUnreadCount() {
        int count = 0;
        for (Object obj : mAdapter.getData()) {
            if (null != obj && obj instanceof RecordBean && !((RecordBean) obj).isConfirm()) {
                ++count;
            }
        }
        return count;
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView state;
        public final TextView name;
        public final TextView time;
        public final TextView type;

        public ViewHolder(View itemView) {
            super(itemView);
            state = itemView.findViewById(R.id.record_state);
            name = itemView.findViewById(R.id.record_name);
            time = itemView.findViewById(R.id.record_time);
            type = itemView.findViewById(R.id.record_type);
        }
    }

    /**
     * Holds its own list of rows. setData clears and refills it, so the list object passed in is
     * not kept.
     */
    private class Adapter extends RecyclerView.Adapter<ViewHolder> {

        private final List<RecordBean> data;

        Adapter() {
            data = new ArrayList<>();
        }

        public List<RecordBean> getData() {
            return data;
        }

        public void setData(List<RecordBean> value) {
            data.clear();
            if (null != value) {
                data.addAll(value);
            }
        }

        /**
         * Sets the first row with a matching id to the confirmed text. This makes isConfirm true
         * for both rendering and getUnreadCount. An unknown id changes nothing.
         */
        public void updateState(long id) {
            for (RecordBean bean : data) {
                if (bean.id == id) {
                    bean.status_name = "已确认";
                    notifyDataSetChanged();
                    break;
                }
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_record_list_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            RecordBean bean = data.get(position);
            boolean isConfirm = bean.isConfirm();

            holder.state.setText(bean.status_name);
            // Confirmed rows are drawn in 0xFF333333 and the others in 0xFFFF6600.
            holder.state.setTextColor(isConfirm ? 0xFF333333 : 0xFFFF6600);

            holder.time.setText(convert("上门时间：", bean.time));

            holder.name.setText(convert("客户经理：", bean.name));

            holder.type.setText(convert("上门项目：", bean.type));

            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(v.getContext(), RecordDetailActivity.class);
                // The bean itself goes into the intent as a Serializable extra; the detail screen
                // reads only its id.
                intent.putExtra("recordBean", bean);
                startActivityForResult(intent, 1000);
            });
        }

        /**
         * Colours only the value after the label, leaving the label in the TextView's own colour;
         * a null value shows as "null".
         */
        private CharSequence convert(String st0, String st1) {
            SpannableString value = new SpannableString(st0 + st1);
            value.setSpan(new ForegroundColorSpan(0xFF333333), st0.length(), value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return value;
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    public static class RecordList implements Serializable {
        public long result;
        public String message;
        public RecordListWrapper data;
    }

    public static class RecordListWrapper implements Serializable {
        public List<RecordBean> visit_list;
    }

    /**
     * Gson maps the JSON keys vid, service_time, service_uid_name and service_content to these
     * shorter field names. The detail screen reads id from the bean passed in the intent.
     */
    public static class RecordBean implements Serializable {
        @SerializedName("vid")
        public long id;
        @SerializedName("service_time")
        public String time;
        @SerializedName("service_uid_name")
        public String name;
        @SerializedName("service_content")
        public String type;
        public String status_name;

        /**
         * A status counts as confirmed only when it starts with "已"; a null status is unconfirmed.
         */
        public boolean isConfirm() {
            return null != status_name && status_name.startsWith("已");
        }
    }

}
