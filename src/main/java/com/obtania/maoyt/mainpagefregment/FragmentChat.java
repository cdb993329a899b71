package com.obtania.maoyt.mainpagefregment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivazo.tt.imservice.event.SessionEvent;
import com.brivazo.tt.imservice.event.UnreadEvent;
import com.brivazo.tt.imservice.service.IMService;
import com.brivazo.tt.imservice.support.IMServiceConnector;
import com.obtania.maoyt.ParentFragment;
import com.obtania.maoyt.R;
import com.obtania.maoyt.echat.ui.ChatSetActivity;
import com.obtania.maoyt.echat.ui.SearchChatActivity;
import com.obtania.maoyt.ui.echat.MarkPopWindow;

import de.greenrobot.event.EventBus;

import java.util.EnumMap;
import java.util.Map;

/**
 * 在线营销（聊天）页签：全部、未读、网站聊天、Messenger 四个会话列表，
 * 每个页签带未读数；标题栏有标记筛选、搜索与聊天设置。
 */
public class FragmentChat extends ParentFragment {

    /** 会话标记；mark 为服务器上的 mark_id，ALL 只用于筛选，后四项是“更多标记”的开关 */
    public enum Mark {
        ALL(-1),
        NO_MARK(0),
        HIGH_QUALITY(1),
        LIKE(2),
        WITH_RESPONSE(3),
        USELESS(4),
        CanContact(5),
        GoodProduct(6),
        CanAccept(7),
        B2BBuyer(8);

        public final int mark;

        Mark(int mark) {
            this.mark = mark;
        }

        /** 未知的 id 返回 null */
        public static Mark getMark(int mark) {
            for (Mark m : values()) {
                if (m.mark == mark) {
                    return m;
                }
            }
            return null;
        }
    }

    /** 四个页签 */
    public enum MessageType {
        ALL,
        UNREAD,
        ECHAT,
        MESSENGER
    }

    /** 聊天页“更多”里的功能 */
    public enum FunctionType {
        CAPTURE,
        ALBUM,
        FILE,
        COMMON
    }

    private final Map<MessageType, View> tabs = new EnumMap<>(MessageType.class);
    private final Map<MessageType, TextView> badges = new EnumMap<>(MessageType.class);
    private final Map<MessageType, Mark> marks = new EnumMap<>(MessageType.class);
    private MessageType selectedType = MessageType.ALL;
    private TextView markTv;

    private FragmentAll fragmentAll;
    private FragmentUnread fragmentUnread;
    private FragmentEchat fragmentEchat;
    private FragmentMessenger fragmentMessenger;

    private IMService imService;
    private final IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            imService = imServiceConnector.getIMService();
            refreshUnreadCount();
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
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        bindTab(view, MessageType.ALL, R.id.chat_tab_all, R.id.chat_tab_all_badge);
        bindTab(view, MessageType.UNREAD, R.id.chat_tab_unread, R.id.chat_tab_unread_badge);
        bindTab(view, MessageType.ECHAT, R.id.chat_tab_echat, R.id.chat_tab_echat_badge);
        bindTab(view, MessageType.MESSENGER, R.id.chat_tab_messenger, R.id.chat_tab_messenger_badge);
        markTv = view.findViewById(R.id.chat_mark_tv);
        markTv.setOnClickListener(this::showMarkPopWindow);
        view.findViewById(R.id.chat_search_tv).setOnClickListener(v ->
                startActivity(new Intent(getActivity(), SearchChatActivity.class)));
        view.findViewById(R.id.chat_setting_tv).setOnClickListener(v ->
                startActivity(new Intent(getActivity(), ChatSetActivity.class)));

