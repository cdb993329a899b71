/*
 * Shows one user's recent chat sessions for the session flag 10003 in a pull-to-refresh list whose
 * rows can be swiped to delete, shield or pin a session. The list is read from the IM service's
 * session manager only once both user data and session data report ready. It is sorted
 * pinned-first and then newest-first, and bound to the inner ImChatAdapter. Pull-down rebuilds the
 * list locally, while pull-up sends a paged recent-session request over the socket. Results,
 * refresh completion and mark filtering are routed through mHandler as message codes. EventBus
 * events for unread counts, session changes, user info and socket state trigger reloads, redraws
 * or updates to a shared connection flag.
 */
package com.obtania.maoyt.mainpagefregment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentEchat extends ParentFragment {
    private Logger logger = Logger.getLogger(FragmentEchat.class);
    /**
     * Empty-state layout; it is shown instead of messageLayout whenever the list being displayed
     * has no sessions.
     */
    private LinearLayout noMessageLayout;
    private RelativeLayout messageLayout;
    private IMService imService;
    private PullToRefreshListView pullToRefresh;
    /**
     * Posted 600 ms after a pull-down so that a second reload and the end of the refresh animation
     * happen after the gesture settles.
     */
    private static final int REFRESH_COMPLETE = 0x110;

    /**
     * Page requested by the next pull-up. getPageNum recomputes it from the list size just before
     * it is incremented.
     */
    private int pageNum = 1;
    /**
     * Page size sent in the pull-up request and used by getPageNum. For example, 250 sessions give
     * 250 / 100 = 2, so the next request asks for page 3.
     */
    private int pageSize = 100;

    /**
     * Singletons used only by the pull-up request: the socket manager sends it and the DB
     * interface supplies the latest stored session time.
     */
    private IMSocketManager imSocketManager = IMSocketManager.instance();
    private DBInterface dbInterface = DBInterface.instance();

    /**
     * Message codes handled by mHandler: a mark filter change, and the three outcomes of a pull-up
     * request.
     */
    private final static int MARK_CHANGE = 100021;
    private final static int PULL_UP_COMPLETE = 100022;
    private final static int PULL_UP_FAILED = 100023;
    private final static int PULL_UP_TIMEOUT = 100024;

    private ImChatAdapter imChatAdapter;
    /**
     * Latest full session list from the session manager. Each reload replaces this reference, and
     * the adapter may be holding the same list object.
     */
    private List<RecentInfo> recentSessionList;
    /**
     * Subset of recentSessionList whose mark id matches the current non-ALL mark; it is rebuilt on
     * every MARK_CHANGE.
     */
    private List<RecentInfo> recentSessionListForMark;
    /**
     * Peer ids gathered across reloads, plus the login id, that are sent for user-detail lookup.
     * The shown code only ever adds to it, and contains() keeps entries unique.
     */
    private ArrayList<Integer> lists = new ArrayList<Integer>();
    /**
     * Current filter. ALL shows every session and allows both pull directions; any other mark
     * shows only the sessions with that mark id.
     */
    FragmentChat.Mark mark = FragmentChat.Mark.ALL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding is asynchronous; the first list load happens in onIMServiceConnected once the
        // service is available.
        imServiceConnector.connect(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Guarded because onCreateView can run again for the same fragment instance, while
        // unregistering happens only once in onDestroy. The second argument is the subscriber
        // priority.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this, 100);
        }
        View view = inflater.inflate(R.layout.fragment_echat, container, false);
        // Views must be looked up first, because initViews configures pullToRefresh.
        findViews(view);
        initViews();
        return view;
    }

    private void findViews(View view){
        noMessageLayout = (LinearLayout) view.findViewById(R.id.nomessage_layout);
        messageLayout = (RelativeLayout) view.findViewById(R.id.message_layout);
        pullToRefresh = (PullToRefreshListView)view.findViewById(R.id.pullToRefresh);
    }

    private void initViews(){
        initPullToRefresh();
        pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down resets paging to the first page and rebuilds the list from local
                // session data. REFRESH_COMPLETE then possibly reconnects, reloads again and ends
                // the refresh animation.
                pageNum = 1;
                onRecentContactDataReady(false);
                mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 600);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Recomputes pageNum from how many sessions are loaded, then asks for the
                // following page. For example, 100 sessions give page 1 and then a request for
                // page 2.
                getPageNum(recentSessionList);
                pageNum++;
                getMoreChatSessionList(pageNum, pageSize);
            }
        });
        pullToRefresh.setOnItemClickListener((adapterView, view, position, id) -> {
            // list positions are shifted by the pull-to-refresh header
            RecentInfo recentInfo= imChatAdapter.getItem(position-1);
            // Guards against a null element in the adapter's list.
            if(recentInfo == null){
                logger.e("recent#null recentInfo -> position:%d", position-1);
                return;
            }
            // Every id is passed as a String, while the unread count, flag, mark id and AI status
            // keep their raw types. A blank nickname is sent as "" under the "EMAIL" key.
            Intent intent = new Intent(getActivity(),EChatActivity.class);
            intent.putExtra("chat_session_key",recentInfo.getSessionKey());
            intent.putExtra("PeerId",String.valueOf(recentInfo.getPeerId()));
            intent.putExtra("Eventid",String.valueOf(recentInfo.getEventid()));
            if (!TextUtils.isEmpty(recentInfo.getNickname())){
                intent.putExtra("EMAIL",((RecentInfo)recentInfo).getNickname());
            }else{
                intent.putExtra("EMAIL","");
            }
            intent.putExtra("NoReadNum",recentInfo.getUnReadCnt());
            intent.putExtra("Shieldstatus",String.valueOf(recentInfo.getShieldstatus()));
            intent.putExtra("flag",recentInfo.getFlag());
            intent.putExtra("markId",recentInfo.getMark_id());
            intent.putExtra("aiStatus",recentInfo.getAi_status());
            // Request code 11; onActivityResult only delegates to the superclass.
            startActivityForResult(intent,11);
        });
    }

    /**
     * Gives 1 for null, empty or one-page lists (size ≤ pageSize); otherwise gives the integer
     * quotient, e.g. 350 / 100 = 3.
     */
    private void getPageNum(List<RecentInfo> recentSessionList) {
        if (recentSessionList == null || recentSessionList.isEmpty()
                || recentSessionList.size() <= pageSize) {
            pageNum = 1;
        } else {
            pageNum = recentSessionList.size() / pageSize;
        }
    }

    /**
     * The first proxy covers both the start and the end layouts, so the second proxy call
     * overwrites only the end labels with the pull-up text.
     */
    private void initPullToRefresh() {
        pullToRefresh.setMode(PullToRefreshBase.Mode.BOTH);
        ILoadingLayout startLabels =  pullToRefresh.getLoadingLayoutProxy(true,true);
        startLabels.setPullLabel(getResources().getString(R.string.im_pull_down_refresh));
        startLabels.setRefreshingLabel(getResources().getString(R.string.im_loading));//刷新时
        startLabels.setReleaseLabel(getResources().getString(R.string.im_release_refresh));//下来达到一定距离时，显示的提示
        ILoadingLayout endLabels =  pullToRefresh.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel(getResources().getString(R.string.im_pull_up_loading));
        endLabels.setRefreshingLabel(getResources().getString(R.string.im_loading));
        endLabels.setReleaseLabel(getResources().getString(R.string.im_release_refresh));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs on the thread that created the fragment. Every branch ends the refresh animation except
     * MARK_CHANGE, which changes the filter and pull mode instead.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    // ecerimisbreak is set by the SocketEvent handler when the message server
                    // connection fails or drops, so a pull-down also retries the connection.
                    if (CustomApplication.ecerimisbreak && imService != null && imService.getSocketMgr() != null) {
                        imService.getSocketMgr().reconnectMsg();
                    }
                    onRecentContactDataReady(true);
                    pullToRefresh.onRefreshComplete();
                    break;
                case PULL_UP_COMPLETE:
                    // arg1 is set by getMoreChatSessionList: 0 means the response held no
                    // sessions, and 1 means some were received and passed to the session manager.
                    if (msg.arg1 == 0) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.im_no_data), Toast.LENGTH_SHORT).show();
                        pullToRefresh.onRefreshComplete();
                    }else {
                        // The list is rebuilt only in the ALL view; a filtered view keeps showing
                        // its current subset after a pull-up.
                        if (mark == FragmentChat.Mark.ALL) {
                            onRecentContactDataReady(true);
                        }
                        pullToRefresh.onRefreshComplete();
                    }
                    break;
                case PULL_UP_FAILED:
                    Toast.makeText(getActivity(), getResources().getString(R.string.im_failed), Toast.LENGTH_SHORT).show();
                    pullToRefresh.onRefreshComplete();
                    break;
                case PULL_UP_TIMEOUT:
                    Toast.makeText(getActivity(), getResources().getString(R.string.im_timeout), Toast.LENGTH_SHORT).show();
                    pullToRefresh.onRefreshComplete();
                    break;
                // Non-ALL marks allow only pull-up, because a pull-down reload would rebind the
                // full unfiltered list.
                case MARK_CHANGE:
                    if (msg.obj instanceof FragmentChat.Mark) {
                        mark = (FragmentChat.Mark) msg.obj;
                        if (mark == FragmentChat.Mark.ALL) {
                            pullToRefresh.setMode(PullToRefreshBase.Mode.BOTH);
                        } else {
                            pullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                        }
                        if (FragmentChat.Mark.ALL == mark) {
                            // Back to ALL: the full list is rebound without reloading, and the
                            // empty state is shown if nothing is loaded yet.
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
                            if (recentSessionListForMark != null && !recentSessionListForMark.isEmpty()) {
                                // Clearing the old subset also empties the adapter's data if the
                                // adapter is still bound to that same list object.
                                recentSessionListForMark.clear();
                            }
                            recentSessionListForMark = new ArrayList<>();
                            RecentInfo item;
                            // With no sessions loaded there is nothing to filter, and the layouts
                            // keep their current state.
                            if (recentSessionList == null || recentSessionList.isEmpty()) {
                                return false;
                            }
                            // Keeps the sessions whose getMark_id equals the numeric value carried
                            // by the selected mark, preserving the sorted order.
                            for (int i = 0; i < recentSessionList.size(); ++i) {
                                item = recentSessionList.get(i);
                                if (item.getMark_id() == mark.mark) {
                                    recentSessionListForMark.add(item);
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
                    break;
                default:
                    break;
            }
            // Returning false lets Handler also call its own handleMessage, which does nothing
            // here.
            return false;
        }
    });

    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            logger.e("ChatListActivity#recent#onIMServiceConnected");
            // Until this assignment, imService stays null and every reload returns early. A
            // LOGIN_OTHER kick-out sets it back to null.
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
    /**
     * Rebuilds the list only when the service, its database helper, user data and session data are
     * all available; otherwise it logs and leaves the current list as it is. The boolean argument
     * is not read.
     */
    private void onRecentContactDataReady(boolean b) {
        if (imService == null) {
            logger.e("imService == null");
            return;
        }
        if (imService.getDbInterface().openHelper == null) {
            logger.e("openHelper == null");
            return;
        }

        boolean userIsReady = imService.getContactManager().isUserDataReady();
        boolean sessionIsReady = imService.getSessionManager().isSessionListReady();
        if (userIsReady && sessionIsReady) {
            if(recentSessionList == null){
                recentSessionList = new ArrayList<RecentInfo>();
            }else{
                recentSessionList.clear();
            }
            // The session manager's list replaces the one just created or cleared, so the
            // displayed list is exactly what the manager returns.
            recentSessionList = imService.getSessionManager().getRecentListInfo(10003);
            // Collects each peer id that has not been seen yet, so that user details (avatar,
            // online status) can be requested for the peers in the list.
            for (int i = 0; i < recentSessionList.size(); i++) {
                if (!lists.contains(recentSessionList.get(i).getPeerId())) {
                    lists.add(recentSessionList.get(i).getPeerId());
                }
            }
            // Order: request user details, sort and bind the list, then re-apply a non-ALL filter.
            // setMark only posts MARK_CHANGE, so the filtering runs after this method returns and
            // sees the freshly bound list.
            getUsesInfo(lists);
            getAllConversation(recentSessionList);
            if (mark != FragmentChat.Mark.ALL) {
                setMark(mark);
            }
            getPageNum(recentSessionList);
        }
    }

    /**
     * Sorts the passed list in place and sets the adapter on the list view on every non-empty
     * call. The adapter is created lazily the first time.
     */
    public void getAllConversation(List<RecentInfo> chatListEntities) {
        if(chatListEntities==null||chatListEntities.size()==0){
            noMessageLayout.setVisibility(View.VISIBLE);
            messageLayout.setVisibility(View.GONE);
        } else{
            noMessageLayout.setVisibility(View.GONE);
            messageLayout.setVisibility(View.VISIBLE);
            if (imChatAdapter == null) {
                imChatAdapter = new ImChatAdapter(this.getActivity());
            }
            // pinned sessions first, then newest first
            Collections.sort(chatListEntities,(lhs,rhs) ->{
                    // Pinned sessions sort before unpinned ones whatever their times are.
                    if (lhs.isTop() != rhs.isTop()) {
                        return lhs.isTop() ? -1 : 1;
                    }
                // Descending by update time: lhs 100 and rhs 200 give +100, so the newer rhs comes
                // first.
                return  (int) (rhs.getUpdateTime() - lhs.getUpdateTime());
            });
            imChatAdapter.setData(chatListEntities);
            pullToRefresh.setAdapter(imChatAdapter);
        }
    }

    private void getUsesInfo(ArrayList<Integer> lists) {
        // The login id is added so that the current user's details are fetched along with the
        // peers' details.
        if (!lists.contains(IMLoginManager.instance().getLoginId())) {
            lists.add(IMLoginManager.instance().getLoginId());
        }
        if (lists.size() != 0) {
            if (imService != null) {
                imService.getContactManager().reqGetDetaillUsers(lists);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads whenever the fragment returns to the foreground, for example after EChatActivity
        // finishes.
        onRecentContactDataReady(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both teardown steps pair with the setup in onCreate and onCreateView.
        imServiceConnector.disconnect(getActivity());
        EventBus.getDefault().unregister(this);
    }

    /**
     * Swipeable row adapter. Each row's swipe menu offers delete, shield and pin, and each action
     * is sent to the session manager with flag 10003.
     */
    private class ImChatAdapter extends BaseSwipeAdapter {
        /**
         * Holds whatever list setData was given, without copying it, so changes to that list
         * appear in the rows.
         */
        private List<RecentInfo> recentSessionList = new ArrayList<>();
        private static final int CONTACT_TYPE_INVALID = 0;
        private static final int CONTACT_TYPE_USER = 1;
        private static final int CONTACT_TYPE_GROUP = 2;
        private Context context;

        public ImChatAdapter(Context context) {
            this.context = context;
        }
        @Override
        public int getItemViewType(int position) {
            try {
                if (position >= recentSessionList.size()) {
                    return CONTACT_TYPE_INVALID;
                }
                RecentInfo recentInfo = recentSessionList.get(position);
                if (recentInfo.getSessionType() == 1) {
                    return CONTACT_TYPE_USER;
                } else if (recentInfo.getSessionType() == 2) {
                    return CONTACT_TYPE_GROUP;
                } else {
                    return CONTACT_TYPE_INVALID;
                }
            } catch (Exception e) {
                logger.e(e.toString());
                return CONTACT_TYPE_INVALID;
            }
        }

        public void setData(List<RecentInfo> list){
            this.recentSessionList = list;
            notifyDataSetChanged();
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }
        @Override
        public void fillValues(int position, View convertView) {
            final RecentInfo recentInfo= recentSessionList.get(position);
            TextView itemName = (TextView)convertView.findViewById(R.id.name_tv);
            TextView itemLastChat= (TextView)convertView.findViewById(R.id.createtime);
            TextView message = (TextView)convertView.findViewById(R.id.content_tv);
            TextView unreadcount = (TextView)convertView.findViewById(R.id.unreadcount);//未读消息
            LinearLayout deleteItem = (LinearLayout)convertView.findViewById(R.id.swipe_delete);
            LinearLayout shieldItem = (LinearLayout)convertView.findViewById(R.id.swipe_shield);
            TextView shieldTextView = (TextView)convertView.findViewById(R.id.shield_tv);
            LinearLayout topItem = (LinearLayout)convertView.findViewById(R.id.swipe_top);
            TextView topTextView = (TextView)convertView.findViewById(R.id.top_tv);
            CharAvatarView headImage= (CharAvatarView) convertView.findViewById(R.id.headpic);
            ImageView headpic1 = (ImageView)convertView.findViewById(R.id.headpic1);
            LinearLayout contentlist_layout = (LinearLayout)convertView.findViewById(R.id.layout);
            View statusView = (View)convertView.findViewById(R.id.status_view);
            ImageView lable_iv = (ImageView)convertView.findViewById(R.id.lable_iv);
            ImageView mark_flag_iv = convertView.findViewById(R.id.mark_flag_iv);
            ImageView ai_status_iv = convertView.findViewById(R.id.open_ai_iv);

            // Every position uses the same swipe layout id, so this finds the row's single
            // SwipeLayout.
            final SwipeLayout closableSwipeLayout = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));

            String avatar = "";
            //名字
            if (!TextUtils.isEmpty(recentInfo.getNickname())){
                itemName.setText(recentInfo.getNickname());
            } else {
                itemName.setText("");
            }
            // The offline indicator is the default; it changes only when the user map has an entry
            // with online status 1.
            statusView.setBackgroundResource(R.drawable.status_offline);
            if (imService== null || imService.getDbInterface().openHelper == null) {
                avatar = "";
            }else{
                // Avatar and online status come from the contact manager's user map keyed by peer
                // id. That map is filled by the detail request made in getUsesInfo.
                final UserEntity userEntity = imService.getContactManager().getUserMap().get(recentInfo.getPeerId());
                if (userEntity != null) {
                    if (!TextUtils.isEmpty(userEntity.getAvatar())) {
                        avatar = userEntity.getAvatar();
                    }
                    if (1 == userEntity.getOnlineStatus()) {
                        statusView.setBackgroundResource(R.drawable.status_online);
                    }else {
                        statusView.setBackgroundResource(R.drawable.status_offline);
                    }
                }else {
                    logger.e("Null");
                    avatar = "";
                }
            }
            // A known avatar URL is loaded with Glide and drawn as a circle. Otherwise the
            // character avatar shows the nickname, or "unknown" when the nickname is blank.
            if (!TextUtils.isEmpty(avatar)) {
                headImage.setVisibility(View.GONE);
                headpic1.setVisibility(View.VISIBLE);
                Glide.with(context).asBitmap()
                        .load(avatar)
                        .centerCrop()
                        .into(new BitmapImageViewTarget(headpic1) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(message.getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                headpic1.setImageDrawable(circularBitmapDrawable);
                            }
                        });
            }else{
                headpic1.setVisibility(View.GONE);
                headImage.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(itemName.getText().toString())) {
                    headImage.setText(itemName.getText().toString());
                } else {
                    headImage.setText("unknown");
                }
            }
            // The AI indicator is shown for any non-zero AI status.
            ai_status_iv.setVisibility(recentInfo.getAi_status() == 0? View.GONE:View.VISIBLE);
            if (recentInfo.getFlag() == 10003) { // mark 分值
                try {
                    // Converting the mark id to a Mark value is wrapped in try/catch, so a failure
                    // only logs and leaves the icon as it was.
                    FragmentChat.Mark mark = FragmentChat.Mark.getMark(recentInfo.getMark_id());
                    switch (mark) {
                        case NO_MARK:
                            mark_flag_iv.setVisibility(View.GONE);
                            // NO_MARK hides the icon; the image is still set so the view has a
                            // known resource.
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
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                mark_flag_iv.setVisibility(View.GONE);
            }
            // 置顶
            if(recentInfo.isTop()){
                contentlist_layout.setBackgroundColor(context.getResources().getColor(R.color.top_color));
                topTextView.setText(context.getResources().getString(R.string.im_pin_cancle));
            }else{
                contentlist_layout.setBackgroundColor(context.getResources().getColor(R.color.white));
                topTextView.setText(context.getResources().getString(R.string.im_pin));
            }
            //未读红点
            if(recentInfo.getUnReadCnt()>0){
                String unReadCnt = String.valueOf(recentInfo.getUnReadCnt());
                if (recentInfo.getUnReadCnt() > 99) {
                    unReadCnt = "99+";
                } else {
                    unReadCnt = String.valueOf(recentInfo.getUnReadCnt());
                }
                unreadcount.setVisibility(View.VISIBLE);
                unreadcount.setText(unReadCnt);
                message.setTextColor(getResources().getColor(R.color.black1));
                lable_iv.setVisibility(View.GONE);
            }else{
                unreadcount.setVisibility(View.GONE);
                lable_iv.setVisibility(View.VISIBLE);
                message.setTextColor(getResources().getColor(R.color.gray1));
            }
            //屏蔽
            if(1 == recentInfo.getShieldstatus()){
                shieldTextView.setText(context.getResources().getString(R.string.im_shield_cancel));
                lable_iv.setBackgroundResource(R.mipmap.message_icon_shield);
            }else{
                shieldTextView.setText(context.getResources().getString(R.string.im_shield));
                lable_iv.setBackgroundResource(R.mipmap.message_icon_read_green);
            }
            //时间
            itemLastChat.setText("· "+HelperDate.setTime(recentInfo.getUpdateTime()));
            String data = recentInfo.getLatestMsgData();
            // Message types 5 and 21 carry JSON. When it has a subType, the first matching branch
            // picks the placeholder (4 File, 2 Product, 3 Audio, 11 Video) and other subtypes show
            // the raw text. JSON without a subType goes to getMessageDisplay.
            if(5 == recentInfo.getLatestMsgType() || 21 == recentInfo.getLatestMsgType()){//数据格式化
                try {
                    JSONObject json = new JSONObject(data);
                    if (json.has("subType")) {
                        int subType = json.optInt("subType");
                        if (subType == 4) {//文件
                            message.setText("[File]");
                        } else if (subType == 2) {//产品
                            message.setText("[Product]");
                        } else if (subType == 2) {//图片
                            message.setText("[Photo]");
                        } else if (subType == 3) {//语音
                            message.setText("[Audio]");
                        } else if (subType == 11) {//视频
                            message.setText("[Video]");
                        }else {
                            message.setText(data);
                        }
                    }else {
                        message.setText(getMessageDisplay(data,recentInfo.getLatestMsgType()));
                    }
                } catch (Exception e) {
                    message.setText(data);
                    e.getMessage();
                }
            }else if (7 == recentInfo.getLatestMsgType()) {//文件
                message.setText("[File]");
            }else if (2 == recentInfo.getLatestMsgType()) {//语音
                message.setText("[Audio]");
            }else if (8 == recentInfo.getLatestMsgType()) {//视频
                message.setText("[Video]");
            } else {
                message.setText(data);
            }


            // Deletion asks for confirmation first. Confirming sends the removal request, but
            // notifyDataSetChanged only redraws the current list; the row disappears when a later
            // reload replaces the list.
            deleteItem.setOnClickListener(v -> {
                final String deleteAlert = context.getResources().getString(R.string.im_delete_hit)+itemName.getText().toString()+"?";
                final CustomDialog dialog = new CustomDialog(context, R.style.DialogTheme,deleteAlert,
                        context.getResources().getString(R.string.im_cancel),
                        context.getResources().getString(R.string.im_confirm));
                // Cancel only dismisses the dialog and closes the open swipe menus.
                dialog.setNoOnclickListener(() ->{
                    dialog.dismiss();
                    closeAllItems();
                    closableSwipeLayout.close();
                });
                dialog.setYesOnclickListener(()-> {
                    if (imService != null) {
                        imService.getSessionManager().reqRemoveSession(recentInfo,10003);
                    }
                    dialog.dismiss();
                    closeAllItems();
                    notifyDataSetChanged();
                    closableSwipeLayout.close();
                });
                dialog.show();
            });
            shieldItem.setOnClickListener(v -> {
                // Shielding asks for confirmation, while unshielding acts at once. Both directions
                // use the same setShieldSession call.
                if(1!=recentInfo.getShieldstatus()){
                    final String shieldAlert = context.getResources().getString(R.string.im_shield_hit)+itemName.getText().toString()+"?";
                    final CustomDialog dialog = new CustomDialog(context, R.style.DialogTheme, shieldAlert,
                            context.getResources().getString(R.string.im_cancel),
                            context.getResources().getString(R.string.im_confirm));
                    dialog.setNoOnclickListener(() ->{
                        dialog.dismiss();
                        closeAllItems();
                        closableSwipeLayout.close();
                    });
                    dialog.setYesOnclickListener(()->{
                        if (imService != null) {
                            imService.getSessionManager().setShieldSession(recentInfo,10003);
                        }
                        dialog.dismiss();
                        closeAllItems();
                        notifyDataSetChanged();
                        closableSwipeLayout.close();
                    });
                    dialog.show();
                }else {
                    if (imService != null) {
                        imService.getSessionManager().setShieldSession(recentInfo,10003);
                    }
                    closeAllItems();
                    notifyDataSetChanged();
                    closableSwipeLayout.close();
                }
            });
            // Pinning needs no confirmation. The new order appears after a reload, for example the
            // one the SET_SESSION_TOP session event triggers.
            topItem.setOnClickListener(v -> {
                //置顶
                if (imService != null) {
                    imService.getSessionManager().setTopSession(recentInfo,10003);
                }
                closeAllItems();
                notifyDataSetChanged();
                closableSwipeLayout.close();
            });

        }
        @Override
        public View generateView(int position, ViewGroup parent) {
            // Inflates a new row with swiping enabled; all values are filled later in fillValues.
            // The attached listener's callbacks are empty.
            View v = View.inflate(context, R.layout.item_echat, null);
            final SwipeLayout swipeLayout = (SwipeLayout)v.findViewById(getSwipeLayoutResourceId(position));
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
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipelayout;
        }
    }

    /**
     * Maps a message type to display text. Types 1, 7 and 9 keep the text; 2, 3, 4 and 6 get fixed
     * labels; 8 reads a JSON subType (4 File, 2 Product, else "[Unkown]"); anything else gives
     * "[Unkown]". fillValues calls it only with types 5 or 21, which reach the default branch.
     */
    public static String getMessageDisplay(String message, int fileType){
        String data = message;
        switch (fileType){
            case 1:
            case 7:
            case 9:
                data = message;
                break;
            case 2:
                data = "[Photo]";
                break;
            case 3:
                data = "[Audio]";
                break;
            case 4:
                data = "[图文消息]";
                break;
            case 6:
                data = "[询盘红包]";
                break;
            case 8:
            {
                try {
                    JSONObject ai_reply = new JSONObject(message);
                    if (ai_reply.has("subType")) {
                        int subType = ai_reply.getInt("subType");
                        if (subType == 4) {
                            data = "[File]";
                        } else if (subType == 2) {
                            data = "[Product]";
                        } else {
                            data = "[Unkown]";
                        }
                    } else {
                        data = "[Unkown]";
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    data = "[Unkown]";
                }
                break;
            }
            default:
                data = "[Unkown]";
                break;

        }
        return data;
    }

    /**
     * A user info update changes avatars and online status in the contact map, so only a redraw is
     * needed here, not a reload.
     */
    public void onEventMainThread(UserInfoEvent event){
        logger.e("UserInfoEvent " + event.event);
        switch (event.event){
            case USER_INFO_UPDATE:
                if (imChatAdapter != null) {
                    imChatAdapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Any change to unread counts rebuilds the list so the badges and the newest-first order are
     * updated.
     */
    public void onEventMainThread(UnreadEvent event) {
        logger.e("UnreadEvent " + event.event);
        switch (event.event) {
            case SESSION_READED_UNREAD_MSG:
            case UNREAD_MSG_LIST_OK:
            case UNREAD_MSG_RECEIVED:
                onRecentContactDataReady(false);
                break;
            default:
                break;
        }
    }

    /**
     * List updates, a successful list fetch and pin changes all rebuild the list from the session
     * manager.
     */
    public void onEventMainThread(SessionEvent sessionEvent) {
        logger.e("SessionEvent# -> %s", ""+(sessionEvent));
        switch (sessionEvent) {
            case RECENT_SESSION_LIST_UPDATE:
            case RECENT_SESSION_LIST_SUCCESS:
            case SET_SESSION_TOP:
                onRecentContactDataReady(false);
                break;
            default:
                break;
        }
    }

    /**
     * Connection state is kept in a shared static flag that REFRESH_COMPLETE reads to decide
     * whether to reconnect. When the account is kicked out, imService is cleared so later reloads
     * stop early; MainActivity reports the kick-out and resets the flag.
     */
    public void onEventMainThread(SocketEvent event){
        logger.e("SocketEvent " + event);
        // Socket events not listed here are ignored.
        switch (event){
            case CONNECT_MSG_SERVER_FAILED:
            case MSG_SERVER_DISCONNECTED:
                CustomApplication.ecerimisbreak = true;
                break;
            case CONNECT_MSG_SERVER_SUCCESS:
                CustomApplication.ecerimisbreak = false;
                break;
            case LOGIN_OTHER:
                if(imService != null&& imService.getLoginManager().isKickout()) {
                    imService = null;
                    logger.e("账号在别处登录");
                }
                break;
        }
    }

    /**
     * The first parameter is sent as the page number. The request also carries the latest session
     * time stored for flag 10003. The outcome reaches the UI only as a mHandler message delayed by
     * 500 ms, and the returned value carries no data.
     */
    private List<RecentInfo> getMoreChatSessionList(int startTime, int pageSize) {
        final int updateTime = dbInterface.getSessionLastTime(10003);
        IMBuddy.IMRecentContactSessionReq sessionReq = IMBuddy.IMRecentContactSessionReq.newBuilder()
                .setUserId(IMLoginManager.instance().getLoginId())
                .setLatestUpdateTime(updateTime)
                .setPageNum(startTime)
                .setPageSize(pageSize)
                .build();
        imSocketManager.sendRequest(sessionReq, 2, 513,
                10003, new Packetlistener() {
                    @Override
                    public void onSuccess(Object response) {
                        try {
                            // The socket manager hands back a CodedInputStream. If parsing it
                            // fails, the request is reported as failed instead of complete.
                            IMBuddy.IMRecentContactSessionRsp sessionRsp = IMBuddy.IMRecentContactSessionRsp.parseFrom((CodedInputStream) response);
                            List<IMBaseDefine.ContactSessionInfo> sessionList = sessionRsp.getContactSessionListList();
                            Message message = new Message();
                            message.what = PULL_UP_COMPLETE;
                            if(sessionList!=null&&sessionList.size()>0){
                                // A non-empty page is passed to the session manager before
                                // PULL_UP_COMPLETE is posted. The ALL reload it triggers then
                                // reads the recent list from the service's session manager.
                                IMSessionManager.instance().onRepRecentContacts(sessionRsp,10003);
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
                        // Failures and timeouts only show a toast and end the refresh animation;
                        // pageNum keeps its increased value until getPageNum recomputes it.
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
     * Posting instead of filtering at once makes the filter run after the current reload has bound
     * the full list. It also lets any caller switch the mark through the same handler path.
     */
    public void setMark(FragmentChat.Mark obj) {
        Message message = new Message();
        message.what = MARK_CHANGE;
        message.obj = obj;
        mHandler.sendMessage(message);
    }
}
