/*
 * Shows the current user's recent chat sessions in a pull-to-refresh swipe list, with sorting,
 * filtering by mark, paging and per-row delete, shield and pin actions. Data flows from
 * IMService's session manager into recentSessionList, then through getAllConversation into
 * ImChatAdapter. EventBus events, the service connection and onResume all trigger a reload through
 * onRecentContactDataReady. Refresh results, paging replies and mark changes are posted to
 * mHandler, so view updates happen in its callback. Reloads do nothing until the service has
 * connected and its database helper exists.
 */
package com.obtania.maoyt.mainpagefregment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.google.protobuf.CodedInputStream;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.maoyt.CustomApplication;
import com.obtania.maoyt.ParentFragment;
import com.obtania.maoyt.R;
import com.obtania.maoyt.echat.ui.MessengerChatActivity;
import com.obtania.maoyt.echat.ui.dialog.CustomDialog;
import com.obtania.maoyt.echat.widget.CharAvatarView;
import com.obtania.maoyt.help.HelperDate;
import com.brivazo.tt.DB.DBInterface;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.imservice.callback.Packetlistener;
import com.brivazo.tt.imservice.entity.RecentInfo;
import com.brivazo.tt.imservice.event.SessionEvent;
import com.brivazo.tt.imservice.event.SocketEvent;
import com.brivazo.tt.imservice.event.UnreadEvent;
import com.brivazo.tt.imservice.event.UserInfoEvent;
import com.brivazo.tt.imservice.manager.IMLoginManager;
import com.brivazo.tt.imservice.manager.IMSessionManager;
import com.brivazo.tt.imservice.manager.IMSocketManager;
import com.brivazo.tt.imservice.service.IMService;
import com.brivazo.tt.imservice.support.IMServiceConnector;
import com.brivazo.tt.protobuf.IMBaseDefine;
import com.brivazo.tt.protobuf.IMBuddy;
import com.brivazo.tt.utils.Logger;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class FragmentMessenger extends ParentFragment
{
    /**
     * Null until the service connection reports in, and reset to null on a kick-out, so every use
     * checks it first.
     */
    private IMService imService;
    /**
     * Full session list, replaced with a fresh list from the session manager on each reload; the
     * adapter holds this same list object when the mark is ALL.
     */
    private List<RecentInfo> recentSessionList;
    /**
     * Subset of recentSessionList whose mark id equals the selected mark, rebuilt on each
     * MARK_CHANGE message.
     */
    private List<RecentInfo> recentSessionListForMark;
    private Logger logger = Logger.getLogger(FragmentMessenger.class);
    private IMSocketManager imSocketManager = IMSocketManager.instance();
    private DBInterface dbInterface = DBInterface.instance();
    /**
     * Page index for the next pull-up request; getPageNum resets it from the loaded list size
     * before each request.
     */
    private int pageNum = 1;
    private int pageSize = 100;
    /**
     * Peer ids gathered across all reloads, used to request user details; items are only ever
     * added, and each id is added only once.
     */
    private ArrayList<Integer> lists = new ArrayList<>();
    private LinearLayout noMessageLayout;
    private RelativeLayout messageLayout;
    private PullToRefreshListView pullToRefresh;
    private ImChatAdapter imChatAdapter;

    /**
     * Message codes handled by mHandler; REFRESH_COMPLETE ends a pull-down, and the PULL_UP codes
     * carry the outcome of a paging request.
     */
    private static final int MARK_CHANGE = 100021;
    private static final int REFRESH_COMPLETE = 0x110;
    private static final int PULL_UP_COMPLETE = 100022;
    private static final int PULL_UP_FAILED = 100023;
    private static final int PULL_UP_TIMEOUT = 100024;

    /**
     * Currently selected mark filter; ALL shows every session and enables both pull directions.
     */
    FragmentChat.Mark mark = FragmentChat.Mark.ALL;

    /**
     * The Handler has no explicit Looper, so it uses the looper of the thread that creates the
     * fragment; it returns false, so the Handler's own handleMessage also runs (a no-op here).
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE: // 下拉刷新
                    // The flag is set by SocketEvent on disconnect or connect failure, so a
                    // pull-down also retries the message socket connection.
                    if (CustomApplication.ecerimisbreak && imService != null) {
                        imService.getSocketMgr().reconnectMsg();
                    }
                    pullToRefresh.onRefreshComplete();
                    onRecentContactDataReady(true);
                    break;
                case MARK_CHANGE:
                    if (msg.obj instanceof FragmentChat.Mark) {
                        mark = (FragmentChat.Mark) msg.obj;
                        // A filtered view allows only pull-up paging, since a pull-down rebuild
                        // would show the full list again.
                        if (mark == FragmentChat.Mark.ALL) {
                            pullToRefresh.setMode(PullToRefreshBase.Mode.BOTH);
                        } else {
                            pullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                        }
                        if (FragmentChat.Mark.ALL == mark) {
                            if (recentSessionList == null || recentSessionList.isEmpty()) {
                                noMessageLayout.setVisibility(View.VISIBLE);
                                messageLayout.setVisibility(View.GONE);
                            } else {
                                noMessageLayout.setVisibility(View.GONE);
                                messageLayout.setVisibility(View.VISIBLE);
                                imChatAdapter.setData(recentSessionList);
                                imChatAdapter.notifyDataSetChanged();
                            }
                        } else {
                            // Clearing and then replacing the subset means the adapter is never
                            // left holding a stale filter result.
                            if (recentSessionListForMark != null && !recentSessionListForMark.isEmpty()) {
                                recentSessionListForMark.clear();
                            }
                            recentSessionListForMark = new ArrayList<>();
                            if (recentSessionList != null && !recentSessionList.isEmpty()) {
                                for (int i = 0; i < recentSessionList.size(); i++) {
                                    RecentInfo recentInfo =recentSessionList.get(i);
                                    // Exact match on the mark's numeric id; for example, with
                                    // mark.mark equal to 2, only sessions whose mark id is 2 are
                                    // kept.
                                    if (recentInfo.getMark_id() == mark.mark) {
                                        recentSessionListForMark.add(recentInfo);
                                    }
                                }
                                if (recentSessionListForMark.isEmpty()) {
                                    noMessageLayout.setVisibility(View.VISIBLE);
                                    messageLayout.setVisibility(View.GONE);
                                } else {
                                    noMessageLayout.setVisibility(View.GONE);
                                    messageLayout.setVisibility(View.VISIBLE);
                                    imChatAdapter.setData(recentSessionListForMark);
                                    imChatAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case PULL_UP_COMPLETE:
                    //上拉加载完成
                    if (msg.arg1 == 0) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.im_no_data), Toast.LENGTH_SHORT).show();
                        pullToRefresh.onRefreshComplete();
                        return false;
                    }
                    // New pages are only merged into the view for ALL; a filtered view keeps
                    // showing its current subset until the mark changes again.
                    if (mark == FragmentChat.Mark.ALL) {
                        onRecentContactDataReady(true);
                    }
                    pullToRefresh.onRefreshComplete();
                    break;
                case PULL_UP_FAILED:
                    Toast.makeText(getActivity(), getResources().getString(R.string.im_failed), Toast.LENGTH_SHORT).show();
                    pullToRefresh.onRefreshComplete();
                    break;
                case PULL_UP_TIMEOUT:
                    Toast.makeText(getActivity(), getResources().getString(R.string.im_timeout), Toast.LENGTH_SHORT).show();
                    pullToRefresh.onRefreshComplete();
                    break;
            }
            return false;
        }
    });

    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            logger.e("ChatListActivity#recent#onIMServiceConnected");
            // Data loading waits for this callback, because onRecentContactDataReady returns early
            // while imService is null.
            imService = imServiceConnector.getIMService();
            if (imService == null) {
                return;
            }
            onRecentContactDataReady(false);
        }

        @Override
        public void onServiceDisconnected() {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Connects in onCreate and disconnects in onDestroy, so the service binding lasts for the
        // fragment's whole life, not just its view's.
        imServiceConnector.connect(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this, 100);
        }


        View view = inflater.inflate(R.layout.fragment_messenger, container, false);

        findViews(view);
        initViews();

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void findViews(View view) {

        noMessageLayout = view.findViewById(R.id.nomessage_layout);
        messageLayout = view.findViewById(R.id.message_layout);
        pullToRefresh = view.findViewById(R.id.pullToRefresh);

    }

    private void initViews() {

        initPullToRefresh();
        // OnRefreshListener2 reports pull-down and pull-up separately, so each direction gets its
        // own handler.
        pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Reloads right away and again after 600 ms, when REFRESH_COMPLETE stops the
                // spinner.
                pageNum = 1;
                onRecentContactDataReady(false);
                mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 600);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is recomputed from the loaded size first; for example, 250 sessions
                // with pageSize 100 give pageNum 2, so page 3 is requested, while 100 sessions
                // give 1 and page 2 is requested.
                getPageNum(recentSessionList);
                pageNum += 1;
                /*获取更多数据*/
                getMoreMessengerSessionList(pageNum, pageSize);
            }

        });
        pullToRefresh.setOnItemClickListener((AdapterView.OnItemClickListener) (parent, view, position, id) -> {
            // The refreshable list adds a header row, so list positions run one ahead of adapter
            // positions: position 1 maps to item 0.
            final RecentInfo recentInfo = imChatAdapter.getItem(position - 1);
            if (recentInfo == null) {
                logger.e("recent#null recentInfo -> position:%d", position - 1);
                return;
            }

            Intent intent = new Intent(getActivity(), MessengerChatActivity.class);
            intent.putExtra("chat_session_key", recentInfo.getSessionKey());
            // Numeric ids are sent as strings, so MessengerChatActivity must read these extras
            // with getStringExtra.
            intent.putExtra("PeerId", recentInfo.getPeerId() + "");
            intent.putExtra("Eventid", recentInfo.getEventid() + "");
            if (!TextUtils.isEmpty(recentInfo.getNickname())) {
                intent.putExtra("EMAIL", recentInfo.getNickname());
            } else {
                intent.putExtra("EMAIL", "");
            }
            intent.putExtra("NoReadNum", recentInfo.getUnReadCnt());
            intent.putExtra("Shieldstatus", recentInfo.getShieldstatus() + "");
            intent.putExtra("updateTime", recentInfo.getUpdateTime());
            intent.putExtra("flag", recentInfo.getFlag());
            intent.putExtra("markId", recentInfo.getMark_id());
            intent.putExtra("aiStatus", recentInfo.getAi_status());
            // Request code 11; onActivityResult only calls super, so the result is not used here.
            startActivityForResult(intent, 11);//跳转到聊天界面
        });
    }

    private void initPullToRefresh() {
        pullToRefresh.setMode(PullToRefreshBase.Mode.BOTH);
        // The first flag picks the header (pull-down) labels and the second the footer labels; the
        // pull-up proxy below reuses the "release to refresh" text.
        ILoadingLayout startLabels = pullToRefresh.getLoadingLayoutProxy(true, true);//顶部下拉刷新
        startLabels.setPullLabel(getResources().getString(R.string.im_pull_down_refresh));// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel(getResources().getString(R.string.im_loading));// 刷新时
        startLabels.setReleaseLabel(getResources().getString(R.string.im_release_refresh));// 下来达到一定距离时，显示的提示
        ILoadingLayout endLabels = pullToRefresh.getLoadingLayoutProxy(false, true);//底部上拉加载
        endLabels.setPullLabel(getResources().getString(R.string.im_pull_up_loading));// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel(getResources().getString(R.string.im_loading));// 刷新时
        endLabels.setReleaseLabel(getResources().getString(R.string.im_release_refresh));// 上拉达到一定距离时，显示的提示
    }

    /**
     * Stops early if the service or its database helper is missing, so callers can run it at any
     * time, such as from onResume or events that fire before the service connects.
     */
    private void onRecentContactDataReady(boolean loadClientInfo) {
        if (imService == null) {
            logger.e("imService == null");
            return;
        }
        DBInterface dbInterface = imService.getDbInterface();
        if (dbInterface.openHelper == null) {
            logger.e("openHelper == null");
            return;
        }
        if (recentSessionList == null) {
            recentSessionList = new ArrayList<RecentInfo>();
        } else {
            recentSessionList.clear();
        }
        // The session manager's list replaces the cleared one, so the adapter may briefly hold an
        // empty list until getAllConversation calls setData.
        recentSessionList = imService.getSessionManager().getFBRecentListInfo(10006);
        for (int i = 0; i < recentSessionList.size(); i++) {
            // contains on an ArrayList is linear, so building the list is quadratic in the number
            // of sessions; ids already present are skipped.
            boolean ifcont = lists.contains(recentSessionList.get(i).getPeerId());
            if (!ifcont) {
                lists.add(recentSessionList.get(i).getPeerId());
            }
        }

        FragmentChat fp = (FragmentChat) getParentFragment();

        // Order matters: user details are requested before the list is bound, and pageNum is reset
        // last from the new list size.
        getUsesInfo(lists);
        getAllConversation(recentSessionList);
        getPageNum(recentSessionList);
    }

    //展示会话列表
    public void getAllConversation(List<RecentInfo> recentSessionList) {
        // An empty or null list shows the "no messages" layout and leaves the adapter untouched.
        if (recentSessionList == null || recentSessionList.size() == 0) {
            noMessageLayout.setVisibility(View.VISIBLE);
            messageLayout.setVisibility(View.GONE);
            return;
        } else {
            noMessageLayout.setVisibility(View.GONE);
            messageLayout.setVisibility(View.VISIBLE);
        }

        if (imChatAdapter == null) {
            imChatAdapter = new ImChatAdapter(getActivity());
        }
        // Pinned sessions come first, then newer ones; for example, unpinned sessions with update
        // times 100 and 200 compare as 200 - 100 = 100 > 0, so the one at 200 sorts ahead.
        Collections.sort(recentSessionList, (o1, o2) -> { // 置顶优先，其余按更新时间降序排列
            if (o1.isTop() != o2.isTop()) {
                return o1.isTop() ? -1 : 1;
            }
            return o2.getUpdateTime() - o1.getUpdateTime();
        });

        // The adapter is set again on each reload, which also resets the list's scroll position.
        pullToRefresh.setAdapter(imChatAdapter);

        imChatAdapter.setData(recentSessionList);
        // When a filter is active, the full list is set first and then replaced through a
        // MARK_CHANGE message, so the filtered subset is shown.
        if (mark != FragmentChat.Mark.ALL) {
            setMark(mark);
        }

        return;
    }

    private void getPageNum(List<RecentInfo> recentSessionList) {
        // Uses whole pages only; for example, 350 sessions give 350 / 100 = 3, and any list of
        // pageSize or fewer gives 1.
        if (recentSessionList != null && !recentSessionList.isEmpty() && recentSessionList.size() > pageSize) {
            pageNum = recentSessionList.size() / pageSize;
        } else {
            pageNum = 1;
        }
    }

    private void getUsesInfo(ArrayList<Integer> allusers) {
        // Adds the logged-in user's own id so that profile is fetched with the peers; this writes
        // into the shared lists field.
        if (!allusers.contains(IMLoginManager.instance().getFbLoginId())) {
            allusers.add(IMLoginManager.instance().getFbLoginId());
        }
        //请求所有好友资料
        if (allusers.size() != 0 && imService != null) {
            imService.getContactManager().getFbDetaillUsers(allusers);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the fragment comes back into view, which picks up changes made in the
        // chat screen.
        onRecentContactDataReady(false);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending delayed messages so a late refresh or paging result cannot touch views
        // after destroy.
        mHandler.removeCallbacksAndMessages(null);
        imServiceConnector.disconnect(getActivity());
        EventBus.getDefault().unregister(this);

    }

    // 更新用户信息
    public void onEventMainThread(UserInfoEvent event) {
        logger.e("UserInfoEvent " + event.event);
        switch (event.event) {
            case FB_USER_INFO_UPDATE:
                // The rows read avatars and online status from the contact manager's map in
                // fillValues, so a redraw is enough after profile updates.
                if (imChatAdapter != null)
                    imChatAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Returns true when the session's update time, in seconds, is at or before a fixed cutoff; if
     * parsing fails, the cutoff becomes 0, so only times at or below 0 count.
     */
    private boolean isMessenger(int updataTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date deadLine;
        try {
            deadLine = sdf.parse("2023-04-01 00:00:00");
        } catch (Exception e) {
            deadLine = null;
            e.printStackTrace();
        }
        long deadLineMillis = deadLine != null ? deadLine.getTime() : 0;
        // The cutoff is in milliseconds and updataTime is compared in seconds, so it is divided by
        // 1000 first.
        return updataTime <= (deadLineMillis / 1000);
    }

    public void onEventMainThread(UnreadEvent event) {
        logger.e("UnreadEvent " + event.event);
        switch (event.event) {
            // Each unread change rebuilds the whole list, so unread badges and sort order stay
            // current.
            case UNREAD_MSG_LIST_OK:
                //未读消息的处理
                onRecentContactDataReady(false);
                break;
            case SESSION_READED_UNREAD_FB_MSG:
                //如果自己发送消息了,那么未读列表要更新
                onRecentContactDataReady(false);
                break;
            case UNREAD_MSG_RECEIVED:
                // 收到未读消息
                onRecentContactDataReady(false);
                break;
        }
    }

    /**
     * 重新派发的事件驱动
     *
     * @param event
     */
    public void onEventMainThread(SessionEvent event) {
        logger.e("SessionEvent# -> %s", event + "");
        switch (event) {
            // These cases fall through to the same reload; the comments between the labels only
            // describe each event.
            case RECENT_SESSION_LIST_SUCCESS:
                //页面加载完毕的时候，数据处理
            case FB_RECENT_SESSION_LIST_UPDATE:
            case RECENT_SESSION_LIST_UPDATE:
                //更新最新的列表
            case SET_SESSION_TOP:
                //置顶会话
                onRecentContactDataReady(false);
                break;
        }
    }

    public void onEventMainThread(SocketEvent event) {
        logger.e("SocketEvent " + event);
        switch (event) {
            case LOGIN_OTHER:
                // 其它客户端登陆当前用户
                if (imService != null && imService.getLoginManager().isKickout()) {
                    imService = null;
                    logger.e("账号在别处登录");
                }
                break;
            case MSG_SERVER_DISCONNECTED:
            case CONNECT_MSG_SERVER_FAILED:
                // This flag is read on the next pull-down to decide whether to reconnect.
                CustomApplication.ecerimisbreak = true;
                break;
            case CONNECT_MSG_SERVER_SUCCESS:
                CustomApplication.ecerimisbreak = false;
                break;
        }
    }

    /**
     * Posting the change instead of applying it directly lets getAllConversation reapply the
     * filter after it sets the full list.
     */
    public void setMark(FragmentChat.Mark mark) {
        Message msg = new Message();
        msg.what = MARK_CHANGE;
        msg.obj = mark;
        mHandler.sendMessage(msg);
    }

    /**
     * 向服务器请求更多的会话消息
     *
     * @param pageNum  页码
     * @param pageSize 每页条数
     * @return 始终为 null，结果通过 mHandler 返回
     */
    private List<RecentInfo> getMoreMessengerSessionList(int pageNum, int pageSize) {
        // The newest session time stored locally is sent with the page request so the server can
        // page relative to it.
        final int latestUpdateTime = dbInterface.getSessionLastTime(10006);
        IMBuddy.IMRecentContactSessionReq recentSessionReq = IMBuddy.IMRecentContactSessionReq.newBuilder()
                .setUserId(IMLoginManager.instance().getFbLoginId())
                .setLatestUpdateTime(latestUpdateTime)
                .setPageNum(pageNum)
                .setPageSize(pageSize)
                .build();

        imSocketManager.sendRequest(recentSessionReq, 2, 513, 10006, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    // The response arrives as a CodedInputStream; a parse failure is reported as
                    // PULL_UP_FAILED instead of being thrown.
                    IMBuddy.IMRecentContactSessionRsp recentContactSessionRsp = IMBuddy.IMRecentContactSessionRsp.parseFrom((CodedInputStream) response);
                    List<IMBaseDefine.ContactSessionInfo> pbUserList = recentContactSessionRsp.getContactSessionListList();
                    Message msg = new Message();
                    msg.what = PULL_UP_COMPLETE;
                    if (pbUserList != null && pbUserList.size() > 0) {
                        // Non-empty pages go to the session manager before the handler reloads, so
                        // PULL_UP_COMPLETE can rebuild the list from it.
                        IMSessionManager.instance().onRepRecentContacts(recentContactSessionRsp, 10006);
                        msg.arg1 = 1;
                    } else {
                        msg.arg1 = 0;
                    }
                    // Every outcome goes to mHandler after 500 ms, so the list is not touched from
                    // inside the callback.
                    mHandler.sendMessageDelayed(msg, 500);
                } catch (IOException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessageDelayed(PULL_UP_FAILED, 500);
                }
            }

            @Override
            public void onFaild() {
                mHandler.sendEmptyMessageDelayed(PULL_UP_FAILED, 500);
            }

            @Override
            public void onTimeout() {
                mHandler.sendEmptyMessageDelayed(PULL_UP_TIMEOUT, 500);
            }
        });
        return null;
    }

    /**
     * Swipe-enabled adapter; its list field shadows the fragment's and holds whichever list
     * setData was last given, full or filtered.
     */
    private class ImChatAdapter extends BaseSwipeAdapter {
        private Context context;
        private List<RecentInfo> recentSessionList = new ArrayList<>();

        public ImChatAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getViewTypeCount() {
            // Returns 3, covering view types 0 to 2; getItemViewType must stay below this count or
            // the ListView will fail.
            return CONTACT_TYPE_GROUP + 1;
        }

        @Override
        public int getItemViewType(int position) {
            try {
                // Positions past the end, such as a footer row, get the invalid type instead of
                // throwing.
                if (position >= this.recentSessionList.size()) {
                    return CONTACT_TYPE_INVALID;
                }
                RecentInfo recentContact = recentSessionList.get(position);
                if (recentContact.getSessionType() == 1) {
                    return CONTACT_TYPE_USER;
                }

                if (recentContact.getSessionType() == 2) {
                    return CONTACT_TYPE_GROUP;
                }
            } catch (Exception e) {
                logger.e(e.toString());
            }
            return CONTACT_TYPE_INVALID;
        }

        private static final int CONTACT_TYPE_INVALID = 0;
        private static final int CONTACT_TYPE_USER = 1;
        private static final int CONTACT_TYPE_GROUP = 2;


        public void setData(List<RecentInfo> recentInfos) {
            // Stores the caller's list reference rather than a copy, so later changes to that list
            // show on the next redraw.
            this.recentSessionList = recentInfos;
            notifyDataSetChanged();
        }


        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipelayout;
        }

        @Override
        public View generateView(int position, ViewGroup parent) {
            // Each new row inflates item_chat_messenger; the swipe listener has empty callbacks,
            // so swiping only reveals the action buttons.
            View v = View.inflate(context, R.layout.item_chat_messenger, null);
            final SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(position));
            swipeLayout.setSwipeEnabled(true);
            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout swipeLayout) {
                }

                @Override
                public void onOpen(SwipeLayout swipeLayout) {

                }

                @Override
                public void onStartClose(SwipeLayout swipeLayout) {
                }

                @Override
                public void onClose(SwipeLayout swipeLayout) {

                }

                @Override
                public void onUpdate(SwipeLayout swipeLayout, int leftOffset, int topOffset) {

                }

                @Override
                public void onHandRelease(SwipeLayout swipeLayout, float xvel, float yvel) {

                }
            });

            return v;
        }

        @Override
        public void fillValues(final int position, View convertView) {
            // fillValues rebinds every field of a reused row, so each visibility and text is set
            // on both branches.
            final RecentInfo recentSessionInfo = recentSessionList.get(position);
            final TextView contentTextView = (TextView) convertView.findViewById(R.id.name_tv);

            final TextView timeView = (TextView) convertView.findViewById(R.id.createtime);
            final TextView contentTV = (TextView) convertView.findViewById(R.id.content_tv);
            final TextView unReadTV = (TextView) convertView.findViewById(R.id.unreadcount);
            LinearLayout delete = (LinearLayout) convertView.findViewById(R.id.swipe_delete);
            LinearLayout shield = (LinearLayout) convertView.findViewById(R.id.swipe_shield);
            TextView shieldTV = (TextView) convertView.findViewById(R.id.shield_tv);
            LinearLayout top = (LinearLayout) convertView.findViewById(R.id.swipe_top);
            TextView topTV = (TextView) convertView.findViewById(R.id.top_tv);
            CharAvatarView avatorImageView = (CharAvatarView) convertView.findViewById(R.id.headpic);
            ImageView avatorImageView2 = convertView.findViewById(R.id.headpic1);
            LinearLayout layout = convertView.findViewById(R.id.layout);
            View status_view = convertView.findViewById(R.id.status_view);
            ImageView lable_iv = convertView.findViewById(R.id.lable_iv);
            ImageView mark_flag_iv = convertView.findViewById(R.id.mark_flag_iv);

            ImageView wa_type_iv = convertView.findViewById(R.id.wa_type_iv);
            ImageView open_ai_iv = convertView.findViewById(R.id.open_ai_iv);

            SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));


            if (!TextUtils.isEmpty(recentSessionInfo.getNickname())) {
                contentTextView.setText(recentSessionInfo.getNickname());
            } else {
                contentTextView.setText("");
            }
            // The type icon only shows for this flag, and only when the session was updated after
            // the isMessenger cutoff.
            if (recentSessionInfo.getFlag() == 10006) {
                if (!isMessenger(recentSessionInfo.getUpdateTime())) {
                    wa_type_iv.setVisibility(View.VISIBLE);
                } else {
                    wa_type_iv.setVisibility(View.GONE);
                }
            } else {
                wa_type_iv.setVisibility(View.GONE);
            }

            String avator = "";
            // Offline is the default, used when the service, the database helper or the user entry
            // is missing.
            status_view.setBackgroundResource(R.drawable.status_offline);
            if (null != imService && imService.getDbInterface().openHelper != null) {
                UserEntity userEntity = (UserEntity) imService.getContactManager().getFbUserMap().get(recentSessionInfo.getPeerId());
                if (userEntity != null) {
                    if (!TextUtils.isEmpty(userEntity.getAvatar())) {
                        avator = userEntity.getAvatar();
                    }
                    if (1 == userEntity.getOnlineStatus()) {//用户在线
                        status_view.setBackgroundResource(R.drawable.status_online);
                    } else {
                        status_view.setBackgroundResource(R.drawable.status_offline);
                    }
                }
            }
            if (!TextUtils.isEmpty(avator)) {
                avatorImageView.setVisibility(View.GONE);
                avatorImageView2.setVisibility(View.VISIBLE);
                // The final copy lets the Glide target's inner class reach the view.
                final ImageView finalAvatorImageView2 = avatorImageView2;
                Glide.with(context).asBitmap().load(avator).centerCrop().into(new BitmapImageViewTarget(avatorImageView2) {

                    @Override
                    protected void setResource(Bitmap resource) {
                        // The bitmap is wrapped as a circular drawable, so avatars show as
                        // circles.
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(contentTV.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        finalAvatorImageView2.setImageDrawable(circularBitmapDrawable);
                    }
                });
            } else {
                avatorImageView2.setVisibility(View.GONE);
                avatorImageView.setVisibility(View.VISIBLE);
                // With no avatar URL, the letter avatar uses the nickname already bound to the
                // name view, or "unknown".
                if (!TextUtils.isEmpty(contentTextView.getText().toString())) {
                    avatorImageView.setText(contentTextView.getText().toString());
                } else {
                    avatorImageView.setText("unknown");
                }
            }
            if (recentSessionInfo.getAi_status() == 0) {
                open_ai_iv.setVisibility(View.GONE);
            } else {
                open_ai_iv.setVisibility(View.VISIBLE);
            }
            if (recentSessionInfo.getFlag() == 10006) {
                try {
                    // getMark can fail or return a value with no case here; any exception is
                    // caught, so that row's icon keeps its previous state.
                    FragmentChat.Mark mark = FragmentChat.Mark.getMark(recentSessionInfo.getMark_id());
                    switch (mark) {
                        case NO_MARK:
                            mark_flag_iv.setVisibility(View.GONE);
                            mark_flag_iv.setImageResource(R.mipmap.mark_no_mark_icon);
                            break;
                        case WITH_RESPONSE:
                            mark_flag_iv.setVisibility(View.VISIBLE);
                            mark_flag_iv.setImageResource(R.mipmap.mark_with_response_icon);
                            break;
                        case HIGH_QUALITY:
                            mark_flag_iv.setVisibility(View.VISIBLE);
                            mark_flag_iv.setImageResource(R.mipmap.mark_high_quality_icon);
                            break;
                        case LIKE:
                            mark_flag_iv.setVisibility(View.VISIBLE);
                            mark_flag_iv.setImageResource(R.mipmap.like_icon);
                            break;
                        case USELESS:
                            mark_flag_iv.setVisibility(View.VISIBLE);
                            mark_flag_iv.setImageResource(R.mipmap.mark_useless_icon);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                mark_flag_iv.setVisibility(View.GONE);
            }


            if (recentSessionInfo.isTop()) {
                layout.setBackgroundColor(context.getResources().getColor(R.color.top_color));
                topTV.setText(context.getResources().getString(R.string.im_pin_cancle));
            } else {
                layout.setBackgroundColor(context.getResources().getColor(R.color.white));
                topTV.setText(context.getResources().getString(R.string.im_pin));

            }

            // Counts over 99 are capped; for example, 150 shows "99+" and 7 shows "7". Unread rows
            // hide the read or shield icon and use darker preview text.
            final int unReadCnt = recentSessionInfo.getUnReadCnt();
            if (unReadCnt > 0) {
                String text = String.valueOf(unReadCnt);
                if (unReadCnt > 99) {
                    text = "99+";
                }
                unReadTV.setVisibility(View.VISIBLE);
                unReadTV.setText(text);
                contentTV.setTextColor(getResources().getColor(R.color.black1));
                lable_iv.setVisibility(View.GONE);
            } else {
                unReadTV.setVisibility(View.GONE);
                lable_iv.setVisibility(View.VISIBLE);
                contentTV.setTextColor(getResources().getColor(R.color.gray1));
            }

            // A shield status of 1 sets the swipe text to "unshield" and shows the shield icon,
            // which is only visible when there are no unread messages.
            if (1 == recentSessionInfo.getShieldstatus()) {
                shieldTV.setText(context.getResources().getString(R.string.im_shield_cancel));
                lable_iv.setBackgroundResource(R.mipmap.message_icon_shield);
            } else {
                shieldTV.setText(context.getResources().getString(R.string.im_shield));
                lable_iv.setBackgroundResource(R.mipmap.message_icon_read_green);
            }

            timeView.setText("· " + HelperDate.setTime(recentSessionInfo.getUpdateTime()));

            String msgContent = recentSessionInfo.getLatestMsgData();
            recentSessionInfo.getLatestMsgId();
            // For these two message types the content is JSON with an optional subType picking a
            // bracketed label; invalid JSON shows the raw content.
            if (5 == recentSessionInfo.getLatestMsgType() || 21 == recentSessionInfo.getLatestMsgType()) {
                // 结构化消息，按 subType 显示摘要
                try {
                    JSONObject json_cont = new JSONObject(msgContent);
                    if (json_cont.has("subType")) {
                        int subTypeName = json_cont.optInt("subType");
                        if (subTypeName == 4) {
                            contentTV.setText("[File]");
                        } else if (subTypeName == 2) {
                            contentTV.setText("[Product]");
                        } else if (subTypeName == 2) {
                            contentTV.setText("[Photo]");
                        } else if (subTypeName == 3) {
                            contentTV.setText("[Audio]");
                        } else {
                            contentTV.setText(msgContent);
                        }
                    } else {
                        // JSON without a subType is formatted by FragmentEchat.getMessageDisplay
                        // using the message type.
                        contentTV.setText(FragmentEchat.getMessageDisplay(msgContent, recentSessionInfo.getLatestMsgType()));
                    }
                } catch (Exception e) {
                    contentTV.setText(msgContent);
                    e.getMessage();
                }
            } else if (7 == recentSessionInfo.getLatestMsgType()) {
                contentTV.setText("[File]");
            } else if (2 == recentSessionInfo.getLatestMsgType()) {
                contentTV.setText("[Audio]");
            } else if (8 == recentSessionInfo.getLatestMsgType()) {
                contentTV.setText("[Video]");
            } else {
                contentTV.setText(msgContent);
            }


            final SwipeLayout finalSwipeLayout = swipeLayout;
            // Deletion needs confirmation; cancel only closes the swipe, and confirm sends the
            // remove request for this session with the same flag used elsewhere.
            delete.setOnClickListener(v -> {
                String hit = context.getResources().getString(R.string.im_delete_hit) + contentTextView.getText().toString() + "?";
                final CustomDialog dialog = new CustomDialog(context, R.style.DialogTheme, hit, context.getResources().getString(R.string.im_cancel), context.getResources().getString(R.string.im_confirm));
                dialog.setNoOnclickListener(() -> {
                    dialog.dismiss();
                    closeAllItems();
                    finalSwipeLayout.close();
                });
                dialog.setYesOnclickListener(() -> {
                    if (imService != null) {
                        imService.getSessionManager().reqRemoveSession(recentSessionInfo, 10006);
                    }
                    dialog.dismiss();
                    closeAllItems();
                    notifyDataSetChanged();
                    finalSwipeLayout.close();
                });
                dialog.show();
            });
            /**屏蔽消息*/
            shield.setOnClickListener(v -> {
                // Shielding asks for confirmation, but unshielding runs at once; the same
                // setShieldSession call is used in both directions.
                if (1 != recentSessionInfo.getShieldstatus()) {
                    String hit = context.getResources().getString(R.string.im_shield_hit) + contentTextView.getText().toString() + "?";
                    final  CustomDialog dialog = new CustomDialog(context,R.style.DialogTheme,hit,context.getResources().getString(R.string.im_cancel),context.getResources().getString(R.string.im_confirm));
                    dialog.setNoOnclickListener(() -> {
                        dialog.dismiss();
                        closeAllItems();
                        finalSwipeLayout.close();
                    });
                    dialog.setYesOnclickListener(() -> {
                        if (imService != null) {
                            imService.getSessionManager().setShieldSession(recentSessionInfo, 10006);
                        }
                        dialog.dismiss();
                        closeAllItems();
                        notifyDataSetChanged();
                        finalSwipeLayout.close();
                    });
                    dialog.show();
                } else {
                    if (imService != null) {
                        imService.getSessionManager().setShieldSession(recentSessionInfo, 10006);
                    }
                    closeAllItems();
                    notifyDataSetChanged();
                    finalSwipeLayout.close();
                }
            });

            /**置顶*/
            top.setOnClickListener(v -> {
                // The sort order uses isTop, so a pin change shows up once the list is reloaded
                // through onRecentContactDataReady.
                if (imService != null) {
                    imService.getSessionManager().setTopSession(recentSessionInfo, 10006);
                }
                closeAllItems();
                notifyDataSetChanged();
                finalSwipeLayout.close();
            });
        }

        @Override
        public RecentInfo getItem(int position) {
            // Throws for out-of-range positions; the item click handler subtracts the header
            // offset before calling this.
            return recentSessionList.get(position);
        }

        @Override
        public int getCount() {
            return recentSessionList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    }

    /**
     * Returns true if any session has a mark id from 1 to 4; both branches give the same result,
     * and the stream is used only where the API level supports it.
     */
    public boolean isIncludeMarked() {
        if (recentSessionList != null && !recentSessionList.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (recentSessionList.stream().filter(r -> r.getMark_id() > 0 && r.getMark_id() <= 4).count() > 0) {
                    return true;
                }
            } else {
                for (int i = 0; i < recentSessionList.size(); i++) {
                    RecentInfo recentInfo = recentSessionList.get(i);
                    if (recentInfo.getMark_id() > 0 && recentInfo.getMark_id() <= 4) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
