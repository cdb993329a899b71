/*
 * Builds the personal-center page: onCreateView shows a loading dialog, wires the navigation
 * clicks and requests the personal-center endpoint with the cached user token. A successful
 * response is cached under "MYUSERPAGE" and rendered by doObjectPage, and a failed one renders
 * that cached copy instead. doObjectPage fills the inquiry counters, the remaining-points balance
 * and the team list built by MyTeamListBaseAdapter. onResume refreshes the name, username and
 * message count from the cache, while onHiddenChanged, on becoming visible again, restores the
 * counters from the cache and re-requests only the balance. Both requests carry the tag "MyUser"
 * so onDestroy can cancel them together.
 */
package com.obtania.maoyt.mainpagefregment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.RequestQueue;
import com.obtania.maoyt.BalanceActivity;
import com.obtania.maoyt.BillActivity;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.ParentFragment;
import com.obtania.maoyt.R;
import com.obtania.maoyt.detailcontent.PersonalActivity;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.util.ChatDbUtil;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.LogUtil;
import com.obtania.maoyt.util.StringUtil;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该类主要用来显示个人中心的主页面，包括 顶部用户，中间我的团队
 *
 */
public class FragmentMyUser extends ParentFragment implements View.OnClickListener {

    private LinearLayout onlineLayout;
    private ListView myteamlistview;
    private TextView mianusername;
    private TextView mainrole;

    /**
     * Role text compared with each team member's "role"; a member holding it is moved to the front
     * of the team list instead of being appended.
     */
    private static String MAINACCOUNT = "主账号";
    private TextView emailname;
    /**
     * Kept as a field so onDestroy can cancel the requests added to it under the tag "MyUser".
     */
    private RequestQueue requestQueue;
    private LinearLayout emaillayout;
    /**
     * Holder for this page's header views, created once in onCreateView; doObjectPage, onResume
     * and onHiddenChanged all write into it, so they depend on onCreateView having run.
     */
    private ViewHolder vh;

