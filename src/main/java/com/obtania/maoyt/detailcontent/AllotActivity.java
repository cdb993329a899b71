/*
 * Shows a bottom-docked list of staff parsed from the USERLIST JSON extra so one person can be
 * chosen to receive an inquiry (lable 1) or a purchase intention (any other lable). Selection is
 * single-choice: the states map, keyed by row index as a string, is shared by the click listener
 * and the adapter, and notifyDataSetChanged redraws the marked row. Tapping a row that yields a
 * uid returns its name and uid to the caller at once with result 0. The submit button sends iid,
 * uid and iq_source to the deliver endpoint and returns the name after the server answers result
 * 0; cancel and back return result 1.
 */
package com.obtania.maoyt.detailcontent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.StringUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 采购意向/询盘分配界面
 *
 */
public class AllotActivity extends Activity {
    private TextView title;
    private Button submitbutton;
    private ListView allotstaffeslistview;
    /**
     * Username from the "current" extra; the row with the same username is marked as selected when
     * the screen opens.
     */
    private String currentPerson;
    /**
     * 1 means inquiry, anything else purchase intention; it picks both the title and the success
     * toast.
     */
    private int lable;
    private JSONArray userlist;
    private AllotBaseAdapter adapter;
    private RequestQueue requestQueue;
    /**
     * Row index as a string mapped to its selected flag; getView adds a false entry for every row
     * it draws, and after a click at most one entry is true.
     */
    HashMap<String, Boolean> states = new HashMap<>();

    private String uid; //存放被选中的条目的uid
    /**
     * Username of the tapped row, returned to the caller as NAME together with uid.
     */
    private String name;

    private static String WARN00 = "请选择分配人员！";
    private static String WARN01 = "询盘分配成功";
    private static String WARN02 = "分配失败";
    private static String WARN03 = "亲，网络不给力，分配失败！";

    /**
     * Both are copied into the deliver request; they are left null when the extra is absent or
     * empty.
     */
    private String iid;
    private String iq_source;

