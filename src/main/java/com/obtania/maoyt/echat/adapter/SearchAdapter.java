/*
 * Binds a list of RecentInfo records to rows of the item_search_chat layout, showing each entry's
 * email or a fixed fallback text, an unread badge, the formatted update time and a preview of the
 * latest message. The adapter keeps the list by reference. setmDataList swaps in a new list and
 * asks RecyclerView to rebind every row, and a null list gives zero rows.
 */
package com.obtania.maoyt.echat.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtania.maoyt.R;
import com.obtania.maoyt.echat.widget.CharAvatarView;
import com.obtania.maoyt.help.HelperDate;
import com.brivazo.tt.imservice.entity.RecentInfo;
import com.brivazo.tt.utils.Logger;

import java.util.List;

/**
 * Each row is built once in onCreateViewHolder and refilled in onBindViewHolder for whatever
 * position it is recycled into.
 */
public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ItemHolder> {
    private List<RecentInfo> mDataList;
    private Context context;
    private Logger logger = Logger.getLogger(SearchAdapter.class);
    public SearchAdapter(List<RecentInfo> mDatas,Context context){
        this.mDataList = mDatas;
        this.context= context;
    }
    @Override
    public int getItemCount() {
        // A null list counts as empty, so RecyclerView never calls onBindViewHolder while
        // mDataList is null.
        return mDataList == null ? 0 : mDataList.size();
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ItemHolder holder = new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_chat, parent, false));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        RecentInfo recentInfo = mDataList.get(position);
        // The same string feeds both the name label and the letter avatar, so an entry with no
        // email gets the fallback text in both places.
        String name = TextUtils.isEmpty(recentInfo.getEmail()) ? "买家没有留下邮箱" : recentInfo.getEmail();
        logger.e(name);
        holder.name.setText(name);
        holder.charAvatarView.setText(name);
        int unread_count = recentInfo.getUnReadCnt();
        // The badge is capped so it stays short: 7 shows "7", 150 shows "99+", and 0 or a negative
        // count hides both the count and the red spot.
        if (unread_count > 0) {
            String text = String.valueOf(unread_count);
            if (unread_count > 99) {
                text = "99+";
            }
            holder.unreadcount.setVisibility(View.VISIBLE);
            holder.redspot.setVisibility(View.VISIBLE);
            holder.unreadcount.setText(text);
        } else {
            // Both views are hidden explicitly because a recycled holder may still show a badge
            // from an earlier row.
            holder.unreadcount.setVisibility(View.GONE);
            holder.redspot.setVisibility(View.GONE);
        }
        String content = recentInfo.getLatestMsgData();
        // The raw update time is passed to HelperDate.setTime, and its result is shown as given.
        String time = HelperDate.setTime(recentInfo.getUpdateTime());
        holder.createtime.setText(time);
        // message types 5 and 21 are file messages
        if (5 == recentInfo.getLatestMsgType() ||
                21 == recentInfo.getLatestMsgType()) {
            holder.content.setText("[文件]");
        } else {
            holder.content.setText(content);
        }
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView createtime;
        TextView content;
        TextView unreadcount;
        TextView redspot;
        CharAvatarView charAvatarView;
        ItemHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name_tv);
            createtime = itemView.findViewById(R.id.createtime);
            content = itemView.findViewById(R.id.content_tv);
            unreadcount = itemView.findViewById(R.id.unreadcount);
            redspot = itemView.findViewById(R.id.redspot);
            charAvatarView = itemView.findViewById(R.id.headpic);
        }
    }
    /**
     * Replaces the list by reference and triggers a full rebind; later changes to the caller's
     * list show up only after another notify call.
     */
    public void setmDataList(List<RecentInfo> mDataList){
        this.mDataList = mDataList;
        notifyDataSetChanged();
    }
}
