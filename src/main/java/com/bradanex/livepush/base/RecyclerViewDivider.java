/*
 * Each item gets a one-pixel gap from getItemOffsets, and onDraw paints a filled rectangle into
 * that gap for each attached child. Both steps read the same size and orientation, so the line
 * always lands inside the reserved space.
 */
package com.bradanex.livepush.base;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A one-pixel line of the given colour between items, below each item in a vertical list and to
 * the right of it in a horizontal one.
 */
public class RecyclerViewDivider extends RecyclerView.ItemDecoration {

    /**
     * Compared with RecyclerView.VERTICAL; any other value is drawn as horizontal.
     */
    private final int orientation;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Thickness in pixels, shared by the offset and the drawn rectangle.
     */
    private final int size = 1;

    public RecyclerViewDivider(int orientation, int color) {
        this.orientation = orientation;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        if (RecyclerView.VERTICAL == orientation) {
            // Every item, the last one included, gets the gap below it.
            outRect.set(0, 0, 0, size);
        } else {
            outRect.set(0, 0, size, 0);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (RecyclerView.VERTICAL == orientation) {
                // For example, a child bottom of 120 with an 8-pixel bottom margin gives a line
                // from 128 to 129, spanning the parent's width inside its padding.
                int top = child.getBottom() + lp.bottomMargin;
                c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + size, paint);
            } else {
                // The horizontal case mirrors the vertical one, using the right edge plus the
                // right margin.
                int left = child.getRight() + lp.rightMargin;
                c.drawRect(left, parent.getPaddingTop(), left + size, parent.getHeight() - parent.getPaddingBottom(), paint);
            }
        }
    }
}
