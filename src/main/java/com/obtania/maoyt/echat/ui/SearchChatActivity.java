/*
 * Filters the signed-in user's recent chat sessions by a typed keyword and lists the matches in a
 * RecyclerView, with a "view more" row that asks the server for further pages. When the IM service
 * connects, onRecentContactDataReady loads the two recent-session lists (types 10003 and 10006)
 * into recentSessionList and sets the starting page numbers. Local filtering then runs on each
 * text change and on the keyboard search action. Server replies arrive through Packetlistener
 * callbacks that post to mHandler, which merges them into searchSessionList, using recentInfoSet
 * to drop repeats and searchKey to ignore replies for an older keyword. SearchAdapter draws each
 * session with the keyword highlighted and opens a chat screen on tap.
 */
package com.obtania.maoyt.echat.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.protobuf.CodedInputStream;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.echat.widget.CharAvatarView;
import com.obtania.maoyt.mainpagefregment.FragmentChat;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.imservice.callback.Packetlistener;
import com.brivazo.tt.imservice.entity.RecentInfo;
import com.brivazo.tt.imservice.manager.IMLoginManager;
import com.brivazo.tt.imservice.manager.IMSessionManager;
import com.brivazo.tt.imservice.manager.IMSocketManager;
import com.brivazo.tt.imservice.service.IMService;
import com.brivazo.tt.imservice.support.IMServiceConnector;
import com.brivazo.tt.protobuf.IMBuddy;
import com.brivazo.tt.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * 模糊可搜索所有会话
 */
