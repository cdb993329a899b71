/*
 * Shows one list of recent chat sessions drawn from two sources, flag 10003 and flag 10006, in a
 * pull-to-refresh list with swipeable rows. The IM service is bound in onCreate. Once it connects,
 * onRecentContactDataReady reads both session lists from the session manager, asks for user
 * details of their peers, merges and sorts the sessions and hands them to ImChatAdapter. EventBus
 * events and onResume re-run that rebuild, while pull-up sends paged socket requests whose results
 * come back as messages to mHandler. The Mark filter always runs on mHandler through MARK_CHANGE,
 * which narrows the shown rows and reports the unread total to the parent FragmentChat.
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
import com.obtania.maoyt.echat.ui.EChatActivity;
import com.obtania.maoyt.echat.ui.MessengerChatActivity;
import com.obtania.maoyt.echat.ui.dialog.CustomDialog;
import com.obtania.maoyt.echat.widget.CharAvatarView;
import com.obtania.maoyt.help.HelperDate;
import com.obtania.maoyt.mainpagefregment.FragmentChat.Mark;
import com.obtania.maoyt.mainpagefregment.FragmentChat.MessageType;
import com.obtania.maoyt.ui.echat.MarkPopWindow;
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

/**
 * State here is shared between lifecycle callbacks, EventBus handlers, socket callbacks and
 * mHandler; socket callbacks only post messages, so views are touched on the handler's thread.
 */
public class FragmentAll extends ParentFragment {

    /**
     * Its mode changes with the filter: BOTH under Mark.ALL, and only PULL_FROM_END under any
     * other mark.
     */
    private PullToRefreshListView pullToRefresh;
    /**
     * Shown instead of messageLayout whenever the list to display is empty; the two layouts are
     * always toggled as a pair.
     */
    private LinearLayout noMessageLayout;
    private RelativeLayout messageLayout;

    // 数据相关
    private ImChatAdapter imChatAdapter;
    /**
     * Merged sessions of both flags, rebuilt by onRecentContactDataReady and sorted in place by
     * getAllConversation; MARK_CHANGE filters from this list.
     */
    private List<RecentInfo> recentSessionList;
    /**
     * Subset of recentSessionList whose mark id matches the current mark; a new list is built on
     * every non-ALL MARK_CHANGE.
     */
    private List<RecentInfo> recentSessionListForMark;
    /**
     * Updated by setMark and passed back into setMark after a rebuild, so a chosen filter survives
     * data reloads.
     */
    private FragmentChat.MessageType selectedMsgType = FragmentChat.MessageType.ALL;

    /**
     * Logs under the FragmentEchat class, not this one.
     */
    private Logger logger = Logger.getLogger(FragmentEchat.class);
    private IMSocketManager imSocketManager = IMSocketManager.instance();
    private IMService imService;

    private DBInterface dbInterface = DBInterface.instance();
    /**
     * Distinct peer ids of flag 10006 sessions, plus the login id added by getUsesInfo; ids are
     * added on each rebuild and are not removed anywhere in this class.
     */
    private ArrayList<Integer> lists_messager = new ArrayList<Integer>();
    /**
     * Same as lists_messager for flag 10003 sessions; the whole accumulated list is sent with each
     * detail request.
     */
    private ArrayList<Integer> lists_echat = new ArrayList<Integer>();
    /**
     * Snapshots of the two page counters, taken at the end of getPageNum.
     */
    private int pageNum_js_first = 1;
    private int pageNum_messenger_first = 1;
    /**
     * Page counters for the next pull-up request: pull-down resets both to 1, pull-up increments
     * both, and getPageNum may recompute pageNum_js from the loaded list size.
     */
    private int pageNum_js = 1;
    private int pageNum_messenger = 1;

    /**
     * Sent as the page size of every pull-up request and used by getPageNum to turn a list length
     * into a page count.
     */
    private int pageSize = 100;

    /**
     * One flag per toast kind, reset at each pull-up; because two requests are sent per pull-up,
     * the flags keep two matching results from showing the same toast twice.
     */
    private boolean isToasted = false;
    private boolean isToastedFailed = false;
    private boolean isToastedTimeout = false;

    /**
     * Message codes handled by mHandler; REFRESH_COMPLETE ends a pull-down, the PULL_UP codes
     * report the pull-up requests, MARK_CHANGE applies a filter.
     */
    private final static int REFRESH_COMPLETE = 0x110;
    private final static int MARK_CHANGE = 100021;
    private final static int PULL_UP_COMPLETE = 100022;
    private final static int PULL_UP_FAILED = 100023;
    private final static int PULL_UP_TIMEOUT = 100024;
    /**
     * Current filter; Mark.ALL shows every session, other marks show only sessions whose mark id
     * equals the mark's value.
     */
    Mark mark = Mark.ALL;

