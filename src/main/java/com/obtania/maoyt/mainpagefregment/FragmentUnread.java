package com.obtania.maoyt.mainpagefregment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.imservice.entity.RecentInfo;
import com.brivazo.tt.imservice.event.SessionEvent;
import com.brivazo.tt.imservice.event.UnreadEvent;
import com.brivazo.tt.imservice.service.IMService;
import com.brivazo.tt.imservice.support.IMServiceConnector;
import com.daimajia.swipe.SwipeLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.maoyt.ParentFragment;
import com.obtania.maoyt.R;
import com.obtania.maoyt.echat.ui.EChatActivity;
import com.obtania.maoyt.echat.ui.MessengerChatActivity;
import com.obtania.maoyt.echat.widget.CharAvatarView;
import com.obtania.maoyt.help.HelperDate;
import com.obtania.maoyt.mainpagefregment.FragmentChat.Mark;
import com.obtania.maoyt.mainpagefregment.FragmentChat.MessageType;
import com.obtania.maoyt.ui.echat.MarkPopWindow;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * “未读”页签：网站聊天与 Messenger 中有未读消息的会话（屏蔽的除外），置顶在前、新的在前，
 * 可按标记筛选；点一行进入对应的聊天。
 */
public class FragmentUnread extends ParentFragment {

    private PullToRefreshListView pullToRefresh;
    private LinearLayout noMessageLayout;
    private RelativeLayout messageLayout;
    private final UnreadAdapter adapter = new UnreadAdapter();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Mark mark = Mark.ALL;

