/*
 * Fills a chat-history list, one row per message. Each row is aligned by who sent it and shows the
 * message's time and text. Message types "4" and "6" show a placeholder instead of their content.
 */
package com.obtania.maoyt.customadapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.maoyt.R;
import com.obtania.maoyt.model.LishiDiaelModle;

import java.util.List;

/**
 * 网页聊天历史详情的消息列表：买家消息靠左，卖家消息（from 1）靠右；图片、文件显示为占位文字
 */
public class LishiDialeAdapter extends BaseAdapter {
    private final Context context;
    private final List<LishiDiaelModle.MessageItem> list;

    public LishiDialeAdapter(Context context, List<LishiDiaelModle.MessageItem> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled rows are reused. Gravity, time and text are all set again below, so no
            // value from a previous message stays on the row. The row is inflated without a
            // parent.
            convertView = View.inflate(context, R.layout.item_lishi_message, null);
        }
        // The row root must be a LinearLayout. A from value of "1" aligns right; any other value,
        // null included, aligns left.
        LishiDiaelModle.MessageItem item = list.get(position);
        ((LinearLayout) convertView).setGravity("1".equals(item.getFrom()) ? Gravity.RIGHT : Gravity.LEFT);
        ((TextView) convertView.findViewById(R.id.lishi_msg_time)).setText(item.getTime());
        String content;
        // Comparing the constant to the type means a null type simply falls through to the raw
        // content.
        if ("4".equals(item.getType())) {
            content = "[图片]";
        } else if ("6".equals(item.getType())) {
            content = "[文件]";
        } else {
            content = item.getContent();
        }
        ((TextView) convertView.findViewById(R.id.lishi_msg_content)).setText(content);
        return convertView;
    }
}