    /**
     * Created in a field initializer, so it uses the looper of the thread that constructs the
     * fragment; the socket callbacks post here, so UI work happens on that thread, not in the
     * callback.
     */
    private Handler mHandler = new Handler(message -> {
        switch (message.what) {
            case REFRESH_COMPLETE: {
                // The flag is set true by SocketEvent disconnect or connect-failure events and
                // false on a successful connect, so a pull-down after a drop also asks the socket
                // manager to reconnect.
                boolean b = CustomApplication.ecerimisbreak;
                // Without a bound service only the spinner is stopped.
                if(imService == null){
                    pullToRefresh.onRefreshComplete();
                    return false;
                }
                if(b && imService.getSocketMgr() != null){
                    imService.getSocketMgr().reconnectMsg();
                }

                // Ends the pull-down spinner whether or not a reconnect was started.
                pullToRefresh.onRefreshComplete();
            }
            break;
            case PULL_UP_COMPLETE:
                // arg1 is 0 when the response held no sessions and 1 when sessions were passed to
                // the session manager.
                if(message.arg1 == 0){
                    if (!isToasted) {
                        isToasted = true;
                        Toast.makeText(getActivity(), getResources().getString(R.string.im_no_data), Toast.LENGTH_SHORT).show();
                    }

                    pullToRefresh.onRefreshComplete();
                }else {
                    // Under a filter the list is not rebuilt here; the spinner is stopped in both
                    // cases.
                    if (mark == Mark.ALL) {
                        onRecentContactDataReady(true);
                    }
                    pullToRefresh.onRefreshComplete();
                }
                break;
            case PULL_UP_FAILED:
                if (!isToastedFailed) {
                    isToastedFailed = true;
                    Toast.makeText(getActivity(), getResources().getString(R.string.im_failed), Toast.LENGTH_SHORT).show();
                }

                pullToRefresh.onRefreshComplete();
                break;
            case PULL_UP_TIMEOUT:
                if (!isToastedTimeout) {
                    isToastedTimeout = true;
                    Toast.makeText(getActivity(), getResources().getString(R.string.im_timeout), Toast.LENGTH_SHORT).show();
                }

                pullToRefresh.onRefreshComplete();
                break;
            // Applies the mark carried in obj; anything else in obj is ignored.
            case MARK_CHANGE:
                if (message.obj instanceof Mark) {
                    mark = (Mark) message.obj;

                    // Pull-down refresh is offered only for the unfiltered list.
                    if (mark == Mark.ALL) {
                        pullToRefresh.setMode(PullToRefreshBase.Mode.BOTH);
                    }else {
                        pullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                    }

                    // Assumes this fragment is nested inside a FragmentChat, whose unread badge
                    // gets the total below.
                    FragmentChat parentFragment = (FragmentChat) getParentFragment();

                    // Sums unread counts of the rows being shown; for example three sessions with
                    // 2, 0 and 5 unread give 7.
                    int unreadNum = 0;

                    if (Mark.ALL == mark) {
                        if (recentSessionList != null && !recentSessionList.isEmpty()) {
                            noMessageLayout.setVisibility(View.GONE);
                            messageLayout.setVisibility(View.VISIBLE);
                            imChatAdapter.setData(recentSessionList);
                            imChatAdapter.notifyDataSetChanged();
                            for (int i = 0; i < recentSessionList.size(); i++) {
                                RecentInfo recentInfo = recentSessionList.get(i);
                                unreadNum += recentInfo.getUnReadCnt();
                            }
                        } else {
                            noMessageLayout.setVisibility(View.VISIBLE);
                            messageLayout.setVisibility(View.GONE);
                        }
                    } else {
                        // The previous filtered list is emptied before a fresh one is built.
                        if (recentSessionListForMark != null && !recentSessionListForMark.isEmpty()) {
                            recentSessionListForMark.clear();
                        }

                        recentSessionListForMark = new ArrayList<>();

                        if (recentSessionList != null && !recentSessionList.isEmpty()) {
                            for (int i = 0; i < recentSessionList.size(); i++) {
                                RecentInfo recentInfo = recentSessionList.get(i);
                                // Keeps a session only when its mark id equals the mark's numeric
                                // value, so a mark whose value is 2 keeps rows with mark id 2.
                                if (recentInfo.getMark_id() == mark.mark) {
                                    recentSessionListForMark.add(recentInfo);
                                    unreadNum += recentInfo.getUnReadCnt();
                                }
                            }

                            if (!recentSessionListForMark.isEmpty()) {
                                noMessageLayout.setVisibility(View.GONE);
                                messageLayout.setVisibility(View.VISIBLE);
                                imChatAdapter.setData(recentSessionListForMark);
                                imChatAdapter.notifyDataSetChanged();
                            } else {
                                noMessageLayout.setVisibility(View.VISIBLE);
                                messageLayout.setVisibility(View.GONE);
                            }
                        }
                    }

                    // The total is always reported under MessageType.ALL, whichever mark is
                    // active.
                    parentFragment.setUnreadCount(unreadNum, MessageType.ALL);
                }
                break;

        }
        // Returning false lets Handler.handleMessage run after this callback, as Handler.Callback
        // defines.
        return false;
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds the IM service; the first list load happens when onIMServiceConnected fires.
        imServiceConnector.connect(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Guarded because the view can be recreated while the fragment, and its registration,
        // lives on; 100 is the subscriber priority.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this, 100);
        }
        View echatView = inflater.inflate(R.layout.fragment_echat,
                container, false);

        // findViews must run first, since initViews uses pullToRefresh.
        findViews(echatView);
        initViews();
        return echatView;
    }

    private void findViews(View echatView) {
        noMessageLayout = (LinearLayout) echatView.findViewById(R.id.nomessage_layout);
        messageLayout = (RelativeLayout) echatView.findViewById(R.id.message_layout);
        pullToRefresh = (PullToRefreshListView) echatView.findViewById(R.id.pullToRefresh);
    }

    private void initViews() {
        initPullToRefresh();
        pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down returns paging to the first page and asks the session manager to
                // refresh both sources; the list itself is rebuilt later by the session events
                // that follow.
                pageNum_js = 1;
                pageNum_messenger = 1;

                if (imService != null) {//刷新消息
                    imService.getSessionManager().refreshFbRecentContacts(0);
                    imService.getSessionManager().refreshRecentContacts(0);
                }

                // Stops the spinner after 600 ms whether or not the refresh has finished.
                mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 600);

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Both counters move together because each pull-up asks both sources for their
                // next page.
                pageNum_js++;
                pageNum_messenger++;

                // Re-arms the one-toast-per-kind flags for this pull-up.
                isToasted = false;
                isToastedFailed = false;
                isToastedTimeout = false;

                //拉取服务器历史消息
                getMoreMessengerSessionList(pageNum_messenger, pageSize);
                // Both requests are asynchronous; each result arrives as a separate mHandler
                // message.
                getMoreChatSessionList(pageNum_js, pageSize);
            }

        });
        pullToRefresh.setOnItemClickListener((adapterView, view, position, l) -> {
            // The offset of one accounts for the header row the list places before adapter items.
            RecentInfo recentInfo = imChatAdapter.getItem(position - 1);
            if (recentInfo == null) {
                logger.e("recent#null recentInfo -> position:%d", position - 1);
                return;
            }

            Intent intent ;
            // Flag 10003 sessions open EChatActivity; every other flag opens
            // MessengerChatActivity, which also gets the session's update time.
            if (10003 == recentInfo.getFlag()) {
                intent = new Intent(getActivity(), EChatActivity.class);
            }else {
                intent = new Intent(getActivity(), MessengerChatActivity.class);
                intent.putExtra("updateTime", recentInfo.getUpdateTime());
            }

            intent.putExtra("flag", recentInfo.getFlag());
            intent.putExtra("markId", recentInfo.getMark_id());

            // The four mark-more flags of the session travel together as one extra.
            MarkPopWindow.MarkMoreBean bean = new MarkPopWindow.MarkMoreBean();
            bean.canContact = recentInfo.getCanContact();
            bean.goodProduct = recentInfo.getGoodProduct();
            bean.canAccept = recentInfo.getCanAccept();
            bean.b2bBuyer = recentInfo.getB2bBuyer();

            intent.putExtra("markMore", bean);
            intent.putExtra("aiStatus", recentInfo.getAi_status());
            intent.putExtra("chat_session_key", recentInfo.getSessionKey());
            // Peer and event ids are passed as strings, not numbers.
            intent.putExtra("PeerId", String.valueOf(recentInfo.getPeerId()));
            intent.putExtra("Eventid", String.valueOf(recentInfo.getEventid()));

            // An empty nickname is passed as an empty string rather than left out.
            if(!TextUtils.isEmpty(recentInfo.getNickname())){
                intent.putExtra("EMAIL", recentInfo.getNickname());
            }else {
                intent.putExtra("EMAIL", "");
            }
            intent.putExtra("NoReadNum", recentInfo.getUnReadCnt());
            intent.putExtra("Shieldstatus", String.valueOf(recentInfo.getShieldstatus()));

            // Request code 11; onActivityResult only defers to the superclass, and the list is
            // refreshed by onResume on return.
            startActivityForResult(intent, 11);
        });
    }

    /**
     * Sets the pull labels for both ends, then overrides the pull label of the end; the refreshing
     * and release labels end up the same on both.
     */
    private void initPullToRefresh() {
        pullToRefresh.setMode(PullToRefreshBase.Mode.BOTH);
        // The proxy with both flags true applies these labels to the start and end loading
        // layouts.
        ILoadingLayout start = pullToRefresh.getLoadingLayoutProxy(true, true);
        start.setPullLabel(getResources().getString(R.string.im_pull_down_refresh));
        start.setRefreshingLabel(getResources().getString(R.string.im_loading));
        start.setReleaseLabel(getResources().getString(R.string.im_release_refresh));
        ILoadingLayout end = pullToRefresh.getLoadingLayoutProxy(false, true);
        end.setPullLabel(getResources().getString(R.string.im_pull_up_loading));
        end.setRefreshingLabel(getResources().getString(R.string.im_loading));
        end.setReleaseLabel(getResources().getString(R.string.im_release_refresh));
    }

    /**
     * Set once the adapter has been attached to the list, so later calls to getAllConversation
     * only swap the adapter's data.
     */
    private boolean hasSet = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rebuilds the merged list from the session manager; it stops when there is no service or no
     * open database helper, and does nothing until both user data and the session list are ready.
     */
    private void onRecentContactDataReady(boolean isLoaded) {
        if (imService == null) {
            logger.e("imService == null");
            return;
        }

        if (imService.getDbInterface().openHelper == null) {
            logger.e("openHelper == null");
            return;
        }

        boolean userReady = imService.getContactManager().isUserDataReady();
        boolean sessionReady = imService.getSessionManager().isSessionListReady();
        if (userReady && sessionReady) {
            if (recentSessionList == null) {
                recentSessionList = new ArrayList<>();
            } else {
                recentSessionList.clear();
            }

            // The flag 10003 sessions come first and the flag 10006 sessions are appended below,
            // before sorting.
            recentSessionList = imService.getSessionManager().getRecentListInfo(10003);

            // May recompute pageNum_js from how many flag 10003 sessions are loaded.
            getPageNum(recentSessionList, 10003);

            //先取再存
            for (int i = 0; i < recentSessionList.size(); i++) {
                // Collects each peer id only once; ids from earlier rebuilds stay in the list.
                if (!lists_echat.contains(recentSessionList.get(i).getPeerId())) {
                    lists_echat.add(recentSessionList.get(i).getPeerId());
                }
            }
            // Requests details for all collected peers so rows can show avatars and online state
            // once they arrive.
            getUsesInfo(lists_echat, 10003);

            List<RecentInfo> am_sessionList = imService.getSessionManager().getFBRecentListInfo(10006);

            getPageNum(am_sessionList, 10006);

            //先取再存
            for (int i = 0; i < am_sessionList.size(); i++) {
                if (!lists_messager.contains(am_sessionList.get(i).getPeerId())) {
                    lists_messager.add(am_sessionList.get(i).getPeerId());
                }
            }
            getUsesInfo(lists_messager, 10006);
            // Merges the second source into the same list that is then sorted and shown.
            recentSessionList.addAll(am_sessionList);
            getAllConversation(recentSessionList);
            // The rebuild shows the unfiltered list, so a non-ALL filter is re-applied; setMark
            // posts MARK_CHANGE, so filtering runs after this method returns.
            if (mark != Mark.ALL) {
                setMark(mark, selectedMsgType);
            }
        }

    }

    /**
     * Only flag 10003 lists change a counter: more than pageSize sessions set pageNum_js to size
     * divided by pageSize with integer division, for example 250 sessions give 2, while 100 or
     * fewer give 1. Both snapshots are then taken.
     */
    private void getPageNum(List<RecentInfo> sessionList, int flag) {
        if (flag == 10003) {
            if (sessionList != null && !sessionList.isEmpty() && sessionList.size() > pageSize) {
                if (flag == 10003) {
                    pageNum_js = (sessionList.size() / pageSize);
                } else {
                    pageNum_messenger = (sessionList.size() / pageSize);
                }
            } else {
                if (flag == 10003) {
                    pageNum_js = 1;
                } else {
                    pageNum_messenger = 1;
                }
            }
        }

        pageNum_js_first = pageNum_js;
        pageNum_messenger_first = pageNum_messenger;
    }

    /**
     * 显示会话列表，置顶的排在前面，其余按更新时间倒序
     */
    public void getAllConversation(List<RecentInfo> recentSessionList) {
        // On an empty list the empty layout is shown and the method returns before the adapter is
        // touched, so the adapter keeps its earlier rows.
        if (recentSessionList != null && recentSessionList.size() != 0) {
            noMessageLayout.setVisibility(View.GONE);
            messageLayout.setVisibility(View.VISIBLE);
        } else {
            noMessageLayout.setVisibility(View.VISIBLE);
            messageLayout.setVisibility(View.GONE);
            return;
        }

        // The adapter is created lazily on the first non-empty list.
        if (imChatAdapter == null) {
            imChatAdapter = new ImChatAdapter(getActivity());
        }

        // Sorts the given list in place: pinned sessions first, then each group by update time,
        // newest first; for two unpinned sessions updated at 100 and 300, rhs minus lhs puts 300
        // first.
        Collections.sort(recentSessionList, (lhs, rhs) -> {
            if (lhs.isTop() && !rhs.isTop()) {
                return -1;
            } else if (!lhs.isTop() && rhs.isTop()) {
                return 1;
            } else {
                if (lhs.isTop() && rhs.isTop()) {
                    return rhs.getUpdateTime() - lhs.getUpdateTime();
                } else {
                    return rhs.getUpdateTime() - lhs.getUpdateTime();
                }


            }
        });

        // setData keeps this same list object and redraws the rows.
        imChatAdapter.setData(recentSessionList);
        if (!hasSet) {
            hasSet = true;
            pullToRefresh.setAdapter(imChatAdapter);
        }
    }

    /**
     * Returns true when any session has a mark id from 1 to 4; null or empty input returns false.
     */
    public boolean isIncludeMarked(List<RecentInfo> list){
        if(list != null && !list.isEmpty()){
            // The stream path needs API level 24; the loop below gives the same answer on older
            // devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                long count = list.stream().filter(recentInfo -> recentInfo.getMark_id() > 0 && recentInfo.getMark_id() <= 4).count();
                if (count > 0){
                    return true;
                }else {
                    return false;
                }
            }else {
                for (int i = 0; i < list.size(); i++) {
                    RecentInfo recentInfo = list.get(i);
                    if (recentInfo.getMark_id() > 0 && recentInfo.getMark_id() <= 4) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Same test as isIncludeMarked(List), over the merged session list.
     */
    public boolean isIncludeMarked(){
        if(recentSessionList != null && !recentSessionList.isEmpty()){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                long count = recentSessionList.stream().filter(recentInfo -> recentInfo.getMark_id() > 0 && recentInfo.getMark_id() <= 4).count();
                if (count > 0){
                    return true;
                }else {
                    return false;
                }
            }else {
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

    /**
     * Adds the current login id to the given list, which changes the caller's field, so the user's
     * own details are fetched too; flag 10003 uses reqGetDetaillUsers, flag 10006 uses
     * getFbDetaillUsers, and any other flag does nothing.
     */
    private void getUsesInfo(ArrayList<Integer> userlist, int flag) {
        if (flag == 10003) {
            int id_1 = IMLoginManager.instance().getLoginId();

            if (!userlist.contains(id_1)) {
                userlist.add(id_1);
            }

            // Never zero here, since the login id was just added.
            if (userlist.size() != 0) {
                if (imService != null) {
                    imService.getContactManager().reqGetDetaillUsers(userlist);
                }

            }
        }

        if (flag == 10006) {
            int id_2 = IMLoginManager.instance().getLoginId();
            if (!userlist.contains(id_2)) {
                userlist.add(id_2);
            }

            if (userlist.size() != 0) {
                if (imService != null) {
                    imService.getContactManager().getFbDetaillUsers(userlist);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds on every resume, so unread counts changed in a chat screen show on return.
        onRecentContactDataReady(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending delayed messages are dropped first so none reach the views after destroy; then
        // the service is unbound and events are unsubscribed.
        mHandler.removeCallbacksAndMessages(null);
        imServiceConnector.disconnect(getActivity());
        EventBus.getDefault().unregister(this);
    }

    /**
     * Keeps the bound service and loads the list as soon as it is available; a disconnect does
     * nothing here.
     */
    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            logger.e("ChatListActivity#recent#onIMServiceConnected");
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

    /*Evnet事件处理*/
    public void onEventMainThread(UserInfoEvent event) {
        // New user details affect only row rendering, which reads the user maps in fillValues, so
        // a redraw is enough.
        logger.e("UserInfoEvent " + event.event);
        switch (event.event) {
            case USER_INFO_UPDATE:
                if (imChatAdapter != null){
                    imChatAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    public void onEventMainThread(UnreadEvent event) {
        logger.e("UnreadEvent " + event.event);
        // Any change in read or unread state rebuilds the whole list so badges and the parent's
        // total stay in step.
        switch (event.event) {
            case SESSION_READED_UNREAD_MSG:
            case SESSION_READED_UNREAD_FB_MSG:
            case SESSION_UNREAD_READ_MSG:
            case SESSION_UNREAD_READ_FB_MSG:
            case UNREAD_MSG_LIST_OK:
            case UNREAD_MSG_RECEIVED:
                onRecentContactDataReady(false);
                break;
        }
    }

    public void onEventMainThread(SessionEvent event) {
        logger.e("SessionEvent# -> %s", "" + event);
        // A successful full load and a pin change rebuild only under Mark.ALL; list updates from
        // either source rebuild under any mark, and the rebuild re-applies the filter.
        switch (event) {
            case RECENT_SESSION_LIST_SUCCESS:
                if(mark == Mark.ALL){
                    onRecentContactDataReady(false);
                }
                break;
            case RECENT_SESSION_LIST_UPDATE:
            case FB_RECENT_SESSION_LIST_UPDATE:
                onRecentContactDataReady(false);
                break;
            case SET_SESSION_TOP:
                if(mark == Mark.ALL){
                    onRecentContactDataReady(false);
                }
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(SocketEvent socketEvent) {
        logger.e("SocketEvent " + socketEvent);
        switch (socketEvent) {
            case LOGIN_OTHER:
                if(imService != null) {
                    // After a kick-out the service reference is dropped, so later handlers and
                    // clicks skip their service calls; MainActivity reports the kick-out and resets
                    // the flag.
                    if(imService.getLoginManager().isKickout()) {
                        imService = null;
                        logger.e("账号在别处登录");

                    }
                }
                break;
            // Records the connection state that the pull-down handler checks before asking for a
            // reconnect.
            case MSG_SERVER_DISCONNECTED:
            case CONNECT_MSG_SERVER_FAILED:
                CustomApplication.ecerimisbreak = true;
                break;
            case CONNECT_MSG_SERVER_SUCCESS:
                CustomApplication.ecerimisbreak = false;
                break;
            default:
                break;
        }
    }

    /**
     * Asks the server for one page of flag 10003 sessions newer than the latest stored update
     * time; the result reaches the list only through mHandler messages, each posted after 500 ms.
     */
    private List<RecentInfo> getMoreChatSessionList(int pageNum, int pageSize) {
        int latestUpdateTime = dbInterface.getSessionLastTime(10003);
        IMBuddy.IMRecentContactSessionReq msg = IMBuddy.IMRecentContactSessionReq.newBuilder()
                .setUserId(IMLoginManager.instance().getLoginId())
                .setLatestUpdateTime(latestUpdateTime)
                .setPageNum(pageNum)
                .setPageSize(pageSize)
                .build();
        imSocketManager.sendRequest(msg, 2, 513, 10003, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    // The response is parsed from the stream the socket manager hands over; a
                    // parse error is reported as PULL_UP_FAILED.
                    IMBuddy.IMRecentContactSessionRsp recentContactSessionRsp = IMBuddy.IMRecentContactSessionRsp.parseFrom((CodedInputStream) response);
                    List<IMBaseDefine.ContactSessionInfo> sessionList = recentContactSessionRsp.getContactSessionListList();
                    Message message = new Message();
                    message.what = PULL_UP_COMPLETE;

                    // A non-empty page is handed to the session manager so the sessions become
                    // part of its lists; an empty page turns into the no-data toast.
                    if (sessionList != null && sessionList.size() > 0) {
                        IMSessionManager.instance().onRepMoreRecentContacts(recentContactSessionRsp, 10003);
                        message.arg1 = 1;
                    }else {
                        message.arg1 = 0;
                    }

                    mHandler.sendMessageDelayed(message, 500);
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
     * Same request as getMoreChatSessionList for flag 10006 sessions, sent under the Fb login id
     * and the latest stored flag 10006 update time.
     */
    private List<RecentInfo> getMoreMessengerSessionList(int pageNum, int pageSize) {
        int latestUpdateTime = dbInterface.getSessionLastTime(10006);
        IMBuddy.IMRecentContactSessionReq msg = IMBuddy.IMRecentContactSessionReq.newBuilder()
                .setUserId(IMLoginManager.instance().getFbLoginId())
                .setLatestUpdateTime(latestUpdateTime)
                .setPageNum(pageNum)
                .setPageSize(pageSize)
                .build();
        imSocketManager.sendRequest(msg, 2, 513, 10006, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    IMBuddy.IMRecentContactSessionRsp recentContactSessionRsp = IMBuddy.IMRecentContactSessionRsp.parseFrom((CodedInputStream) response);
                    List<IMBaseDefine.ContactSessionInfo> sessionList = recentContactSessionRsp.getContactSessionListList();
                    Message message = new Message();
                    message.what = PULL_UP_COMPLETE;

                    if (sessionList != null && sessionList.size() > 0) {
                        // The session manager takes the page as flag 10006 data.
                        IMSessionManager.instance().onRepMoreRecentContacts(recentContactSessionRsp, 10006);
                        message.arg1 = 1;
                    }else {
                        message.arg1 = 0;
                    }

                    mHandler.sendMessageDelayed(message, 500);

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
     * Binds RecentInfo rows to swipeable item views; each row's swipe menu acts on its session
     * through the service managers.
     */
    private class ImChatAdapter extends BaseSwipeAdapter {

        private Context context;
        /**
         * Starts empty so getCount is 0 until setData is called.
         */
        private List<RecentInfo> recentSessionList = new ArrayList<>();

        public ImChatAdapter(Context context) {
            this.context = context;
        }

        private static final int CONTACT_TYPE_INVALID = 0;
        private static final int CONTACT_TYPE_USER = 1;
        private static final int CONTACT_TYPE_GROUP = 2;

        /**
         * Session type 1 maps to the user type and 2 to the group type; other types, positions
         * past the end and exceptions give the invalid type.
         */
        @Override
        public int getItemViewType(int i) {
            try {
                if (i >= recentSessionList.size()) {
                    return CONTACT_TYPE_INVALID;
                }

                RecentInfo recent = recentSessionList.get(i);
                if (recent.getSessionType() == 1) {
                    return CONTACT_TYPE_USER;
                }

                switch (recent.getSessionType()) {
                    case 2:
                        return CONTACT_TYPE_GROUP;
                }

            } catch (Exception localException) {
                logger.e(localException.toString());
                return CONTACT_TYPE_INVALID;
            }

            return CONTACT_TYPE_INVALID;
        }


        /**
         * Stores the caller's list itself, not a copy, so later in-place changes to that list show
         * on the next redraw.
         */
        public void setData(List<RecentInfo> recentSessionList) {
            this.recentSessionList = recentSessionList;
            notifyDataSetChanged();
        }

        @Override
        public View generateView(int position, ViewGroup parent) {
            // Each new row is inflated from item_echat; the swipe listener's callbacks are all
            // empty.
            View view = View.inflate(context, R.layout.item_echat, null);
            SwipeLayout sl = (SwipeLayout) view.findViewById(getSwipeLayoutResourceId(position));
            sl.setSwipeEnabled(true);
            sl.addSwipeListener(new SwipeLayout.SwipeListener() {

                @Override
                public void onUpdate(SwipeLayout swipeLayout, int i, int i2) {

                }

                @Override
                public void onOpen(SwipeLayout swipeLayout) {

                }

                @Override
                public void onStartOpen(SwipeLayout swipeLayout) {
                }

                @Override
                public void onStartClose(SwipeLayout swipeLayout) {

                }

                @Override
                public void onClose(SwipeLayout swipeLayout) {
                }

                @Override
                public void onHandRelease(SwipeLayout swipeLayout, float v, float v2) {

                }

            });
            return view;
        }

        @Override
        public void fillValues(final int position, View convertView) {
            // Rows are reused, so every branch below sets visibility and text both ways to clear
            // what a previous session left behind.
            final RecentInfo recentSession = recentSessionList.get(position);

            /*contact_name*/
            TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            TextView createTime = (TextView) convertView.findViewById(R.id.createtime);
            TextView contentTv = (TextView) convertView.findViewById(R.id.content_tv);
            TextView unreadcount = (TextView) convertView.findViewById(R.id.unreadcount);
            LinearLayout topLayout = (LinearLayout)convertView.findViewById(R.id.swipe_top);
            LinearLayout deleteLayout = (LinearLayout)convertView.findViewById(R.id.swipe_delete);
            LinearLayout shieldLayout = (LinearLayout)convertView.findViewById(R.id.swipe_shield);
            LinearLayout markReadLayout = (LinearLayout)convertView.findViewById(R.id.swipe_mark_read);
            TextView topTv = (TextView)convertView.findViewById(R.id.top_tv);
            TextView readTv = (TextView)convertView.findViewById(R.id.read_tv);
            TextView shieldTv = (TextView)convertView.findViewById(R.id.shield_tv);

            /*头像*/
            CharAvatarView charAvatarView = (CharAvatarView) convertView.findViewById(R.id.headpic);
            ImageView headCustom = (ImageView) convertView.findViewById(R.id.headpic1);

            LinearLayout linearLayout = (LinearLayout)convertView.findViewById(R.id.layout);
            View mStatusView = convertView.findViewById(R.id.status_view);

            //AI接待
            ImageView labelIv = (ImageView)convertView.findViewById(R.id.lable_iv);
            ImageView openAiIv = (ImageView)convertView.findViewById(R.id.open_ai_iv);
            ImageView markFlagIv = (ImageView)convertView.findViewById(R.id.mark_flag_iv);
            ImageView waTypeIv = (ImageView)convertView.findViewById(R.id.wa_type_iv);

            SwipeLayout swipeLayout = (SwipeLayout)convertView.findViewById(getSwipeLayoutResourceId(position));

            if (!TextUtils.isEmpty(recentSession.getNickname())) {
                nameTv.setText(recentSession.getNickname());
            } else {
                nameTv.setText("");
            }

            // The type icon shows only for flag 10006 sessions that isMessenger rejects, that is,
            // updated after its cutoff.
            if(recentSession.getFlag() == 10006){
                if(!isMessenger(recentSession.getUpdateTime())){
                    waTypeIv.setVisibility(View.VISIBLE);
                }else {
                    waTypeIv.setVisibility(View.GONE);
                }
            }else {
                waTypeIv.setVisibility(View.GONE);
            }

            UserEntity imUser = null;
            String url ="";
            // Defaults to the offline dot before the lookup, so a row without user details does
            // not keep a recycled status.
            mStatusView.setVisibility(View.VISIBLE);
            mStatusView.setBackgroundResource(R.drawable.status_offline);
            /*只有当 请求了相应的 userlist才能成功 否者没头像 和 姓名*/
            if (imService != null && imService.getDbInterface().openHelper != null) {
                // Peer details come from the user map matching the session's flag; they exist only
                // after getUsesInfo's request has been answered.
                if(recentSession.getFlag() == 10003){
                    imUser = (UserEntity) imService.getContactManager().getUserMap()
                            .get(recentSession.getPeerId());
                }else {
                    imUser = (UserEntity) imService.getContactManager().getFbUserMap()
                            .get(recentSession.getPeerId());
                }

                if (imUser != null) {
                    if (!TextUtils.isEmpty(imUser.getAvatar())) {
                        url = imUser.getAvatar();
                    }

                    //处理在线逻辑
                    if(10003 == recentSession.getFlag()){
                        mStatusView.setVisibility(View.VISIBLE);
                        if(1 == imUser.getOnlineStatus()){
                            mStatusView.setBackgroundResource(R.drawable.status_online);
                        }else {
                            mStatusView.setBackgroundResource(R.drawable.status_offline);
                        }
                    }else {
                        mStatusView.setVisibility(View.GONE);
                    }

                } else {
                    logger.e("Null");
                }
            }

            // A known avatar url is loaded with Glide and clipped to a circle; otherwise a letter
            // avatar is drawn from the name, or from "unknown" when the name is empty.
            if (!TextUtils.isEmpty(url)) {
                charAvatarView.setVisibility(View.GONE);
                headCustom.setVisibility(View.VISIBLE);
                Glide.with(context).asBitmap().load(url).centerCrop().into(new BitmapImageViewTarget(headCustom) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // contentTv is used here only to reach the Resources needed by the
                        // drawable factory.
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(contentTv.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        headCustom.setImageDrawable(circularBitmapDrawable);
                    }
                });
            } else {
                headCustom.setVisibility(View.GONE);
                charAvatarView.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(nameTv.getText().toString()))
                    charAvatarView.setText(nameTv.getText().toString());
                else
                    charAvatarView.setText("unknown");
            }

            // The AI icon shows for any non-zero AI status.
            openAiIv.setVisibility(recentSession.getAi_status() == 0 ? View.GONE : View.VISIBLE);
            try {
                // Maps the mark id to an icon; an exception from the lookup is only logged,
                // leaving the icon as it was.
                switch (Mark.getMark(recentSession.getMark_id())) {
                    case HIGH_QUALITY:
                        markFlagIv.setVisibility(View.VISIBLE);
                        markFlagIv.setImageResource(R.mipmap.mark_high_quality_icon);
                        break;
                    case LIKE:
                        markFlagIv.setVisibility(View.VISIBLE);
                        markFlagIv.setImageResource(R.mipmap.like_icon);
                        break;
                    case WITH_RESPONSE:
                        markFlagIv.setVisibility(View.VISIBLE);
                        markFlagIv.setImageResource(R.mipmap.mark_with_response_icon);
                        break;
                    case USELESS:
                        markFlagIv.setVisibility(View.VISIBLE);
                        markFlagIv.setImageResource(R.mipmap.mark_useless_icon);
                        break;
                    case NO_MARK:
                        markFlagIv.setVisibility(View.GONE);
                        markFlagIv.setImageResource(R.mipmap.mark_no_mark_icon);
                        break;
                }
            }catch (Exception e){
                e.printStackTrace();
            }


            // Pinned rows get the top color and a swipe label for unpinning; others get white and
            // a label for pinning.
            if (recentSession.isTop()) {
                linearLayout.setBackgroundColor(context.getResources().getColor(R.color.top_color));
                topTv.setText(context.getResources().getString(R.string.im_pin_cancle));
            } else {
                linearLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
                topTv.setText(context.getResources().getString(R.string.im_pin));
            }

            //是否有未读
            int unread = recentSession.getUnReadCnt();
            // The badge shows the count up to 99 and "99+" above; 42 shows "42", 150 shows "99+".
            if(unread > 0){
                String detail = String.valueOf(unread);
                if (unread > 99) {
                    detail = "99+";
                }
                unreadcount.setVisibility(View.VISIBLE);
                unreadcount.setText(detail);
                contentTv.setTextColor(getResources().getColor(R.color.black1));
                labelIv.setVisibility(View.GONE);
                readTv.setText(context.getResources().getString(R.string.im_mark_readed_hint));
            }else {
                unreadcount.setVisibility(View.GONE);
                if(10006 == recentSession.getFlag()){
                    labelIv.setVisibility(View.GONE);
                }else {
                    labelIv.setVisibility(View.VISIBLE);
                }
                contentTv.setTextColor(getResources().getColor(R.color.gray1));
                readTv.setText(context.getResources().getString(R.string.im_mark_unread_hint));
            }

            // This runs after the unread block, so labelIv ends visible in every case, with the
            // shield icon for shieldstatus 1 and the green read icon otherwise.
            if(1 == recentSession.getShieldstatus()){
                labelIv.setVisibility(View.VISIBLE);
                labelIv.setBackgroundResource(R.mipmap.message_icon_shield);
                shieldTv.setText(context.getResources().getString(R.string.im_shield_cancel));
            }else{
                labelIv.setVisibility(View.VISIBLE);
                labelIv.setBackgroundResource(R.mipmap.message_icon_read_green);
                shieldTv.setText(context.getResources().getString(R.string.im_shield));
            }

            /*createtime*/
            String time = HelperDate.setTime(recentSession.getUpdateTime());
            // The formatted update time is shown after a "· " prefix.
            createTime.setText("· " + time);

            /*消息内容*/
            String latestMsgData = recentSession.getLatestMsgData();
            // Message types 5 and 21 carry JSON; subType 4 shows [File], 2 shows [Product], 3
            // shows [Audio], and other subtypes show the raw data.
            if (5 == recentSession.getLatestMsgType() || 21 == recentSession.getLatestMsgType()){
                try {
                    JSONObject jsonObject = new JSONObject(latestMsgData);
                    if(jsonObject.has("subType")){
                        int subType = jsonObject.optInt("subType");
                        if(subType == 4){
                            contentTv.setText("[File]");
                        }else
                        if(subType == 2){
                            contentTv.setText("[Product]");
                        }else
                        if(subType == 2){
                            contentTv.setText("[Photo]");
                        }else
                        if(subType == 3){
                            contentTv.setText("[Audio]");
                        }else {
                            contentTv.setText(latestMsgData);
                        }
                    }else {
                        // JSON without a subType is formatted by FragmentEchat.getMessageDisplay;
                        // data that fails to parse is shown as is.
                        contentTv.setText(FragmentEchat.getMessageDisplay(latestMsgData, recentSession.getLatestMsgType()));
                    }
                }catch (Exception e){
                    contentTv.setText(latestMsgData);
                    e.getMessage();
                }
            }else if (7 == recentSession.getLatestMsgType()){
                // Types 7, 2 and 8 show fixed placeholders; every other type shows the raw data.
                contentTv.setText("[File]");
            }else if (2 == recentSession.getLatestMsgType()){
                contentTv.setText("[Audio]");
            }else if (8 == recentSession.getLatestMsgType()){
                contentTv.setText("[Video]");
            }else {
                contentTv.setText(latestMsgData);
            }

            // Pinning goes through the session manager; here the open swipe rows are closed and
            // the list redrawn.
            topLayout.setOnClickListener(v -> {
                if(imService != null){
                    imService.getSessionManager().setTopSession(recentSession, recentSession.getFlag());
                }

                closeAllItems();
                notifyDataSetChanged();
                swipeLayout.close();
            });

            // unread was captured when the row was bound; a positive count marks the session read,
            // otherwise it is marked unread. The local count is set to 0 or 1 so the row redraws
            // at once.
            markReadLayout.setOnClickListener(v -> {
                if(imService != null){
                    if(unread > 0){
                        // The flag picks which unread manager method is called; the event id is
                        // narrowed to int.
                        if(recentSession.getFlag() == 10003){
                            imService.getUnReadMsgManager().readUnreadSessionByEventId(recentSession.getSessionKey(), (int)recentSession.getEventid());
                        }else {
                            imService.getUnReadMsgManager().readFbUnreadSessionByEventId(recentSession.getSessionKey(), (int)recentSession.getEventid());
                        }

                        recentSession.setUnReadCnt(0);
                    }else {
                        if(recentSession.getFlag() == 10003){
                            imService.getUnReadMsgManager().unReadReadSessionByRecentInfo(recentSession);
                        }else {
                            imService.getUnReadMsgManager().unReadFbReadSessionByRecentInfo(recentSession);
                        }

                        recentSession.setUnReadCnt(1);
                    }

                    // Re-applies the current mark here and in the FragmentUnread found by id in
                    // the same fragment manager, so both lists reflect the new read state.
                    setMark(mark, MessageType.ALL);

                    FragmentUnread parentFragment = (FragmentUnread) (getFragmentManager().findFragmentById(R.id.unread_fragment));
                    parentFragment.setMark(mark, MessageType.ALL);
                }

                closeAllItems();
                notifyDataSetChanged();
                swipeLayout.close();
            });

            // Shielding asks for confirmation first; a session already shielded, shieldstatus 1,
            // goes straight to the same setShieldSession call.
            shieldLayout.setOnClickListener(v -> {
                if(1 != recentSession.getShieldstatus()){
                    String string = context.getResources().getString(R.string.im_shield_hit) + nameTv.getText().toString() + "?";
                    final CustomDialog dialog = new CustomDialog(context, R.style.DialogTheme, string,
                            context.getResources().getString(R.string.im_cancel), context.getResources().getString(R.string.im_confirm));
                    dialog.setNoOnclickListener(() -> {
                        dialog.dismiss();
                        closeAllItems();
                        swipeLayout.close();
                    });
                    dialog.setYesOnclickListener(() -> {
                        if(imService != null){
                            imService.getSessionManager().setShieldSession(recentSession, recentSession.getFlag());
                        }

                        dialog.dismiss();
                        closeAllItems();
                        notifyDataSetChanged();
                        swipeLayout.close();
                    });
                    dialog.show();
                }else {
                    if(imService != null){
                        imService.getSessionManager().setShieldSession(recentSession, recentSession.getFlag());
                    }

                    closeAllItems();
                    notifyDataSetChanged();
                    swipeLayout.close();
                }
            });

            // Deleting always asks for confirmation, with the row's shown name in the prompt;
            // cancel only closes the dialog and the swipe.
            deleteLayout.setOnClickListener(v -> {

                String str = context.getResources().getString(R.string.im_delete_hit) + nameTv.getText().toString() + "?";
                final CustomDialog dialog = new CustomDialog(context, R.style.DialogTheme, str, context.getResources().getString(R.string.im_cancel), context.getResources().getString(R.string.im_confirm));
                dialog.setNoOnclickListener(() -> {
                    dialog.dismiss();
                    closeAllItems();
                    swipeLayout.close();
                });
                dialog.setYesOnclickListener(() -> {

                    if(imService != null){
                        imService.getSessionManager().reqRemoveSession(recentSession, recentSession.getFlag());
                    }

                    dialog.dismiss();
                    closeAllItems();
                    notifyDataSetChanged();
                    swipeLayout.close();
                });
                dialog.show();
            });

        }

        /**
         * Every row uses the same swipe layout id, which generateView and fillValues both look up.
         */
        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipelayout;
        }


        @Override
        public RecentInfo getItem(int position) {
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

        @Override
        public int getViewTypeCount() {
            return 3;
        }
    }

    /**
     * Stores the message type and posts MARK_CHANGE, so the filter is applied later on mHandler's
     * thread, not during this call.
     */
    public void setMark(Mark mark, MessageType selectedMessageType) {
        this.selectedMsgType = selectedMessageType;
        Message msg = new Message();
        msg.what = MARK_CHANGE;
        msg.obj = mark;
        mHandler.sendMessage(msg);
    }

    /**
     * Parses the fixed cutoff in the device's default time zone on every call and converts it from
     * milliseconds to seconds; true means the update time in seconds is at or before the cutoff.
     * If parsing fails the cutoff is 0, so only update times of 0 or less return true.
     */
    private boolean isMessenger(int updateTime) {
        // 更新时间是否不晚于 2023-04-01 00:00:00（秒）
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dateTarget = null;
        try {
            dateTarget = sdf.parse("2023-04-01 00:00:00");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Long dateTime = 0L;
        if (dateTarget != null) {
            dateTime = dateTarget.getTime();
        }

        return updateTime <= (dateTime / 1000);
    }
}
