/*
 * getView looks a child up by id once and caches it in a SparseArray; the typed helpers and
 * setText all go through it.
 */
package com.bradanex.livepush.base;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder that looks each child view up once and keeps it.
 */
public class ViewHolder extends RecyclerView.ViewHolder {

    private final SparseArray<View> views = new SparseArray<>();

    public ViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public View getView(int id) {
        View view = views.get(id);
        if (null == view) {
            view = itemView.findViewById(id);
            // A null lookup is stored too, but the null check above makes the next call search
            // again.
            views.put(id, view);
        }
        return view;
    }

    public ImageView getImageView(int id) {
        return (ImageView) getView(id);
    }

    public void setText(int id, CharSequence text) {
        View view = getView(id);
        // Ids that are missing or point at a view that is not a TextView are skipped without
        // error.
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    public View getRootView() {
        return itemView;
    }
}