public class SearchChatActivity extends ParentActivity {
    private LinearLayout                  leftTitleLayout;
    private TextView                      titleTv, cancleTv, tailTv;
    private ImageView                     backIv, deleteIv;
    private EditText                      searchEt;
    private RecyclerView                  recyclerView;
    private RelativeLayout                view_more_ll;
    private NestedScrollView              scrollView;
    /**
     * Trimmed current keyword. The handler compares it with the key tagged on each server reply,
     * and the adapter reads it at bind time to decide highlighting, so it must be set before
     * results are shown.
     */
    public  String                        searchKey = "";
    private Logger                        logger    = Logger.getLogger(SearchChatActivity.class);
    private SearchAdapter                 searchAdapter;
    /**
     * Union of both session lists, filled by onRecentContactDataReady; until then it is empty and
     * local filtering finds nothing.
     */
    private List<RecentInfo>              recentSessionList = new ArrayList <>();//最近会话数据
    private List <RecentInfo>             searchSessionList;//筛选后的会话数据
    /**
     * Shared by local filtering and the handler, so a session already listed is not added twice;
     * uniqueness follows whatever equality RecentInfo defines.
     */
    private HashSet <RecentInfo>          recentInfoSet;//用来临时存储搜索结果，防止数据重复
    /**
     * The *_first values hold the page reached by the locally loaded lists; typing resets the live
     * counters to them, and "view more" increments before requesting. pageSize is both the request
     * size and the divisor in getPageNum.
     */
    private int                           pageNum_js_first = 1, pageNum_messenger_first = 1, pageNum_js = 1, pageNum_messenger = 1, pageSize = 100;
    private IMService                     imService;
    /**
     * Message codes handled by mHandler; the first two are posted from searchMoreSession's success
     * path, the last two from its failure and timeout callbacks.
     */
    private static final int              SEARCH_RESULT_HAVE    = 10000;
    private static final int              SEARCH_RESULT_NONE    = 10001;
    private static final int              PULL_UP_FAILED        = 100023;
    private static final int              PULL_UP_TIMEOUT       = 100024;
    /**
     * One flag per toast kind, cleared on each "view more" click. Because one click sends two
     * requests, the flags keep two "no data" or two failure toasts from stacking.
     */
    private              boolean          isToasted             = false;
    private              boolean          isToastedFailed       = false;
    private              boolean          isToastedTimeout      = false;
    private              IMSocketManager  imSocketManager       = IMSocketManager.instance();
    //=============================================↓↓↓网络事件通知↓↓↓====================================================================
    private Handler mHandler = new Handler(msg -> {
        switch (msg.what) {
            case PULL_UP_FAILED:
                if (isToastedFailed) {
                    break;
                }
                isToastedFailed = true;
                Toast.makeText(SearchChatActivity.this, getResources().getString(R.string.im_failed), Toast.LENGTH_SHORT).show();
                break;
            case PULL_UP_TIMEOUT:
                if (isToastedTimeout) {
                    break;
                }
                isToastedTimeout = true;
                Toast.makeText(SearchChatActivity.this, getResources().getString(R.string.im_timeout), Toast.LENGTH_SHORT).show();
                break;
            case SEARCH_RESULT_HAVE:
                List <RecentInfo> list = (List <RecentInfo>) msg.obj;
                // Drops empty replies and replies for a stale keyword: if "ab" is requested and
                // the user then types "abc", the reply tagged "ab" no longer equals searchKey and
                // is ignored.
                if (list != null && !list.isEmpty() && searchKey.equals(msg.getData().getString("key"))) {
                    for (RecentInfo r : list) {
                        // add returns false for a session already in the set, so local hits and
                        // both server pages combine without repeats.
                        if (recentInfoSet.add(r)) {
                            searchSessionList.add(r);
                        }
                    }
                    searchAdapter.setmDataList(searchSessionList);
                    searchAdapter.notifyDataSetChanged();
                    recyclerView.setVisibility(View.VISIBLE);
                }
                break;
            case SEARCH_RESULT_NONE:
                if (!isToasted) {
                    isToasted = true;
                    Toast.makeText(SearchChatActivity.this, getResources().getString(R.string.im_no_data), Toast.LENGTH_SHORT).show();
                }
                break;
        }
        return false;
    });
    // 服务链接接口
    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            logger.e("SearchChatActivity#recent#onIMServiceConnected");
            // The only call to onRecentContactDataReady in this class is below, so if the managers
            // are not ready at connect time the local list stays empty.
            imService = imServiceConnector.getIMService();
            if (imService == null) {
                return;
            }
            // The adapter is created later, in initViews, with whatever imService held then, so it
            // is given the service here when it already exists.
            if (searchAdapter != null) {
                searchAdapter.setImService(imService);
            }
            // Counters are reset before reloading; getPageNum inside onRecentContactDataReady may
            // then raise the 10003 counter.
            pageNum_js_first = 1;
            pageNum_messenger_first = 1;
            pageNum_js = 1;
            pageNum_messenger = 1;
            onRecentContactDataReady(false);
        }

        @Override
        public void onServiceDisconnected() {
        }
    };

    /**
     * Static variant taking a View; the IBinder overload further down is used by touch dispatch.
     */
    public static void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.layoutid = R.layout.activity_search_chat;
        super.onCreate(savedInstanceState);
        // Connection starts before the views exist, which is why the callback tolerates a null
        // adapter.
        imServiceConnector.connect(this);
        findViews();
        initViews();
    }

    private void findViews() {
        leftTitleLayout = (LinearLayout) findViewById(R.id.title_left_layout);
        titleTv = (TextView) findViewById(R.id.title_center_tv);
        backIv = (ImageView) findViewById(R.id.back_iv);
        searchEt = (EditText) findViewById(R.id.search_et);
        recyclerView = (RecyclerView) findViewById(R.id.search_list);
        cancleTv = (TextView) findViewById(R.id.cancle);
        tailTv = (TextView) findViewById(R.id.tail_tv);
        deleteIv = (ImageView) findViewById(R.id.delete);
        view_more_ll = (RelativeLayout) findViewById(R.id.view_more_ll);
        scrollView = (NestedScrollView) findViewById(R.id.scrollView);
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        backIv.setBackgroundResource(R.mipmap.icon_back);
        titleTv.setText(getResources().getString(R.string.im_search));
        // Hides the keyboard before closing so it does not stay over the previous screen.
        leftTitleLayout.setOnClickListener(view -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            finish();
        });

        //重置
        deleteIv.setOnClickListener(view -> {
            searchEt.setText("");
        });

        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the clear icon only while the box has text.
                if (searchEt.getText() == null || "".equals(searchEt.getText().toString())) {
                    deleteIv.setVisibility(View.GONE);
                } else {
                    deleteIv.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Restores the counters so the next "view more" for a new keyword starts after the
                // locally loaded pages.
                pageNum_js = pageNum_js_first;
                pageNum_messenger = pageNum_messenger_first;
                String key = s.toString().trim();
                searchKey = key;
                // An empty key only hides the list; searchSessionList keeps its old contents until
                // the next non-empty key.
                if (TextUtils.isEmpty(key)) {
                    recyclerView.setVisibility(View.GONE);
                } else {
                    recentInfoSet.clear();
                    searchSessionList.clear();
                    // Nickname and email match either as written or after upper-casing both sides,
                    // so "ann" finds "Anna"; phone matches only as an exact substring. Each
                    // session is added once even when several fields match.
                    for (RecentInfo r : recentSessionList) {
                        String nickName = r.getNickname();
                        String email = r.getEmail();
                        String phone = r.getPhone();
                        if (!TextUtils.isEmpty(nickName) && nickName.contains(key) ||
                                !TextUtils.isEmpty(nickName) && nickName.toUpperCase().contains(key.toUpperCase())) {
                            boolean b = recentInfoSet.add(r);
                            if (b) {
                                searchSessionList.add(r);
                            }
                        }
                        if (!TextUtils.isEmpty(email) && email.contains(key) ||
                                !TextUtils.isEmpty(email) && email.toUpperCase().contains(key.toUpperCase())) {
                            boolean b = recentInfoSet.add(r);
                            if (b) {
                                searchSessionList.add(r);
                            }
                        }
                        if (!TextUtils.isEmpty(phone) && phone.contains(key)) {
                            boolean b = recentInfoSet.add(r);
                            if (b) {
                                searchSessionList.add(r);
                            }
                        }
                    }
                    // The list is shown only when something matched locally; server results from
                    // "view more" can show it later.
                    if (searchSessionList.size() != 0) {
                        searchAdapter.setmDataList(searchSessionList);
                        recyclerView.setVisibility(View.VISIBLE);
                    } else {
                        recyclerView.setVisibility(View.GONE);
                    }
                }
            }
        });
        //点击软键盘上的搜索键，隐藏软键盘，并执行搜索
        searchEt.setOnEditorActionListener((v, actionId, event) -> {
            // Fires for any editor action. An empty key shows a prompt and consumes the action;
            // only IME_ACTION_SEARCH filters, and other actions return false so default handling
            // runs.
            searchKey = searchEt.getText().toString().trim();

            if (TextUtils.isEmpty(searchKey)) {
                //没输入关键字
                showToast(getResources().getString(R.string.im_input_key_please));
                return true;
            }
            // Same matching rules as afterTextChanged, plus hiding the keyboard, so pressing
            // search gives the same list as typing.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                recentInfoSet.clear();
                searchSessionList.clear();
                for (RecentInfo r : recentSessionList) {
                    String nickName = r.getNickname();
                    String email = r.getEmail();
                    String phone = r.getPhone();
                    if (!TextUtils.isEmpty(nickName) && nickName.contains(searchKey) ||
                            !TextUtils.isEmpty(nickName) && nickName.toUpperCase().contains(searchKey.toUpperCase())) {
                        if (recentInfoSet.add(r)) {
                            searchSessionList.add(r);
                        }
                    }
                    if (!TextUtils.isEmpty(email) && email.contains(searchKey) ||
                            !TextUtils.isEmpty(email) && email.toUpperCase().contains(searchKey.toUpperCase())) {
                        if (recentInfoSet.add(r)) {
                            searchSessionList.add(r);
                        }
                    }
                    if (!TextUtils.isEmpty(phone) && phone.contains(searchKey)) {
                        if (recentInfoSet.add(r)) {
                            searchSessionList.add(r);
                        }
                    }
                }
                if (searchSessionList.size() != 0) {
                    searchAdapter.setmDataList(searchSessionList);
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                }
                hideKeyboard(searchEt);
                return true;
            }
            return false;
        });
        cancleTv.setOnClickListener(view -> {
            finish();
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(SearchChatActivity.this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Created after the listeners are attached but before any text can change; the adapter
        // receives this same list object, so later changes to it appear after a notify.
        recentInfoSet = new HashSet <>();
        searchSessionList = new ArrayList <>();
        // imService may still be null here; the connection callback supplies it through
        // setImService.
        if (searchAdapter == null) {
            searchAdapter = new SearchAdapter(searchSessionList, SearchChatActivity.this, imService);
        }
        recyclerView.setAdapter(searchAdapter);
        view_more_ll.setOnClickListener(view -> {
            // Both counters advance before the request, so with pageNum_js_first of 1 the first
            // click asks for page 2 of each type.
            pageNum_js++;
            pageNum_messenger++;

            // Each click may show at most one toast of each kind.
            isToasted = false;
            isToastedFailed = false;
            isToastedTimeout = false;

            //页面加载更多事件
            String key = searchEt.getText().toString().trim();
            if (TextUtils.isEmpty(key)) {
                //搜索框内容为空，不做搜索
                showToast(getResources().getString(R.string.im_input_key_please));
                return;
            }
            //关键字，pageNum，pageSize，需要执行的页面（User、Messenger）
            {
                // The 10003 request is sent now and the 10006 request 500 ms later on a new
                // thread; both replies go through mHandler.
                searchMoreSession(key, pageNum_js, pageSize, 10003);
                new Thread(() -> {
                    try {
                        //异步搜索，间隔500ms后再搜索Messenger会话
                        Thread.sleep(500);
                        searchMoreSession(key, pageNum_messenger, pageSize, 10006);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }).start();
            }

        });
    }

    /**
     * Does nothing unless the database helper exists and both user data and the session list
     * report ready; the refresh argument does not affect the result.
     */
    private void onRecentContactDataReady(boolean refresh) {
        if (imService == null) {
            logger.e("imService == null");
            return;
        }

        if (imService.getDbInterface().openHelper == null) {
            logger.e("openHelper == null");
            return;
        }

        boolean isUserDataReady = imService.getContactManager().isUserDataReady();

        boolean isSessionListReady = imService.getSessionManager().isSessionListReady();

        if (!(isUserDataReady && isSessionListReady)) {
            return;
        } else {
            if (recentSessionList == null) {
                recentSessionList = new ArrayList <>();
            } else {
                recentSessionList.clear();
            }

            // 获取JS最近会话的数据
            recentSessionList = imService.getSessionManager().getRecentListInfo(10003);
            getPageNum(recentSessionList, 10003);
            // 获取Messenger最近会话数据
            List <RecentInfo> fb_list = imService.getSessionManager().getFBRecentListInfo(10006);
            getPageNum(fb_list, 10006);

            if (fb_list != null && !fb_list.isEmpty() && recentSessionList != null) {
                recentSessionList.addAll(fb_list);
            }
        }
    }

    /**
     * Only type 10003 changes a counter: more than pageSize sessions gives size / pageSize by
     * integer division (250 gives 2), otherwise 1 (exactly 100 also gives 1). Both *_first values
     * are then copied from the live counters, so the 10006 call just re-copies them.
     */
    private void getPageNum(List <RecentInfo> recentSessionList_js, int s) {
        if (s == 10003) {
            if (recentSessionList_js != null && !recentSessionList_js.isEmpty() &&
                    recentSessionList_js.size() > pageSize) {
                if (s == 10003) {
                    pageNum_js = recentSessionList_js.size() / pageSize;
                } else {
                    pageNum_messenger = recentSessionList_js.size() / pageSize;
                }
            } else {
                if (s == 10003) {
                    pageNum_js = 1;
                } else {
                    pageNum_messenger = 1;
                }
            }
        }
        pageNum_js_first = pageNum_js;
        pageNum_messenger_first = pageNum_messenger;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            //获得当前得到焦点的View
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时则不能隐藏
     *
     * @param v     当前得到焦点的View
     * @param event 点击事件
     * @return 是否需要隐藏键盘
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        // Compares the touch point with the EditText's window bounds; a touch inside keeps the
        // keyboard open so the user can move the cursor.
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = { 0, 0 };
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();

            if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        // 如果焦点不是EditText则忽略
        return false;
    }

    /**
     * 隐藏软键盘
     *
     * @param token 窗口token
     */
    private void hideKeyboard(IBinder token) {
        // A null token means the view has no window, so there is nothing to hide.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        imServiceConnector.disconnect(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the first occurrence of searchKey is colored, matched ignoring case as the filter
     * matches. Any exception, for example from setSpan, is printed and leaves the TextView's
     * current text in place. The content, phone and email flags do not change what is set.
     */
    private void setColor(TextView name_tv, String base, boolean content, boolean phone, boolean email) {
        try {
            SpannableStringBuilder style = new SpannableStringBuilder(base);
            // Example: base "Anna" and key "nn" give start 1 and a span over [1, 3). A key not
            // found gives -1, and setSpan then throws.
            int start = base.toUpperCase(Locale.ROOT).indexOf(searchKey.toUpperCase(Locale.ROOT));
            style.setSpan(new ForegroundColorSpan(ContextCompat.getColor(SearchChatActivity.this, R.color.login_bt)), start, start + searchKey.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (content) {
                if (phone) {
                    name_tv.setText(style);
                } else {
                    if (email) {
                        name_tv.setText(style);
                    } else {
                        name_tv.setText(style);
                    }
                }
            } else {
                name_tv.setText(style);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* 加载更多 @param keyword @param pageNum @param pageSize @param sessionType*/
    private void searchMoreSession(String keyword, int pageNum, int pageSize, int sessionType) {
        // The user id sent depends on the session type: the 10006 request uses the second login
        // id.
        int loginId = IMLoginManager.instance().getLoginId();
        if (sessionType == 10006) {
            loginId = IMLoginManager.instance().getFbLoginId();
        }
        IMBuddy.IMSearchSessionReq searchSessionReq = IMBuddy.IMSearchSessionReq.newBuilder().setSearchKey(keyword).setUserId(loginId).setPageNum(pageNum).setPageSize(pageSize).build();
        // Results are posted to mHandler instead of touching views here, so list and toast updates
        // run on the handler's thread.
        imSocketManager.sendRequest(searchSessionReq, 2, 562, sessionType, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    // A parse or conversion failure is printed and nothing is posted, so no toast
                    // appears for it.
                    IMBuddy.IMSearchSessionRsp searchSessionRsp = IMBuddy.IMSearchSessionRsp.parseFrom((CodedInputStream) response);
                    List <RecentInfo> recentInfoList = IMSessionManager.instance().getRecentListInfo(searchSessionRsp, sessionType);
                    Message msg = new Message();
                    if (recentInfoList == null || recentInfoList.isEmpty()) {
                        msg.what = SEARCH_RESULT_NONE;
                    } else {
                        msg.what = SEARCH_RESULT_HAVE;
                        msg.obj = recentInfoList;
                        // The keyword is tagged on the message so the handler can discard replies
                        // for a keyword the user has since changed.
                        Bundle data = new Bundle();
                        data.putString("key", keyword);
                        msg.setData(data);
                    }
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFaild() {
                mHandler.sendEmptyMessage(PULL_UP_FAILED);
            }

            @Override
            public void onTimeout() {
                mHandler.sendEmptyMessage(PULL_UP_TIMEOUT);
            }
        });
    }

    // 判断时间戳（秒）是否不晚于2023-04-01 00:00:00
    private boolean isMessenger(int updateTime) {
        // Returns true when updateTime, in seconds, is at or before a fixed cutoff parsed in the
        // device's default time zone. If parsing fails the cutoff is 0, so only non-positive times
        // return true.
        String dateStr = "2023-04-01 00:00:00";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = sdf.parse(dateStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        long mCurrentTime = date == null ? 0 : date.getTime();
        return updateTime <= mCurrentTime / 1000;
    }

    /**
     * Inner adapter: reads the activity's searchKey, setColor and isMessenger, and usually holds
     * the same list object as searchSessionList.
     */
    public class SearchAdapter extends RecyclerView.Adapter <SearchAdapter.ItemHolder> {
        private Logger logger = Logger.getLogger(SearchAdapter.class);
        private Context context;
        private IMService imService;
        private List <RecentInfo> mDataList;

        private SearchAdapter(List <RecentInfo> dataList, Context context, IMService imService) {
            this.mDataList = dataList;
            this.context = context;
            this.imService = imService;
        }

        public void setImService(IMService imService) {
            this.imService = imService;
        }

        @Override
        public int getItemCount() {
            // A null list shows no rows.
            return mDataList == null ? 0 : mDataList.size();
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_chat, parent, false));
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
            // Nickname highlighting uses the same test as the filter; an empty nickname shows
            // "unknown", which the letter avatar below then uses.
            RecentInfo recentInfo = mDataList.get(position);
            if (!TextUtils.isEmpty(recentInfo.getNickname())) {
                if (recentInfo.getNickname().contains(searchKey) ||
                        recentInfo.getNickname().toUpperCase(Locale.ROOT).contains(searchKey.toUpperCase())) {
                    setColor(holder.name, recentInfo.getNickname(), false, false, false);
                } else {
                    holder.name.setText(recentInfo.getNickname());
                }
            } else {
                holder.name.setText("unknown");
            }
            try {
                // An exception here is printed and leaves the mark icon as it was on the recycled
                // row.
                switch (FragmentChat.Mark.getMark(recentInfo.getMark_id())) {
                    case HIGH_QUALITY:
                        holder.mark_flag_iv.setVisibility(View.VISIBLE);
                        holder.mark_flag_iv.setImageResource(R.mipmap.mark_high_quality_icon);
                        break;
                    case LIKE:
                        holder.mark_flag_iv.setVisibility(View.VISIBLE);
                        holder.mark_flag_iv.setImageResource(R.mipmap.like_icon);
                        break;
                    case WITH_RESPONSE:
                        holder.mark_flag_iv.setVisibility(View.VISIBLE);
                        holder.mark_flag_iv.setImageResource(R.mipmap.mark_with_response_icon);
                        break;
                    case USELESS:
                        holder.mark_flag_iv.setVisibility(View.VISIBLE);
                        holder.mark_flag_iv.setImageResource(R.mipmap.mark_useless_icon);
                        break;
                    case NO_MARK:
                        holder.mark_flag_iv.setVisibility(View.GONE);
                        holder.mark_flag_iv.setImageResource(R.mipmap.mark_no_mark_icon);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //针对fb加上wa标识
            if (recentInfo.getFlag() == 10006) {
                boolean isMessenger = isMessenger(recentInfo.getUpdateTime());
                if (!isMessenger) {
                    //最新的时间在2023年4月1日之后的才显示
                    holder.wa_type_iv.setVisibility(View.VISIBLE);
                } else {
                    holder.wa_type_iv.setVisibility(View.GONE);
                }
            } else {
                holder.wa_type_iv.setVisibility(View.GONE);
            }
            //内容  搜索时设置颜色
            String content;
            String email = recentInfo.getEmail();
            String phone = recentInfo.getPhone();
            // Phone takes precedence: when both phone and email match, only the phone line is
            // shown. Here phone is also matched after upper-casing.
            boolean isPhone = !TextUtils.isEmpty(phone) && (phone.contains(searchKey) || phone.toUpperCase(Locale.ROOT).contains(searchKey.toUpperCase()));
            boolean isEmail = !TextUtils.isEmpty(email) && (email.contains(searchKey) || email.toUpperCase(Locale.ROOT).contains(searchKey.toUpperCase()));
            if (isPhone) {
                content = phone;
                holder.content_pre_tv.setText(getResources().getString(R.string.im_phone) + ": ");
                holder.content_rl.setVisibility(View.VISIBLE);
            } else {
                if (isEmail) {
                    content = email;
                    holder.content_pre_tv.setText(getResources().getString(R.string.im_email) + ": ");
                    holder.content_rl.setVisibility(View.VISIBLE);
                } else {
                    content = "";
                    holder.content_rl.setVisibility(View.GONE);
                }
            }
            // When neither field matched, content is "" and the keyword is not found, so setColor
            // throws and prints; the row's stale text stays but content_rl is hidden.
            setColor(holder.content_tv, content, true, isPhone, isEmail);

            String avatar = "";
            //设置在线状态
            holder.view.setVisibility(View.GONE);
            if (imService != null && imService.getDbInterface().openHelper != null) {
                UserEntity user;
                // The user map is chosen by flag: type 10003 uses the main map, any other flag the
                // second map.
                if (recentInfo.getFlag() == 10003) {
                    user = imService.getContactManager().getUserMap().get(recentInfo.getPeerId());
                } else {
                    user = imService.getContactManager().getFbUserMap().get(recentInfo.getPeerId());
                }
                if (user != null) {
                    if (!TextUtils.isEmpty(user.getAvatar())) {
                        avatar = user.getAvatar();
                    }
                    if (10003 == recentInfo.getFlag()) {
                        holder.view.setVisibility(View.VISIBLE);
                        if (user.getOnlineStatus() == 1) {
                            holder.view.setBackgroundResource(R.drawable.status_online);
                        } else {
                            holder.view.setBackgroundResource(R.drawable.status_offline);
                        }
                    } else {
                        holder.view.setVisibility(View.GONE);
                    }
                }
            }
            // With an avatar URL, Glide loads the bitmap, cropped to a circle, into headpic1;
            // otherwise the letter avatar is drawn from the nickname text.
            if (!TextUtils.isEmpty(avatar)) {
                holder.charAvatarView.setVisibility(View.GONE);
                holder.headpic1.setVisibility(View.VISIBLE);
                Glide.with(context).asBitmap().load(avatar).centerCrop().into(new BitmapImageViewTarget(holder.charAvatarView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        holder.headpic1.setImageDrawable(circularBitmapDrawable);
                    }
                });
            } else {
                holder.headpic1.setVisibility(View.GONE);
                holder.charAvatarView.setVisibility(View.VISIBLE);
                holder.charAvatarView.setText(holder.name.getText().toString());
            }
            // Type 10003 opens EChatActivity, every other flag MessengerChatActivity with its
            // update time; both get the session details as extras and request code 11.
            holder.layout.setOnClickListener(view -> {
                Intent intent;
                if (10003 == recentInfo.getFlag()) {
                    intent = new Intent(context, EChatActivity.class);
                } else {
                    intent = new Intent(context, MessengerChatActivity.class);
                    intent.putExtra("updateTime", recentInfo.getUpdateTime());
                }
                intent.putExtra("isFromSearch", true);//表示是从SearchChatActivity进入的
                //set Top status.
                intent.putExtra("isTop", recentInfo.isTop());
                intent.putExtra("flag", recentInfo.getFlag());
                intent.putExtra("markId", recentInfo.getMark_id());
                intent.putExtra("chat_session_key", recentInfo.getSessionKey());
                intent.putExtra("PeerId", String.valueOf(recentInfo.getPeerId()));
                intent.putExtra("Eventid", String.valueOf(recentInfo.getEventid()));
                if (!TextUtils.isEmpty(recentInfo.getNickname())) {
                    // The nickname is passed under the "EMAIL" extra, with an empty string when it
                    // is missing.
                    intent.putExtra("EMAIL", recentInfo.getNickname());
                } else {
                    intent.putExtra("EMAIL", "");
                }
                intent.putExtra("NoReadNum", recentInfo.getUnReadCnt());
                intent.putExtra("Shieldstatus", String.valueOf(recentInfo.getShieldstatus()));
                startActivityForResult(intent, 11);
            });
        }

        /**
         * Replaces the list reference and redraws all rows; callers pass searchSessionList, so the
         * reference usually stays the same.
         */
        public void setmDataList(List <RecentInfo> mDataList) {
            this.mDataList = mDataList;
            this.notifyDataSetChanged();
        }

        /**
         * Caches the row's views once per inflated layout so binding does no lookups.
         */
        class ItemHolder extends RecyclerView.ViewHolder {
            TextView content_pre_tv, create_time_tv;
            ImageView headpic1, wa_type_iv, mark_flag_iv;
            RelativeLayout content_rl;
            TextView name, content_tv;
            LinearLayout layout;
            private CharAvatarView charAvatarView;
            public View view;

            ItemHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.name_tv);
                content_tv = (TextView) itemView.findViewById(R.id.content_tv);
                create_time_tv = (TextView) itemView.findViewById(R.id.create_time_tv);
                layout = (LinearLayout) itemView.findViewById(R.id.layout);
                charAvatarView = (CharAvatarView) itemView.findViewById(R.id.headpic);
                headpic1 = (ImageView) itemView.findViewById(R.id.headpic1);
                content_rl = (RelativeLayout) itemView.findViewById(R.id.content_rl);
                content_pre_tv = (TextView) itemView.findViewById(R.id.content_pre_tv);
                wa_type_iv = (ImageView) itemView.findViewById(R.id.wa_type_iv);
                mark_flag_iv = (ImageView) itemView.findViewById(R.id.mark_flag_iv);
                view = itemView.findViewById(R.id.status_view);
            }
        }
    }
}
