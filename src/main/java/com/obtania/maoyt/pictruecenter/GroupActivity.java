/*
 * Lets the user pick one group from a list cached under "PICTRUECENTER", then moves the pictures
 * named in the intent into that group with one network request. onCreate reads the GROUPPICTURE
 * and NUM extras and fills the list through GroupBaseAdapter. A row click in the adapter writes
 * groupid and groupname on the activity, and the submit button reads them back, so submit only
 * shows a warning until a row is clicked. A result of 0 brings the success dialog, while a JSON or
 * network error brings the failure dialog.
 */
package com.obtania.maoyt.pictruecenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.SimpleDialog;
import com.obtania.maoyt.util.StringUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调整分组
 */
public class GroupActivity extends ParentActivity {
    private LinearLayout outsiderlayout;
    private RequestQueue requestQueue;
    /**
     * Empty until a row is clicked; the submit handler treats the empty string as no group chosen.
     */
    private String groupid = "";
    private String groupname= "";
    private String grouppictureid = "";
    private String num;//选中的图片数


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_group;
        // Window features must be requested before any content view is set, which is why this call
        // comes before super.onCreate and every findViewById.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题
        super.onCreate(savedInstanceState);
        outsiderlayout = findViewById(R.id.fragmentlinearlayout);
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        // Touches outside the window do not close it; only the close image, the cancel button or a
        // success dialog callback end the activity.
        this.setFinishOnTouchOutside(false);
        ImageView closeimage = (ImageView) findViewById(R.id.closeimage);
        closeimage.setOnClickListener(v -> finish());
        ListView allotstaffeslistview = (ListView) findViewById(R.id.allotstaffeslistview);
        Intent intent = getIntent();
        // grouppictureid keeps its empty default when the extra is absent, and it is later sent as
        // a single picids[] entry exactly as given.
        if (intent.getStringExtra("GROUPPICTURE") != null) {
            grouppictureid = intent.getStringExtra("GROUPPICTURE");
        }
        if (intent.getStringExtra("NUM") != null) {
            num = intent.getStringExtra("NUM");
        }
        // With no cached array the list gets no adapter, so no row can be picked and submit can
        // only show the choose-a-group toast.
        if (cache.getAsJSONArray("PICTRUECENTER") != null) {
            GroupBaseAdapter adapter = new GroupBaseAdapter(cache.getAsJSONArray("PICTRUECENTER"));
            allotstaffeslistview.setAdapter(adapter);
        }

        Button cancelbutton = (Button) findViewById(R.id.cancelbutton);
        cancelbutton.setOnClickListener(v -> finish());
        Button submitbutton = (Button) findViewById(R.id.submitbutton);
        submitbutton.setOnClickListener(v -> {
            if ("".equals(groupid)) {
                Toast.makeText(GroupActivity.this, "请选择组别名称", Toast.LENGTH_SHORT).show();
            } else {
                // The URL is built by plain string concatenation: with token T, picture id 12 and
                // group 3 it ends in &token=T&picids[]=12&pcid=3.
                MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(StringUtil.PICTURE_CHANGE_URL + "&token=" + cache.getAsString(USERTOKEN)+"&picids[]="+grouppictureid + "&pcid="+groupid, response -> {
                    // A response lacking result, or with a result other than 0, shows no dialog
                    // and leaves the activity open.
                    if (response.has("result")) {
                        try {
                            if (response.getInt("result") == 0) {
                                String msgtext = "您已成功将"+num+"张图片调换分组到"+groupname;
                                // Only the close-image and cancel callbacks act, and each one
                                // finishes this activity, so leaving the dialog ends the flow.
                                SimpleDialog sd = new SimpleDialog(GroupActivity.this,"调换分组成功",msgtext,"","关闭",8,8,0,true) {
                                    @Override
                                    public void dialogcloseimageclick() {
                                        GroupActivity.this.finish();
                                    }

                                    @Override
                                    public void dialogignoreclick() {

                                    }

                                    @Override
                                    public void dialogsubmitclick() {

                                    }

                                    @Override
                                    public void dialogcancelclick() {
                                        GroupActivity.this.finish();
                                    }
                                };
                                outsiderlayout.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            // Reached when result is present but cannot be read as an int; the
                            // dialog's callbacks are empty, so the activity stays open for another
                            // try.
                            new SimpleDialog(GroupActivity.this,"分组失败","分组失败,请重试","","关闭",8,8,0,true) {
                                @Override
                                public void dialogcloseimageclick() {

                                }

                                @Override
                                public void dialogignoreclick() {

                                }

                                @Override
                                public void dialogsubmitclick() {

                                }

                                @Override
                                public void dialogcancelclick() {

                                }
                            };
                            e.printStackTrace();
                        }
                    }

                }, (error) -> {
                    new SimpleDialog(GroupActivity.this,"分组失败","分组失败,请重试","","关闭",8,8,0,true) {
                        @Override
                        public void dialogcloseimageclick() {

                        }

                        @Override
                        public void dialogignoreclick() {

                        }

                        @Override
                        public void dialogsubmitclick() {

                        }

                        @Override
                        public void dialogcancelclick() {

                        }
                    };
                });
                // Volley runs the request off the main thread and delivers both callbacks on it,
                // so they can touch views directly.
                requestQueue.add(jsonObjectRequest);
            }
        });

    }

    /**
     * Renders each JSON object of the cached array as a row with its name and a radio button, and
     * uses states to track the one row that is checked.
     */
    private class GroupBaseAdapter extends BaseAdapter {
        GroupActivity.ViewHolder vh;
        private LayoutInflater inflater;
        private JSONArray list;

        public GroupBaseAdapter(JSONArray list) {
            this.list = list;
            inflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return list.length();
        }

        @Override
        public Object getItem(int position) {
            try {
                return list.get(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // Selection state per row position
        HashMap<String, Boolean> states = new HashMap<String, Boolean>();

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // convertView is ignored and a fresh row is inflated on every call, so vh only serves
            // the row being built.
            vh = new GroupActivity.ViewHolder();
            convertView = inflater.inflate(R.layout.item_group_listview, null);
            vh.groupname = (TextView) convertView.findViewById(R.id.groupname);
            vh.radiobutton = (RadioButton) convertView.findViewById(R.id.radiobutton);
            vh.itemlinearlayout = (LinearLayout) convertView.findViewById(R.id.totalitemlinearlayout);
            try {
                JSONObject object = list.getJSONObject(position);
                vh.groupname.setText(object.getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A click sets every known position to false, marks this one true and redraws the
            // list, so at most one row stays checked; for example, clicking row 2 while row 0 is
            // checked leaves {0:false, 1:false, 2:true}.
            vh.itemlinearlayout.setOnClickListener(v -> {
                for (String key : states.keySet()) {
                    states.put(key, false);

                }
                states.put(String.valueOf(position), Boolean.valueOf(true));
                GroupBaseAdapter.this.notifyDataSetChanged();
                try {
                    JSONObject object = list.getJSONObject(position);
                    groupid = object.getString("id");
                    groupname = object.getString("name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
            boolean res = false;
            // A position seen for the first time is recorded as false, so it is included in the
            // next clear-all; null and false both leave the radio button unchecked.
            if (states.get(String.valueOf(position)) == null || states.get(String.valueOf(position)) == false) {
                res = false;
                states.put(String.valueOf(position), false);
            } else {
                res = true;
            }
            vh.radiobutton.setChecked(res);
            return convertView;
        }
    }

    private class ViewHolder {
        TextView groupname;
        RadioButton radiobutton;
        LinearLayout itemlinearlayout;
    }
}
