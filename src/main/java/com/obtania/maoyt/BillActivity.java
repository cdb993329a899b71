/*
 * Shows the user's top-up history as a paged list. loadPage requests the next page with the cached
 * token, appends its rows to bills and refreshes BillAdapter, which renders each JSON row; the
 * scroll listener calls loadPage when the last row shows. The loading and hasMore flags let only
 * one request run at a time, and stop paging after the last page or any failure.
 */
package com.obtania.maoyt;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.LogUtil;
import com.obtania.maoyt.util.StringUtil;
import com.obtania.maoyt.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账单：积分充值记录。按页读取（data.bill_list[]、data.hasmore），列表滑到底部时取下一页。
 */
public class BillActivity extends ParentActivity {

    public static final String BILL_LIST_URL = StringUtil.BASE_URL + "billlist";

    /**
     * Rows of all pages loaded so far, in server order; BillAdapter reads from this list directly.
     */
    private final List<JSONObject> bills = new ArrayList<>();
    private BillAdapter adapter;
    private TextView emptyTv;
    private RequestQueue requestQueue;
    /**
     * Number of pages loaded; the next request asks for page + 1.
     */
    private int page = 0;
    private boolean loading = false;
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_bill;
        super.onCreate(savedInstanceState);
        LinearLayout backLayout = (LinearLayout) findViewById(R.id.title_left_layout);
        backLayout.setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.title_center_tv)).setText("账单");

        emptyTv = (TextView) findViewById(R.id.bill_empty);
        ListView listView = (ListView) findViewById(R.id.bill_list);
        adapter = new BillAdapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // 最后一行露出时取下一页
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    // onScroll also runs on layout and at every scroll step, and loadPage's own
                    // guard drops the repeated calls. Example: with 20 rows, the first visible at
                    // 12 and 8 visible, 12 + 8 >= 20, so the next page loads.
                    loadPage();
                }
            }
        });
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        // Loads the first page; the scroll check needs at least one row, so an empty list would
        // never trigger it.
        loadPage();
    }

    private void loadPage() {
        // A running request or a finished list turns extra calls into no-ops.
        if (loading || !hasMore) {
            return;
        }
        loading = true;
        String url = BILL_LIST_URL + "&token=" + cache.getAsString(USERTOKEN) + "&page=" + (page + 1);
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, response -> {
            loading = false;
            try {
                if (response.getInt("result") == 0) {
                    JSONObject data = response.getJSONObject("data");
                    JSONArray list = data.getJSONArray("bill_list");
                    for (int i = 0; i < list.length(); i++) {
                        bills.add(list.getJSONObject(i));
                    }
                    // page advances only after rows arrive, so the next call asks for the
                    // following page.
                    page++;
                    // A missing hasmore reads as 0 and ends paging.
                    hasMore = data.optInt("hasmore", 0) == 1;
                    adapter.notifyDataSetChanged();
                } else {
                    // A non-zero result stops paging for this screen and shows the server's
                    // message.
                    hasMore = false;
                    Toast.makeText(this, response.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                hasMore = false;
                LogUtil.e(TAG, e.getMessage());
            }
            // Checked against all loaded rows, after both successful and server-error replies but
            // not after a network error.
            emptyTv.setVisibility(bills.isEmpty() ? View.VISIBLE : View.GONE);
        }, error -> {
            loading = false;
            hasMore = false;
            Toast.makeText(this, getResources().getString(R.string.WEBWARN), Toast.LENGTH_SHORT).show();
        });
        request.setTag("BillList");
        requestQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling by tag keeps Volley from delivering replies to this destroyed screen.
        requestQueue.cancelAll("BillList");
    }

    private class BillAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return bills.size();
        }

        @Override
        public Object getItem(int position) {
            return bills.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row is reused as it is; every field is set below, so no old text
                // remains.
                convertView = LayoutInflater.from(BillActivity.this).inflate(R.layout.item_bill, parent, false);
            }
            JSONObject bill = bills.get(position);
            // paytype "1" and "2" pick one of two payment labels; any other or missing value adds
            // none.
            String way = "1".equals(bill.optString("paytype")) ? "（支付宝）" : "2".equals(bill.optString("paytype")) ? "（微信）" : "";
            ((TextView) convertView.findViewById(R.id.bill_title)).setText("充值积分" + way);
            ((TextView) convertView.findViewById(R.id.bill_time)).setText(bill.optString("paytime"));
            ((TextView) convertView.findViewById(R.id.bill_point)).setText("+" + Utils.FormatNumber(bill.optInt("point")) + " 积分");
            ((TextView) convertView.findViewById(R.id.bill_price)).setText("￥" + Utils.FormatNumber(bill.optInt("price")));
            return convertView;
        }
    }
}