        fragmentAll = (FragmentAll) getChildFragmentManager().findFragmentById(R.id.all_fragment);
        if (fragmentAll == null) {
            fragmentAll = new FragmentAll();
            fragmentUnread = new FragmentUnread();
            fragmentEchat = new FragmentEchat();
            fragmentMessenger = new FragmentMessenger();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.all_fragment, fragmentAll)
                    .add(R.id.unread_fragment, fragmentUnread)
                    .add(R.id.echat_fragment, fragmentEchat)
                    .add(R.id.messenger_fragment, fragmentMessenger)
                    .commit();
        } else {
            fragmentUnread = (FragmentUnread) getChildFragmentManager().findFragmentById(R.id.unread_fragment);
            fragmentEchat = (FragmentEchat) getChildFragmentManager().findFragmentById(R.id.echat_fragment);
            fragmentMessenger = (FragmentMessenger) getChildFragmentManager().findFragmentById(R.id.messenger_fragment);
        }
        selectTab(selectedType);
        refreshUnreadCount();
        return view;
    }

    private void bindTab(View root, MessageType type, int tabId, int badgeId) {
        View tab = root.findViewById(tabId);
        tab.setOnClickListener(v -> selectTab(type));
        tabs.put(type, tab);
        badges.put(type, root.findViewById(badgeId));
    }

    private Fragment childOf(MessageType type) {
        switch (type) {
            case UNREAD:
                return fragmentUnread;
            case ECHAT:
                return fragmentEchat;
            case MESSENGER:
                return fragmentMessenger;
            default:
                return fragmentAll;
        }
    }

    private void selectTab(MessageType type) {
        selectedType = type;
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (MessageType t : MessageType.values()) {
            tabs.get(t).setActivated(t == type);
            if (t == type) {
                transaction.show(childOf(t));
            } else {
                transaction.hide(childOf(t));
            }
        }
        transaction.commitAllowingStateLoss();
        showMarkTitle();
    }

    private Mark markOf(MessageType type) {
        Mark mark = marks.get(type);
        return mark == null ? Mark.ALL : mark;
    }

    private void showMarkTitle() {
        Mark mark = markOf(selectedType);
        markTv.setText(mark == Mark.ALL ? getString(R.string.im_mark) : getString(R.string.im_mark) + ": " + markName(mark));
    }

    private String markName(Mark mark) {
        switch (mark) {
            case NO_MARK:
                return getString(R.string.chat_mark_none);
            case HIGH_QUALITY:
                return getString(R.string.chat_mark_high_quality);
            case LIKE:
                return getString(R.string.chat_mark_like);
            case WITH_RESPONSE:
                return getString(R.string.chat_mark_with_response);
            case USELESS:
                return getString(R.string.chat_mark_useless);
            default:
                return getString(R.string.chat_mark_all);
        }
    }

    private void showMarkPopWindow(View anchor) {
        MarkPopWindow popWindow = new MarkPopWindow(getActivity(), getResources().getDisplayMetrics().widthPixels / 2,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popWindow.updateMark(markOf(selectedType));
        popWindow.setOnClickCallBack((mark, markMoreBean) -> {
            popWindow.dismiss();
            setMark(mark, selectedType);
        });
        popWindow.showAsDropDown(anchor);
    }

    /** 给某个页签的列表设置标记筛选 */
    public void setMark(Mark mark, MessageType type) {
        marks.put(type, mark);
        switch (type) {
            case UNREAD:
                fragmentUnread.setMark(mark, type);
                break;
            case ECHAT:
                fragmentEchat.setMark(mark);
                break;
            case MESSENGER:
                fragmentMessenger.setMark(mark);
                break;
            default:
                fragmentAll.setMark(mark, type);
                break;
        }
        if (type == selectedType && markTv != null) {
            showMarkTitle();
        }
    }

    /** 页签上的未读数，超过 99 显示 99+ */
    public void setUnreadCount(int count, MessageType type) {
        TextView badge = badges.get(type);
        if (badge == null) {
            return;
        }
        if (count > 0) {
            badge.setVisibility(View.VISIBLE);
            badge.setText(count > 99 ? "99+" : String.valueOf(count));
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    private void refreshUnreadCount() {
        if (imService == null || badges.isEmpty()) {
            return;
        }
        int js = imService.getUnReadMsgManager().getTotalUnreadCount(10003);
        int fb = imService.getUnReadMsgManager().getFbUnreadCount();
        setUnreadCount(js + fb, MessageType.ALL);
        setUnreadCount(js + fb, MessageType.UNREAD);
        setUnreadCount(js, MessageType.ECHAT);
        setUnreadCount(fb, MessageType.MESSENGER);
    }

    public void onEventMainThread(UnreadEvent event) {
        refreshUnreadCount();
    }

    public void onEventMainThread(SessionEvent event) {
        refreshUnreadCount();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        imServiceConnector.disconnect(getActivity());
    }
}
