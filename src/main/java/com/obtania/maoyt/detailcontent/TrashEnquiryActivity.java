/*
 * Shows the trash list of inquiries and purchase intents, with pull-down reload, pull-up paging,
 * filters for responsible person, contact email and country, and a confirm or recover action on
 * each row. onCreate builds the views, draws any list cached under NEWINQUIRYLIST3, then calls
 * startQuery. startQuery, startQueryNoLoading and queryNextPage build their URLs from the same
 * filter fields and write the JSON they receive into inquirylist, userlist, tagList and
 * contryList. refreshData then turns inquirylist into PullBean rows through getData and redraws
 * MyAdapter, so rows are always rebuilt from inquirylist. Row actions and results from other
 * screens return through Volley callbacks and onActivityResult, which mostly end by calling
 * startQuery again.
 */
package com.obtania.maoyt.detailcontent;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.maoyt.CustomApplication;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.model.BusinessRating;
import com.obtania.maoyt.model.ContryModel;
import com.obtania.maoyt.model.PullBean;
import com.obtania.maoyt.model.TagModel;
import com.obtania.maoyt.ui.CustomGridView;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.LogUtil;
import com.obtania.maoyt.util.SharePreferencesUtil;
import com.obtania.maoyt.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrashEnquiryActivity extends ParentActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    private ImageView back_iv;
    private TextView mTitleTv;
    private LinearLayout chatLayout;
    private MyAdapter adapter;// 定义Adapter
    private ImageView to_trash_icon;// 进入回收站
    /**
     * Rows currently shown by MyAdapter. refreshData replaces the whole list with a fresh getData
     * result. Only the recovery callback edits it in place, by removing a single bean.
     */
    private List<PullBean> listData = new ArrayList<>();
    private EditText emailtext;
    private String useremail = "";
    /**
     * iid is written when a distribution button is pressed and is read later in onActivityResult
     * to build the assignment URL. myUserid is the uid read from the cached USERINFO in initView.
     */
    private String iid, myUserid;// 被选中的要分配的询盘id或采购意向id
    /**
     * Page number of the last list request. startQuery and startQueryNoLoading reset it to 1.
     * queryNextPage increments it before sending and steps it back on a non-zero result or a
     * network error, so the next pull-up asks for the same page again.
     */
    private int page = 1;
    /**
     * Time of the previous pull-down, as built in onPullDownToRefresh. It stays null until the
     * first pull, which is how that pull picks the first-refresh label.
     */
    private String time = null;
    private LayoutInflater inflater;
    private ListView personListView;
    private TextView selectStatusText, caigouHintTv, selectPersonText,
            clearContryText;
    private LinearLayout selecteChooselayout, selectePersonLayout, selecteMoreLayout,
            tagGridLayout, moreGridLayout;
    private Button tagConfirmBtn ,moreConfirmBtn;
    /**
     * Starts as true and stays true if USERINFO cannot be read in initView. PersonAdater and
     * onItemClick use it to choose between the full staff list and a single fixed row.
     */
    private Boolean isMainAccount = true;// 是否为主账号
    private TextView selectMoreText;
    private CustomGridView moreGridView;
    private GridView tagGridView;
    private List<TagModel> tagList = new ArrayList<TagModel>();
    private List<BusinessRating> businessList = new ArrayList<BusinessRating>();
    /**
     * Selections are keyed by tag id or country id, so clicking the same chip a second time
     * removes it. The stored values are the model objects shown in the grids, and keying by id
     * keeps a choice valid after a reload rebuilds the lists.
     */
    private HashMap<Integer, TagModel> tagSelectedids = new HashMap<>();// 记录点击的标签
    private HashMap<Integer, BusinessRating> businessSelectedids = new HashMap<>();
    private List<ContryModel> contryList = new ArrayList<ContryModel>();
    private HashMap<Integer, ContryModel> contrySelectList = new HashMap<>();
    private BackgroundColorSpan span = null;
    private ForegroundColorSpan span1 = null;
    /**
     * inquirylist holds the raw list JSON that getData converts into rows, and pull-up pages are
     * appended to it. inquirylistdown holds only the most recent extra page before its items are
     * copied across.
     */
    private JSONArray inquirylist, inquirylistdown;
    private PullToRefreshListView pullToRefresh;
    /**
     * Staff list taken from the user_list of the last response and also cached as USERLIST. Its
     * order defines the person filter, because list position p maps to userlist entry p - 1.
     */
    private JSONArray userlist;
    /**
     * currentPerson stores the person filter as a PersonAdater position: -1 means no choice yet, 0
     * means all, 1..n one staff member and n + 1 the unassigned bucket, where n is
     * userlist.length().
     */
    private int currentStatus = 0, currentPerson = -1, currentYixiang = -1;
    private SharedPreferences preferences;
    private static final String SHAREDPREFERENCES_NAME = "FULLQUIT";
    /**
     * Filter label colours, read once in initView. selectedColor marks an active filter and
     * defaultColor an inactive one.
     */
    private int selectedColor, defaultColor;
    SharePreferencesUtil sharePreferencesUtil;
    private RequestQueue requestQueue;
    /**
     * Source value taken from the launching intent and appended to the assignment URL as is.
     * getStringExtra returns null when the extra is absent, and string concatenation then writes
     * the text null into the URL.
     */
    private String iq_source = "";

    /**
     * layoutid is assigned before super.onCreate, and initView runs findViewById straight
     * afterwards, so the content view must be in place once the parent's onCreate returns. The
     * Volley queue is shared, which is why onDestroy cancels requests by tag and does not stop the
     * queue.
     */
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_trash_enquiry;
        super.onCreate(savedInstanceState);
        sharePreferencesUtil = SharePreferencesUtil.getInstance();
        requestQueue = HelperVolley.getInstance().getRequestQueue();

        initView();
        initData();
    }

    /**
     * Nothing in this class reassigns this field. The pull callbacks pass it to the paging
     * methods, whose parameter of the same name shadows it inside them.
     */
    private int lable = 3;// 页面类型：1 询盘，2 采购意向，3 回收站

    /**
     * Wires every view and listener, loads the cached list so rows appear before any request
     * returns, and installs the pull callbacks. It must run before initData, because startQuery
     * reads emailtext and refreshData uses pullToRefresh, both of which are assigned here.
     */
    private void initView() {

        iq_source = getIntent().getStringExtra("iq_source");
        inflater = getLayoutInflater();

        // Both values come from the cached USERINFO object. If the object is missing or lacks a
        // key, the exception is only printed, leaving myUserid null and isMainAccount at its
        // default of true. The role is matched literally against the main-account label.
        try {
            myUserid = cache.getAsJSONObject("USERINFO").getString("uid");
            isMainAccount = cache.getAsJSONObject("USERINFO")
                    .getString("role").equals("主账号");
        } catch (Exception e) {
            e.printStackTrace();
        }

        preferences = getSharedPreferences(SHAREDPREFERENCES_NAME,
                Context.MODE_PRIVATE);

        // Starts as an empty array so getData and the paging code have something to read even when
        // no cached page exists.
        inquirylist = new JSONArray();

        // Read once here and reused by onClick and onItemClick when they colour the person label
        // and the more label.
        selectedColor = getResources().getColor(R.color.enquiry_selected);
        defaultColor = getResources().getColor(R.color.titletextcolor);

        findViewById(R.id.title_left_layout).setVisibility(View.VISIBLE);
        back_iv = (ImageView) findViewById(R.id.back_iv);
        back_iv.setOnClickListener(this);

        findViewById(R.id.title_person_layout).setVisibility(View.GONE);
        chatLayout = ((LinearLayout) findViewById(R.id.chat_layout));
        chatLayout.setVisibility(View.GONE);
        chatLayout.setOnClickListener(v -> startActivity(new Intent(TrashEnquiryActivity.this, ShanChatListActivity.class)));


        mTitleTv = (TextView) findViewById(R.id.title_center_tv);
        mTitleTv.setText(R.string.huishouzhan);
        mTitleTv.setTypeface(null, Typeface.BOLD);
        caigouHintTv = (TextView) findViewById(R.id.caigou_hint_tv);

        selectePersonLayout = (LinearLayout) findViewById(R.id.enquiry_selecter_person_layout);
        selecteMoreLayout = (LinearLayout) findViewById(R.id.enquiry_selecter_more_layout);

        selectStatusText = (TextView) findViewById(R.id.enquiry_selecter_status_text);
        selectPersonText = (TextView) findViewById(R.id.enquiry_selecter_person_text);
        // 更多筛选
        selectMoreText = (TextView) findViewById(R.id.enquiry_selecter_more_text);

        selectePersonLayout.setOnClickListener(this);
        selecteMoreLayout.setOnClickListener(this);

        selecteChooselayout = (LinearLayout) findViewById(R.id.enqury_select_layout);
        selecteChooselayout.setOnClickListener(this);

        // Each filter adapter reads its data from activity fields (userlist, tagList, contryList),
        // so all three start empty and are redrawn with notifyDataSetChanged after a query or a
        // click. All three send clicks to onItemClick, which tells them apart by the parent view.
        personListView = (ListView) findViewById(R.id.enquiry_person_list);
        personListView.setAdapter(new PersonAdater());
        personListView.setOnItemClickListener(this);

        tagGridView = (GridView) findViewById(R.id.enquiry_tag_list);
        tagGridView.setAdapter(new TagAdapter());
        tagGridView.setOnItemClickListener(this);

        tagGridLayout = (LinearLayout) findViewById(R.id.enquiry_tag_list_layout);

        tagConfirmBtn = (Button) findViewById(R.id.enquiry_tag_confirmBtn);
        tagConfirmBtn.setOnClickListener(this);


        moreConfirmBtn = (Button) findViewById(R.id.enquiry_more_confirmBtn);
        moreConfirmBtn.setOnClickListener(this);

        // 国家标签选择
        moreGridLayout = (LinearLayout) findViewById(R.id.enquiry_more_list_layout);
        moreGridLayout.setOnClickListener(this);

        moreGridView = (CustomGridView) findViewById(R.id.enquiry_more_list);
        moreGridView.setAdapter(new ContryAdapter());
        moreGridView.setOnItemClickListener(this);

        clearContryText = (TextView) findViewById(R.id.enquiry_more_clearText);
        clearContryText.setOnClickListener(this);

        to_trash_icon = (ImageView) findViewById(R.id.to_trash_icon);
        to_trash_icon.setVisibility(View.GONE);

        emailtext = (EditText) findViewById(R.id.enquiry_edittext);
        // Returning false leaves the IME action to default handling. The email filter takes effect
        // only when a query reads the box, for example after the more panel's confirm button.
        emailtext.setOnEditorActionListener((v, actionId, event) -> false);

        pullToRefresh = (PullToRefreshListView) findViewById(R.id.pullToRefresh);

        // Cached first page from the last successful first-page query. Loading it here lets
        // getData fill listData at once, and the answer to initData's request replaces it.
        if (cache.getAsJSONArray("NEWINQUIRYLIST3") != null) {
            inquirylist = cache.getAsJSONArray("NEWINQUIRYLIST3");
        }
        adapter = new MyAdapter(this);
        listData = getData();

        // Mode BOTH enables pull-down to reload page 1 and pull-up to load the next page. The
        // texts for each end are set in initPullToRefresh before the adapter is attached.
        pullToRefresh.setMode(PullToRefreshBase.Mode.BOTH);
        initPullToRefresh();
        pullToRefresh.setAdapter(adapter);
        // OnRefreshListener2 reports pull-down and pull-up through separate callbacks, matching
        // Mode BOTH.
        pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // The label shown during this pull is the time of the previous refresh, and the
                // new time is stored afterwards. Values are not zero-padded, so 9:05:07 is stored
                // as 9, 5 and 7 with the hour, minute and second suffixes.
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                int minite = Calendar.getInstance().get(Calendar.MINUTE);
                int seconds = Calendar.getInstance().get(Calendar.SECOND);
                if (time == null) {
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
                            "初次刷新");
                } else {
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
                            "最后更新时间:" + time);
                }
                time = hour + "点" + minite + "分" + seconds + "秒";
                // Reloads page 1 without the loading dialog because the pull header already shows
                // progress. refreshData or one of the error branches closes the header.
                startQueryNoLoading(lable);

            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // Requests the next page and appends it. The field value of lable is passed in as
                // the parameter.
                queryNextPage(lable);
            }
        });
        // Opens the dialer with a fixed number as a new task. A device with no dialer raises
        // ActivityNotFoundException, which becomes a short toast instead of a crash.
        LinearLayout layout = (LinearLayout)findViewById(R.id.unifycustomtel);
        layout.setOnClickListener(v -> {
            try {
                Intent it = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"));
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
            }
            catch(ActivityNotFoundException ex){
                Toast.makeText(TrashEnquiryActivity.this, "未找到拨打电话程序", Toast.LENGTH_SHORT).show();
                return;
            }
        });

    }

    /**
     * Starts the first-page query with the loading dialog. onCreate calls it once, after initView.
     */
    private void initData(){
        startQuery();
    }
    /**
     * The first proxy covers both the header and the footer, and the second covers only the
     * footer. The footer therefore ends up with the pull-up texts while the header keeps the
     * pull-down ones. Swapping the two blocks would give both ends the pull-down texts.
     */
    private void initPullToRefresh() {
        ILoadingLayout startLabels = pullToRefresh.getLoadingLayoutProxy(true,
                true);
        startLabels.setPullLabel("下拉刷新信息...");
        startLabels.setRefreshingLabel("正在载入中...");
        startLabels.setReleaseLabel("放开刷新信息...");

        ILoadingLayout endLabels = pullToRefresh.getLoadingLayoutProxy(false,
                true);
        endLabels.setPullLabel("上拉加载信息...");
        endLabels.setRefreshingLabel("正在载入中...");
        endLabels.setReleaseLabel("放开刷新信息...");
    }

    /**
     * Builds a new PullBean list from inquirylist without touching listData, leaving each caller
     * to decide whether to install it. Each item is read in its own try block, so an item missing
     * a required key (topic, ip, sendtime, type, uid, iid, star, isread, sendercountry or
     * sendermail) is skipped and the rest still load. Optional keys are read with has or opt
     * calls. A null or empty inquirylist gives an empty list.
     */
    private List<PullBean> getData() {
        List<PullBean> dataList = new ArrayList<>();
        JSONObject userinfoObject;
        try {
            userinfoObject = new JSONObject(cache.getAsString("USERINFO"));
            if (userinfoObject.has("name")) {
                userinfoObject.getString("name");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (inquirylist != null && inquirylist.length() != 0) {
            for (int i = 0; i < inquirylist.length(); i++) {
                try {
                    JSONObject trash = inquirylist.getJSONObject(i);
                    PullBean pullBean = new PullBean();
                    pullBean.setTopic(trash.get("topic").toString());
                    pullBean.setIp(trash.get("ip").toString());
                    pullBean.setSendtime(trash.get("sendtime").toString());
                    pullBean.setTags(trash.optString("tagids"));
                    // A JSON null prints as the text null, so both a missing-looking and a null
                    // type become an empty string, which getView then shows as a blank label.
                    if (trash.get("type") == null || "null".equals(trash.get("type").toString())) {
                        pullBean.setType("");
                    } else {
                        pullBean.setType(trash.get("type").toString());
                    }
                    pullBean.setUid(trash.get("uid").toString());
                    pullBean.setIid(trash.get("iid").toString());
                    pullBean.setStar(trash.get("star").toString());
                    pullBean.setIsread(trash.get("isread").toString());
                    pullBean.setSendercountry(trash.get("sendercountry")
                            .toString());
                    pullBean.setSenderemail(trash.get("sendermail").toString());
                    pullBean.setSenderphone(trash.optString("senderphone", ""));
                    if (trash.has("inquirys_mail_log")) {
                        pullBean.setInquiryslog(trash
                                .getString("inquirys_mail_log"));
                    }
                    // mailcount is taken only when it is present and is neither empty nor the text
                    // null. In any other case the bean keeps its default unread count. ischeck
                    // below follows the same rule.
                    if (trash.has("mailcount")
                            && !"".equals(trash.getString("mailcount"))
                            && !"null".equals(trash.getString("mailcount"))) {
                        pullBean.setUnreadcount(trash.get("mailcount").toString());

                    }
                    if (trash.has("canconfirm")) {
                        pullBean.setCanconfirm(trash.getInt("canconfirm"));
                    }
                    if (trash.has("ischeck") && trash.get("ischeck").toString() != null && !"".equals(trash.get("ischeck").toString())
                            && !"null".equals(trash.get("ischeck").toString())) {
                        pullBean.setIscheck(trash.get("ischeck").toString());
                    }

                    if (trash.has("points")) {
                        pullBean.setPoint(trash.getString("points"));
                    }
                    if (trash.has("business_rating")) {
                        pullBean.setBusinessrating(trash
                                .getString("business_rating"));
                    }
                    // typecate is read only on the trash page. The item click and the confirm
                    // failure path treat the value 12 as page type 2 and any other value as type
                    // 1.
                    if (3 == lable) {
                        if (trash.has("typecate")) {
                            pullBean.setTypecate(trash.getString("typecate"));
                        }
                    }

                    // A ButtonInfo is built for every item and filled from butinfo when that
                    // object exists. Its text labels the row button and feeds canClick, and its
                    // url selects the endpoint the button calls.
                    PullBean.ButtonInfo but = new PullBean.ButtonInfo();
                    JSONObject obj = trash.optJSONObject("butinfo");
                    if (obj != null) {
                        but.text = obj.optString("text", "");
                        but.url = obj.optString("url", "");
                    }
                    pullBean.setButinfo(but);

                    // 回收站恢复/确认提示
                    pullBean.setInquiry_tip(trash.optString("inquiry_tip", ""));

                    dataList.add(pullBean);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return dataList;
    }

    // 单个资源是否可点击

    private boolean canClick(PullBean pullBean) {
        // Decides whether the row's confirm or recover control is active. With no button info, the
        // server's canconfirm flag decides, and only 1 counts as active. With button info, the
        // text must be non-null and must not contain the substring null, so a server that sends
        // the literal text null yields an inactive control. A null bean is never clickable.
        if (pullBean == null) {
            return false;
        }
        PullBean.ButtonInfo info = pullBean.getButinfo();

        if (info == null) {

            return 1 == pullBean.getCanconfirm() ? true : false;
        } else {

            return info.text != null && !info.text.contains("null");
        }
    }

    /**
     * Shared ending for every successful list response. It rebuilds listData from inquirylist,
     * closes the pull header at either end and redraws the rows. startQuery also ends here, so the
     * header is completed even when no pull started the request.
     */
    public void refreshData() {
        listData = getData();
        pullToRefresh.onRefreshComplete();

        adapter.notifyDataSetChanged();

    }

    /**
     * Binds one trash item per row from listData. Besides display, it owns the row actions:
     * opening the detail screen, the distribution button, and the confirm or recover request,
     * whose callbacks edit inquirylist and listData directly.
     */
    private class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        /**
         * Every row reports id 0. Row clicks are handled by listeners set in getView, not through
         * item ids.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates a fresh row on every call instead of reusing convertView, so each view starts
         * from its layout defaults. This is why only the lit stars are set and unlit stars never
         * need resetting. The listeners created here capture position as it was at bind time.
         */
        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            ViewHolder holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.enquiry_trash_item, null);

            holder.topic = (TextView) convertView.findViewById(R.id.topic);
            holder.topic_tag = (TextView) convertView.findViewById(R.id.topic_tag);
            holder.type = (TextView) convertView.findViewById(R.id.type);
            holder.sendtime = (TextView) convertView.findViewById(R.id.sendtime);
            holder.ip = (TextView) convertView.findViewById(R.id.ip);

            holder.nameoremail = (TextView) convertView
                    .findViewById(R.id.nameoremail);

            holder.sendercountry = (TextView) convertView
                    .findViewById(R.id.sendercountry);
            holder.senderemail = (TextView) convertView
                    .findViewById(R.id.senderemail);
            holder.star01 = (ImageView) convertView.findViewById(R.id.star01);
            holder.star02 = (ImageView) convertView.findViewById(R.id.star02);
            holder.star03 = (ImageView) convertView.findViewById(R.id.star03);
            holder.star04 = (ImageView) convertView.findViewById(R.id.star04);
            holder.star05 = (ImageView) convertView.findViewById(R.id.star05);
            holder.distributionbutton = (LinearLayout) convertView
                    .findViewById(R.id.distributionbutton);
            holder.itemlinearlayout = (LinearLayout) convertView
                    .findViewById(R.id.itemlinearlayout);
            holder.isread = (ImageView) convertView.findViewById(R.id.isread);
            holder.reConfirmLayout = (LinearLayout) convertView.findViewById(R.id.quiry_item_reConfirm_layout);
            holder.confirmButton = (TextView) convertView.findViewById(R.id.confirm_btn);
            holder.ipLayout = (LinearLayout) convertView.findViewById(R.id.enquiry_item_location_layout);
            holder.typeImage = (ImageView) convertView.findViewById(R.id.enquiry_type_image);
            holder.jifenLayout = (LinearLayout) convertView.findViewById(R.id.enquiry_item_jifen_layout);
            holder.jifenText = (TextView) convertView.findViewById(R.id.enquiry_item_jifen);
            holder.fenpeiImage = (ImageView) convertView.findViewById(R.id.enquiry_item_fenpei_icon);
            holder.noticeText = (TextView) convertView.findViewById(R.id.enquiry_item_noticeText);
            holder.confirmImage = (ImageView) convertView.findViewById(R.id.enquiry_item_confirmIcon);
            holder.shangjitext = (TextView) convertView.findViewById(R.id.shanghji);
            holder.shangjilayout = (LinearLayout) convertView.findViewById(R.id.enquiry_item_shangji_layout);
            holder.topic.setText(listData.get(position).getTopic());
            holder.push_show_ll = (RelativeLayout) convertView.findViewById(R.id.push_show_ll);
            // tagids holds a JSON object whose values are tag names. Each name becomes a space,
            // the name and two spaces, and the coloured span covers the first space, the name and
            // one trailing space, leaving the last space as a gap. For the names A and BC the text
            // is ' A   BC  ', and the spans cover characters 0 to 2 and 4 to 7. Both loops walk
            // keys() of the same unmodified object, so the offsets line up. A parse failure hides
            // the tag line.
            String Tags = listData.get(position).getTags();
            if (TextUtils.isEmpty(Tags)) {
                holder.topic_tag.setVisibility(View.GONE);
            } else {
                holder.topic_tag.setVisibility(View.VISIBLE);
                try {
                    JSONObject jsonobject = new JSONObject(Tags);
                    String str = "";
                    Iterator<String> iterator = jsonobject.keys();
                    while (iterator.hasNext()) {
                        str +=   " "+jsonobject.getString(iterator.next())+"  "  ;
                    }
                    SpannableString spannableString = new SpannableString(str);
                    iterator = jsonobject.keys();
                    int index = 0;
                    while (iterator.hasNext()) {
                        String tagname = jsonobject.getString(iterator.next());

                        span = new BackgroundColorSpan(getResources().getColor(R.color.chartgreencolor));
                        span1 = new ForegroundColorSpan(getResources().getColor(R.color.white));
                        spannableString.setSpan(span, index, index + tagname.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(span1, index, index + tagname.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        index += tagname.length() + 3;

                    }
                    holder.topic_tag.setText(spannableString);
                } catch (Exception e) {
                    holder.topic_tag.setVisibility(View.GONE);
                }
            }

            if (listData.get(position).getSendtime() != null
                    && !"".equals(listData.get(position).getSendtime())) {
                holder.sendtime.setText(listData.get(position).getSendtime());
            } else {
                holder.sendtime.setText("");
            }


            // The country takes priority over the IP. When a country is present, only the country
            // is shown. The IP appears only when the country is empty, and the whole location line
            // is hidden when both are empty.
            if (TextUtils.isEmpty(listData.get(position).getIp()) && TextUtils.isEmpty(listData.get(position).getSendercountry())) {
                holder.ipLayout.setVisibility(View.GONE);
            } else {
                holder.ipLayout.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(listData.get(position).getSendercountry())) {
                    holder.sendercountry.setVisibility(View.GONE);
                    if (TextUtils.isEmpty(listData.get(position).getIp())) {
                        holder.ip.setVisibility(View.GONE);
                    } else {
                        holder.ip.setVisibility(View.VISIBLE);
                        holder.ip.setText(listData.get(position).getIp());
                    }
                } else {
                    holder.ip.setVisibility(View.GONE);
                    holder.sendercountry.setVisibility(View.VISIBLE);
                    holder.sendercountry.setText(listData.get(position).getSendercountry());
                }
            }

            if (listData.get(position).getSenderemail() != null
                    && !"".equals(listData.get(position).getSenderemail())) {
                holder.senderemail.setText(listData.get(position)
                        .getSenderemail());
            } else {
                holder.senderemail.setText("");
            }
            // star holds the rating as text. Values 1 to 5 light that many stars from the left,
            // and any other value leaves all five stars at the layout's default image.
            String realStar = listData.get(position).getStar();
            switch (realStar) {
                case "1":
                    holder.star01.setImageResource(R.drawable.lightstar);
                    break;
                case "2":
                    holder.star01.setImageResource(R.drawable.lightstar);
                    holder.star02.setImageResource(R.drawable.lightstar);
                    break;
                case "3":
                    holder.star01.setImageResource(R.drawable.lightstar);
                    holder.star02.setImageResource(R.drawable.lightstar);
                    holder.star03.setImageResource(R.drawable.lightstar);
                    break;
                case "4":
                    holder.star01.setImageResource(R.drawable.lightstar);
                    holder.star02.setImageResource(R.drawable.lightstar);
                    holder.star03.setImageResource(R.drawable.lightstar);
                    holder.star04.setImageResource(R.drawable.lightstar);
                    break;
                case "5":
                    holder.star01.setImageResource(R.drawable.lightstar);
                    holder.star02.setImageResource(R.drawable.lightstar);
                    holder.star03.setImageResource(R.drawable.lightstar);
                    holder.star04.setImageResource(R.drawable.lightstar);
                    holder.star05.setImageResource(R.drawable.lightstar);
                    break;
            }

            // isCheck is a field, so each row's binding overwrites it right before the badge is
            // chosen. Only this method reads it.
            isCheck = listData.get(position).getIscheck();
            // Display rules per page type. On the trash page (3), the tip text takes over the name
            // or email line and the confirmation badge is hidden.
            switch (lable) {
                // 询盘
                case 1:
                    if (!TextUtils.isEmpty(isCheck)) {
                        if (isCheck.equals("1")) {
                            holder.confirmImage.setVisibility(View.VISIBLE);
                            holder.confirmImage.setImageResource(R.drawable.yiqueren);
                        } else if (isCheck.equals("3")) {
                            holder.confirmImage.setVisibility(View.VISIBLE);
                            holder.confirmImage.setImageResource(R.drawable.weiqueren);
                        } else {
                            holder.confirmImage.setVisibility(View.GONE);
                        }
                    } else {
                        holder.confirmImage.setVisibility(View.GONE);
                    }
                    if (!TextUtils.isEmpty(listData.get(position).getBusinessrating())
                            && !"null".equals(listData.get(position).getBusinessrating())) {
                        holder.shangjilayout.setVisibility(View.VISIBLE);
                        holder.shangjitext.setText(listData.get(position).getBusinessrating());
                    } else {
                        holder.shangjilayout.setVisibility(View.GONE);
                        holder.confirmImage.setVisibility(View.GONE);
                    }
                    ((LinearLayout) holder.type.getParent()).setVisibility(View.VISIBLE);
                    break;
                case 2:
                    if (!TextUtils.isEmpty(isCheck)) {
                        if (isCheck.equals("1")) {
                            holder.confirmImage.setVisibility(View.VISIBLE);
                            holder.confirmImage.setImageResource(R.drawable.yiqueren);
                        } else if (isCheck.equals("3")) {
                            holder.confirmImage.setVisibility(View.VISIBLE);
                            holder.confirmImage.setImageResource(R.drawable.weiqueren);
                        } else {
                            holder.confirmImage.setVisibility(View.GONE);
                        }
                    } else {
                        holder.confirmImage.setVisibility(View.GONE);
                    }
                    holder.shangjilayout.setVisibility(View.GONE);
                    ((LinearLayout) holder.type.getParent()).setVisibility(View.GONE);
                    break;
                case 3:
                    // The rating shows when it is present and is not the text "null".
                    if (!TextUtils.isEmpty(listData.get(position).getBusinessrating())
                            && !"null".equals(listData.get(position).getBusinessrating())) {
                        holder.shangjilayout.setVisibility(View.VISIBLE);
                        holder.shangjitext.setText(listData.get(position).getBusinessrating());
                    } else {
                        holder.shangjilayout.setVisibility(View.GONE);
                    }
                    // inquiry_tip is HTML from the server, rendered with Html.fromHtml into the
                    // name or email line and coloured with textrad just below. If rendering
                    // throws, the line keeps its layout text.
                    try {
                        String inquiryTip = listData.get(position).getInquiry_tip();
                        if (inquiryTip != null && inquiryTip.length() > 0) {
                            holder.nameoremail.setText(Html.fromHtml(inquiryTip));
                        } else {
                            holder.nameoremail.setText("");
                        }
                    } catch (Exception e) {
                        // 提示内容无法显示时保持原样
                    }
                    holder.nameoremail.setTextColor(getResources().getColor(R.color.textrad));
                    holder.confirmImage.setVisibility(View.GONE);
                    ((LinearLayout) holder.type.getParent()).setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }

            // Points are shown only when present and not exactly the text 0. A value such as 0.0
            // is still shown.
            if (!TextUtils.isEmpty(listData.get(position).getPoint())
                    && !"0".equals(listData.get(position).getPoint())) {
                holder.jifenLayout.setVisibility(View.VISIBLE);
                holder.jifenText.setText(listData.get(position).getPoint());
            } else {
                holder.jifenLayout.setVisibility(View.GONE);
            }
            String typeText = listData.get(position).getType();
            if (typeText == null || "".equals(typeText)) {
                holder.type.setText("");
            } else {
                holder.type.setText(typeText);
            }

            // This local shadows the field of the same name. It collects the assigned user's name,
            // which the distribution button passes on as the current assignee.
            String currentStatus = "";
            // On the trash page, the confirm or recover block replaces the distribution button and
            // its icon.
            if (3 == lable) {
                holder.reConfirmLayout.setVisibility(View.VISIBLE);
                holder.distributionbutton.setVisibility(View.GONE);
                holder.fenpeiImage.setVisibility(View.GONE);
            } else {
                holder.reConfirmLayout.setVisibility(View.GONE);
                holder.distributionbutton.setVisibility(View.VISIBLE);
                holder.fenpeiImage.setVisibility(View.VISIBLE);
                holder.nameoremail.setTextColor(getResources().getColor(R.color.textdackgray));
                if ("0".equals(listData.get(position).getUid())) {

                    holder.nameoremail.setText("未分配");
                } else {
                    holder.nameoremail.setText("");
                    if (userlist != null && listData != null) {
                        String uid = listData.get(position).getUid();
                        for (int y = 0; y < userlist.length(); y++) {
                            try {
                                JSONObject user = userlist.getJSONObject(y);
                                if (uid.equals(user.getString("uid"))) {
                                    if (user.has("username") && !TextUtils.isEmpty(user.getString("username"))) {
                                        currentStatus = user.get("username").toString();
                                        holder.nameoremail.setText(user.get("username").toString());
                                    } else {
                                        holder.nameoremail.setText(user.get("name").toString());
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }


            // An isread value of 0 means unread. Any other value, including an empty one, shows
            // the read icon.
            if ("0".equals(listData.get(position).getIsread())) {
                holder.isread.setImageResource(R.drawable.enquiry_unread2);
            } else {
                holder.isread.setImageResource(R.drawable.enquiry_readed);
            }

            // 邮件记录提示
            if (3 != lable
                    && !TextUtils.isEmpty(listData.get(position).getInquiryslog())) {
                holder.noticeText.setVisibility(View.VISIBLE);
                holder.noticeText.setText(listData.get(position).getInquiryslog());
            } else {
                holder.noticeText.setVisibility(View.GONE);
            }

            // 按钮是否可点击的样式

            PullBean pullBean = listData.get(position);
            // The control is greyed out when canClick is false, and the same check blocks the
            // click further below. The first child of reConfirmLayout must be a TextView for these
            // colour calls to work.
            if (!canClick(pullBean)) {
                holder.reConfirmLayout.setBackgroundColor(getResources().getColor(R.color.enquiry_clickable_no));
                ((TextView) holder.reConfirmLayout.getChildAt(0)).setTextColor(getResources().getColor(R.color.textgray));

            } else {
                holder.reConfirmLayout.setBackgroundColor(getResources().getColor(R.color.white));
                ((TextView) holder.reConfirmLayout.getChildAt(0)).setTextColor(getResources().getColor(R.color.mainlinecolor));

            }


            String role = "";
            // The role is read from the cached USERINFO on every bind. Only the main-account role
            // gets a distribution button, and only outside the trash page.
            if (cache.getAsJSONObject("USERINFO") != null && cache.getAsJSONObject("USERINFO").has("role")) {
                try {
                    role = cache.getAsJSONObject("USERINFO").get("role").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (role.equals("主账号")) {
                    if (3 == lable) {
                        holder.distributionbutton.setVisibility(View.GONE);
                    } else {
                        holder.distributionbutton.setVisibility(View.VISIBLE);
                        holder.distributionbutton.setEnabled(true);
                        final String finalCurrentStatus = currentStatus;
                        // Sends the staff list (live or cached), the page type, the row's current
                        // assignee and its iid to AllotActivity. It stores iid in the field
                        // because onActivityResult needs it once the result returns. Request code
                        // 0 routes the answer to the assignment branch.
                        holder.distributionbutton.setOnClickListener(v -> {
                            Intent intent = new Intent(TrashEnquiryActivity.this,
                                    AllotActivity.class);
                            Bundle bundle = new Bundle();
                            if (userlist == null) {
                                bundle.putString("USERLIST", cache.getAsJSONArray("USERLIST")
                                        .toString());
                            } else {
                                bundle.putString("USERLIST", userlist.toString());
                            }
                            intent.putExtra("lable", lable);
                            bundle.putString("current", finalCurrentStatus);
                            intent.putExtra("IID", listData.get(position).getIid());
                            iid = listData.get(position).getIid();
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 0);
                        });
                    }
                } else {
                    holder.distributionbutton.setVisibility(View.GONE);
                }
            }

            // Opens the detail screen with request code 1. onActivityResult reloads page 1 when
            // the screen returns result code 0, which is RESULT_CANCELED and is also what pressing
            // back yields. The read icon is switched here first, so the row looks read before the
            // reload arrives.
            holder.itemlinearlayout.setOnClickListener(arg0 -> {
                Intent intent = new Intent();
                intent.setClass(TrashEnquiryActivity.this,
                        EnquiryTrashDetailActivity.class);
                intent.putExtra("IID", listData.get(position).getIid());
                // Trash rows carry their own kind. A typecate of 12 opens the detail as page type
                // 2, and any other value, including a missing typecate, opens it as type 1.
                if (3 == lable) {
                    if (!TextUtils.isEmpty(listData.get(position).getTypecate()) && listData.get(position).getTypecate().equals("12")) {
                        intent.putExtra("lable", 2);
                    } else {
                        intent.putExtra("lable", 1);
                    }
                } else {
                    intent.putExtra("lable", lable);
                }
                intent.putExtra("check", listData.get(position).getIscheck());
                ImageView imageview = (ImageView) arg0.findViewById(R.id.isread);
                imageview.setImageResource(R.drawable.enquiry_readed);
                String uid = listData.get(position).getUid();
                // When there is no live staff list, the cached USERLIST is used and kept in the
                // field. The loop then adds USERNAME, or NAME when username is empty, for the user
                // whose uid matches the row.
                if (userlist == null) {
                    userlist = cache.getAsJSONArray("USERLIST");
                    if (userlist != null) {
                        intent.putExtra("USERLIST", userlist.toString());
                    }
                } else {
                    intent.putExtra("USERLIST", userlist.toString());
                }
                for (int y = 0; userlist != null && y < userlist.length(); y++) {
                    try {
                        JSONObject user = userlist.getJSONObject(y);
                        if (uid.equals(user.getString("uid"))) {
                            if (user.has("username") && !TextUtils.isEmpty(user.getString("username"))) {
                                intent.putExtra("USERNAME", user.get("username")
                                        .toString());
                            } else {
                                intent.putExtra("NAME", user.get("name")
                                        .toString());
                            }

                        }
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                }

                startActivityForResult(intent, 1);

            });

            final PullBean bean = listData.get(position);

            // The tag is cleared on every bind, so v.getTag() is null at click time and the URL is
            // taken from the button info.
            holder.reConfirmLayout.setTag(null);
            // When the control is active, the label is the server's button text. When it is
            // inactive, the label is the re-confirm text if the tip exactly equals the refused
            // text, and the recover text otherwise.
            if (canClick(bean)) {
                PullBean.ButtonInfo but = bean.getButinfo();
                holder.confirmButton.setText(but.text);

            } else {
                if ("您已拒绝".equals(bean.getInquiry_tip())) {
                    holder.confirmButton.setText("重新确认");
                } else {
                    holder.confirmButton.setText("恢复");
                }

            }
            holder.reConfirmLayout.setOnClickListener(v -> {

                final PullBean bean1 = listData.get(position);

                final PullBean.ButtonInfo but = bean1.getButinfo();

                // A click counts as a recovery only when the button text equals the recover label.
                // Any other active text takes the confirm path.
                boolean isRecovery = false;

                if (but != null && "恢复".equals(but.text)) {
                    isRecovery = true;
                }

                if (!canClick(bean1)) {
                    return;
                }


                // The dialog is shown before the request is sent and is dismissed first thing in
                // both callbacks. Touching outside also dismisses it, but the request keeps
                // running.
                final Dialog loadingDialog = ParentActivity.createLoadingDialog(
                        TrashEnquiryActivity.this, "");
                loadingDialog.setCanceledOnTouchOutside(true);
                loadingDialog.show();
                String url = StringUtil.SET_XUNPAN_TAG_URL;
                if (v.getTag() == null) {

                    // With no usable url (null, empty or containing null), recovery falls back to
                    // BASE_URL plus InquiryRecover and confirm falls back to SET_XUNPAN_TAG_URL.
                    // Otherwise only the text after the last slash is kept and BASE_URL is put in
                    // front of it: a/b/Confirm?k=1 becomes BASE_URL plus Confirm?k=1. A url with
                    // no slash, or ending in one, gets the prefix on the whole text.
                    url = but != null ? but.url : null;
                    if (url == null || url.length() <= 0 || url.contains("null")) {

                        if (isRecovery) {
                            url = StringUtil.BASE_URL + "InquiryRecover";
                        } else {
                            url = StringUtil.SET_XUNPAN_TAG_URL;
                        }

                    } else {

                        int pos = url.lastIndexOf("/");
                        if (-1 != pos && pos < url.length() - 1) {
                            url = url.substring(pos + 1);
                        }

                        url = StringUtil.BASE_URL + url;
                    }
                }

                // Token, iid and type=1 are appended with &, so the chosen url must already
                // contain a query part.
                String urls = url
                        + "&token="
                        + cache.getAsString(ParentActivity.USERTOKEN)
                        + "&iid="
                        + listData.get(position).getIid() + "&type=" + 1;

                final boolean finalIsRecovery = isRecovery;

                JsonObjectRequest tagInfoRequest = new MyJsonObjectRequest(
                        urls,
                        jsonObject -> {
                            loadingDialog.dismiss();
                            try {
                                // The recovery answer is handled locally without a reload. Result
                                // 0 removes the item from inquirylist and listData, and any other
                                // result shows a failure toast. result is compared as text, so a
                                // numeric 0 and a string 0 both count. The return keeps recovery
                                // off the confirm path.
                                if (finalIsRecovery) {
                                    // 恢复请求
                                    Log.e("test", "-------------recovery: " + jsonObject);
                                    if ("0".equals(jsonObject.optString("result"))) {

                                        Toast toast = Toast
                                                .makeText(
                                                        TrashEnquiryActivity.this,
                                                        "恢复成功",
                                                        Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();

                                        // 移除 item
                                        if (position >= 0 && position < listData.size()) {
                                            // position was captured when the row was bound, which
                                            // is why it is range-checked first. listData and
                                            // inquirylist change here. The cached
                                            // NEWINQUIRYLIST3 keeps the row until the next query
                                            // replaces it.
                                            String removedIid = listData.get(position).getIid();
                                            for (int i = 0; i < inquirylist.length(); i++) {
                                                JSONObject item = inquirylist.optJSONObject(i);
                                                if (item != null && removedIid.equals(item.optString("iid"))) {
                                                    inquirylist.remove(i);
                                                    break;
                                                }
                                            }
                                            listData.remove(position);
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        Toast toast = Toast
                                                .makeText(
                                                        TrashEnquiryActivity.this,
                                                        "恢复失败，请稍后再试",

                                                        Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                    return;
                                }

                                // Confirm path. Result 0 reloads page 1 and, when message carries
                                // leftpoints, stores it as an int under SP_Point. For example,
                                // 12.5 is parsed and truncated to 12, and a value that cannot be
                                // parsed stores 0.
                                if (jsonObject.getInt("result") == 0) {
                                    startQuery();
                                    Toast toast = Toast.makeText(
                                            TrashEnquiryActivity.this, "确认成功",
                                            Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();

                                    JSONObject obj = jsonObject
                                            .getJSONObject("message");
                                    if (obj.has("leftpoints")) {

                                        int currentPiont = 0;
                                        try {
                                            currentPiont = (int) Double
                                                    .parseDouble(obj
                                                            .getString("leftpoints"));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        preferences.edit()
                                                .putInt(StringUtil.SP_Point,
                                                        currentPiont).commit();
                                    }

                                } else {
                                    // On a non-zero result, a non-empty message is read as an
                                    // object holding leftpoints. It then opens
                                    // CommonDialogActivity with that balance, the row's points and
                                    // the kind (2 for typecate 12, 1 otherwise). If message is a
                                    // plain string, getJSONObject throws and the outer catch only
                                    // prints the error.
                                    if (jsonObject.has("message")) {
                                        if (!TextUtils.isEmpty(jsonObject
                                                .getString("message"))) {
                                            String leftpoints = jsonObject.getJSONObject("message").get("leftpoints").toString();
                                            Intent intent = new Intent(
                                                    TrashEnquiryActivity.this,
                                                    CommonDialogActivity.class);
                                            intent.putExtra("leftpoints",
                                                    leftpoints);
                                            intent.putExtra("points", listData
                                                    .get(position).getPoint());
                                            if (3 == lable) {
                                                if (!TextUtils.isEmpty(listData.get(position).getTypecate()) && listData.get(position).getTypecate().equals("12")) {
                                                    intent.putExtra("type", 2);
                                                } else {
                                                    intent.putExtra("type", 1);
                                                }
                                            } else {
                                                intent.putExtra("lable",
                                                        lable);
                                            }
                                            startActivity(intent);

                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }, volleyError -> {
                    // A network failure dismisses the dialog and shows the WEBWARN string.
                    // listData and inquirylist stay unchanged.
                    loadingDialog.dismiss();
                    Toast toast = Toast.makeText(TrashEnquiryActivity.this,
                            getResources().getString(R.string.WEBWARN),
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                });

                // The tag lets onDestroy cancel a pending confirm or recover request. Volley
                // compares tags by identity, and equal string literals are the same interned
                // object, so the literal used in onDestroy matches.
                tagInfoRequest.setTag("yixiangsettag");
                requestQueue.add(tagInfoRequest);
            });

            return convertView;
        }

    }

    /**
     * One holder type is shared by the row adapter and the three filter adapters, and each uses
     * only its own fields. The filter adapters keep the holder in the view tag for reuse, while
     * MyAdapter creates a new one on every bind.
     */
    private class ViewHolder {
        public ImageView iconImage;
        public ImageView statusImage;
        private TextView nameText;
        private ImageView star01;
        private ImageView star02;
        private ImageView star03;
        private ImageView star04;
        private ImageView star05;
        private LinearLayout distributionbutton;
        private LinearLayout shangjilayout;
        private LinearLayout reConfirmLayout;
        private LinearLayout ipLayout;
        private LinearLayout jifenLayout;
        private RelativeLayout push_show_ll;
        private ImageView typeImage;
        private TextView nameoremail;
        private TextView senderemail;
        private TextView type;
        private TextView sendercountry;
        private TextView sendtime;
        private TextView topic;
        private TextView ip;
        private TextView shangjitext;
        private TextView jifenText;
        private TextView topic_tag;
        private TextView confirmButton;
        private ImageView confirmImage;
        private TextView noticeText;
        private ImageView isread;
        private ImageView fenpeiImage;
        private LinearLayout itemlinearlayout;
    }

    /**
     * Lists the person filter. For a main account with n staff it has n + 2 rows: 0 is all, 1..n
     * are the staff in userlist order, and n + 1 is the unassigned bucket. A sub-account gets a
     * single row with its own username, and a main account with no userlist yet gets no rows. For
     * example, 3 staff give 5 rows, with the unassigned row at position 4.
     */
    private class PersonAdater extends BaseAdapter {

        @Override
        public int getCount() {

            if (!isMainAccount) {
                return 1;
            }
            if (userlist != null) {
                return userlist.length() + 2;
            } else {
                return 0;
            }

        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView with its holder stored in the tag. The icon is always hidden, and
         * only the name and the tick change from row to row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            if (convertView == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.selecte_status_item, null);
                holder.iconImage = (ImageView) view
                        .findViewById(R.id.select_status_icon);
                holder.nameText = (TextView) view
                        .findViewById(R.id.select_status_name);
                holder.statusImage = (ImageView) view
                        .findViewById(R.id.select_status_status);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            holder.iconImage.setVisibility(View.GONE);

            try {
                // A count of 1 here means a sub-account, because a main account has either no rows
                // or at least two.
                if (getCount() == 1) {
                    JSONObject user = cache.getAsJSONObject("USERINFO");
                    if (user != null) {
                        holder.nameText.setText(user.getString("username"));
                    }
                    String uid = myUserid;

                } else if (position == 0) {
                    holder.nameText.setText("全部");

                } else if (position == userlist.length() + 1) {
                    // The label for the unassigned bucket is worded according to the page type.
                    if (1 == lable) {
                        holder.nameText.setText("未分配询盘");
                    } else {
                        holder.nameText.setText("未分配采购意向");
                    }

                } else {
                    JSONObject user = userlist.optJSONObject(position - 1);
                    if (user != null) {
                        holder.nameText.setText(user.optString("username"));
                        String uid = user.optString("uid");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The tick and highlight follow currentPerson. Before any choice is made (-1), the
            // last row is highlighted, which is the unassigned row for a main account and the only
            // row for a sub-account.
            if (currentPerson == position) {
                holder.statusImage.setVisibility(View.VISIBLE);
                holder.nameText.setTextColor(getResources().getColor(
                        R.color.mainlinecolor));
            } else if (currentPerson == -1 && position == getCount() - 1) {
                holder.statusImage.setVisibility(View.VISIBLE);
                holder.nameText.setTextColor(getResources().getColor(
                        R.color.mainlinecolor));
            } else {
                holder.statusImage.setVisibility(View.GONE);
                holder.nameText.setTextColor(getResources().getColor(
                        R.color.hintcolor));
            }

            return view;
        }
    }

    // 标签
    private class TagAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return tagList.size();
        }

        @Override
        public Object getItem(int position) {
            return tagList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Tag chips are drawn from tagList in response order. A chip whose id is in tagSelectedids
         * is drawn green with the green border, and the rest are grey. onItemClick toggles the id
         * and redraws the grid.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = null;
            if (convertView == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.selecte_tag_item, null);
                holder.nameText = (TextView) view
                        .findViewById(R.id.select_status_name);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            TagModel tag = tagList.get(position);
            holder.nameText.setText(tag.getTagName());
            if (tagSelectedids.containsKey(tag.getTagId())) {
                holder.nameText.setTextColor(getResources().getColor(R.color.chartgreencolor));
                holder.nameText.setBackgroundResource(R.drawable.buttomgreenborder);
            } else {
                holder.nameText.setTextColor(getResources().getColor(R.color.hintcolor));
                holder.nameText.setBackgroundResource(R.drawable.layoutborder_round);
            }
            return view;
        }

    }

    /**
     * Country chips are drawn from contryList and highlighted when their id is in
     * contrySelectList. Selections outlast a reload because they are keyed by id rather than
     * position, so a chip stays green when the same id returns in a new country_infos.
     */
    private class ContryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return contryList.size();
        }

        @Override
        public Object getItem(int position) {
            return contryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            View view = null;
            if (convertView == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.selecte_contry_item, null);
                holder.nameText = (TextView) view
                        .findViewById(R.id.select_status_name);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            if(contryList.size()!=0) {
                ContryModel contry = contryList.get(position);
                holder.nameText.setText(contry.getContryName());
                if (contrySelectList.containsKey(contry.getContryId())) {
                    holder.nameText.setTextColor(getResources().getColor(R.color.chartgreencolor));
                    holder.nameText.setBackgroundResource(R.drawable.buttomgreenborder);
                } else {
                    holder.nameText.setTextColor(getResources().getColor(R.color.hintcolor));
                    holder.nameText.setBackgroundResource(R.drawable.layoutborder_round);
                }
            }
            return view;
        }

    }

    /**
     * Cancels pending requests on the shared queue by tag, so pending list, confirm, recover and
     * assignment callbacks do not run after the activity is gone. Tags with no pending request are
     * simply not matched.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        requestQueue.cancelAll("Enquiry");
        requestQueue.cancelAll("Enquiryup");
        requestQueue.cancelAll("Enquirydown");
        requestQueue.cancelAll("Enquiryquery");
        requestQueue.cancelAll("Enquiryinit");
        requestQueue.cancelAll("yixiangsettag");
        requestQueue.cancelAll("Allots");
        requestQueue.cancelAll("remind");
    }

    /**
     * Request 0 returns from AllotActivity. Result code 0 with data carries the chosen UID, which
     * is sent together with the iid stored when the distribution button was pressed. Request 1
     * returns from the detail screen, and result code 0 reloads page 1. In both cases 0 is the
     * value of RESULT_CANCELED.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                // 分配
                if (resultCode == 0 && data != null) {
                    String UID = data.getStringExtra("UID");
                    // iid and iq_source are concatenated as they are, so a null value becomes the
                    // text null in the URL.
                    final String allotUrl = StringUtil.DELIVERURL + "&token=" + cache.getAsString(ParentActivity.USERTOKEN)
                            + "&iid=" + iid + "&uid=" + UID + "&iq_source=" + iq_source;
                    JsonObjectRequest allotRequest = new MyJsonObjectRequest(allotUrl,
                            object -> {

                                if (object.has("result")) {
                                    try {
                                        // A successful assignment reloads page 1 so the rows show
                                        // the new assignee. A failure shows the server message
                                        // when it is not empty.
                                        if ("0".equals(object.get("result").toString())) {

                                            if (1 == lable) {
                                                Toast.makeText(TrashEnquiryActivity.this, "询盘分配成功", Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(TrashEnquiryActivity.this, "采购意向分配成功", Toast.LENGTH_SHORT).show();
                                            }

                                            startQuery();
                                        } else {
                                            if (object.has("message")) {
                                                if (!TextUtils.isEmpty(object.getString("message"))) {
                                                    Toast.makeText(TrashEnquiryActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }, error -> Toast.makeText(TrashEnquiryActivity.this, "亲，网络不给力，分配失败", Toast.LENGTH_SHORT).show());
                    // The tag is set after the request is queued. cancelAll reads the tag at the
                    // moment it runs, so onDestroy can still match it.
                    requestQueue.add(allotRequest);
                    allotRequest.setTag("Allots");
                }
                break;
            case 1:
                if (resultCode == 0) {
                    startQuery();
                }
                break;

        }
    }

    /**
     * Handles the back arrow, the two filter dropdowns and the buttons inside them. Each dropdown
     * keeps its open state in its view tag, as nomal or open, and getTag().toString() is called on
     * it, so both selector layouts need a tag before the first click. Opening one forces the other
     * back to closed, and both share the selecteChooselayout overlay.
     */
    @Override
    public void onClick(View v) {
        // 筛选
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
            // 筛选
            case R.id.enquiry_selecter_person_layout:
                ((ImageView) selecteMoreLayout.getChildAt(1))
                        .setImageResource(R.drawable.selecter_open);
                selecteMoreLayout.setBackgroundResource(R.drawable.selecter_none);
                selecteMoreLayout.setTag("nomal");

                personListView.setVisibility(View.VISIBLE);
                tagGridLayout.setVisibility(View.GONE);
                moreGridLayout.setVisibility(View.GONE);
                // Toggles the dropdown: a closed one opens the overlay with the person list, and
                // an open one closes it. onItemClick and the overlay call performClick to reuse
                // this toggle for closing.
                if (selectePersonLayout.getTag().toString().equals("nomal")) {
                    selectePersonLayout.setTag("open");
                    selectePersonLayout
                            .setBackgroundResource(R.drawable.selecter_pre);
                    ((ImageView) selectePersonLayout.getChildAt(1))
                            .setImageResource(R.drawable.selecter_close);
                    selecteChooselayout.setVisibility(View.VISIBLE);
                } else {
                    selectePersonLayout.setTag("nomal");
                    selectePersonLayout
                            .setBackgroundResource(R.drawable.selecter_none);
                    ((ImageView) selectePersonLayout.getChildAt(1))
                            .setImageResource(R.drawable.selecter_open);
                    selecteChooselayout.setVisibility(View.GONE);
                }
                break;
            // 更多
            case R.id.enquiry_selecter_more_layout:
                ((ImageView) selectePersonLayout.getChildAt(1))
                        .setImageResource(R.drawable.selecter_open);
                selectePersonLayout.setBackgroundResource(R.drawable.selecter_none);
                selectePersonLayout.setTag("nomal");

                personListView.setVisibility(View.GONE);
                tagGridLayout.setVisibility(View.GONE);
                moreGridLayout.setVisibility(View.VISIBLE);
                // 设置国家数据
                ((BaseAdapter) moreGridView.getAdapter()).notifyDataSetChanged();
                // The country chips are redrawn just above whenever this panel toggles, so
                // selections kept across a reload are shown correctly. The open and close steps
                // mirror the person dropdown.
                if (selecteMoreLayout.getTag().toString().equals("nomal")) {
                    selecteMoreLayout.setTag("open");
                    selecteMoreLayout
                            .setBackgroundResource(R.drawable.selecter_pre);
                    ((ImageView) selecteMoreLayout.getChildAt(1))
                            .setImageResource(R.drawable.selecter_close);
                    selecteChooselayout.setVisibility(View.VISIBLE);
                } else {
                    selecteMoreLayout.setTag("nomal");
                    selecteMoreLayout
                            .setBackgroundResource(R.drawable.selecter_none);
                    ((ImageView) selecteMoreLayout.getChildAt(1))
                            .setImageResource(R.drawable.selecter_open);
                    selecteChooselayout.setVisibility(View.GONE);
                }
                break;

            // Tapping the overlay backdrop closes whichever dropdown is open by clicking it again,
            // which reuses the toggle logic.
            case R.id.enqury_select_layout:
                if (selectePersonLayout.getTag().toString().equals("open")) {
                    selectePersonLayout.performClick();
                } else if (selecteMoreLayout.getTag().toString().equals("open")) {
                    selecteMoreLayout.performClick();
                }
                break;
            case R.id.enquiry_tag_confirmBtn:
                startQuery();
                break;

            case R.id.enquiry_more_confirmBtn:// 确定按钮
                // 联系人邮件
                useremail = emailtext.getText().toString().trim();
                // The panel closes before the query is sent. useremail only decides the label
                // colour, and startQuery reads the email box again itself. The label turns
                // selectedColor when an email, a country or a business selection is set.
                selecteMoreLayout.performClick();
                if (TextUtils.isEmpty(useremail)
                        && contrySelectList.size() == 0 && businessSelectedids.size() == 0) {
                    selectMoreText.setTextColor(defaultColor);
                } else {
                    selectMoreText.setTextColor(selectedColor);
                }
                startQuery();
                break;
            case R.id.enquiry_more_list_layout:
                // Tapping empty space in the more panel only hides the keyboard.
                hideSoft(); // 隐藏软件盘
                break;
            case R.id.enquiry_more_clearText:// 国家清空
                // Clears the country choices and the email box, then redraws the chips. The more
                // label keeps its colour until the next confirm.
                contrySelectList.clear();
                emailtext.setText("");
                businessList.clear();
                ((BaseAdapter) moreGridView.getAdapter()).notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    /**
     * Shared click handler for the person list and the two chip grids, which it tells apart by the
     * parent view. Picking a person stores the position in currentPerson, updates the label,
     * closes the dropdown and reloads page 1 straight away. Chip clicks only toggle the selection
     * and redraw.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (parent == personListView) {
            if (isMainAccount) {
                currentPerson = position;
                try {
                    if (position == 0) {
                        selectPersonText.setText("负责人");
                        selectPersonText.setTextColor(defaultColor);
                    } else if (position == userlist.length() + 1) {
                        selectPersonText.setText("未分配");
                        selectPersonText.setTextColor(selectedColor);
                    } else {
                        JSONObject user = userlist.optJSONObject(position - 1);
                        if (null != user) {
                            String name = user.optString("username");
                            // Long names are shortened for the label. A name over 8 characters
                            // keeps its first 7 plus a dot, so abcdefghij becomes abcdefg.
                            if (name.length() > 8) {
                                name = name.substring(0, 7) + ".";
                            }
                            selectPersonText.setText(name);
                            selectPersonText.setTextColor(selectedColor);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A sub-account cannot pick a person, so currentPerson goes back to -1 and the
                // query is sent without a uid filter.
                currentPerson = -1;
            }
            selectePersonLayout.performClick();
            startQuery();
        }  else if (parent == tagGridView) {
            TagModel mTag = tagList.get(position);
            if (tagSelectedids.containsKey(mTag.getTagId())) {
                tagSelectedids.remove(mTag.getTagId());
            } else {
                tagSelectedids.put(mTag.getTagId(), mTag);
            }
        }  else if (parent == moreGridView) {
            // 国家选择
            ContryModel contry = contryList.get(position);
            if (contrySelectList.containsKey(contry.getContryId())) {
                contrySelectList.remove(contry.getContryId());
            } else {
                contrySelectList.put(contry.getContryId(), contry);
            }
        }
        // The field currentStatus is set only by its initializer, so this condition holds and the
        // list or grid that was clicked is redrawn with the new selection.
        if (currentStatus != 5) {
            ((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
        }

    }

    // 带加载框查询第一页
    private void startQuery() {
        // Reloads page 1 with the loading dialog, using the current person, email and country
        // filters. On result 0 it replaces inquirylist, the summary line, userlist, tagList and
        // contryList from data, caches the list, summary, staff and tags, and then calls
        // refreshData. On a network error it falls back to the cached list and summary. The first
        // load, filter changes, a successful confirm or assignment, and the return from the detail
        // screen all end here.
        page = 1;
        String url = StringUtil.ENQUIRY_LIST_URL_3 + "&token="
                + cache.getAsString(ParentActivity.USERTOKEN) + "&page=" + page;
        // Person filter: n + 1 adds uid=0, 1..n adds that user's uid, and 0 (all) adds nothing.
        // With 3 staff, currentPerson 4 sends uid=0 and currentPerson 2 sends the uid of userlist
        // entry 1. A null userlist throws inside the try, and the query is sent without a uid.
        if (currentPerson != -1) {
            try {
                if (currentPerson == userlist.length() + 1) {// 未分配
                    url = url + "&uid=" + "0";
                } else if (currentPerson <= userlist.length()) {
                    if (currentPerson != 0) {
                        JSONObject user = userlist.optJSONObject(currentPerson - 1);
                        if (user != null) {

                            url = url + "&uid=" + user.optString("uid");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The email is encoded with Uri.encode, so characters such as + and @ survive the query
        // string intact.
        if (!TextUtils.isEmpty(emailtext.getText().toString().trim())) {
            url = url + "&email=" + Uri.encode(emailtext.getText().toString().trim());
        }


        if (contrySelectList.size() > 0) {
            JSONArray countryCodes = new JSONArray();
            for (Map.Entry<Integer, ContryModel> entry : contrySelectList
                    .entrySet()) {
                countryCodes.put("" + entry.getValue().getContryId());
            }
            // The picked ids are sent as a URL-encoded JSON array of strings in HashMap order. For
            // ids 3 and 7 this gives &countrycode=["3","7"] once decoded.
            url = url + "&countrycode=" + Uri.encode(countryCodes.toString());
        }

        // Touching outside dismisses the dialog, and both callbacks check isShowing first so they
        // skip a dialog that is already gone.
        final Dialog loadingDialog = ParentActivity.createLoadingDialog(
                TrashEnquiryActivity.this, "");
        loadingDialog.setCanceledOnTouchOutside(true);
        loadingDialog.show();

        JsonObjectRequest jsonobject = new MyJsonObjectRequest(url,
                object -> {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    try {
                        // data is parsed again from its string form, which works whether the
                        // server sends an object or an object encoded as a string.
                        if (object.getInt("result") == 0) {
                            if (object.has("data")) {
                                JSONObject data = new JSONObject(object.get("data")
                                        .toString());
                                if (data.has("inquiry_summary")) {
                                    JSONObject summary = new JSONObject(data.get("inquiry_summary")
                                            .toString());
                                    String countstring = "";
                                    String yixiangstring = "";
                                    // A missing count stays empty and a JSON null becomes 0. With
                                    // purchasecount 3 and inquirycount null, the line shows 3 and
                                    // 0 inside the orange font tags. The raw HTML is cached so the
                                    // error branch can draw it again.
                                    if (summary.has("inquirycount")) {
                                        countstring = summary.get("inquirycount")
                                                .toString();
                                        if (countstring.equals("null")) {
                                            countstring = "0";
                                        }
                                    }
                                    if (summary.has("purchasecount")) {
                                        yixiangstring = summary.get("purchasecount")
                                                .toString();
                                        if (yixiangstring.equals("null")) {
                                            yixiangstring = "0";
                                        }
                                    }

                                    String str = "回收站共有" + "<font color='#ff9c00'>"
                                            + yixiangstring + "</font>" + "条采购意向,"
                                            + "<font color='#ff9c00'>" + countstring
                                            + "</font>条商机";
                                    caigouHintTv.setText(Html.fromHtml(str));
                                    cache.put("huishouzhan_str", str);
                                }
                                // A response without inquiry_list empties the rows and does not
                                // touch the cache, so the previously cached page stays available
                                // to the error fallback.
                                if (data.has("inquiry_list")) {
                                    inquirylist = new JSONArray(data.get(
                                            "inquiry_list").toString());
                                    cache.put("NEWINQUIRYLIST3", inquirylist);
                                } else {
                                    inquirylist = new JSONArray();
                                }
                                if (data.has("user_list")) {
                                    userlist = new JSONArray(data
                                            .get("user_list").toString());
                                    cache.put("USERLIST", userlist);
                                }

                                // tag_infos maps each tag name to its id, and the list is rebuilt
                                // in key order and cached. When the key is absent, the previous
                                // tagList stays, whereas contryList is cleared in that case.
                                if (data.has("tag_infos")) {
                                    try {
                                        JSONObject tagInfos = data.getJSONObject("tag_infos");
                                        Iterator<String> iterator = tagInfos
                                                .keys();
                                        tagList.clear();
                                        while (iterator.hasNext()) {
                                            TagModel tag = new TagModel();
                                            String tagName = iterator.next();
                                            tag.setTagName(tagName);
                                            tag.setTagId(tagInfos.getInt(tagName));
                                            tagList.add(tag);
                                        }
                                        cache.put("tagList", (Serializable) tagList);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                                // Countries with empty names are skipped. An id that is not an
                                // integer throws and stops the rebuild, keeping the countries read
                                // up to that point.
                                if (data.has("country_infos")) {
                                    try {
                                        JSONObject contryInfos = data.getJSONObject("country_infos");
                                        Iterator<String> iterator = contryInfos.keys();
                                        contryList.clear();
                                        while (iterator.hasNext()) {
                                            ContryModel contry = new ContryModel();
                                            String contryName = iterator.next();
                                            if (!TextUtils.isEmpty(contryName)) {
                                                contry.setContryName(contryName);
                                                contry.setContryId(contryInfos
                                                        .getInt(contryName));
                                                contryList.add(contry);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    contryList.clear();
                                }
                            }
                            refreshData();
                        } else {
                            // A non-zero result shows the server message and leaves the rows as
                            // they were. The dialog was already dismissed at the top of the
                            // callback.
                            Toast toast = Toast.makeText(TrashEnquiryActivity.this,
                                    object.getString("message"),
                                    Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } catch (JSONException e) {
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();// 隐藏Dialog
                        }
                        e.printStackTrace();
                    }
                }, error -> {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();// 隐藏Dialog
            }
            Toast toast = Toast.makeText(
                    TrashEnquiryActivity.this,
                    "亲，网络不给力，非最新数据，请检查网络设置！",
                    Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            // Offline fallback: the last cached page and summary are restored and drawn through
            // refreshData, so the user sees older data with a warning instead of an empty list.
            if (cache.getAsJSONArray("NEWINQUIRYLIST3") != null) {
                inquirylist = cache.getAsJSONArray("NEWINQUIRYLIST3");
            } else {
                inquirylist = new JSONArray();
            }
            if (cache.getAsString("huishouzhan_str") != null) {
                String countstring = cache.getAsString("huishouzhan_str");
                caigouHintTv.setText(Html.fromHtml(countstring));
            } else {
                caigouHintTv.setText("");
            }
            refreshData();
        });
        // All three list requests share the Enquirydown tag, so onDestroy cancels whichever one is
        // pending.
        requestQueue.add(jsonobject);
        jsonobject.setTag("Enquirydown");
    }

    // 下拉刷新，不显示加载框
    private void startQueryNoLoading(int lable) {
        // Pull-down version of startQuery. It uses the same filters and response handling without
        // a loading dialog, and every failure branch also closes the pull header. Its uid lookup
        // uses getJSONObject and getString, which throw JSONException for a missing entry and send
        // the query without a uid.
        page = 1;
        String url = StringUtil.ENQUIRY_LIST_URL_3 + "&token="
                + cache.getAsString(ParentActivity.USERTOKEN) + "&page=" + page;

        // Same person mapping as startQuery: n + 1 sends uid=0, 1..n sends that user's uid, and 0
        // sends nothing.
        if (currentPerson != -1) {
            try {
                if (currentPerson == userlist.length() + 1) {
                    url = url + "&uid=" + "0";
                } else if (currentPerson != 0 && currentPerson <= userlist.length()) {
                    url = url
                            + "&uid="
                            + userlist.getJSONObject(currentPerson - 1).getString(
                            "uid");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(emailtext.getText().toString().trim())) {
            url = url + "&email=" + Uri.encode(emailtext.getText().toString().trim());
        }



        if (contrySelectList.size() > 0) {
            JSONArray countryCodes = new JSONArray();
            for (Map.Entry<Integer, ContryModel> entry : contrySelectList
                    .entrySet()) {
                countryCodes.put("" + entry.getValue().getContryId());
            }
            url = url + "&countrycode=" + Uri.encode(countryCodes.toString());
        }


        JsonObjectRequest jsonobject = new MyJsonObjectRequest(url,
                object -> {
                    try {
                        // On result 0, refreshData closes the header. The else and catch branches
                        // close it themselves, so the spinner never stays open after a reply.
                        if (object.getInt("result") == 0) {
                            if (object.has("data")) {
                                JSONObject data = new JSONObject(object.get("data")
                                        .toString());
                                if (data.has("inquiry_summary")) {
                                    JSONObject summary = new JSONObject(data.get("inquiry_summary")
                                            .toString());
                                    String countstring = "";
                                    String yixiangstring = "";
                                    if (summary.has("inquirycount")) {
                                        countstring = summary.get("inquirycount")
                                                .toString();
                                        if (countstring.equals("null")) {
                                            countstring = "0";
                                        }
                                    }
                                    if (summary.has("purchasecount")) {
                                        yixiangstring = summary.get("purchasecount")
                                                .toString();
                                        if (yixiangstring.equals("null")) {
                                            yixiangstring = "0";
                                        }
                                    }

                                    String str = "回收站共有" + "<font color='#ff9c00'>"
                                            + yixiangstring + "</font>" + "条采购意向,"
                                            + "<font color='#ff9c00'>" + countstring
                                            + "</font>条商机";

                                    caigouHintTv.setText(Html.fromHtml(str));
                                    cache.put("huishouzhan_str", str);
                                }
                                if (data.has("inquiry_list")) {
                                    inquirylist = new JSONArray(data.get(
                                            "inquiry_list").toString());
                                    cache.put("NEWINQUIRYLIST3", inquirylist);
                                } else {
                                    inquirylist = new JSONArray();
                                }
                                if (data.has("user_list")) {
                                    userlist = new JSONArray(data
                                            .get("user_list").toString());
                                    cache.put("USERLIST", userlist);
                                }

                                if (data.has("tag_infos")) {
                                    try {
                                        JSONObject tagInfos = data.getJSONObject("tag_infos");
                                        Iterator<String> iterator = tagInfos
                                                .keys();
                                        tagList.clear();
                                        while (iterator.hasNext()) {
                                            TagModel tag = new TagModel();
                                            String tagName = iterator.next();
                                            tag.setTagName(tagName);
                                            tag.setTagId(tagInfos.getInt(tagName));
                                            tagList.add(tag);
                                        }
                                        cache.put("tagList", (Serializable) tagList);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                                if (data.has("country_infos")) {
                                    try {
                                        JSONObject contryInfos = data.getJSONObject("country_infos");
                                        Iterator<String> iterator = contryInfos.keys();
                                        contryList.clear();
                                        while (iterator.hasNext()) {
                                            ContryModel contry = new ContryModel();
                                            String contryName = iterator.next();
                                            if (!TextUtils.isEmpty(contryName)) {
                                                contry.setContryName(contryName);
                                                contry.setContryId(contryInfos
                                                        .getInt(contryName));
                                                contryList.add(contry);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    contryList.clear();
                                }

                            }
                            refreshData();
                        } else {
                            Toast toast = Toast.makeText(TrashEnquiryActivity.this,
                                    object.getString("message"),
                                    Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            pullToRefresh.onRefreshComplete();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        pullToRefresh.onRefreshComplete();
                    }
                }, error -> {

            Toast toast = Toast.makeText(
                    TrashEnquiryActivity.this,
                    "亲，网络不给力，非最新数据，请检查网络设置！",
                    Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            // Same cached fallback as startQuery. refreshData also ends the pull.
            if (cache.getAsJSONArray("NEWINQUIRYLIST3") != null) {
                inquirylist = cache.getAsJSONArray("NEWINQUIRYLIST3");
            } else {
                inquirylist = new JSONArray();
            }
            if (cache.getAsString("huishouzhan_str") != null) {
                String countstring = cache.getAsString("huishouzhan_str");
                caigouHintTv.setText(Html.fromHtml(countstring));
            } else {
                caigouHintTv.setText("");
            }
            refreshData();
        });
        requestQueue.add(jsonobject);
        jsonobject.setTag("Enquirydown");
    }

    // 上拉加载下一页
    private void queryNextPage(int lable) {
        // Pull-up paging: advances page, requests it with the email, person and country filters,
        // appends the items to inquirylist and rebuilds every row from it. The summary, tags and
        // countries are left alone. A non-zero result or a network error steps page back, so
        // starting from page 2, a failed pull-up asks for 3, fails and returns to 2.
        page++;
        String url = StringUtil.ENQUIRY_LIST_URL_3 + "&token="
                + cache.getAsString(ParentActivity.USERTOKEN) + "&page=" + page;
        if (!TextUtils.isEmpty(emailtext.getText().toString().trim())) {
            url = url + "&email=" + Uri.encode(emailtext.getText().toString().trim());
        }

        if (currentPerson != -1) {
            try {
                if (currentPerson == userlist.length() + 1) {
                    url = url + "&uid=" + "0";
                } else if (currentPerson != 0 && currentPerson <= userlist.length()) {
                    url = url
                            + "&uid="
                            + userlist.getJSONObject(currentPerson - 1).getString(
                            "uid");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        if (contrySelectList.size() > 0) {
            JSONArray countryCodes = new JSONArray();
            for (Map.Entry<Integer, ContryModel> entry : contrySelectList
                    .entrySet()) {
                countryCodes.put("" + entry.getValue().getContryId());
            }
            url += "&countrycode=" + Uri.encode(countryCodes.toString());
        }



        LogUtil.i(TAG,"quiry" + url);

        JsonObjectRequest jsonobject = new MyJsonObjectRequest(url,
                object -> {
                    try {
                        if (object.getInt("result") == 0) {
                            if (object.has("data")) {
                                JSONObject data = new JSONObject(object.get("data")
                                        .toString());
                                if (data.has("inquiry_list")) {
                                    inquirylistdown = new JSONArray(data
                                            .get("inquiry_list").toString());
                                    // An empty page only shows the no-more toast, worded by the
                                    // lable parameter, and page stays advanced.
                                    if (inquirylistdown.length() == 0
                                            || inquirylistdown == null) {
                                        if (lable == 1) {
                                            Toast.makeText(
                                                    TrashEnquiryActivity.this,
                                                    "亲，无更多询盘信息了！", Toast.LENGTH_SHORT)
                                                    .show();
                                        } else {
                                            Toast.makeText(
                                                    TrashEnquiryActivity.this,
                                                    "亲，无更多采购意向信息了！",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    // New items go after the existing ones. With 20 rows loaded
                                    // and 20 more returned, inquirylist holds 40 and refreshData
                                    // rebuilds all 40 beans. The cache still holds only the first
                                    // page.
                                    for (int i = 0; i < inquirylistdown.length(); i++) {
                                        inquirylist.put(inquirylistdown
                                                .getJSONObject(i));
                                    }
                                } else {

                                    if (lable == 1) {
                                        Toast.makeText(TrashEnquiryActivity.this,
                                                "亲，无更多询盘信息了！",
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast
                                                .makeText(TrashEnquiryActivity.this,
                                                        "亲，无更多采购意向信息了！",
                                                        Toast.LENGTH_SHORT).show();
                                    }
                                }

                                // When present, user_list replaces the staff list here as well,
                                // which keeps the person filter positions in step with the server.
                                if (data.has("user_list")) {
                                    userlist = new JSONArray(data
                                            .get("user_list").toString());
                                    cache.put("USERLIST", userlist);
                                }
                            }
                            refreshData();
                        } else {
                            // Steps back so the page counter matches the last page that actually
                            // loaded.
                            page--;
                            pullToRefresh.onRefreshComplete();
                            if (object.has("message")) {
                                if (!TextUtils.isEmpty(object.getString("message"))) {
                                    Toast toast = Toast.makeText(TrashEnquiryActivity.this,
                                            object.getString("message"),
                                            Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        pullToRefresh.onRefreshComplete();
                    }
                }, error -> {
            Toast toast = Toast.makeText(
                    TrashEnquiryActivity.this,
                    "亲，网络不给力，请重新加载！",
                    Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            page--;
            pullToRefresh.onRefreshComplete();
        });
        requestQueue.add(jsonobject);
        jsonobject.setTag("Enquirydown");
    }

    /**
     * Hides the keyboard opened for the email box. Returns false only when the window has no decor
     * view yet, and true once the input manager has been asked to hide.
     */
    public boolean hideSoft() {

        if (getWindow().peekDecorView() != null) {
            InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(emailtext
                    .getApplicationWindowToken(), 0);
            return true;
        }
        return false;
    }
    /**
     * Written in getView for each row just before that row's confirmation badge is chosen.
     */
    private String isCheck = "0";// 是否已确认：1 已确认；3 未确认
    /**
     * Redraws the rows from listData every time the screen returns to the foreground. adapter is
     * created in initView during onCreate, before the first onResume.
     */
    @Override
    public void onResume() {

        super.onResume();
        if (adapter != null) {
            getData();
            adapter.notifyDataSetChanged();
        }
    }
    private int index = 0;
    /**
     * Receives the ids from the session list response. getSessionList appends without clearing, so
     * repeated calls add the same ids again.
     */
    private ArrayList<Integer> selectList = new ArrayList<>();
    /**
     * Requests the session list with the stored token and appends each integer in data.buyers to
     * selectList. A response without result is ignored. A non-zero result shows the server message
     * and a network error shows a busy toast, each only while the activity is not finishing. The
     * request uses its own SESSIONLIST tag on the shared queue.
     */
    private void getSessionList() {
        String request_url = StringUtil.SESSION_LIST +
                "&token=" + CustomApplication.cache.getAsString(StringUtil.USERTOKEN);
        MyJsonObjectRequest sessionRequest = new MyJsonObjectRequest(request_url, response -> {
            try {
                if (!response.has("result"))
                    return;
                int result = response.getInt("result");
                if (result == 0) {
                    if (response.has("data")) {
                        JSONArray sessionArray = response.getJSONObject("data").getJSONArray("buyers");
                        for (int i = 0; i < sessionArray.length(); i++) {
                            selectList.add(sessionArray.getInt(i));
                        }
                    }
                } else {
                    if (!TrashEnquiryActivity.this.isFinishing())
                        Toast.makeText(this, response.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, error -> {
            if (!TrashEnquiryActivity.this.isFinishing())
                Toast.makeText(this, "网络繁忙", Toast.LENGTH_SHORT).show();
        });
        sessionRequest.setTag("SESSIONLIST");
        HelperVolley.getInstance().getRequestQueue().add(sessionRequest);
    }
}
