/*
 * Loads the user's call records once from the server, parses each entry of `data.calllist` with
 * Gson into VoipDialModel, and lists them in a swipe-menu list. Tapping a row returns that entry's
 * "to" number as "tocall" with RESULT_OK and closes the screen. VoipFreeActivity splits that
 * string on a space into code and number. Swiping a row reveals a single delete item that asks the
 * server to remove the record. `historys` is the one list read by the adapter and click handlers
 * and changed by both network callbacks; every request goes through the shared Volley queue with
 * the cached token appended.
 */
package com.obtania.maoyt.detailcontent;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.BaseSwipListAdapter;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.gson.Gson;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.model.VoipDialModel;
import com.obtania.maoyt.util.DensityUtil;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.LogUtil;
import com.obtania.maoyt.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoipHistoryActivity extends ParentActivity {

    private SwipeMenuListView mListView;
    /**
     * Backing list for the adapter, indexed directly by list position. It is filled by initData
     * and shrunk only after a successful server delete.
     */
    private List<VoipDialModel> historys = new ArrayList<>();
    private MyAdapter myAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_voip_history;
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    private void initView() {

        ((TextView) findViewById(R.id.title_center_tv)).setText("最近通话");

        mListView = (SwipeMenuListView) findViewById(R.id.listView);
        ((LinearLayout) findViewById(R.id.title_left_layout)).setOnClickListener(v -> finish());

        // Builds the same single delete item for every row, so it is always menu index 0. Its
        // width is 65 dp converted to pixels.
        SwipeMenuCreator creator = menu -> {
            SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
            deleteItem.setBackground(new ColorDrawable(Color.rgb(0xE3, 0x0A, 0x20)));
            deleteItem.setWidth(DensityUtil.dip2px(getApplicationContext(), 65));
            deleteItem.setTitle("删除");
            deleteItem.setTitleColor(getResources().getColor(R.color.white));
            deleteItem.setTitleSize(12);
            menu.addMenuItem(deleteItem);

        };

        // Returns the tapped record's number to the caller and finishes; the caller matches this
        // with request code 2.
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent();
            intent.putExtra("tocall", historys.get(position).getTo());
            setResult(RESULT_OK, intent);
            finish();
        });

        mListView.setMenuCreator(creator);
        mListView.setOnMenuItemClickListener((position, menu, index) -> {
            switch (index) {
                case 0:
                    deleteHistory(position);
                    break;
                case 1:
                    break;
            }
            return false;
        });
    }

    private void initData() {
        // The cached user token is added as an extra query parameter after the base history
        // address.
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(StringUtil.VOIP_HISTORY + "&token=" + cache.getAsString(USERTOKEN), jsonObject -> {
            LogUtil.d(TAG, jsonObject.toString());
            try {
                int code = jsonObject.getInt("result");
                // Result 0 means success; any other code shows the server's "message" as a toast
                // and leaves the list without an adapter.
                if (code == 0) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    if (data.has("calllist")) {
                        JSONArray arr = data.getJSONArray("calllist");
                        if (arr == null) {
                            return;
                        }
                        Gson gson = new Gson();

                        // Each array element is converted back to text and mapped by Gson. A parse
                        // error here is caught below, after earlier entries were added but before
                        // the adapter is set.
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);

                            VoipDialModel model = gson.fromJson(obj.toString(), VoipDialModel.class);

                            historys.add(model);
                        }
                    }

                    // The adapter is set even when "calllist" is absent, so the screen then shows
                    // an empty list.
                    myAdapter = new MyAdapter(this);
                    mListView.setAdapter(myAdapter);
                } else {
                    showToast(jsonObject.getString("message"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, volleyError -> showToast("请求失败"));
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);

    }

    private void deleteHistory(int pos) {
        // The row is removed locally only after the server answers with result 0; the entry is
        // captured when the item was tapped.
        VoipDialModel model = historys.get(pos);
        // The record is identified to the server by its callsid, sent together with the token.
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(StringUtil.VOIP_HISTORY_DELETE + "&callsid=" + model.getCallsid() + "&token=" + cache.getAsString(USERTOKEN), jsonObject -> {
            LogUtil.d(TAG, jsonObject.toString());
            try {
                int code = jsonObject.getInt("result");
                if (code == 0) {
                    historys.remove(model);
                    myAdapter.notifyDataSetChanged();
                } else {
                    showToast(jsonObject.getString("message"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, volleyError -> showToast("请求失败"));
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
    }


    /**
     * Reads `historys` directly, so notifyDataSetChanged after a list change is enough to refresh
     * rows. getItem returns the position, not the model.
     */
    class MyAdapter extends BaseSwipListAdapter {

        LayoutInflater inflater;

        public MyAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return historys == null ? 0 : historys.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_voip_history, null);
                new ViewHolder(convertView);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            VoipDialModel model = historys.get(position);
            holder.toPhone.setText(model.getTo());

            // Call duration in seconds: 0 shows the not-connected text, under 60 shows seconds
            // only, otherwise minutes and remainder. For example, 125 shows 2 minutes 5 seconds.
            int ss = model.getCallduration();
            String str;
            if (ss == 0) {
                str = "未接通";
            } else if (ss < 60) {
                str = "通话时长：" + ss + "秒";
            } else {
                str = "通话时长：" + ss / 60 + "分" + ss % 60 + "秒";
            }
            holder.duration.setText(str);


            // Call time is split on spaces into date and time parts, e.g. "a b" puts "a" in the
            // first view and "b" in the second.
            String time[] = model.getCalltime().split(" ");
            holder.time1.setText(time[0]);
            holder.time2.setText(time[1]);
            return convertView;
        }
    }

    /**
     * Its constructor stores the holder as the row view's tag. That is why getView can create one
     * without keeping it and later read it back with getTag.
     */
    class ViewHolder {
        TextView toPhone;
        TextView duration;
        TextView time1;
        TextView time2;

        public ViewHolder(View v) {
            toPhone = (TextView) v.findViewById(R.id.toPhone);
            duration = (TextView) v.findViewById(R.id.duration);
            time1 = (TextView) v.findViewById(R.id.time_1);
            time2 = (TextView) v.findViewById(R.id.time_2);
            v.setTag(this);

        }
    }

}
