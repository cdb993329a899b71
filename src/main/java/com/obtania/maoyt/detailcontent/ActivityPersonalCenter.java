/*
 * Shows the user's personal center: it fetches the page JSON for the cached token, caches it under
 * MYUSERPAGE, and falls back to that cached copy when the request fails. doObjectPage fills the
 * balance rows, the inquiry counts and a team list. onResume fills the header and counters from
 * other cache keys. The FULLQUIT preferences are shared with other screens: clicks here store an
 * "index" before finishing, and a QUIT flag read on resume closes this screen. The inner adapter
 * draws each team member with mail and call actions; the call action asks for the call permission
 * first.
 */
package com.obtania.maoyt.detailcontent;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.RequestQueue;
import com.obtania.maoyt.BalanceActivity;
import com.obtania.maoyt.BillActivity;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.LogUtil;
import com.obtania.maoyt.util.PermissionUtil;
import com.obtania.maoyt.util.StringUtil;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPersonalCenter extends ParentActivity implements View.OnClickListener{

    private TextView mianusername;
    private TextView mainrole;
    TextView leftpoint;
    private TextView emailname;
    private ListView myteamlistview;


    private LinearLayout emaillayout;
    LinearLayout bill;
    LinearLayout balance;
    private LinearLayout onlineLayout;

    /**
     * Role text the team loop compares against; members with exactly this role are moved to the
     * front of the list.
     */
    private static String MAINACCOUNT = "主账号";

    /**
     * Kept so onDestroy can cancel the page request by its "MyUser" tag.
     */
    private RequestQueue requestQueue;
    /**
     * Holds the header and counter views; onResume and doObjectPage write into it, so initView
     * must create it before either runs.
     */
    private ViewHolder vh;

    LinearLayout liner1;
    LinearLayout liner2;
    TextView text1;

    /**
     * Opened on the "FULLQUIT" file; onClick writes "index" into it and onResume reads "QUIT" from
     * it.
     */
    SharedPreferences preferences00;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_my_user;
        super.onCreate(savedInstanceState);

        // initView runs before initData because the request callbacks write into views it looks
        // up, such as vh, liner1 and leftpoint.
        initView();
        preferences00 = getSharedPreferences("FULLQUIT", Context.MODE_PRIVATE);
        // 加载
        initData();
    }

    //初始化view
    private void initView() {
        LinearLayout titleLeft = (LinearLayout) findViewById(R.id.title_left_layout);
        titleLeft.setOnClickListener(view -> finish());

        TextView title_center = (TextView) findViewById(R.id.title_center_tv);
        title_center.setText(StringUtil.USERCENTER);

        emaillayout= (LinearLayout) findViewById(R.id.emaillayout);
        onlineLayout  = (LinearLayout) findViewById(R.id.myuser_onlinelayout);

        liner1 = (LinearLayout)findViewById(R.id.liner1);
        liner2 = (LinearLayout)findViewById(R.id.liner2);
        bill = (LinearLayout)findViewById(R.id.bill);
        balance = (LinearLayout)findViewById(R.id.balance);

        leftpoint = (TextView) findViewById(R.id.leftpoint);
        text1 = (TextView)findViewById(R.id.leftpointtext);

        bill.setOnClickListener(view -> {
            Intent intent = new Intent(ActivityPersonalCenter.this, BillActivity.class);
            startActivity(intent);
        });

        balance.setOnClickListener(view -> {
            Intent intent = new Intent(this, BalanceActivity.class);
            startActivity(intent);
        });

        onlineLayout.setOnClickListener(this);
        //新进件按钮
        findViewById(R.id.myuser_new_enquiry).setOnClickListener(this);
        //未读件按钮
        findViewById(R.id.myuser_unread_enquiry).setOnClickListener(this);

        findViewById(R.id.myuser_accout_layout).setOnClickListener(this);

        vh  = new ViewHolder();

        vh.name = (TextView) findViewById(R.id.name);
        vh.username = (TextView) findViewById(R.id.username);

        vh.today = (TextView) findViewById(R.id.today);
        vh.total = (TextView) findViewById(R.id.total);
        vh.unread = (TextView) findViewById(R.id.unread);

        mianusername= (TextView) findViewById(R.id.mianusername);
        mainrole= (TextView) findViewById(R.id.mainrole);
        emailname=(TextView) findViewById(R.id.emailname);
        myteamlistview=(ListView)findViewById(R.id.myteamlistview);
        //隐藏系统自动获取焦点软键盘弹起的问题.
        LinearLayout myuser = (LinearLayout) findViewById(R.id.inquirylayout);
        // Making this layout focusable and requesting focus pulls focus away from input fields, so
        // the soft keyboard does not open on entry.
        myuser.setFocusable(true);
        myuser.setFocusableInTouchMode(true);
        myuser.requestFocus();

        cache.getAsJSONObject("USERINFO");
        //询价管理和账户管理按钮
        LinearLayout enquiry = (LinearLayout) findViewById(R.id.enquiry);

        enquiry.setOnClickListener(this);

        //设置策略页面入口
        ImageView set = (ImageView) findViewById(R.id.setting_icon);
        set.setVisibility(View.VISIBLE);

        set.setOnClickListener(view -> {
            Intent intent = new Intent(this,SettingActivity.class);
            startActivity(intent);
        });
    }

    private void initData() {
        // Returns without sending a request or showing a dialog if the activity is already
        // closing.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        Dialog dialog = createLoadingDialog(this,  "");
        // The user can dismiss the loading dialog by touching outside it; the request still
        // continues and updates the views when it returns.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        requestQueue = HelperVolley.getInstance().getRequestQueue();
        // The token comes from the cache and is appended to the page URL as a query parameter.
        MyJsonObjectRequest myPageRequest = new MyJsonObjectRequest(
                StringUtil.PERSONAL_CENTER_URL+"&token="+cache.getAsString(USERTOKEN),
                response -> {
                    LogUtil.i(TAG, response.toString());
                    dialog.dismiss();
                    // The raw response is cached before rendering, so a later failed request can
                    // show this copy.
                    cache.put("MYUSERPAGE", response);

                    doObjectPage(response);
                },
                volleyError -> {
                    dialog.dismiss();
                    Toast toast = Toast.makeText(ActivityPersonalCenter.this, getResources().getString(R.string.WEBWARN00), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    // On failure the last cached page is shown; if nothing was cached this is null
                    // and doObjectPage returns at once.
                    JSONObject myPage = cache.getAsJSONObject("MYUSERPAGE");
                    doObjectPage(myPage);
                }
        );
        // The tag lets onDestroy cancel this request; Volley does not deliver a cancelled
        // request's response.
        myPageRequest.setTag("MyUser");
        requestQueue.add(myPageRequest);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            //跳转询价管理
            case R.id.myuser_new_enquiry:
            case R.id.myuser_unread_enquiry:
                // Both inquiry buttons store index 1 and close this screen. commit writes
                // synchronously, so the value is stored before finish is called.
                preferences00.edit().putInt("index",1).commit();
                finish();
                break;
            //跳转在线商家列表
            case R.id.myuser_onlinelayout:
                // Index 2 is stored for the online entry, then the screen closes.
                preferences00.edit().putInt("index",2).commit();
                finish();
                break;
            //跳转账户管理
            case R.id.myuser_accout_layout:
                Intent myuser = new Intent(ActivityPersonalCenter.this, PersonalActivity.class);
                startActivity(myuser);
                break;
            default:
                break;
        }
    }
    //页面数据数据展现
    private void doObjectPage(JSONObject jsonObject) {
        // Shared by the success path and the cached fallback, which may pass null.
        if(jsonObject==null)return;
        LogUtil.i(TAG, jsonObject.toString());
        try{
            int result = jsonObject.getInt("result");
            // Only result 0 is rendered; any other value leaves the views as they are.
            if(result==0){
                if(jsonObject.has("data")){
                    // Re-parsed from its string form, so "data" can be either an object or a JSON
                    // string holding one.
                    JSONObject data = new JSONObject(jsonObject.get("data").toString());

                    if(data.has("inquiry_summary")){
                        JSONObject summary = new JSONObject(data.get("inquiry_summary").toString());

                        if(summary.has("unread")){
                            String s  = summary.getString("unread");
                            vh.unread.setText(s);
                        }
                        if(summary.has("today")){
                            String s  = summary.getString("today");
                            vh.today.setText(s);
                        }
                    }
                    if(data.has("leftpoints")){
                        // -1 marks "not parsed": a non-numeric value leaves it at -1 and hides
                        // both balance rows. A value of exactly -1 from the server hides them too.
                        double leftpoints = -1;
                       try {
                            leftpoints = Double.parseDouble(data.getString("leftpoints"));
                       }catch (Exception e){
                           e.printStackTrace();
                       }

                        if (leftpoints==-1){
                            liner1.setVisibility(View.GONE);
                            liner2.setVisibility(View.GONE);
                        }else {
                            liner1.setVisibility(View.VISIBLE);
                            liner2.setVisibility(View.VISIBLE);
                            // Example: 12345 is at least 10000, so 12345/10000 = 1.2345 shows as
                            // "1.23万" in black. 900 shows "900.00" in black with "余额". 800 and
                            // below, including negatives, show in the low colour with "余额不足".
                            if(leftpoints> 800){
                                if(leftpoints>=10000){
                                    DecimalFormat df = new DecimalFormat("0.00");
                                    String point =  df.format((float) leftpoints/ 10000f);
                                    leftpoint.setText(point+"万");
                                }else {
                                    DecimalFormat df = new DecimalFormat("0.00");
                                    leftpoint.setText(df.format(leftpoints));

                                }
                                leftpoint.setTextColor(getResources().getColor(R.color.textblack));
                                text1.setText("余额");
                            }else {
                                DecimalFormat df = new DecimalFormat("0.00");
                                leftpoint.setText(df.format(leftpoints));
                                leftpoint.setTextColor(getResources().getColor(R.color.low_point));
                                text1.setText("余额不足");
                            }
                        }
                    }

                    if(data.has("user_list")){  //团队成员
                        JSONArray memberlist = new JSONArray(data.get("user_list").toString());
                        // The cached user info supplies the uid of the signed-in user, whose own
                        // entry is dropped from the team list.
                        JSONObject userInfo = cache.getAsJSONObject("USERINFO");
                        JSONArray  array1 = new JSONArray();

                        for(int x = 0; x < memberlist.length(); x++ ) {
                            JSONObject memberObject = memberlist.getJSONObject(x);
                            // Without cached user info every member is skipped, so the list ends
                            // up empty.
                            if(memberObject==null || userInfo==null ){
                                continue;
                            }
                            if(userInfo.getString("uid").equals(memberObject.getString("uid"))){
                                continue;
                            }
                            // Uses equals on the raw value, so a role that is not a string never
                            // matches and that member is appended.
                            if(!MAINACCOUNT.equals(memberObject.get("role"))){
                                array1.put(memberlist.get(x));
                            }else {
                                // A member whose role is 主账号 goes in front of the members already
                                // listed. Every other member is appended in server order.
                                JSONArray front = new JSONArray().put(memberlist.get(x));
                                // When several members have this role, each later one is placed
                                // before the earlier ones, because each is put in front of the
                                // list built so far.
                                for (int k = 0; k < array1.length(); k++) front.put(array1.get(k));
                                array1 = front;
                            }
                        }
                        MyTeamListBaseAdapter myAdapter = new MyTeamListBaseAdapter(this,  array1);
                        myteamlistview.setAdapter(myAdapter);
                        // The list is sized to its full content so it shows every row without
                        // scrolling itself. Each row is built and measured unconstrained with
                        // measure(0,0), and the heights are summed.
                        int totalHeight = 0;
                        for(int i=0,len=myAdapter.getCount();i<len;i++){
                            View mView = myAdapter.getView(i, null, myteamlistview);
                            mView.measure(0,0);
                            totalHeight += mView.getMeasuredHeight();
                        }
                        ViewGroup.LayoutParams params = myteamlistview.getLayoutParams();
                        // Example: 3 rows of 120px with a 2px divider give 360 + 2×2 = 364.
                        // Math.max keeps an empty list at 0 instead of subtracting one divider.
                        params.height = totalHeight + (myteamlistview.getDividerHeight() * Math.max(0, myAdapter.getCount() - 1));
                        myteamlistview.setLayoutParams(params);
                    }
                }
            }
        }catch(Exception e){
            // Any JSON or parsing error stops rendering at that point; views that were already
            // filled keep their new values.
            e.printStackTrace();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        //获取设置界面点击退出的信息，
        boolean getTrue = preferences00.getBoolean("QUIT",false);
        if(getTrue){
            LogUtil.i(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~SettingActivity:onResume");
            finish();
        }
        try{
            //获取缓存中userInfo的信息
            if(cache.getAsString("USERINFO")!=null){
                JSONObject userInfo = new JSONObject(cache.getAsString("USERINFO"));
                if(userInfo.has("name")){
                    vh.name.setText(userInfo.getString("name"));
                }else{
                    vh.name.setVisibility(View.GONE);
                }
                if(userInfo.has("username")){
                    vh.username.setText(userInfo.getString("username"));
                }else{
                    vh.username.setVisibility(View.GONE);
                }
            }
            //获取缓存中消息盒子的信息
            if(cache.getAsString("MESSENGERBOX")!=null){
                String s  = cache.getAsString("MESSENGERBOX");
                vh.total.setText(s);
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        //获取网络返回数据的未读进件的信息
        if(cache.getAsString(StringUtil.CACHEINQUIRYUNREAD)!=null){
            String s  = cache.getAsString(StringUtil.CACHEINQUIRYUNREAD);
            vh.unread.setText(s);
        }
        //获取网络返回数据的今日进件的信息
        if(cache.getAsString(StringUtil.CACHEINQUIRYTODAY)!=null){
            String s  = cache.getAsString(StringUtil.CACHEINQUIRYTODAY);
            vh.today.setText(s);
        }

    }

    @Override
    public void onDestroy() {
        if (requestQueue != null) {
            // Cancelling the tagged request keeps its callbacks from touching views after the
            // activity is gone.
            requestQueue.cancelAll("MyUser");
        }
        super.onDestroy();
    }

    //申请拨打电话权限
    private void toPermission() {
        String[] mPermissionList = new String[]{Manifest.permission.CALL_PHONE};

        // Asks only when the permission is not already granted. The request is asynchronous, so
        // the caller does not wait for the answer.
        if ( ContextCompat.checkSelfPermission(ActivityPersonalCenter.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtil.requestPermissions(ActivityPersonalCenter.this, 1,mPermissionList);
        }
    }

    // team item
    private class ViewHolder{  //团队列表
        /**
         * The team-row fields are used by the adapter's row holders; the header fields below are
         * used only by the activity's own vh.
         */
        ImageView myteameremailImage;
        ImageView myteamerphoneImage;
        TextView myteamername;
        TextView myteamerrole;
        TextView myteameremail;
        TextView name;                     // 顶部信息-我(账户名称)
        TextView username;                // 顶部信息-我(账户用户名)
        TextView today;                   // 今日进件
        TextView unread;                  // 未读件
        TextView total;                  // 消息

    }

    private class MyTeamListBaseAdapter extends BaseAdapter {
        Context context;
        JSONArray list;
        LayoutInflater inflater;
        /**
         * The inflater comes from the activity, not from the passed context.
         */
        public MyTeamListBaseAdapter(Context context,JSONArray  list){
            this.context = context;
            this.list  = list;
            inflater = getLayoutInflater();
        }
        @Override
        public int getCount() {
            // Row count follows the filtered and reordered array built in doObjectPage.
            return list.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            View view= convertView;
            ViewHolder vh = null;
            try {

                // New rows are inflated and their views cached in the tag; recycled rows reuse the
                // cached holder instead of searching again.
                if(view==null){
                    view = inflater.inflate(R.layout.item_myteam_listview, null);
                    vh = new ViewHolder();
                    vh.myteamername = (TextView) view.findViewById(R.id.myteamername);
                    vh.myteamerrole = (TextView) view.findViewById(R.id.myteamerrole);
                    vh.myteameremail = (TextView) view.findViewById(R.id.myteameremail);
                    vh.myteameremailImage=(ImageView) view.findViewById(R.id.myteamer_email_image);
                    vh.myteamerphoneImage=(ImageView) view.findViewById(R.id.myteamer_phone_image);
                    view.setTag(vh);
                }else {
                    vh = (ViewHolder) view.getTag();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // getString throws when "tel" is absent; the catch below then leaves this row's
                // views unfilled.
                JSONObject myteamer = list.getJSONObject(i);
                final String phone = myteamer.getString("tel").toString();
                vh.myteamername.setText(myteamer.get("username").toString());
                vh.myteamerrole.setText(myteamer.get("role").toString());
                vh.myteameremail.setText("("+myteamer.get("name").toString()+")");
                // The mailto address below is built from this value, which is read from the
                // member's "name" field.
                final String tel = myteamer.get("name").toString();
                //显示手机号码
                if(TextUtils.isEmpty(phone) || "null".equals(phone)){
                    vh.myteamerphoneImage.setImageResource(R.drawable.myuser_phone_none);

                }else {
                    vh.myteamerphoneImage.setImageResource(R.drawable.myuser_phone);
                }

                //写邮件
                vh.myteameremailImage.setOnClickListener(view12 -> {
                    Intent data=new Intent(Intent.ACTION_SENDTO);
                    data.setData(Uri.parse("mailto:"+tel));
                    data.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.EMAILTITLE));
                    data.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.EMAILCONTENT));
                    // Sending only goes ahead if some app can handle the mailto intent; otherwise
                    // a toast is shown.
                    if (data.resolveActivity(getPackageManager()) != null) {
                        startActivity(data);                      //设置邮件
                    }else {
                        Toast.makeText(ActivityPersonalCenter.this, getResources().getString(R.string.EMAILAPPWARN), Toast.LENGTH_SHORT).show();
                    }
                });
                //拨打手机号码
                vh.myteamerphoneImage.setOnClickListener(view1 -> {
                  try {
                      if(TextUtils.isEmpty(phone) || "null".equals(phone)){
                          Toast.makeText(ActivityPersonalCenter.this, "该用户暂未设置手机号码", Toast.LENGTH_SHORT).show();
                      }
                      else {
                          // The permission request and the confirmation dialog are started
                          // together, so the dialog appears while the permission answer may still
                          // be pending.
                          toPermission();
                          new AlertDialog.Builder(ActivityPersonalCenter.this)
                                  .setTitle("确认拨打该号码？")
                                  .setMessage(phone)
                                  .setNegativeButton(R.string.activity_dialog_buttonquit, (dialog, which) -> {
                                  }).setPositiveButton(R.string.activity_dialog_buttonsubmit, (dialog, which) -> {
                              // From API 23 on, the permission is checked again at confirm time;
                              // if it is still denied, a toast asks the user to enable it and no
                              // call is made.
                              if (Build.VERSION.SDK_INT >= 23) {
                                  String[] permissions = {Manifest.permission.CALL_PHONE};
                                  //验证是否许可权限
                                  for (String str : permissions) {
                                      if (ContextCompat.checkSelfPermission(ActivityPersonalCenter.this, str) != PackageManager.PERMISSION_GRANTED) {
                                              Toast.makeText(ActivityPersonalCenter.this, "请在设置中开启该应用拨打电话的权限", Toast.LENGTH_SHORT).show();
                                          return;
                                      }
                                  }
                              }
                              // ACTION_CALL dials straight away, without opening the dialer, which
                              // is why the permission check above is needed.
                              Intent data1 = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                              startActivity(data1);
                          }).show();
                      }
                  }catch (Exception e){

                  }

                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return view;
        }

    }

}
