package com.bradanex.livepush.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * List adapter over one data list made by {@link #getList()}. Subclasses give the layout of each
 * view type and bind one item; a tap on an item's root view reaches {@link #onItemClick}.
 */
public abstract class BaseRecyclerAdapter<T, L extends List<T>> extends RecyclerView.Adapter<ViewHolder> {

    private L data;

    /**
     * Keeps the given list itself (not a copy), so later changes made through getData() or to
     * that list show after a notify. Null leaves an empty list.
     */
    public void setData(L datas) {
        data = (null == datas) ? getList() : datas;
    }

    public L getData() {
        if (null == data) data = getList();
        return data;
    }

    /**
     * Null when the position is outside the list.
     */
    public T getDataAt(int position) {
        L list = getData();
        if (position < 0 || position >= list.size()) return null;
        return list.get(position);
    }

    public void addData(L datas) {
        if (null != datas) getData().addAll(datas);
    }

    public void addData(T item) {
        getData().add(item);
    }

    @Override
    public int getItemCount() {
        return getData().size();
    }

    @Override
    public int getItemViewType(int position) {
        return getViewType(position, getDataAt(position));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(viewType), parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (RecyclerView.NO_POSITION == position) return;
            onItemClick(position, getDataAt(position), holder);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        onBindData(holder, position, getDataAt(position));
    }

    protected abstract L getList();

    protected int getViewType(int position, T data) {
        return 0;
    }

    protected abstract int getLayoutId(int viewType);

    protected abstract void onBindData(ViewHolder holder, int position, T data);

    protected void onItemClick(int position, T data, ViewHolder holder) {
    }
}
