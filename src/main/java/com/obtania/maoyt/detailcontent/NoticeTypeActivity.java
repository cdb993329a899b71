/*
 * Shows the notice types passed in the "typelist" extra and opens the notice list for the tapped
 * type. Unlike NoticeListActivity it makes no network call, because the adapter is attached in
 * initView straight from the extras. On a tap, the chosen type and the whole list are both
 * forwarded, so the next screen can turn type codes into names. It reuses the notice list layout
 * and only sets its own header text.
 */
package com.obtania.maoyt.detailcontent;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.model.NoticeTypeModel;

import java.util.ArrayList;

/**
 * 通告消息类型页面
 */
public class NoticeTypeActivity extends ParentActivity implements AdapterView.OnItemClickListener {
    private ListView mListView;
    private ArrayList<NoticeTypeModel> typeList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Uses the same layout as NoticeListActivity, so both screens share the title bar and list
        // view ids.
        layoutid = R.layout.activity_noticelist_layout;
        super.onCreate(savedInstanceState);
        // Unchecked cast. If "typelist" is missing, typeList is null and the adapter reports zero
        // rows, but a tap would then fail in onItemClick.
        typeList = (ArrayList<NoticeTypeModel>) this.getIntent().getExtras().getSerializable("typelist");
        initView();
    }

    private void initView() {
        ((TextView)this.findViewById(R.id.title_center_tv)).setText(getResources().getString(R.string.activity_noticelist_title));
        mListView = findViewById(R.id.noticelist_listview);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(new MyAdapter());
        this.findViewById(R.id.title_left_layout).setOnClickListener((view) -> {
            this.finish();
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, NoticeListActivity.class);
        intent.putExtra("type", typeList.get(position));
        // The full list goes along with the selected type so NoticeListActivity can later resolve
        // notice titles from type codes.
        intent.putExtra("typelist", typeList);
        startActivity(intent);
    }

    class ViewHolder {
        ImageView icon;
        TextView name;
    }

    /**
     * Row adapter over typeList that shows each type's name with an icon chosen from its type
     * code.
     */
    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return typeList == null ? 0 : typeList.size();
        }

        @Override
        public Object getItem(int position) {
            return typeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A new row and ViewHolder are created only when no recycled view is available, and
            // otherwise the holder is read back from the view tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(NoticeTypeActivity.this).inflate(R.layout.noticetypelist_item, null);
                viewHolder = new ViewHolder();
                viewHolder.icon = convertView.findViewById(R.id.noticetypelist_item_icon);
                viewHolder.name = convertView.findViewById(R.id.noticetypelist_item_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            NoticeTypeModel model = typeList.get(position);
            viewHolder.name.setText(model.getName());
            int type = model.getType();
            // Type codes 0, 1 and 2 get their own drawables, and any other code falls back to the
            // type 0 icon. For example, a type of 5 shows type_0.
            switch (type) {
                case 0:
                    viewHolder.icon.setImageResource(R.drawable.type_0);
                    break;
                case 1:
                    viewHolder.icon.setImageResource(R.drawable.type_1);
                    break;
                case 2:
                    viewHolder.icon.setImageResource(R.drawable.type_2);
                    break;
                default:
                    viewHolder.icon.setImageResource(R.drawable.type_0);
            }
            return convertView;
        }
    }
}