    /**
     * liner1 and liner2 are always shown or hidden together, depending on whether "leftpoints"
     * parses as a number.
     */
    LinearLayout liner1, liner2, bill, balance;
    /**
     * leftpoint shows the formatted balance, and text1 is its label, switched between "余额" and
     * "余额不足" by the balance threshold.
     */
    TextView leftpoint;
    TextView text1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_user, container, false);

        // Both the success and the error callback dismiss this dialog, and touching outside it
        // closes it early without cancelling the request.
        final Dialog dialog2 = ParentActivity.createLoadingDialog(getActivity(), "");
        dialog2.setCanceledOnTouchOutside(true);
        dialog2.show();

        emaillayout = (LinearLayout) view.findViewById(R.id.emaillayout);
        onlineLayout = (LinearLayout) view.findViewById(R.id.myuser_onlinelayout);
        liner1 = (LinearLayout) view.findViewById(R.id.liner1);
        liner2 = (LinearLayout) view.findViewById(R.id.liner2);
        bill = (LinearLayout) view.findViewById(R.id.bill);
        balance = (LinearLayout) view.findViewById(R.id.balance);
        leftpoint = (TextView) view.findViewById(R.id.leftpoint);
        text1 = (TextView) view.findViewById(R.id.leftpointtext);

        bill.setOnClickListener(v -> startActivity(new Intent(getActivity(), BillActivity.class)));//账单
        balance.setOnClickListener(v -> startActivity(new Intent(getActivity(), BalanceActivity.class)));//余额

        // This fragment handles these clicks itself in onClick, which branches on the view id, so
        // each id set here needs a matching case there.
        onlineLayout.setOnClickListener(this); //跳转到网络营销

        view.findViewById(R.id.myuser_new_enquiry).setOnClickListener(this); //跳转新询盘
        view.findViewById(R.id.myuser_unread_enquiry).setOnClickListener(this); //跳转未处理
        view.findViewById(R.id.myuser_accout_layout).setOnClickListener(this); //跳转到个人详情

        vh = new ViewHolder();

        vh.name = (TextView) view.findViewById(R.id.name);//姓名
        vh.username = (TextView) view.findViewById(R.id.username);//用户名
        vh.today = (TextView) view.findViewById(R.id.today);//今日
        vh.total = (TextView) view.findViewById(R.id.total);//消息
        vh.unread = (TextView) view.findViewById(R.id.unread);//未读
        mianusername = (TextView) view.findViewById(R.id.mianusername);//主账号
        mainrole = (TextView) view.findViewById(R.id.mainrole);//员工名字
        emailname = (TextView) view.findViewById(R.id.emailname);//email付费名称
        myteamlistview = (ListView) view.findViewById(R.id.myteamlistview);

        LinearLayout inquirylayout = (LinearLayout) view.findViewById(R.id.inquirylayout);
        inquirylayout.setFocusable(true);
        inquirylayout.setFocusableInTouchMode(true);
        inquirylayout.requestFocus();

        ParentActivity.cache.getAsJSONObject("USERINFO");

        ((LinearLayout) view.findViewById(R.id.unifycustomtel)).setOnClickListener(v -> {
            //改成自动 拨号
            try {
                // ACTION_DIAL only opens the dialer with the number filled in and needs no call
                // permission; a device with no dialer raises ActivityNotFoundException, which
                // becomes the toast below.
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "4000000000"));
                // 系统默认的action，用来打开默认的电话界面
                phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // 需要start一个新的activity， 非activity context需要这个
                getActivity().startActivity(phoneIntent);
            } catch (ActivityNotFoundException anf) {
                Toast.makeText(getActivity(), "未找到拨打电话程序", Toast.LENGTH_SHORT).show();
            }
        });


        ((LinearLayout) view.findViewById(R.id.enquiry)).setOnClickListener(view1 ->
                ((LinearLayout) getActivity().findViewById(R.id.enquirycenter)).performClick());

        // The queue comes from the HelperVolley singleton, so requests from elsewhere in the app
        // may share it; cancelling by tag touches only this fragment's requests.
        requestQueue = HelperVolley.getInstance().getRequestQueue();

        // The token is read from the cache when the request is built, so the request carries
        // whatever token is stored at that moment.
        MyJsonObjectRequest myUserRequest = new MyJsonObjectRequest(StringUtil.PERSONAL_CENTER_URL + "&token=" + ParentActivity.cache.getAsString(ParentActivity.USERTOKEN),
                response -> {
                    LogUtil.i(TAG, response.toString());
                    dialog2.dismiss();

                    // Storing the raw response before rendering gives the error path below a last
                    // good copy to fall back on.
                    ParentActivity.cache.put("MYUSERPAGE", response);
                    doObjectPage(response);
                },
                error -> {
                    dialog2.dismiss();

                    // 加入toast提示，网络连接出错
                    Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.WEBWARN00), Toast.LENGTH_LONG);
                    // The centered long toast warns of the network error, and then the cached page
                    // is rendered.
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    // 从缓存中读取
                    JSONObject userpage = (JSONObject) ParentActivity.cache.getAsJSONObject("MYUSERPAGE");
                    // With no cached copy the value is null, and doObjectPage returns at once,
                    // leaving the page as inflated.
                    doObjectPage(userpage);
                }
        );
        // onHiddenChanged uses the same tag, so the single cancelAll in onDestroy covers both
        // requests.
        myUserRequest.setTag("MyUser");
        requestQueue.add(myUserRequest);
        return view;
    }


    /**
     * Renders a response only when "result" is 0 and "data" is present. "data" and
     * "inquiry_summary" are rebuilt from their string form, which works whether the value is a
     * nested object or a JSON string. Any exception inside falls to the outer catch, so sections
     * already rendered stay and the later ones are skipped.
     */
    private void doObjectPage(JSONObject jsonObjectPage) {
        if (jsonObjectPage == null) {
            return;
        }

        LogUtil.i(TAG, jsonObjectPage.toString());

        try {
            int result = jsonObjectPage.getInt("result");
            if (result == 0 && jsonObjectPage.has("data")) {
                JSONObject data = new JSONObject(jsonObjectPage.get("data").toString());

                if (data.has("inquiry_summary")) {
                    JSONObject InquirySummary = new JSONObject(data.get("inquiry_summary").toString());

                    if (InquirySummary.has("unread")) {
                        vh.unread.setText(InquirySummary.getString("unread"));//未读数
                    }
                    if (InquirySummary.has("today")) {
                        vh.today.setText(InquirySummary.getString("today"));//今日
                    }
                }
                // A value that fails to parse becomes -1, which hides both balance rows; a balance
                // of exactly -1 is treated the same way.
                if (data.has("leftpoints")) {
                    double point = 0;
                    try {
                        point = Double.parseDouble(data.getString("leftpoints"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        point = -1;
                    }
                    if (point == -1) {
                        liner1.setVisibility(View.GONE);
                        liner2.setVisibility(View.GONE);
                    } else {
                        liner1.setVisibility(View.VISIBLE);
                        liner2.setVisibility(View.VISIBLE);

                        // Above 800 the balance is shown in black with the label "余额", and amounts
                        // from 10000 up are scaled to units of 万. For example, 25000 becomes
                        // "2.50万" and 5000 becomes "5000.00". Amounts of 800 or less use the
                        // low_point color and the label "余额不足", so 800 shows "800.00".
                        if (point > 800) {
                            DecimalFormat df;
                            if (point >= 10000) {
                                df = new DecimalFormat("0.00");
                                String p1 = df.format((float) point / 10000);
                                leftpoint.setText(p1 + "万");
                            } else {
                                df = new DecimalFormat("0.00");
                                leftpoint.setText(df.format(point));  // 剩余点数
                            }
                            leftpoint.setTextColor(getResources().getColor(R.color.textblack));

                            text1.setText("余额");
                        } else {
                            DecimalFormat df = new DecimalFormat("0.00");
                            leftpoint.setText(df.format(point));
                            leftpoint.setTextColor(getResources().getColor(R.color.low_point));
                            text1.setText("余额不足");
                        }
                    }
                }

                // Builds new_list from user_list, dropping the member whose uid equals the cached
                // USERINFO uid and putting the main-account member first. With no cached USERINFO
                // no rows are kept at all. For example, [A, Main, B] with B as the current user
                // gives [Main, A].
                if (data.has("user_list")) {
                    JSONArray list = new JSONArray(data.get("user_list").toString());
                    JSONObject userinfo = ParentActivity.cache.getAsJSONObject("USERINFO");
                    JSONArray new_list = new JSONArray();
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject mjobject = list.getJSONObject(i);
                        if (mjobject != null && userinfo != null) {
                            if (!userinfo.getString("uid").equals(mjobject.getString("uid"))) {
                                if (!MAINACCOUNT.equals(mjobject.get("role"))) {
                                    new_list.put(list.get(i));
                                } else {
                                    // JSONArray has no insert-at-index, so the main-account entry
                                    // goes into a new array, the members already collected are
                                    // copied after it, and that array replaces new_list.
                                    JSONArray front = new JSONArray().put(list.get(i));//主账号在list第一位置
                                    for (int k = 0; k < new_list.length(); k++) front.put(new_list.get(k));
                                    new_list = front;
                                }
                            }
                        }
                    }
                    MyTeamListBaseAdapter myteamAdapter = new MyTeamListBaseAdapter(getActivity(), new_list);
                    myteamlistview.setAdapter(myteamAdapter);

                    // 按所有条目的高度撑开列表
                    int totalHeight = 0;
                    // Adds every row's height and the dividers between rows so the list is tall
                    // enough to show all rows at once. For example, three 60px rows with a 1px
                    // divider give 3*60 + 2*1 = 182.
                    int size = myteamAdapter.getCount();
                    for (int i = 0; i < size; i++) {
                        View listItem = myteamAdapter.getView(i, null, myteamlistview);
                        // measure(0, 0) passes UNSPECIFIED in both directions, so each freshly
                        // inflated row reports its natural height.
                        listItem.measure(0, 0);
                        totalHeight += listItem.getMeasuredHeight();
                    }
                    ViewGroup.LayoutParams params = myteamlistview.getLayoutParams();
                    params.height = totalHeight + (myteamlistview.getDividerHeight() * (myteamAdapter.getCount() - 1));
                    myteamlistview.setLayoutParams(params);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling by tag stops delivery of pending responses, so neither callback writes to
        // this fragment's views after it is destroyed.
        requestQueue.cancelAll("MyUser");
    }

    @Override
    public void onResume() {
        // The header is filled from the cached USERINFO string each time the fragment resumes.
        // When a checked key is missing, the matching TextView is hidden rather than left empty.
        super.onResume();
        try {
            if (ParentActivity.cache.getAsString("USERINFO") != null) {
                JSONObject user = new JSONObject(ParentActivity.cache.getAsString("USERINFO"));
                if (user.has("username")) {
                    vh.name.setText(user.getString("name"));
                } else {
                    vh.name.setVisibility(View.GONE);
                }

                if (user.has("name")) {
                    vh.username.setText(user.getString("username"));
                } else {
                    vh.username.setVisibility(View.GONE);
                }
            }

            if (ParentActivity.cache.getAsString("WEBIM") != null) {
                // The message total comes from ChatDbUtil, keyed by the cached WEBIM value, and is
                // shown as a plain decimal string.
                int unreadMsgCount = ChatDbUtil.queryTotalNum(ParentActivity.cache.getAsString("WEBIM"));
                vh.total.setText(unreadMsgCount + "");//消息
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs only when the fragment becomes visible again. The counters come back from cache
        // keys written elsewhere, and a fresh request then updates only the balance.
        if (!hidden) {

            if (ParentActivity.cache.getAsString(StringUtil.CACHEINQUIRYUNREAD) != null) {
                vh.unread.setText(ParentActivity.cache.getAsString(StringUtil.CACHEINQUIRYUNREAD));
            }

            if (ParentActivity.cache.getAsString(StringUtil.CACHEINQUIRYTODAY) != null) {
                vh.today.setText(ParentActivity.cache.getAsString(StringUtil.CACHEINQUIRYTODAY));
            }

            //每次进入用户中心，从接口获取基本信息
            requestQueue = HelperVolley.getInstance().getRequestQueue();

            // Same endpoint and token as onCreateView, but this response is neither cached nor
            // passed to doObjectPage; only the balance section is read from it.
            MyJsonObjectRequest myUserRequest = new MyJsonObjectRequest(StringUtil.PERSONAL_CENTER_URL + "&token=" + ParentActivity.cache.getAsString(ParentActivity.USERTOKEN),
                    response -> {
                        try {
                            if (response.getInt("result") == 0) {

                                // Unlike doObjectPage, getJSONObject needs "data" to be a real
                                // object. A JSONException here is caught below and leaves the
                                // balance as it was.
                                JSONObject data = response.getJSONObject("data");
                                if (data.has("leftpoints")) {
                                    double point = 0;
                                    try {
                                        point = Double.parseDouble(data.getString("leftpoints"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        point = -1;
                                    }
                                    Log.e("point", "" + point);
                                    if (point == -1) {
                                        liner1.setVisibility(View.GONE);
                                        liner2.setVisibility(View.GONE);
                                    } else {
                                        liner1.setVisibility(View.VISIBLE);
                                        liner2.setVisibility(View.VISIBLE);

                                        // Same thresholds and formats as doObjectPage, except that
                                        // a low balance is colored Color.RED rather than the
                                        // low_point resource.
                                        if (point > 800) {
                                            DecimalFormat df;
                                            if (point >= 10000) {
                                                df = new DecimalFormat("0.00");
                                                String p1 = df.format((float) point / 10000);
                                                leftpoint.setText(p1 + "万");
                                            } else {
                                                df = new DecimalFormat("0.00");
                                                leftpoint.setText(df.format(point));  // 剩余点数
                                            }

                                            leftpoint.setTextColor(getResources().getColor(R.color.textblack));

                                            text1.setText("余额");
                                        } else {
                                            DecimalFormat df = new DecimalFormat("0.00");
                                            leftpoint.setText(df.format(point));
                                            leftpoint.setTextColor(Color.RED);
                                            text1.setText("余额不足");
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> {
                    }
            );
            myUserRequest.setTag("MyUser");
            requestQueue.add(myUserRequest);
        }
    }


    @Override
    public void onClick(View v) {
        // The new-inquiry and unread-inquiry entries share one branch. Like the online-marketing
        // entry, it simulates a click on a view found in the host activity's layout, so that
        // activity must contain those ids.
        switch (v.getId()) {
            case R.id.myuser_new_enquiry:   //新询盘
            case R.id.myuser_unread_enquiry: //未处理
                //切换到询盘界面(模拟点击底部的询盘按钮)
                ((LinearLayout) getActivity().findViewById(R.id.enquirycenter)).performClick();
                break;
            case R.id.myuser_onlinelayout://网络营销
                ((RelativeLayout) getActivity().findViewById(R.id.onlinemarketing)).performClick();
                break;
            case R.id.myuser_accout_layout://个人详情
                Intent intent = new Intent(getActivity(), PersonalActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }


    /**
     * 使用ViewHolder优化控件的存储，提高应用性能
     */
    private class ViewHolder {
        /**
         * One holder type serves two uses: the fragment's vh fills only today, total, unread, name
         * and username, while each adapter row fills only the myteamer fields.
         */
        TextView today;
        TextView total;
        TextView unread;
        TextView myteamername;
        TextView myteamerrole;
        TextView myteameremail;
        TextView name;
        TextView username;
        ImageView myteameremailImage;
        ImageView myteamerphoneImage;
    }


    /**
     * Adapter over the filtered team JSONArray. getItem returns null and getItemId returns 0, so
     * member data is read only from list by position.
     */
    private class MyTeamListBaseAdapter extends BaseAdapter {
        Context context;
        JSONArray list;
        LayoutInflater inflater;
        /**
         * Reassigned on every getView call to the holder of the row being bound.
         */
        ViewHolder vh;

        public MyTeamListBaseAdapter(Context context, JSONArray list) {
            super();
            this.context = context;
            this.list = list;
            inflater = getActivity().getLayoutInflater();
        }

        @Override
        public int getCount() {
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated and tagged with its holder only when convertView is null;
            // otherwise the holder stored in the tag is reused. The height loop in doObjectPage
            // always passes null, so each measurement inflates a new row.
            vh = null;
            try {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_myteam_listview, null);
                    vh = new ViewHolder();
                    vh.myteamername = (TextView) convertView.findViewById(R.id.myteamername);
                    vh.myteamerrole = (TextView) convertView.findViewById(R.id.myteamerrole);
                    vh.myteameremail = (TextView) convertView.findViewById(R.id.myteameremail);
                    vh.myteameremailImage = (ImageView) convertView.findViewById(R.id.myteamer_email_image);
                    vh.myteamerphoneImage = (ImageView) convertView.findViewById(R.id.myteamer_phone_image);
                    convertView.setTag(vh);
                } else {
                    vh = (ViewHolder) convertView.getTag();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                JSONObject json = list.getJSONObject(position);
                // Reads tel, username, role and name; a missing key throws JSONException, caught
                // below, and the row is returned without its text set. The "name" value is shown
                // in parentheses and also used as the email address.
                final String tel = json.getString("tel").toString();
                vh.myteamername.setText(json.get("username").toString());
                vh.myteamerrole.setText(json.get("role").toString());
                vh.myteameremail.setText("(" + json.get("name").toString() + ")");
                final String email = json.get("name").toString();

                //如果电话为空，将电话图标设置为灰色
                if (TextUtils.isEmpty(tel) || "null".equals(tel)) {
                    vh.myteamerphoneImage.setImageResource(R.drawable.myuser_phone_none);
                } else {
                    vh.myteamerphoneImage.setImageResource(R.drawable.myuser_phone);
                }

                //发信
                vh.myteameremailImage.setOnClickListener(v -> {

                    // SENDTO with a mailto: URI limits the choice to email apps. resolveActivity
                    // checks that one exists first, and shows a toast otherwise.
                    Intent intent = new Intent(Intent.ACTION_SENDTO);  // it's not ACTION_SEND
                    intent.setData(Uri.parse("mailto:" + email));  // or just "mailto:" for blank
                    intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.EMAILTITLE));  // 这里是邮箱的主题
                    intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.EMAILCONTENT));
                    //这是邮件正文的内容

                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.EMAILAPPWARN), Toast.LENGTH_SHORT).show();
                    }
                });

                //打电话
                vh.myteamerphoneImage.setOnClickListener(v -> {
                    // tel is captured when the row is bound, so the check here sees the same value
                    // that chose the icon.
                    try {
                        if (TextUtils.isEmpty(tel) || "null".equals(tel)) { //不让打
                            Toast.makeText(getActivity(), "该用户暂未设置手机号码", Toast.LENGTH_SHORT).show();
                        } else {
                            //可以打，点击立即拨号
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("确认拨打该号码？")
                                    .setMessage(tel)
                                    .setNegativeButton(R.string.activity_dialog_buttonquit,
                                            new DialogInterface.OnClickListener() {
                                                // The negative button has an empty handler, so
                                                // tapping it only dismisses the dialog.
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            })
                                    .setPositiveButton(R.string.activity_dialog_buttonsubmit, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // ACTION_CALL places the call at once and needs the
                                            // CALL_PHONE permission, unlike ACTION_DIAL, which
                                            // only opens the dialer. Without the permission it is
                                            // asked for instead of calling.
                                            if (ContextCompat.checkSelfPermission(getActivity(),
                                                    Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                                // The permission request is asynchronous and no call
                                                // is placed after it, so even once permission is
                                                // granted the user has to tap the phone icon and
                                                // confirm again. The request code is 1.
                                                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 1);
                                                Toast.makeText(getActivity(), "请在设置中开启该应用拨打电话的权限", Toast.LENGTH_SHORT).show();
                                            } else {
                                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
                                                startActivity(intent);
                                            }
                                        }
                                    }).show();
                        }
                    } catch (Exception e) {
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Returns the inflated or reused row; when a JSON field was missing, it is returned
            // without that data bound.
            return convertView;
        }
    }
}
