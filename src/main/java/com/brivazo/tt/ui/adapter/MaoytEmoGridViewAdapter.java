/*
 * Supplies an emoji grid with one square ImageView per drawable id, sized by
 * CommonUtil.getElementSzie and drawn in the array's order.
 */
package com.brivazo.tt.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brivazo.tt.utils.CommonUtil;

/**
 * One page of the emoji keyboard: a cell per drawable id, in the order given.
 */
public class MaoytEmoGridViewAdapter extends BaseAdapter {
    private final Context context;
    private final int[] emoResIds;

    public MaoytEmoGridViewAdapter(Context context, int[] emoResIds) {
        this.context = context;
        this.emoResIds = emoResIds;
    }

    @Override
    public int getCount() {
        // A null array gives an empty page rather than an exception.
        return emoResIds == null ? 0 : emoResIds.length;
    }

    @Override
    public Object getItem(int position) {
        return emoResIds[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is an ImageView; anything else is replaced by a
        // new one.
        ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        int size = CommonUtil.getElementSzie(context);
        // AbsListView.LayoutParams is used because the parent is a grid; width and height are
        // equal, so every cell is square.
        imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageResource(emoResIds[position]);
        return imageView;
    }
}
