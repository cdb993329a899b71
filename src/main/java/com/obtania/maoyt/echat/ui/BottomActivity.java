/*
 * Loads the "CommonTerminoloyList" entry from the "ECHAT-SET" preferences into a list of strings.
 * It wraps that list in a BaseAdapter that renders each string as an item_terminnology row.
 */
package com.obtania.maoyt.echat.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BottomActivity extends ParentActivity {
    private SharedPreferences sp;
    private List<String> commonTerminoloyList;
    private CommonTerMinoloyAdapter commonTerMinoloyAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_bottom;
        super.onCreate(savedInstanceState);

        findViews();
        initViews();
    }

    private void initViews(){
        commonTerminoloyList = new ArrayList<String>();
        sp = getSharedPreferences("ECHAT-SET", MODE_PRIVATE);
        // When the preference is missing, the empty default makes the JSONObject constructor
        // throw; the exception is caught and the list stays empty.
        String termnologyInfo = sp.getString("CommonTerminoloyList", "");

        try {
            JSONObject jsonObject = new JSONObject(termnologyInfo);
            JSONArray jsonArray = jsonObject.getJSONArray("CommonTerminoloyList");
            for (int i = 0; i < jsonArray.length(); i++){
                // Each array element is read with getString and stored as a string, whatever its
                // JSON form.
                commonTerminoloyList.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            e.getMessage();
        }

        commonTerMinoloyAdapter = new CommonTerMinoloyAdapter(this,commonTerminoloyList);

    }

    private void findViews(){

    }

    private class CommonTerMinoloyAdapter extends BaseAdapter {

        private List<String> list;
        private Context context;

        public CommonTerMinoloyAdapter(Context context,List<String> list){
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            // A null list is treated as empty, so a null list yields no rows.
            return list == null?0:list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are the positions themselves, so they change whenever items before them are
            // added or removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VewHolder holder = null;
            // Holder pattern: a new row is inflated once and keeps its TextView in the tag, and a
            // recycled row reuses it, so only the text is set on each call.
            if (convertView == null){
                holder = new VewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_terminnology,null);
                holder.contentTv = (TextView)convertView.findViewById(R.id.content_tv);
                convertView.setTag(holder);
            }else {
                holder = (VewHolder)(convertView.getTag());
            }
            String content = list.get(position);
            holder.contentTv.setText(content);
            return convertView;
        }

        class VewHolder{
            TextView contentTv;
        }


    }

}