    @Override
    public void onCreate(Bundle bundle) {
        // The no-title feature has to be requested before setContentView, otherwise Android throws
        // when it is requested later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_allot);
        super.onCreate(bundle);
        // Full width and bottom gravity make the window sit as a sheet at the bottom of the
        // screen; since outside taps do not finish it, only cancel, back or a pick close it.
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.BOTTOM;
        this.getWindow().setAttributes(params);
        this.setFinishOnTouchOutside(false);

        title = (TextView) this.findViewById(R.id.allot_title);
        Button canclebutton = (Button) this.findViewById(R.id.canclebutton);
        canclebutton.setOnClickListener(v->{
            // Result 1 carries no data and tells the caller nothing was assigned.
            setResult(1);
            this.finish();
        });
        Intent intent = getIntent();
        lable = intent.getIntExtra("lable", 0);
        if (lable == 1) {
            title.setText("询盘分配");
        } else {
            title.setText("采购意向分配");
        }
        currentPerson = intent.getStringExtra("current");
        if (intent != null) {
            if (intent.getExtras() != null) {
                Bundle bundle1 = intent.getExtras();
                try {
                    // USERLIST is a JSON array string whose elements need "username" and "uid"; a
                    // parse failure is only logged and leaves userlist null, which the adapter
                    // replaces with an empty array.
                    userlist = new JSONArray(bundle1.getString("USERLIST"));
                    if(!TextUtils.isEmpty(currentPerson)){
                        // The first matching username wins; for example, if the current person is
                        // row 2 the map becomes {"2": true}. This only marks the row, so uid stays
                        // unset until a row is tapped.
                        for(int i = 0;i<userlist.length();i++){
                            if(userlist.getJSONObject(i).getString("username").equals(currentPerson)){
                                states.put(String.valueOf(i), true);
                                break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (!TextUtils.isEmpty(intent.getStringExtra("IID"))) {
                iid = intent.getStringExtra("IID");
            }
            if (!TextUtils.isEmpty(intent.getStringExtra("iq_source"))) {
                iq_source = intent.getStringExtra("iq_source");
            }
        }
        adapter = new AllotBaseAdapter(userlist);
        allotstaffeslistview = (ListView) this.findViewById(R.id.allotstaffeslistview);
        allotstaffeslistview.setAdapter(adapter);
        allotstaffeslistview.setOnItemClickListener((parent, view, position, id)->{
            //第一次点击选中该条目，点击取消
            if (states.get(String.valueOf(position))) {
                states.put(String.valueOf(position), false);
            } else {
                try {
                    // uid and name are read before the flags change, so the result carries the
                    // newly tapped row.
                    JSONObject jo = userlist.getJSONObject(position);
                    uid = jo.getString("uid");
                    name = jo.getString("username");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //首先全部置为false
                for (String key : states.keySet()) {
                    states.put(key, false);
                }
                //put索引为position的为true
                states.put(String.valueOf(position), true);
            }
            //刷新ListView来达到互斥的效果
            adapter.notifyDataSetChanged();
            // Besides null and empty, the text "null" is rejected, which getString returns when
            // the JSON value is null.
            if (uid == null || "".equals(uid) || "null".equals(uid)) {
                Toast.makeText(this, WARN00, Toast.LENGTH_SHORT).show();
            } else {
                // A valid tap ends the screen right away with result 0 and both NAME and UID, so
                // the submit button is not needed on this path.
                Intent intent1 = new Intent();
                intent1.putExtra("NAME", name);
                intent1.putExtra("UID", uid);
                setResult(0, intent1);
                this.finish();
            }
        });
        //网络请求
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        submitbutton = (Button) this.findViewById(R.id.submitbutton);
        submitbutton.setOnClickListener(v->{
            if (uid == null || "".equals(uid) || "null".equals(uid)) {
                Toast.makeText(this, WARN00, Toast.LENGTH_SHORT).show();
            } else {
                // 请求分配接口，result为0时分配成功并finish
                String webUrl = StringUtil.DELIVERURL + "&token=" + ParentActivity.cache.getAsString(ParentActivity.USERTOKEN) + "&iid=" +
                        iid + "&uid=" + uid + "&iq_source=" + iq_source;
                JsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(webUrl,response->{
                    if(response.has("result")){
                        try {
                            // Comparing the string form accepts both a numeric 0 and the string
                            // "0".
                            if("0".equals(response.get("result").toString())){
                                if(1 == lable){
                                    Toast.makeText(this, WARN01, Toast.LENGTH_SHORT).show();
                                }else{
                                    Toast.makeText(this, "采购意向分配成功", Toast.LENGTH_SHORT).show();
                                }
                                Intent intent1 = new Intent();
                                intent1.putExtra("NAME", name);
                                // Only NAME is returned on this path; the caller gets no UID here.
                                setResult(0, intent1);
                                this.finish();
                            }else{
                                // On a non-zero result the server message is shown only when it is
                                // non-empty, and the screen stays open.
                                if(response.has("message")&&!TextUtils.isEmpty(response.getString("message"))){
                                    Toast.makeText(this, response.getString("message"), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },error->{
                    // Every Volley error gets the same network warning.
                    Toast.makeText(this, WARN03, Toast.LENGTH_SHORT).show();
                });
                requestQueue.add(jsonObjectRequest);
                // The tag is read when cancelAll runs, so setting it right after add still lets
                // onDestroy cancel the request.
                jsonObjectRequest.setTag("Allot");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping requests tagged "Allot" keeps their callbacks from toasting or finishing after
        // the activity is gone.
        requestQueue.cancelAll("Allot");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Adapter over the staff array; a null array becomes an empty one, so getCount returns 0 and
     * the list stays empty.
     */
    private class AllotBaseAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        private JSONArray list;

        public AllotBaseAdapter(JSONArray list) {
            this.list = list;
            if (list == null) {
                this.list = new JSONArray();
            }

            inflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return list == null ? 0 : list.length();
        }

        @Override
        public Object getItem(int position) {
            try {
                // Returns the raw JSON element, or null after logging when the position is out of
                // range.
                return list.get(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // The row layout is inflated once and its views are cached in a ViewHolder stored
                // as the view's tag, so recycled rows skip findViewById.
                convertView = inflater.inflate(R.layout.enquiry_tag_item,
                        null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView
                        .findViewById(R.id.qnquiry_tag_item_name);
                holder.tagIcon = (ImageView) convertView
                        .findViewById(R.id.select_status_status);
                holder.itemlinearlayout = (LinearLayout) convertView.findViewById(R.id.totalitemlinearlayout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            boolean isSelect = false;
            // A missing or false entry is written back as false, so every drawn row has a states
            // entry that the click listener can unbox.
            if (states.get(String.valueOf(position)) != null) {
                if (states.get(String.valueOf(position)) == true) {
                    isSelect = true;
                } else {
                    states.put(String.valueOf(position), false);
                }
            } else {
                states.put(String.valueOf(position), false);
            }
            try {
                // Reads from the activity's userlist, which is the same array the adapter holds
                // whenever it was parsed.
                JSONObject jo = userlist.getJSONObject(position);
                holder.name.setText(jo.get("username").toString());
                // A selected row shows the tick icon and green text; other rows hide the icon and
                // use the dark text colour.
                if (isSelect) {
                    holder.tagIcon.setVisibility(View.VISIBLE);
                    holder.name.setTextColor(getResources().getColor(
                            R.color.chartgreencolor));
                } else {
                    holder.tagIcon.setVisibility(View.GONE);
                    holder.name.setTextColor(getResources().getColor(
                            R.color.dialgtextblack));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Only name, tagIcon and itemlinearlayout are filled in by getView.
     */
    private class ViewHolder {
        TextView name;
        TextView username;
        TextView role;
        LinearLayout itemlinearlayout;
        RadioButton radiobutton;
        ImageView tagIcon;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets result 1, the same as cancel, before finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(1);
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