    private IMService imService;
    private final IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            imService = imServiceConnector.getIMService();
            reload();
        }

        @Override
        public void onServiceDisconnected() {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imServiceConnector.connect(getActivity());
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_echat, container, false);
        noMessageLayout = view.findViewById(R.id.nomessage_layout);
        messageLayout = view.findViewById(R.id.message_layout);
        pullToRefresh = view.findViewById(R.id.pullToRefresh);
        pullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullToRefresh.setAdapter(adapter);
        pullToRefresh.setOnRefreshListener((PullToRefreshBase.OnRefreshListener<ListView>) refreshView -> {
            if (imService != null) {
                imService.getSessionManager().refreshRecentContacts(0);
                imService.getSessionManager().refreshFbRecentContacts(0);
            }
            handler.postDelayed(() -> pullToRefresh.onRefreshComplete(), 600);
        });
        pullToRefresh.setOnItemClickListener((parent, v, position, id) -> {
            // 列表头占一行
            int index = position - 1;
            if (index >= 0 && index < adapter.getCount()) {
                openChat(adapter.getItem(index));
            }
        });
        reload();
        return view;
    }

    /** 按标记筛选；type 为所在页签 */
    public void setMark(Mark mark, MessageType type) {
        this.mark = mark;
        reload();
    }

    private void reload() {
        if (imService == null || noMessageLayout == null || !imService.getSessionManager().isSessionListReady()) {
            return;
        }
        List<RecentInfo> all = new ArrayList<>(imService.getSessionManager().getRecentListInfo(10003));
        all.addAll(imService.getSessionManager().getFBRecentListInfo(10006));
        List<RecentInfo> list = new ArrayList<>();
        for (RecentInfo info : all) {
            if (info.getUnReadCnt() > 0 && info.getShieldstatus() != 1
                    && (mark == Mark.ALL || info.getMark_id() == mark.mark)) {
                list.add(info);
            }
        }
        Collections.sort(list, (lhs, rhs) -> {
            if (lhs.isTop() != rhs.isTop()) {
                return lhs.isTop() ? -1 : 1;
            }
            return rhs.getUpdateTime() - lhs.getUpdateTime();
        });
        adapter.list = list;
        adapter.notifyDataSetChanged();
        noMessageLayout.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        messageLayout.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void openChat(RecentInfo info) {
        Intent intent;
        if (info.getFlag() == 10003) {
            intent = new Intent(getActivity(), EChatActivity.class);
        } else {
            intent = new Intent(getActivity(), MessengerChatActivity.class);
            intent.putExtra("updateTime", info.getUpdateTime());
        }
        MarkPopWindow.MarkMoreBean bean = new MarkPopWindow.MarkMoreBean();
        bean.canContact = info.getCanContact();
        bean.goodProduct = info.getGoodProduct();
        bean.canAccept = info.getCanAccept();
        bean.b2bBuyer = info.getB2bBuyer();
        intent.putExtra("markMore", bean);
        intent.putExtra("flag", info.getFlag());
        intent.putExtra("markId", info.getMark_id());
        intent.putExtra("aiStatus", info.getAi_status());
        intent.putExtra("chat_session_key", info.getSessionKey());
        intent.putExtra("PeerId", String.valueOf(info.getPeerId()));
        intent.putExtra("Eventid", String.valueOf(info.getEventid()));
        intent.putExtra("EMAIL", TextUtils.isEmpty(info.getNickname()) ? "" : info.getNickname());
        intent.putExtra("NoReadNum", info.getUnReadCnt());
        intent.putExtra("Shieldstatus", String.valueOf(info.getShieldstatus()));
        startActivityForResult(intent, 11);
    }

    public void onEventMainThread(UnreadEvent event) {
        reload();
    }

    public void onEventMainThread(SessionEvent event) {
        reload();
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        imServiceConnector.disconnect(getActivity());
    }

    /** 会话最后一条消息的摘要 */
    private static String preview(RecentInfo info) {
        String data = info.getLatestMsgData();
        switch (info.getLatestMsgType()) {
            case 2:
                return "[Audio]";
            case 7:
                return "[File]";
            case 8:
                return "[Video]";
            case 5:
            case 21:
                try {
                    int subType = new JSONObject(data).optInt("subType", -1);
                    if (subType == 4) {
                        return "[File]";
                    } else if (subType == 2) {
                        return "[Product]";
                    }
                } catch (Exception ignored) {
                    // 不是 JSON 时原样显示
                }
                return data;
            default:
                return data;
        }
    }

    private class UnreadAdapter extends BaseAdapter {
        List<RecentInfo> list = new ArrayList<>();

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public RecentInfo getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_echat, parent, false);
                ((SwipeLayout) convertView.findViewById(R.id.swipelayout)).setSwipeEnabled(false);
            }
            RecentInfo info = getItem(position);
            TextView nameTv = convertView.findViewById(R.id.name_tv);
            nameTv.setText(info.getNickname());
            ((TextView) convertView.findViewById(R.id.createtime)).setText("· " + HelperDate.setTime(info.getUpdateTime()));
            ((TextView) convertView.findViewById(R.id.content_tv)).setText(preview(info));
            TextView unread = convertView.findViewById(R.id.unreadcount);
            unread.setVisibility(View.VISIBLE);
            unread.setText(info.getUnReadCnt() > 99 ? "99+" : String.valueOf(info.getUnReadCnt()));
            convertView.findViewById(R.id.layout).setBackgroundColor(getResources().getColor(
                    info.isTop() ? R.color.top_color : R.color.white));
            convertView.findViewById(R.id.lable_iv).setVisibility(View.GONE);
            convertView.findViewById(R.id.open_ai_iv).setVisibility(info.getAi_status() == 0 ? View.GONE : View.VISIBLE);
            ImageView markIv = convertView.findViewById(R.id.mark_flag_iv);
            Mark m = Mark.getMark(info.getMark_id());
            int icon = m == Mark.HIGH_QUALITY ? R.mipmap.mark_high_quality_icon
                    : m == Mark.LIKE ? R.mipmap.like_icon
                    : m == Mark.WITH_RESPONSE ? R.mipmap.mark_with_response_icon
                    : m == Mark.USELESS ? R.mipmap.mark_useless_icon : 0;
            markIv.setVisibility(icon == 0 ? View.GONE : View.VISIBLE);
            if (icon != 0) {
                markIv.setImageResource(icon);
            }

            UserEntity user = null;
            if (imService != null) {
                user = info.getFlag() == 10003 ? imService.getContactManager().getUserMap().get(info.getPeerId())
                        : imService.getContactManager().getFbUserMap().get(info.getPeerId());
            }
            View status = convertView.findViewById(R.id.status_view);
            status.setVisibility(info.getFlag() == 10003 && user != null ? View.VISIBLE : View.GONE);
            if (user != null) {
                status.setBackgroundResource(user.getOnlineStatus() == 1 ? R.drawable.status_online : R.drawable.status_offline);
            }
            CharAvatarView charAvatar = convertView.findViewById(R.id.headpic);
            ImageView avatar = convertView.findViewById(R.id.headpic1);
            if (user != null && !TextUtils.isEmpty(user.getAvatar())) {
                charAvatar.setVisibility(View.GONE);
                avatar.setVisibility(View.VISIBLE);
                Glide.with(avatar).load(user.getAvatar()).circleCrop().into(avatar);
            } else {
                avatar.setVisibility(View.GONE);
                charAvatar.setVisibility(View.VISIBLE);
                charAvatar.setText(TextUtils.isEmpty(info.getNickname()) ? "unknown" : info.getNickname());
            }
            return convertView;
        }
    }
}
