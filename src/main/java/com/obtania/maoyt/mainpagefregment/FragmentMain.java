/*
 * Builds the home dashboard: binds the views, wires tiles to other screens, and fills counters,
 * line charts, a team list and a notice list from server JSON. FinishRefreshStart waits 800 ms,
 * shows the loading dialog, then queues the picture-count request and the index request on the
 * shared Volley queue. The index response is cached under MAINPAGEOBJECT and passed to
 * doObjectPage, which is also fed that cached copy when a later request fails. doObjectPage leaves
 * chart arrays, report dates and lists in fields that the radio group listener, both adapters and
 * onClick read later. onHiddenChanged repeats both requests when the fragment is shown again, and
 * setPointView redraws the point balance on resume.
 */
package com.obtania.maoyt.mainpagefregment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.jpush.android.data.JPushLocalNotification;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.obtania.maoyt.BalanceActivity;
import com.obtania.maoyt.CustomApplication;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.ParentFragment;
import com.obtania.maoyt.R;
import com.obtania.maoyt.detailcontent.ActivityPersonalCenter;
import com.obtania.maoyt.detailcontent.ChangePhoneActivity;
import com.obtania.maoyt.detailcontent.IpdialActivity;
import com.obtania.maoyt.detailcontent.NoticeInfoActivity;
import com.obtania.maoyt.detailcontent.NoticeTypeActivity;
import com.obtania.maoyt.detailcontent.VoipActiveActivity;
import com.obtania.maoyt.detailcontent.WebActivity;
import com.obtania.maoyt.detailcontent.operationActivity;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.model.NoticeModel;
import com.obtania.maoyt.model.NoticeTypeModel;
import com.obtania.maoyt.pictruecenter.ApplicationPictrueActivity;
import com.obtania.maoyt.pictruecenter.LocalPictrueCenterActivity;
import com.obtania.maoyt.pictruecenter.PictrueActivity;
import com.obtania.maoyt.util.ChartUtil;
import com.obtania.maoyt.util.DensityUtil;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.LogUtil;
import com.obtania.maoyt.util.PermissionUtil;
import com.obtania.maoyt.util.SharePreferencesUtil;
import com.obtania.maoyt.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMain extends ParentFragment implements View.OnClickListener {
    /**
     * Name of the preference file opened into preferences; setPointView reads the
     * StringUtil.SP_Point balance from it.
     */
    private static final String SHAREDPREFERENCES_NAME = "FULLQUIT";
    private static final String SHAREDPREFERENCES_NAME0 = "IMLOGIN";

    private TextView unreadtextview;
    private TextView unreadtext;
    private TextView todaytextview;
    private TextView todaytext01;
    private TextView todaytext02;
    private TextView totaltextview;
    private TextView totaltext01;
    private TextView totaltext02;

    private TextView yesterday00textview;
    private TextView yesterday000textview;
    private TextView enquiryweektextview;
    private TextView yesterday00text;
    private TextView yesterday01textview;
    private TextView yesterday01text01;
    private TextView yesterday01text02;
    private TextView totalvisittextview;
    private TextView totalvisittext01;
    private TextView totalvisittext02;

    private LineChart mLineChart;//咨询
    private LineChart fLineChart;//访问

    private RadioButton radioenquiry;
    private RadioButton radiovisit;
    /**
     * inquriykey and inquiryvalue are parallel arrays built by analyzeJsonToArray, so index i of
     * one pairs with index i of the other. They stay null until an index response carries a
     * non-empty inquiry object, which is why the radio listener checks both before drawing.
     */
    private String[] inquriykey;
    private String[] inquiryvalue;
    /**
     * Parallel traffic arrays built the same way from the report's traffic object. Besides feeding
     * the visit chart, doObjectPage splits the first and last key to fill the month and day views
     * when no report start time is known.
     */
    private String[] traffickey;
    private String[] trafficvalue;

    private TextView mTitleTv;
    NetworkImageView networkImageView;
    private TextView companydomaintextview;
    private LinearLayout logoLinearLayout;

    /**
     * Report period strings from the index response. The radio listener and doObjectPage both
     * split them on "-" and read indexes 0 to 2 as year, month and day, so each needs at least
     * three parts. They are only overwritten when a report carries the key, so an older value
     * survives a response that omits it.
     */
    private String trafficstarttime;
    private String trafficendtime;

    private TextView startyear;
    private TextView startyearenquriy;
    private TextView startmonth;
    private TextView startmonthenquriy;
    private TextView startday;
    private TextView startdayenquriy;

    private TextView endyear;
    private TextView endyearenquriy;
    private TextView endmonth;
    private TextView endmonthenquriy;
    private TextView endday;
    private TextView enddayenquriy;

    private ListView teamlistview;
    private LinearLayout myteamLayout;

    private LinearLayout noticeLayout;

    private ListView noticeListView;
    private LinearLayout visitlayoutmage;
    private LinearLayout enquriylayoutmage;

    private NoticeAdapter noticeAdapter;
    /**
     * Notice list data. NoticeAdapter reads this field on every getCount and getView call, so
     * replacing the array and calling notifyDataSetChanged is enough to show new notices.
     */
    private JSONArray noticeArray;

    private LinearLayout enquirylayout;
    private LinearLayout visitlayout;
    private LinearLayout im;
    private Drawable layoutdarkborder;
    private Drawable layoutbordergreen;
    private TextView optiontext;

    /**
     * Opened from SHAREDPREFERENCES_NAME in onCreateView; setPointView reads it on every resume
     * and every time the fragment is shown.
     */
    private SharedPreferences preferences;
    private SharedPreferences preferences0;
    private int usercount;

    private ProgressBar progressBar1;
    private ProgressBar progressBar2;
    private ProgressBar progressBar3;
    private ProgressBar progressBar4;
    private ProgressBar progressBar5;
    private TextView yunying1;
    private TextView yunying2;
    private TextView yunying3;
    private TextView yunying4;
    private TextView yunying5;
    /**
     * Holds the most recent index request. onDestroy cancels both request tags only when this
     * field is non-null, that is, once FinishRefreshStart or onHiddenChanged has built an index
     * request.
     */
    private JsonObjectRequest JsonObjectRequest;
    private Dialog dialog;
    private static String WARN00 = "亲，网络不给力，请重新加载！";
    private RequestQueue requestQueue;
    /**
     * The logo click listener reads mobile_url and domain from this field at tap time, so a tap
     * always uses the company object from the latest parsed response.
     */
    private JSONObject companyObject;
    /**
     * Built from the message_type array. NoticeAdapter uses it to map a notice type number to a
     * name, and onClick passes it to NoticeTypeActivity; it stays null until a response brings a
     * non-empty message_type array.
     */
    private ArrayList<NoticeTypeModel> typeList;
    private LinearLayout personalLayout;
    private LinearLayout jifenLayout;
    private TextView jifenText;
    private TextView ptotalnum;
    private TextView pquotenum;
    private LineChart usePointsChart;

    /**
     * Inflates the layout, binds every view field and wires all listeners. It queues the
     * picture-count request right away, then starts FinishRefreshStart, which sends the index
     * request after a delay. None of the index data is parsed here, so the chart arrays, dates and
     * lists stay null until doObjectPage runs.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        /*init*/
        if (getActivity() != null) {
            // The loading dialog is only created while the fragment is attached;
            // FinishRefreshStart and onDestroy both check it for null before use.
            dialog = ParentActivity.createLoadingDialog(getActivity(), "");
            dialog.setCanceledOnTouchOutside(true);
        }
        preferences = getActivity().getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        preferences0 = getActivity().getSharedPreferences(SHAREDPREFERENCES_NAME0, Context.MODE_PRIVATE);
        // The title bar hides its left area and shows the person entry, which opens
        // ActivityPersonalCenter.
        rootView.findViewById(R.id.title_left_layout).setVisibility(View.GONE);
        rootView.findViewById(R.id.title_person_layout).setVisibility(View.VISIBLE);//详情
        personalLayout = (LinearLayout) rootView.findViewById(R.id.title_person_layout);
        personalLayout.setOnClickListener(v -> startActivity(new Intent(getActivity(), ActivityPersonalCenter.class)));
        jifenLayout = (LinearLayout) rootView.findViewById(R.id.jifen_layout);
        jifenLayout.setVisibility(View.VISIBLE);
        jifenLayout.setOnClickListener(v -> startActivity(new Intent(getActivity(), BalanceActivity.class)));
        jifenText = (TextView) rootView.findViewById(R.id.jifen_text);
        mTitleTv = (TextView) rootView.findViewById(R.id.title_center_tv);
        mTitleTv.setText(StringUtil.MAINTITLE);
        ptotalnum = (TextView) rootView.findViewById(R.id.ptotalnum);
        pquotenum = (TextView) rootView.findViewById(R.id.pquotenum);
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        // Picture-count request. On success data.total goes to ptotalnum and data.total_unused to
        // pquotenum as strings; a missing key leaves that text as it was, and network errors are
        // ignored. The same request with the same tag is sent again from FinishRefreshStart and
        // onHiddenChanged, and the tag lets onDestroy cancel it.
        MyJsonObjectRequest requestd = new MyJsonObjectRequest(
                StringUtil.PICTURE_LIST_URL + "&token=" + ParentActivity.cache.getAsString(ParentActivity.USERTOKEN),
                response -> {
                    if (response.has("data")) {
                        JSONObject data = null;
                        try {
                            data = response.getJSONObject("data");
                            if (data.has("total")) {
                                ptotalnum.setText(data.getString("total"));
                            }
                            if (data.has("total_unused")) {
                                pquotenum.setText(data.getString("total_unused"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, error -> {
        });
        requestd.setTag("jsonObjectRequestpictrue");
        requestQueue.add(requestd);
        // The codes 1, 2 and 3 both select the page toPermission opens and serve as the request
        // code when it has to ask for permissions.
        rootView.findViewById(R.id.pictrue).setOnClickListener(v -> {
            toPermission(1);
        });
        rootView.findViewById(R.id.photo).setOnClickListener(v -> {
            toPermission(2);
        });
        rootView.findViewById(R.id.maoytalbum).setOnClickListener(v -> {
            toPermission(3);
        });

        teamlistview = (ListView) rootView.findViewById(R.id.teamlistview);
        noticeListView = (ListView) rootView.findViewById(R.id.noticelistview);
        companydomaintextview = (TextView) rootView.findViewById(R.id.companydomain);//网站域名
        logoLinearLayout = (LinearLayout) rootView.findViewById(R.id.LogoLinearLayout);
        visitlayoutmage = (LinearLayout) rootView.findViewById(R.id.visitlayoutmage);
        enquriylayoutmage = (LinearLayout) rootView.findViewById(R.id.enquriylayoutmage);
        networkImageView = (NetworkImageView) rootView.findViewById(R.id.NetworkImageView);
        unreadtextview = (TextView) rootView.findViewById(R.id.unread);//未读
        unreadtext = (TextView) rootView.findViewById(R.id.unreadtext);
        todaytextview = (TextView) rootView.findViewById(R.id.today);//今日
        todaytext01 = (TextView) rootView.findViewById(R.id.todaytext01);
        todaytext02 = (TextView) rootView.findViewById(R.id.todaytext02);
        totaltextview = (TextView) rootView.findViewById(R.id.total);//总数
        totaltext01 = (TextView) rootView.findViewById(R.id.totaltext01);
        totaltext02 = (TextView) rootView.findViewById(R.id.totaltext02);
        //访问数据
        yesterday00textview = (TextView) rootView.findViewById(R.id.yesterday00);
        yesterday000textview = (TextView) rootView.findViewById(R.id.yesterday000);//访问周数
        enquiryweektextview = (TextView) rootView.findViewById(R.id.enquiryweek); // 本周
        yesterday00text = (TextView) rootView.findViewById(R.id.yesterday00text);
        yesterday01textview = (TextView) rootView.findViewById(R.id.yesterday01);
        yesterday01text01 = (TextView) rootView.findViewById(R.id.yesterday01text01);
        yesterday01text02 = (TextView) rootView.findViewById(R.id.yesterday01text02);
        totalvisittextview = (TextView) rootView.findViewById(R.id.totalvisit);
        totalvisittext01 = (TextView) rootView.findViewById(R.id.totalvisittext01);
        totalvisittext02 = (TextView) rootView.findViewById(R.id.totalvisittext02);
        startyear = (TextView) rootView.findViewById(R.id.startyear);
        startyearenquriy = (TextView) rootView.findViewById(R.id.startyearenquriy);
        startmonth = (TextView) rootView.findViewById(R.id.startmonth);
        startmonthenquriy = (TextView) rootView.findViewById(R.id.startmonthenquriy);
        startday = (TextView) rootView.findViewById(R.id.startday);
        startdayenquriy = (TextView) rootView.findViewById(R.id.startdayenquriy);
        rootView.findViewById(R.id.fragment_main_more).setOnClickListener(this);
        endyear = (TextView) rootView.findViewById(R.id.endyear);
        endyearenquriy = (TextView) rootView.findViewById(R.id.endyearenquriy);
        endmonth = (TextView) rootView.findViewById(R.id.endmonth);
        endmonthenquriy = (TextView) rootView.findViewById(R.id.endmonthenquriy);
        endday = (TextView) rootView.findViewById(R.id.endday);
        enddayenquriy = (TextView) rootView.findViewById(R.id.enddayenquriy);
        myteamLayout = (LinearLayout) rootView.findViewById(R.id.myteam_layout);
        noticeLayout = (LinearLayout) rootView.findViewById(R.id.notice_layout);
        //        网站咨询
        enquirylayout = (LinearLayout) rootView.findViewById(R.id.textclick);
        // Making the enquiry tile focusable in touch mode and requesting focus lets it take the
        // initial focus when the view is shown.
        enquirylayout.setFocusable(true);
        enquirylayout.setFocusableInTouchMode(true);
        enquirylayout.requestFocus();
        layoutdarkborder = ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.layoutdarkborder);
        layoutbordergreen = ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.layoutbordergreen);
        optiontext = (TextView) rootView.findViewById(R.id.optiontext);
        // Highlights the enquiry tile, resets the other two, then clicks the enquirycenter view
        // found in the host activity so the activity switches page. That view is looked up on the
        // activity, not on this fragment's layout, so it must exist there.
        enquirylayout.setOnClickListener(v -> {
            changeEnquiryToGreen();
            changeVisitToWhite();
            changeOptionToWhite();
            LinearLayout enquirycenter = (LinearLayout) getActivity().findViewById(R.id.enquirycenter);
            enquirycenter.performClick();
        });
//        网站访问
        visitlayout = (LinearLayout) rootView.findViewById(R.id.visit);
        // Same pattern as the enquiry tile: highlight visit, reset the others, then click the
        // activity's spreadreport view.
        visitlayout.setOnClickListener(v -> {
            changeEnquiryToWhite();
            changeVisitToGreen();
            changeOptionToWhite();
            LinearLayout spreadreport = (LinearLayout) getActivity().findViewById(R.id.spreadreport);
            spreadreport.performClick();
        });
//        im点击
        im = (LinearLayout) rootView.findViewById(R.id.im);
        // The operation tile is highlighted before operationActivity opens, and the other two
        // tiles are reset.
        im.setOnClickListener(v -> {
            changeOptionToGreen();
            changeEnquiryToWhite();
            changeVisitToWhite();
            Intent intent1 = new Intent(getActivity(), operationActivity.class);
            startActivity(intent1);
        });
//        电话点击
        LinearLayout unifycustomtel = (LinearLayout) rootView.findViewById(R.id.unifycustomtel);
        // ACTION_DIAL opens the dialer with StringUtil.TEL filled in and needs no call permission;
        // if no app handles it, a toast is shown instead.
        unifycustomtel.setOnClickListener(v -> {
            try {
                Intent intent2 = new Intent(Intent.ACTION_DIAL, Uri.parse(StringUtil.TEL));
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent2);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), "未找到拨打电话程序", Toast.LENGTH_SHORT).show();
            }
        });
        // Returns at once; the dialog and the index request follow about 800 ms later in
        // onPostExecute.
        new FinishRefreshStart().execute();
//        折线图
        mLineChart = (LineChart) rootView.findViewById(R.id.spread_line_chart);
        fLineChart = (LineChart) rootView.findViewById(R.id.spread_line_chart01);
        radioenquiry = (RadioButton) rootView.findViewById(R.id.radioenquiry);
        radiovisit = (RadioButton) rootView.findViewById(R.id.radiovisit);
//        选择咨询还是访问
        RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.chartradiogroup);
        // Both checks run on every change, so the checked button gets the green style and the
        // other is reset. The enquiry branch shows mLineChart and its date panel, redraws it from
        // the inquiry arrays with green colors, and copies the report dates into both sets of date
        // views. The visit branch shows fLineChart and redraws it from the traffic arrays.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == radioenquiry.getId()) {
                radioenquiry.setTextColor(getResources().getColor(R.color.mainlinecolor));
                radioenquiry.setBackgroundResource(R.drawable.layoutbottombordergreen01);//改变背景
                mLineChart.setVisibility(View.VISIBLE);
                fLineChart.setVisibility(View.GONE);
                visitlayoutmage.setVisibility(View.GONE);
                enquriylayoutmage.setVisibility(View.VISIBLE);
                if (inquriykey != null) {
                    if (inquiryvalue != null) {
                        LineData lineData = ChartUtil.getLineDataForStringX(inquriykey, inquiryvalue, StringUtil.INQUIRY, getResources().getColor(R.color.chartgreencolor)
                                , getResources().getColor(R.color.mainlinecolor), getResources().getColor(R.color.mainlinecolor), getResources().getColor(R.color.mainlinecolor));
                        ChartUtil.showLineChart(mLineChart, lineData, -1, "");
                    }
                }
                // Example: a start time of the form YYYY-MM-DD splits into [YYYY, MM, DD]. The end
                // time is split the same way, so it must also be non-null with three parts
                // whenever a start time is set.
                if (!TextUtils.isEmpty(trafficstarttime)) {
                    String[] tstart = trafficstarttime.split("-");
                    String[] tend = trafficendtime.split("-");
                    startyear.setText(tstart[0]);
                    startyearenquriy.setText(tstart[0]);
                    startmonth.setText(tstart[1]);
                    startmonthenquriy.setText(tstart[1]);
                    startday.setText(tstart[2]);
                    startdayenquriy.setText(tstart[2]);
                    endyear.setText(tend[0]);
                    endyearenquriy.setText(tend[0]);
                    endmonth.setText(tend[1]);
                    endmonthenquriy.setText(tend[1]);
                    endday.setText(tend[2]);
                    enddayenquriy.setText(tend[2]);
                }
            } else {
                radioenquiry.setTextColor(getResources().getColor(R.color.textblack));
                radioenquiry.setBackgroundResource(R.drawable.layoutbottomborder);
            }
            if (checkedId == radiovisit.getId()) {
                radiovisit.setTextColor(getResources().getColor(R.color.mainlinecolor));
                radiovisit.setBackgroundResource(R.drawable.layoutbottombordergreen01);//改变背景
                mLineChart.setVisibility(View.GONE);
                fLineChart.setVisibility(View.VISIBLE);
                visitlayoutmage.setVisibility(View.VISIBLE);
                enquriylayoutmage.setVisibility(View.GONE);
                if (traffickey != null) {
                    if (trafficvalue != null) {
                        LineData lineData01 = ChartUtil.getLineDataForStringX(traffickey, trafficvalue, StringUtil.VISIT, getResources().getColor(R.color.chartgreencolor)
                                , getResources().getColor(R.color.mainlinecolor), getResources().getColor(R.color.mainlinecolor), getResources().getColor(R.color.mainlinecolor));
                        ChartUtil.showLineChart(fLineChart, lineData01, -1, "");
                    }
                }
            } else {
                radiovisit.setTextColor(getResources().getColor(R.color.textblack));
                radiovisit.setBackgroundResource(R.drawable.layoutbottomborder);
            }
        });
        /*point view*/
        LinearLayout pointLayout = rootView.findViewById(R.id.point_layout);
        // The point section is made visible only when the cached company type equals the fixed
        // string; otherwise it keeps the visibility set in the layout.
        if (CustomApplication.cache.getAsString(StringUtil.COMPANY_TYPE).equals("买家易")) {
            pointLayout.setVisibility(View.VISIBLE);
        }

        usePointsChart = rootView.findViewById(R.id.point_line_chart);
        buyPointsBt = rootView.findViewById(R.id.buy_point_bt);
        pointDetail = rootView.findViewById(R.id.sum_tv);
        dateTv = rootView.findViewById(R.id.date_tv);
        buyPointsBt.setOnClickListener(v -> startActivity(new Intent(getActivity(), BalanceActivity.class)));
        ImageView isPhoneIV = rootView.findViewById(R.id.ifphone);
        // The cached canipphone value selects the screen: "0" opens ChangePhoneActivity with the
        // phone extra, "1" opens VoipActiveActivity, "2" opens IpdialActivity, and any other value
        // does nothing. The first check is a separate if, but the values are exclusive, so only
        // one screen opens.
        isPhoneIV.setOnClickListener(v -> {
            String canipphone = SharePreferencesUtil.getInstance().getStringValue(StringUtil.canipphone);
            if ("0".equals(canipphone)) {
                startActivity(new Intent(getActivity(), ChangePhoneActivity.class).putExtra("phone", "未设置"));
            }
            if ("1".equals(canipphone))
                startActivity(new Intent(getActivity(), VoipActiveActivity.class));
            else if ("2".equals(canipphone))
                startActivity(new Intent(getActivity(), IpdialActivity.class));
        });

        // Five labels and five progress bars, filled in pairs by getYunyingInfo in the order view,
        // reply, purchase, mail reply and tag rate.
        yunying1 = rootView.findViewById(R.id.shangji_info);
        yunying2 = rootView.findViewById(R.id.shangji2_info);
        yunying3 = rootView.findViewById(R.id.shangji3_info);
        yunying4 = rootView.findViewById(R.id.shangji4_info);
        yunying5 = rootView.findViewById(R.id.shangji5_info);
        progressBar1 = rootView.findViewById(R.id.shangji_progress);
        progressBar2 = rootView.findViewById(R.id.shangji2_progress);
        progressBar3 = rootView.findViewById(R.id.shangji3_progress);
        progressBar4 = rootView.findViewById(R.id.shangji4_progress);
        progressBar5 = rootView.findViewById(R.id.shangji5_progress);

        return rootView;
    }

    /* 请求存储和相机权限，已授权则打开对应页面 */
    private void toPermission(int requestcode) {
        String[] PERMISSIONS_STORAGE = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA"};
        String[] PERMISSIONS_MEDIA = {"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_AUDIO", "android.permission.CAMERA"};
        // Android 6 to 12 checks write storage, read storage and camera. Android 13 and later
        // checks media images, media audio and camera. Below Android 6 nothing is checked, since
        // runtime permissions do not exist there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < 33) {
            int storage_permissions = ContextCompat.checkSelfPermission(getActivity(),
                    "android.permission.WRITE_EXTERNAL_STORAGE");
            int storage_permissions_read = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
            int storage_permissions_camera = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);

            // A result of 0 is PackageManager.PERMISSION_GRANTED. If any of the three is missing,
            // the whole set is requested and the method returns, so the page opens only on a later
            // call that finds all three granted.
            if (storage_permissions != 0 || storage_permissions_read != 0 || storage_permissions_camera != 0) {
                //没有权限，向用户请求权限
                PermissionUtil.requestPermissions(getActivity(), requestcode, PERMISSIONS_STORAGE);
                return;
            }
        } else if (Build.VERSION.SDK_INT >= 33) {
            int storage_permissions_read01 = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_AUDIO);
            int storage_permissions_read02 = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_IMAGES);
            int storage_permissions_camera = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
            if (storage_permissions_read01 != 0 || storage_permissions_read02 != 0 || storage_permissions_camera != 0) {
                //没有权限，向用户请求权限
                PermissionUtil.requestPermissions(getActivity(), requestcode, PERMISSIONS_MEDIA);
                return;
            }
        }
        // Request codes map to pages: 1 is PictrueActivity, 2 is LocalPictrueCenterActivity and 3
        // is ApplicationPictrueActivity.
        if (requestcode == 1)
            startActivity(new Intent(getActivity(), PictrueActivity.class));
        else if (requestcode == 2)
            startActivity(new Intent(getActivity(), LocalPictrueCenterActivity.class));
        else if (requestcode == 3)
            startActivity(new Intent(getActivity(), ApplicationPictrueActivity.class));
    }

    /**
     * Registers the cached ALIASUID as the JPush alias. doObjectPage writes that value to the
     * cache just before calling here. The method returns early when the activity is gone. Both
     * push channel branches register the same alias and log the callback, where code 0 means
     * success. The other-channel branch also adds a local notification built with default fields,
     * and any other channel value does nothing.
     */
    private void setAlias() {
        Activity ac = getActivity();
        if (ac == null || ac.isFinishing() || ac.isDestroyed()) {
            LogUtil.e("JPush", "-------Set alias error, activity is null------");
            return;
        }
        String joinUid = ParentActivity.cache.getAsString("ALIASUID");
        LogUtil.e("JPush", joinUid);
        if (StringUtil.PUSH_CHANNEL_XIAOMI == StringUtil.getPushChannel()) {
            LogUtil.e("JPush", "-------xiaomi set alias------");
            JPushInterface.setAlias(getActivity(), joinUid, new TagAliasCallback() {
                @Override
                public void gotResult(int i, String s, Set<String> set) {
                    LogUtil.e("JPush  i", i + "");
                    if (i == 0) {
                        LogUtil.e("JPush", "setAliaSuccess");
                    } else {
                        LogUtil.e("JPush", "setAliafaild" + i + s);
                    }

                }
            });
        } else if (StringUtil.PUSH_CHANNEL_OTHER == StringUtil.getPushChannel()) {
            LogUtil.e("JPush", "22222222277777");

            JPushInterface.setAlias(getActivity(), joinUid, new TagAliasCallback() {
                @Override
                public void gotResult(int i, String s, Set<String> set) {
                    LogUtil.e("JPush  i", i + "");
                    if (i == 0) {
                        LogUtil.e("JPush", "setAliaSuccess");
                    } else {
                        LogUtil.e("JPush", "setAliafaild" + i + s);
                    }
                }
            });
            JPushLocalNotification jPushLocalNotification = new JPushLocalNotification();
            JPushInterface.addLocalNotification(getActivity(), jPushLocalNotification);
        }

    }


    /**
     * 请求运营情况
     *
     * @param start_time
     * @param end_time
     */
    private void getYunyingInfo(String start_time, String end_time) {
        // Token, start and end times are appended as query parameters in that order.
        String url = StringUtil.YUNYING_INFO + "&token=" + ParentActivity.cache.getAsString(ParentActivity.USERTOKEN)
                + "&start_time=" + start_time + "&end_time="
                + end_time;
        MyJsonObjectRequest requestd = new MyJsonObjectRequest(
                url,
                response -> {
                    try {
                        // All five rates are read with getInt before any view changes, so a
                        // missing or non-integer key throws and leaves every bar and label
                        // untouched. Example: view_rate 42 sets progressBar1 to 42 and yunying1 to
                        // "42%".
                        if (response.getInt("result") == 0) {
                            JSONObject data = response.getJSONObject("data");
                            int view_rate = data.getInt("view_rate");
                            int reply_rate = data.getInt("reply_rate");
                            int purchase_rate = data.getInt("purchase_rate");
                            int mail_reply_rate = data.getInt("mail_reply_rate");
                            int tag_rate = data.getInt("tag_rate");

                            progressBar1.setProgress(view_rate);
                            progressBar2.setProgress(reply_rate);
                            progressBar3.setProgress(purchase_rate);
                            progressBar4.setProgress(mail_reply_rate);
                            progressBar5.setProgress(tag_rate);

                            yunying1.setText(view_rate + "%");
                            yunying2.setText(reply_rate + "%");
                            yunying3.setText(purchase_rate + "%");
                            yunying4.setText(mail_reply_rate + "%");
                            yunying5.setText(tag_rate + "%");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }, error -> {
        });
        // Shares the picture request tag, so onDestroy cancels this request along with the
        // picture-count requests.
        requestd.setTag("jsonObjectRequestpictrue");
        requestQueue.add(requestd);
    }

    /**
     * Highlight style for the enquiry tile: green border and white text. changeEnquiryToWhite
     * restores the dark border and the orange, black and gray text, and each tile click applies
     * one Green method and two White methods.
     */
    private void changeEnquiryToGreen() {
        enquirylayout.setBackground(layoutbordergreen);
        unreadtextview.setTextColor(getResources().getColor(R.color.white));
        unreadtext.setTextColor(getResources().getColor(R.color.white));
        todaytextview.setTextColor(getResources().getColor(R.color.white));
        todaytext01.setTextColor(getResources().getColor(R.color.white));
        todaytext02.setTextColor(getResources().getColor(R.color.white));
        totaltextview.setTextColor(getResources().getColor(R.color.white));
        totaltext01.setTextColor(getResources().getColor(R.color.white));
        totaltext02.setTextColor(getResources().getColor(R.color.white));
    }

    private void changeEnquiryToWhite() {
        enquirylayout.setBackground(layoutdarkborder);
        unreadtextview.setTextColor(getResources().getColor(R.color.textorange));
        unreadtext.setTextColor(getResources().getColor(R.color.textblack));
        todaytextview.setTextColor(getResources().getColor(R.color.textorange));
        todaytext01.setTextColor(getResources().getColor(R.color.textgray));
        todaytext02.setTextColor(getResources().getColor(R.color.textgray));
        totaltextview.setTextColor(getResources().getColor(R.color.textorange));
        totaltext01.setTextColor(getResources().getColor(R.color.textgray));
        totaltext02.setTextColor(getResources().getColor(R.color.textgray));
    }

    /**
     * Same highlight for the visit tile's counters; the week view yesterday000textview is not
     * recolored.
     */
    private void changeVisitToGreen() {
        visitlayout.setBackground(layoutbordergreen);
        yesterday00textview.setTextColor(getResources().getColor(R.color.white));
        yesterday00text.setTextColor(getResources().getColor(R.color.white));
        yesterday01textview.setTextColor(getResources().getColor(R.color.white));
        yesterday01text01.setTextColor(getResources().getColor(R.color.white));
        yesterday01text02.setTextColor(getResources().getColor(R.color.white));
        totalvisittextview.setTextColor(getResources().getColor(R.color.white));
        totalvisittext01.setTextColor(getResources().getColor(R.color.white));
        totalvisittext02.setTextColor(getResources().getColor(R.color.white));
    }

    private void changeVisitToWhite() {
        visitlayout.setBackground(layoutdarkborder);
        yesterday00textview.setTextColor(getResources().getColor(R.color.textorange));
        yesterday00text.setTextColor(getResources().getColor(R.color.textblack));
        yesterday01textview.setTextColor(getResources().getColor(R.color.textorange));
        yesterday01text01.setTextColor(getResources().getColor(R.color.textgray));
        yesterday01text02.setTextColor(getResources().getColor(R.color.textgray));
        totalvisittextview.setTextColor(getResources().getColor(R.color.textorange));
        totalvisittext01.setTextColor(getResources().getColor(R.color.textgray));
        totalvisittext02.setTextColor(getResources().getColor(R.color.textgray));
    }

    /**
     * The operation tile has only a border and one label to recolor.
     */
    private void changeOptionToGreen() {
        im.setBackground(layoutbordergreen);
        optiontext.setTextColor(getResources().getColor(R.color.white));
    }

    private void changeOptionToWhite() {
        im.setBackground(layoutdarkborder);
        optiontext.setTextColor(getResources().getColor(R.color.textblack));
    }

    /**
     * Sleeps 800 ms on a background thread, then onPostExecute runs on the main thread and sends
     * the requests. An interrupt only ends the wait early.
     */
    private class FinishRefreshStart extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Thread.sleep(800);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The dialog is shown only while the activity is alive, and it is dismissed in either
            // index callback.
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (dialog != null) {
                    dialog.show();
                }
            }

            LogUtil.i(TAG, StringUtil.PICTURE_LIST_URL);

            MyJsonObjectRequest requestd = new MyJsonObjectRequest(
                    StringUtil.PICTURE_LIST_URL + "&token=" + ParentActivity.cache.getAsString(ParentActivity.USERTOKEN),
                    response -> {
                        if (response.has("data")) {
                            JSONObject data = null;
                            try {
                                data = response.getJSONObject("data");
                                if (data.has("total")) {
                                    ptotalnum.setText(data.getString("total"));
                                }
                                if (data.has("total_unused")) {
                                    pquotenum.setText(data.getString("total_unused"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, error -> {
            });
            requestd.setTag("jsonObjectRequestpictrue");
            requestQueue.add(requestd);


            // The response is cached under MAINPAGEOBJECT before parsing, so the error path can
            // redraw the last good page. Both callbacks return without touching the dialog or
            // views once the activity is gone.
            JsonObjectRequest = new MyJsonObjectRequest(
                    StringUtil.INDEXURL + "&token=" + ParentActivity.cache.getAsString(ParentActivity.USERTOKEN),
                    response -> {
                        Activity ac = getActivity();
                        if (ac == null || ac.isDestroyed() || ac.isFinishing())
                            return;
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                        ParentActivity.cache.put("MAINPAGEOBJECT", response);
                        doObjectPage(response);
                    }, error -> {
                // On failure a centered toast is shown, then the last cached index response, if
                // any, is parsed again so the page keeps its previous data.
                Activity ac = getActivity();
                if (ac == null || ac.isDestroyed() || ac.isFinishing())
                    return;
                if (ac != null && !getActivity().isFinishing()) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
                Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.WEBWARN00), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                if (ParentActivity.cache.getAsJSONObject("MAINPAGEOBJECT") != null) {
                    JSONObject resultJSONOject = ParentActivity.cache.getAsJSONObject("MAINPAGEOBJECT");
                    doObjectPage(resultJSONOject);
                }
            });
            JsonObjectRequest.setTag("Main");
            requestQueue.add(JsonObjectRequest);
        }
    }

    //    处理数据---
    private void doObjectPage(JSONObject resultJSONOject) {
        // Parses one index response into views, cache entries and fields, then always rebuilds the
        // team list. Any exception lands in the outer catch, which skips every step after the
        // failing one, including the team list height.
        try {
            Activity ac = getActivity();
            if (ac == null || ac.isDestroyed() || ac.isFinishing())
                return;
            // Each team entry is a HashMap with a single key, manager, service or business, mapped
            // to that person's JSON object. When result is not 0 the list stays empty and the team
            // adapter is still replaced, which clears the rows.
            List teamlist = new ArrayList();
            boolean hasUnreadRecord = false;
            if (resultJSONOject.getInt("result") == 0) {
                if (resultJSONOject.has("data")) {
                    // Each nested value is turned into a string and parsed again. A nested object
                    // and a string holding the same JSON both end up as a JSONObject.
                    JSONObject data = new JSONObject(resultJSONOject.get("data").toString());
                    if (data.has("user")) {
                        JSONObject user = new JSONObject(data.get("user").toString());
                        ParentActivity.cache.put("USERINFO", user);
                        // The uid is cached before setAlias runs because setAlias reads ALIASUID
                        // from the cache, not from this object.
                        ParentActivity.cache.put("ALIASUID", user.get("uid").toString());
                        setAlias();
                        ParentActivity.cache.put("WEBIM", user.get("webim").toString());
                    }
                    if (data.has("company")) {
                        companyObject = new JSONObject(data.get("company").toString());
                        ParentActivity.cache.put("COMPANYINFO", companyObject);
                        if (companyObject.has("domain")) {
                            companydomaintextview.setText(companyObject.getString("domain"));
                            ParentActivity.cache.put("COMPANYDOMAIN", companyObject.getString("domain"));
                        }
                        if (companyObject.has("mobile_url")) {
                            ParentActivity.cache.put("MOBILEURL", companyObject.get("mobile_url").toString());
                            // Exceptions from the tap, such as a missing domain key, are caught
                            // and printed, so the tap then does nothing.
                            logoLinearLayout.setOnClickListener(v -> {
                                try {
                                    Intent intent2 = new Intent(getActivity(), WebActivity.class);
                                    intent2.putExtra("URL", companyObject.get("mobile_url").toString());
                                    intent2.putExtra("COMPANYDOMAIN", companyObject.getString("domain"));
                                    startActivity(intent2);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                        }
                        if (companyObject.has("logo_url")) {
                            ParentActivity.cache.put("LOGOURL", companyObject.get("logo_url").toString());
                            // The cache passed to ImageLoader never returns or keeps a bitmap, so
                            // each setImageUrl call goes through the request queue.
                            ImageLoader mImageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
                                @Override
                                public Bitmap getBitmap(String url) {
                                    return null;
                                }

                                @Override
                                public void putBitmap(String url, Bitmap bitmap) {

                                }
                            });
                            networkImageView.setImageUrl(companyObject.get("logo_url").toString(), mImageLoader);
                        }
                    }
                    // Summary counts are shown as the server's strings and copied into cache keys
                    // for other screens. Inquiry week goes to enquiryweektextview; traffic week
                    // fills both the visit tile and yesterday000textview.
                    if (data.has("summary")) {
                        JSONObject summary = new JSONObject(data.get("summary").toString());
                        if (summary.has("inquiry_summary")) {
                            JSONObject inquiry_summary = new JSONObject(summary.get("inquiry_summary").toString());
                            if (inquiry_summary.has("unread")) {
                                unreadtextview.setText(inquiry_summary.getString("unread"));
                                ParentActivity.cache.put("INQUIRYUNREAD", inquiry_summary.getString("unread"));
                            }
                            if (inquiry_summary.has("today")) {
                                todaytextview.setText(inquiry_summary.getString("today"));
                                ParentActivity.cache.put("INQUIRYTODAY", inquiry_summary.getString("today"));
                            }
                            if (inquiry_summary.has("total")) {
                                totaltextview.setText(inquiry_summary.getString("total"));
                                ParentActivity.cache.put("INQUIRYTOTAL", inquiry_summary.getString("total"));
                            }
                            if (inquiry_summary.has("week")) {
                                enquiryweektextview.setText(inquiry_summary.getString("week"));
                                ParentActivity.cache.put("WEEK", inquiry_summary.get("week").toString());
                            }
                        }
                        if (summary.has("traffic_summary")) {
                            JSONObject traffic_summary = new JSONObject(summary.get("traffic_summary").toString());
                            if (traffic_summary.has("yesterday")) {
                                yesterday00textview.setText(traffic_summary.getString("yesterday"));
                            }
                            if (traffic_summary.has("week")) {
                                yesterday01textview.setText(traffic_summary.getString("week"));
                                yesterday000textview.setText(traffic_summary.getString("week"));
                                ParentActivity.cache.put("WEEKTRAFFIC", traffic_summary.getString("week"));
                            }
                            if (traffic_summary.has("total")) {
                                totalvisittextview.setText(traffic_summary.getString("total"));
                            }
                        }
                    }
                    if (data.has("report")) {
                        JSONObject report = new JSONObject(data.get("report").toString());
                        // getYunyingInfo is called whenever a report is present, with the current
                        // field values, which may come from an earlier response if this report
                        // omits a key.
                        if (report.has("trafficstarttime")) {
                            trafficstarttime = report.getString("trafficstarttime");
                        }
                        if (report.has("trafficendtime")) {
                            trafficendtime = report.getString("trafficendtime");
                        }
                        //请求运营情况
                        getYunyingInfo(trafficstarttime, trafficendtime);
                        if (report.has("inquiry") && new JSONObject(report.getString("inquiry")).length() > 0) {
                            String result = (new JSONObject(report.getString("inquiry"))).toString();
                            // These steps split the re-serialized object on commas and join it
                            // back, so rst ends up holding the same entries inside one pair of
                            // braces. Example: {"a":"1","b":"2"} splits into two entries and is
                            // joined as ,"a":"1","b":"2". Then substring(1) drops the leading
                            // comma. An empty object is skipped, since it would give one empty
                            // entry with no colon and reading its value would throw.
                            String[] keys = result.replace("}", "").replace("{", "").split(",");
                            String rst = "";
                            for (String key : keys) {
                                rst += "," + key;
                            }
                            rst = "{" + rst.substring(1) + "}";
                            // The rebuilt JSON goes to analyzeJsonToArray twice, producing the
                            // value array and the key array in the same order.
                            inquiryvalue = analyzeJsonToArray(rst, "value");
                            inquriykey = analyzeJsonToArray(rst, "key");
                        }
                        // Same steps as the inquiry block, filling the traffic arrays that drive
                        // the visit chart and the month and day fallback.
                        if (report.has("traffic") && new JSONObject(report.getString("traffic")).length() > 0) {
                            String result = (new JSONObject(report.getString("traffic"))).toString();
                            String[] keys = result.replace("}", "").replace("{", "").split(",");
                            String rst = "";
                            for (String key : keys) {
                                rst += "," + key;
                            }
                            rst = "{" + rst.substring(1) + "}";
                            trafficvalue = analyzeJsonToArray(rst, "value");
                            traffickey = analyzeJsonToArray(rst, "key");
                        }
                    }
                    // The team section shows only when service is present, non-empty and not the
                    // text "null", which is what getString returns for a JSON null. The rows keep
                    // the order manager, service, business.
                    if (data.has("service") && !TextUtils.isEmpty(data.getString("service")) && !data.getString("service").equals("null")) {
                        myteamLayout.setVisibility(View.VISIBLE);
                        JSONObject service = data.getJSONObject("service");
                        if (service.has("manager")) {
                            HashMap mapmanager = new HashMap<String, JSONObject>();
                            mapmanager.put("manager", new JSONObject(service.get("manager").toString()));
                            teamlist.add(mapmanager);
                        }
                        if (service.has("service")) {
                            HashMap mapmanager = new HashMap<String, JSONObject>();
                            mapmanager.put("service", new JSONObject(service.get("service").toString()));
                            teamlist.add(mapmanager);
                        }
                        if (service.has("business")) {
                            HashMap mapmanager = new HashMap<String, JSONObject>();
                            mapmanager.put("business", new JSONObject(service.get("business").toString()));
                            teamlist.add(mapmanager);
                        }
                    } else {
                        myteamLayout.setVisibility(View.GONE);
                    }
                    // Point consumption goes through the same rebuild and split, so
                    // pointconsumeKey and pointconsumeValue are parallel arrays.
                    if (data.has("pointconsume") && new JSONObject(data.getString("pointconsume")).length() > 0) {
                        String result = (new JSONObject(data.getString("pointconsume"))).toString();
                        String[] keys = result.replace("}", "").replace("{", "").split(",");
                        String rst = "";
                        for (String key : keys) {
                            rst += "," + key;
                        }
                        rst = "{" + rst.substring(1) + "}";
                        pointconsumeValue = analyzeJsonToArray(rst, "value");
                        pointconsumeKey = analyzeJsonToArray(rst, "key");
                    }

                    if (data.has("consumesumpoints")) {
                        consumesumpoints = data.get("consumesumpoints").toString();
                    }
                    if (data.has("message")) {
                        noticeArray = data.getJSONArray("message");
                        LogUtil.i(TAG, noticeArray.length() + "..");
                        //消息内容
                        if (noticeAdapter == null) {
                            noticeAdapter = new NoticeAdapter();
                            noticeListView.setAdapter(noticeAdapter);
                        } else {
                            noticeAdapter.notifyDataSetChanged();
                        }
                        if (noticeArray != null && noticeArray.length() > 0) {
                            noticeLayout.setVisibility(View.VISIBLE);
                            // Each row is given 39 dp plus 1 px. Example: at density 2, 39 dp is
                            // 78 px, so five notices give (78 + 1) × 5 = 395 px.
                            int itemH = DensityUtil.dip2px(getActivity(), 39);
                            ViewGroup.LayoutParams paramsL = noticeListView.getLayoutParams();
                            paramsL.height = (itemH + 1) * noticeArray.length();
                            LogUtil.i(TAG, paramsL.height + "..");
                            noticeListView.setLayoutParams(paramsL);
                        } else {
                            noticeLayout.setVisibility(View.GONE);
                        }
                    } else {
                        noticeLayout.setVisibility(View.GONE);
                    }
                    if (data.has("message_type")) {
                        JSONArray array = data.getJSONArray("message_type");
                        if (array != null && array.length() > 0) {
                            // typeList is rebuilt only for a non-empty array. Each entry needs a
                            // string name and an int type, or the exception aborts the rest of
                            // this method.
                            typeList = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                NoticeTypeModel noticeTypeModel = new NoticeTypeModel();
                                noticeTypeModel.setName(object.getString("name"));
                                noticeTypeModel.setType(object.getInt("type"));
                                typeList.add(noticeTypeModel);
                            }
                        }
                    }

                    if (data.has("visit_un_confirm")) {
                        try {
                            // optInt falls back to -1, so a missing or non-numeric value leaves
                            // hasUnreadRecord false; only a count above 0 turns on the unread mark
                            // in the team adapter.
                            int cnt = data.optInt("visit_un_confirm", -1);
                            hasUnreadRecord = cnt > 0;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The visit chart is redrawn after every successful parse in orange, while the
                // radio listener redraws it in green.
                LineData lineData01 = ChartUtil.getLineDataForStringX(traffickey, trafficvalue, StringUtil.VISIT, getResources().getColor(R.color.chartorangecolor)
                        , getResources().getColor(R.color.enquiry_selected), getResources().getColor(R.color.enquiry_selected), getResources().getColor(R.color.enquiry_selected));
                ChartUtil.showLineChart(fLineChart, lineData01, -1, "");
                //将日期更换成时间，并显示
                if (traffickey != null) {
                    if (!TextUtils.isEmpty(trafficstarttime)) {
                        String[] tstart = trafficstarttime.split("-");
                        String[] tend = trafficendtime.split("-");
                        startyear.setText(tstart[0]);
                        startyearenquriy.setText(tstart[0]);
                        startmonth.setText(tstart[1]);
                        startmonthenquriy.setText(tstart[1]);
                        startday.setText(tstart[2]);
                        startdayenquriy.setText(tstart[2]);
                        endyear.setText(tend[0]);
                        endyearenquriy.setText(tend[0]);
                        endmonth.setText(tend[1]);
                        endmonthenquriy.setText(tend[1]);
                        endday.setText(tend[2]);
                        enddayenquriy.setText(tend[2]);
                    } else {
                        // Traffic keys are split on "-" with index 0 read as month and index 1 as
                        // day, so a key of the form MM-DD gives month MM and day DD.
                        String startmonths = traffickey[0].split("-")[0];
                        String startdays = traffickey[0].split("-")[1];
                        startmonth.setText(startmonths);
                        startday.setText(startdays);
                        String endmonths = traffickey[traffickey.length - 1].split("-")[0];
                        String enddays = traffickey[traffickey.length - 1].split("-")[1];
                        endmonth.setText(endmonths);
                        endday.setText(enddays);
                    }
                }

                // The point chart needs both arrays. Its date label reuses the report period with
                // dashes turned into dots and the two ends joined by "-", so YYYY-MM-DD to
                // YYYY-MM-DD becomes YYYY.MM.DD-YYYY.MM.DD.
                if (pointconsumeKey != null && pointconsumeValue != null) {
                    LineData lineData02 = ChartUtil.getLineDataForStringX(pointconsumeKey, pointconsumeValue, StringUtil.VISIT, getResources().getColor(R.color.chartorangecolor)
                            , getResources().getColor(R.color.enquiry_selected), getResources().getColor(R.color.enquiry_selected), getResources().getColor(R.color.enquiry_selected));
                    ChartUtil.showLineChart(usePointsChart, lineData02, -1, "");
                    String startmonths = pointconsumeKey[0].split("-")[0];
                    String startdays = pointconsumeKey[0].split("-")[1];
                    String endmonths = pointconsumeKey[pointconsumeKey.length - 1].split("-")[0];
                    String enddays = pointconsumeKey[pointconsumeKey.length - 1].split("-")[1];
                    if (!TextUtils.isEmpty(trafficstarttime)) {
                        dateTv.setText(trafficstarttime.replaceAll("-", ".") + "-" + trafficendtime.replaceAll("-", "."));
                    }
                }
                // consumesumpoints keeps its last value across responses, since it is only
                // assigned when the key is present.
                pointDetail.setText(consumesumpoints);
            }
            // A new adapter is built on every parse, with the record entry enabled and the unread
            // flag from visit_un_confirm.
            TeamListBaseAdapter teamListBaseAdapter = new TeamListBaseAdapter(getActivity(), teamlist);
            teamListBaseAdapter.showRecord = true;
            teamListBaseAdapter.hasUnreadRecord = hasUnreadRecord;
            teamlistview.setAdapter(teamListBaseAdapter);
            // Each row is measured without constraints and the heights are summed, plus one
            // divider between each pair of rows. Example: three rows of 60 px with a 2 px divider
            // give 180 + 2 × 2 = 184 px.
            int totalHeight = 0;
            for (int i = 0, len = teamListBaseAdapter.getCount(); i < len; i++) {
                View listItem = teamListBaseAdapter.getView(i, null, teamlistview);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = teamlistview.getLayoutParams();
            params.height = totalHeight + (teamlistview.getDividerHeight() * Math.max(0, teamListBaseAdapter.getCount() - 1));
            teamlistview.setLayoutParams(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Strips braces and quotes, splits on commas into entries, then splits each entry on ":" and
     * keeps part 0 for "key" or part 1 for "value". Example: {"x":"5","y":"7"} becomes entries x:5
     * and y:7, giving keys [x, y] and values [5, 7].
     */
    private String[] analyzeJsonToArray(String strJson, String type) {
        String[] keys = strJson.replace("}", "").replace("{", "").replace("\"", "").split(",");
        switch (type) {
            case "key":
                String[] key = new String[keys.length];
                for (int i = 0; i < keys.length; i++) {
                    key[i] = keys[i].split(":")[0];
                }
                return key;
            case "value":
                String[] value = new String[keys.length];
                for (int i = 0; i < keys.length; i++) {
                    // Every entry must contain a colon, or reading index 1 throws
                    // ArrayIndexOutOfBoundsException.
                    value[i] = keys[i].split(":")[1];
                }
                return value;
        }
        // Any type other than "key" or "value" returns null.
        return null;
    }

    //    团队
    private class TeamListBaseAdapter extends BaseAdapter {
        /**
         * Adapts the team list of single-key maps into rows with role, name, email and contact
         * icons. doObjectPage sets showRecord and hasUnreadRecord right after construction, and
         * onActivityResult updates hasUnreadRecord later.
         */
        Context context;
        List list;
        LayoutInflater inflater;
        ViewHolder vh;
        public boolean showRecord = false;
        public boolean hasUnreadRecord = false;

        public TeamListBaseAdapter(Context context, List list) {
            this.context = context;
            this.list = list;
            this.inflater = getActivity().getLayoutInflater();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        Drawable emailpic = null;
        Drawable phonepic = null;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The holder is taken from a recycled view's tag or created with a new inflated row,
            // and the row's visibility for the record entry is set from showRecord only at
            // inflation.
            vh = null;
            emailpic = ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.email);
            phonepic = ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.phone);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_myteam_listview, null);//自定义的ListView布局
                vh = new ViewHolder();
                vh.myteamername = (TextView) convertView.findViewById(R.id.myteamername);
                vh.myteamerrole = (TextView) convertView.findViewById(R.id.myteamerrole);
                vh.myteameremail = (TextView) convertView.findViewById(R.id.myteameremail);
                vh.myteameremailImage = (ImageView) convertView.findViewById(R.id.myteamer_email_image);
                vh.myteamerphoneImage = (ImageView) convertView.findViewById(R.id.myteamer_phone_image);
                vh.recordRoot = convertView.findViewById(R.id.record_entry_root);
                vh.recordUnread = convertView.findViewById(R.id.record_entry_unread);
                vh.recordRoot.setVisibility(showRecord ? View.VISIBLE : View.GONE);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            JSONObject value;
            try {
                // The loop keeps the last key of the map's key set. doObjectPage puts exactly one
                // key in each map, so that key is the row's role.
                HashMap mapTemp = (HashMap) list.get(position);
                Set<String> set = mapTemp.keySet();
                String key = "";
                Iterator iterator = set.iterator();
                while (iterator.hasNext()) {
                    key = iterator.next().toString();
                }
                if ("manager".equals(key)) {
                    vh.myteamerrole.setText(getResources().getString(R.string.MANAGER));
                }
                if ("service".equals(key)) {
                    vh.myteamerrole.setText(getResources().getString(R.string.SERVICE));
                }
                if ("business".equals(key)) {
                    vh.myteamerrole.setText(getResources().getString(R.string.BUSINESS));
                }
                value = (JSONObject) mapTemp.get(key);
                vh.myteamername.setText(value.get("name").toString());
                vh.myteameremail.setText("(" + value.get("email").toString() + ")");
                String email = value.get("email").toString();
                // The email listener, the phone icon and the phone listener are all set up inside
                // this check, so a row with an empty email gets none of them.
                if (!"".equals(email) && email != null) {
                    vh.myteameremailImage.setOnClickListener(v -> {
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:" + email));
                        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.EMAILTITLE));//邮件标题
                        intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.EMAILCONTENT));//邮件内容
                        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.EMAILAPPWARN), Toast.LENGTH_SHORT).show();
                        }
                    });
                    String telNumber = value.get("telephone").toString();
                    // An empty telephone or the text "null" counts as no number and switches to
                    // the icon variant for no number.
                    if (!TextUtils.isEmpty(telNumber) && !"null".equals(telNumber)) {
                        vh.myteamerphoneImage.setImageResource(R.drawable.myuser_phone);
                    } else {
                        vh.myteamerphoneImage.setImageResource(R.drawable.myuser_phone_none);
                    }
                    vh.myteamerphoneImage.setOnClickListener(v -> {
                        try {
                            if (!TextUtils.isEmpty(telNumber) && !"null".equals(telNumber)) {
                                // Without CALL_PHONE, the permission is requested, a toast asks
                                // the user to allow calls, and the tap ends; a later tap after the
                                // grant shows the confirm dialog.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getActivity(),
                                        Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 1);
                                    Toast.makeText(getActivity(), "请在设置中开启该应用拨打电话的权限", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                new AlertDialog.Builder(getActivity()).setTitle("确认拨打该号码？").setMessage(telNumber)
                                        .setNegativeButton(R.string.activity_dialog_buttonquit, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .setPositiveButton(R.string.activity_dialog_buttonsubmit, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The permission is checked again on confirm before
                                                // ACTION_CALL, which places the call directly,
                                                // unlike the ACTION_DIAL used for the service
                                                // number.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getActivity(),
                                                        Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                                    Toast.makeText(getActivity(), "请在设置中开启该应用拨打电话的权限",
                                                            Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telNumber));
                                                    startActivity(intent);
                                                }
                                            }
                                        }).show();
                            } else {
                                Toast.makeText(getActivity(), "该用户暂未设置手机号码", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
                // Only the manager row gets the record entry. It opens RecordListActivity with
                // request code 1002, which onActivityResult matches to update the unread mark.
                if (showRecord && "manager".equals(key)) {
                    vh.recordRoot.setOnClickListener(v -> {
                        startActivityForResult(new Intent(v.getContext(), RecordListActivity.class), 1002);
                    });
                    if (hasUnreadRecord) {
                        vh.recordUnread.setVisibility(View.VISIBLE);
                    } else {
                        vh.recordUnread.setVisibility(View.GONE);
                    }
                } else {
                    vh.recordRoot.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

    }


    /**
     * Binds noticeArray to rows showing each notice's subject, and opens NoticeInfoActivity on
     * tap.
     */
    class NoticeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (noticeArray == null || noticeArray.length() == 0) {
                return 0;
            } else {
                return noticeArray.length();
            }
        }

        @Override
        public Object getItem(int position) {
            // getItem returns the position itself, not the notice JSON.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                // The shared ViewHolder is reused here: teameremail holds the title view and
                // teamername the separator line.
                convertView = getActivity().getLayoutInflater().inflate(R.layout.main_noticelist_item, null);
                viewHolder = new ViewHolder();
                viewHolder.teameremail = (TextView) convertView.findViewById(R.id.noticelist_item_title);
                viewHolder.teamername = (TextView) convertView.findViewById(R.id.noticelist_item_line);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            try {
                JSONObject jsonObject = (JSONObject) noticeArray.get(position);
                int id = jsonObject.getInt("id");
                int type = jsonObject.getInt("type");
                viewHolder.teameremail.setText(jsonObject.getString("subject"));
                // The separator line is hidden on the last row only.
                if (position == noticeArray.length() - 1) {
                    viewHolder.teamername.setVisibility(View.GONE);
                } else {
                    viewHolder.teamername.setVisibility(View.VISIBLE);
                }

                // id and type are read when the row is bound. A tap looks up the first typeList
                // entry with a matching type and uses its name as the title, which stays null if
                // typeList is null or has no match.
                convertView.setOnClickListener(v -> {
                    String typeStr = null;
                    if (typeList != null) {
                        for (int j = 0; j < typeList.size(); j++) {
                            if (typeList.get(j).getType() == type) {
                                typeStr = typeList.get(j).getName();
                                break;
                            }
                        }
                    }
                    NoticeModel model = new NoticeModel();
                    model.setId(id);
                    model.setTitle(typeStr);
                    Intent intent = new Intent(getActivity(), NoticeInfoActivity.class);
                    intent.putExtra("model", model);
                    startActivity(intent);
                });
            } catch (Exception e) {
                // On a parse error the row is returned unchanged, so a recycled row keeps its
                // previous subject and click listener.
                LogUtil.e(TAG, e.getMessage());
            }
            return convertView;
        }
    }

    //    团队
    private class ViewHolder {
        /**
         * One holder class serves both adapters; each sets only the fields its own layout has.
         */
        TextView myteamername, teameremail, teamername;
        TextView myteamerrole;
        ImageView myteamerphoneImage, myteameremailImage;
        TextView myteameremail;
        View recordRoot;//跳转录音list
        View recordUnread;//是否有未读
    }

    /*
     * 点击响应
     */
    @Override
    public void onClick(View view) {
        // Only the "more" view is routed here. typeList is passed as it is, so it may be null if
        // no message_type array has arrived yet.
        if (view.getId() == R.id.fragment_main_more) {
            Intent intent = new Intent(getActivity(), NoticeTypeActivity.class);
            intent.putExtra("typelist", typeList);
            startActivity(intent);
        }
    }

    /*
     * 销毁request
     */
    @Override
    public void onDestroy() {
        // Both tags cover the index, picture-count and operation requests.
        super.onDestroy();
        if (JsonObjectRequest != null) {
            requestQueue.cancelAll("Main");
            requestQueue.cancelAll("jsonObjectRequestpictrue");
        }
        // The dialog is dismissed and cleared only when it is showing.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        }

    }

    /**
     * View and data fields for the point section. The two arrays are parallel, built by
     * analyzeJsonToArray in doObjectPage, and consumesumpoints is the text for pointDetail.
     */
    private TextView dateTv;
    private Button buyPointsBt;
    private TextView pointDetail;
    private String[] pointconsumeValue;
    private String[] pointconsumeKey;
    private String consumesumpoints;

    /**
     * When the fragment becomes visible, the point balance is redrawn and both the picture-count
     * and the index request are sent again. Unlike the startup path, no loading dialog is shown
     * and the callbacks skip the activity check; doObjectPage does its own check.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            setPointView();
            MyJsonObjectRequest requestd = new MyJsonObjectRequest(
                    StringUtil.PICTURE_LIST_URL + "&token=" + ParentActivity.cache.getAsString(ParentActivity.USERTOKEN),
                    response -> {
                        if (response.has("data")) {
                            JSONObject data = null;
                            try {
                                data = response.getJSONObject("data");
                                if (data.has("total")) {
                                    ptotalnum.setText(data.getString("total"));
                                }
                                if (data.has("total_unused")) {
                                    pquotenum.setText(data.getString("total_unused"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, error -> {
            });
            requestd.setTag("jsonObjectRequestpictrue");
            requestQueue.add(requestd);
            JsonObjectRequest = new MyJsonObjectRequest(
                    StringUtil.INDEXURL + "&token=" + ParentActivity.cache.getAsString(ParentActivity.USERTOKEN),
                    response -> {
                        LogUtil.i(TAG, response.toString());
                        ParentActivity.cache.put("MAINPAGEOBJECT", response);
//                            处理数据---
                        doObjectPage(response);

                    }, error -> {
                Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.WEBWARN00), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                if (ParentActivity.cache.getAsJSONObject("MAINPAGEOBJECT") != null) {
                    JSONObject resultJSONOject = ParentActivity.cache.getAsJSONObject("MAINPAGEOBJECT");
                    doObjectPage(resultJSONOject);
                }
            });
            JsonObjectRequest.setTag("Main");
            requestQueue.add(JsonObjectRequest);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setPointView();
    }

    /**
     * Reads the stored balance, defaulting to -1. Values of 1000 and above are shown in units of
     * ten thousand; 800 to 999 and 0 to 799 are shown as plain numbers, the lower range in the
     * low_point color; a negative value hides the entry.
     */
    public void setPointView() {
        int point = preferences.getInt(StringUtil.SP_Point, -1);
        if (point >= 1000) {
            // Example: 12345 gives 1.2345, cut to four characters "1.23" and shown as "1.23万";
            // 1000 gives 0.1 and is shown as "0.1万".
            String p = String.valueOf((double) point / (double) 10000);
            String pf = p.length() > 4 ? p.substring(0, 4) : p;
            jifenText.setText(pf + "万");
            jifenText.setTextColor(getResources().getColor(R.color.textblack));
            jifenLayout.setVisibility(View.VISIBLE);
        } else if (point >= 800) {
            jifenText.setText(point + "");
            jifenText.setTextColor(getResources().getColor(R.color.textblack));
            jifenLayout.setVisibility(View.VISIBLE);
        } else if (point >= 0) {
            jifenText.setText(point + "");
            jifenText.setTextColor(getResources().getColor(R.color.low_point));
            jifenLayout.setVisibility(View.VISIBLE);
        } else {
            jifenLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 回调
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
        }
    }

    /**
     * Handles the record list result. The unreadCount extra defaults to 0, and a count above 0
     * turns the mark on. The current team adapter is updated in place and notified, so the rows
     * rebind without a new index request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode && 1002 == requestCode) {
            if (data != null) {
                int count = data.getIntExtra("unreadCount", 0);
                Log.e("test", "-----------count: " + count);
                if (teamlistview != null) {
                    if (teamlistview.getAdapter() instanceof TeamListBaseAdapter) {
                        TeamListBaseAdapter adp = (TeamListBaseAdapter) teamlistview.getAdapter();
                        adp.hasUnreadRecord = count > 0;
                        adp.notifyDataSetChanged();
                    }
                }

            }

        }
    }
}
