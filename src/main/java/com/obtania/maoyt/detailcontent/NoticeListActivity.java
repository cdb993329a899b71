/*
 * Lists the notices of one notice type and opens a single notice on tap. NoticeTypeActivity starts
 * it with the chosen type under "type" and the full type list under "typelist". initData fetches
 * the notices for that type, and only after the response arrives does the ListView get an adapter
 * over mNoticeList. Before that, or if the request fails, the list stays empty. On a tap, the
 * notice's type is mapped back to a display name from typeList, stored as the notice title, and
 * the notice is handed to NoticeInfoActivity.
 */
package com.obtania.maoyt.detailcontent;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.logic.ResponseListener;
import com.obtania.maoyt.model.NoticeListResponse;
import com.obtania.maoyt.model.NoticeModel;
import com.obtania.maoyt.model.NoticeTypeModel;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.JsonUtil;
import com.obtania.maoyt.util.LogUtil;
import com.obtania.maoyt.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 通告消息列表页面
 */

public class NoticeListActivity extends ParentActivity implements AdapterView.OnItemClickListener {
    /**
     * The type this screen lists. Its name is the header text and its type code filters the server
     * query.
     */
    private NoticeTypeModel myType;
    /**
     * All known types. It is kept only to turn a notice's type code into a title in onItemClick,
     * and it may be null.
     */
    private ArrayList<NoticeTypeModel> typeList;
    private ListView mListView;
    /**
     * Filled only by a successful response. It stays null until then, which the adapter treats as
     * zero rows.
     */
    private List<NoticeModel> mNoticeList;
    private MyAdapter myAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_noticelist_layout;
        super.onCreate(savedInstanceState);
        myType = (NoticeTypeModel) this.getIntent().getExtras().getSerializable("type");
        // Unchecked cast of the serialized extra. A missing "typelist" gives null here, which
        // onItemClick tolerates.
        typeList = (ArrayList<NoticeTypeModel>) this.getIntent().getExtras().getSerializable("typelist");
        initView();
        initData();
    }

    private void initView() {
        ((TextView)this.findViewById(R.id.title_center_tv)).setText(myType.getName());
        mListView = findViewById(R.id.noticelist_listview);
        mListView.setOnItemClickListener(this);
        this.findViewById(R.id.title_left_layout).setOnClickListener((view) -> {
            this.finish();
        });
    }

    private void initData() {
        MyJsonObjectRequest request = new MyJsonObjectRequest(StringUtil.NOTICE_LIST_URL + "&type=" + myType.getType()+ "&token=" +
                cache.getAsString(USERTOKEN), new ResponseListener<JSONObject>(){
            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);
                try {
                    if (response.getInt("result") == 0) {
                        // The "data" field is read as a string and converted by JsonUtil into
                        // NoticeListResponse. Its getMessage() holds the list of notices.
                        NoticeListResponse result = JsonUtil.convertJsonToObj(response.getString("data"), NoticeListResponse.class);
                        mNoticeList = result.getMessage();
                        // A fresh adapter is attached on every successful response, so the list
                        // appears at this point rather than in initView.
                        mListView.setAdapter(new MyAdapter());
                    } else {
                        Toast.makeText(NoticeListActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Parse failures are only logged, so the list stays as it was with no message
                    // to the user.
                    LogUtil.i(TAG, e.getMessage());
                }
            }
        }, error -> {
            LogUtil.i(TAG, String.valueOf(error));
            Toast.makeText(NoticeListActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
        });
        request.setTag("queryNoticeList");
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions map directly onto mNoticeList because the adapter draws rows in list order.
        NoticeModel model = mNoticeList.get(position);
        int type = model.getType();
        String title = null;
        if (typeList != null) {
            // Takes the name of the first entry whose type code equals the notice's type. For
            // example, a notice of type 2 with typeList [{0,"A"},{2,"B"}] gets the title "B". With
            // no match, or a null typeList, the title stays null.
            for (int i = 0; i < typeList.size(); i++) {
                if (typeList.get(i).getType() == type) {
                    title = typeList.get(i).getName();
                    break;
                }
            }
        }
        // This changes the NoticeModel held in mNoticeList itself, not a copy, before it is put
        // into the intent.
        model.setTitle(title);
        Intent intent = new Intent(this, NoticeInfoActivity.class);
        intent.putExtra("model", model);
        startActivity(intent);
    }

    class ViewHolder {
        TextView name;
        TextView time;
    }

    /**
     * Row adapter over mNoticeList that shows each notice's subject and publish time.
     */
    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mNoticeList == null ? 0 : mNoticeList.size();
        }

        @Override
        public Object getItem(int position) {
            return mNoticeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Recycles rows. A new row is inflated and its ViewHolder is stored in the view tag
            // only when no recycled view is offered, and a recycled row gets its holder back from
            // the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(NoticeListActivity.this).inflate(R.layout.noticetlist_item, null);
                viewHolder = new ViewHolder();
                viewHolder.name = convertView.findViewById(R.id.noticelist_item_name);
                viewHolder.time = convertView.findViewById(R.id.noticelist_item_time);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            NoticeModel model = mNoticeList.get(position);
            viewHolder.name.setText(model.getSubject());
            viewHolder.time.setText(model.getPubtime());

            return convertView;
        }
    }
}
