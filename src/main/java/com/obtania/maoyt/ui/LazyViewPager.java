/*
 * Shows at most one adapter page at a time inside a FrameLayout. Every page change goes through
 * show, which wraps destroying the current page and instantiating the new one in startUpdate and
 * finishUpdate calls. Adapter data changes, setAdapter, setCurrentItem and flings all funnel into
 * show. current is -1 whenever no page exists.
 */
package com.obtania.maoyt.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;

/**
 * A pager that builds only the page on screen: turning to a page destroys the one shown and
 * instantiates the new one, so the adapter's instantiateItem always concerns the visible page.
 * A horizontal fling turns to the next or previous page.
 */
public class LazyViewPager extends FrameLayout {

    private PagerAdapter adapter;
    /**
     * Position of the page shown, or -1 for none.
     */
    private int current = -1;
    /**
     * The object instantiateItem returned for current; it is handed back to destroyItem when the
     * page is replaced.
     */
    private Object currentItem;
    private final GestureDetector flings;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Rebuilds the page at the old position, clamped into the new range. With current 5
            // and 3 pages, it shows page 2. With no page yet, it shows 0. With 0 pages, min gives
            // -1, so the page is removed.
            int position = Math.min(Math.max(current, 0), adapter.getCount() - 1);
            show(position);
        }
    };

    public LazyViewPager(Context context) {
        this(context, null);
    }

    public LazyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        flings = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the detector see the rest of the gesture, which it
                // needs in order to spot a fling.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Flings that are mostly vertical are left alone.
                if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                // A leftward fling, with negative velocity, moves to the next page and a rightward
                // one to the previous page. At either end, setCurrentItem ignores the move.
                setCurrentItem(current + (velocityX < 0 ? 1 : -1));
                return true;
            }
        });
    }

    public void setAdapter(PagerAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
            // The old page is destroyed while adapter still points to the old adapter, which owns
            // it. Assigning the new adapter first would hand the page to the wrong adapter.
            show(-1);
        }
        adapter = newAdapter;
        current = -1;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            // With an empty adapter, this leaves current at -1.
            show(0);
        }
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public void setCurrentItem(int item) {
        // Out-of-range positions, the page already shown and a missing adapter are all ignored.
        if (adapter != null && item >= 0 && item < adapter.getCount() && item != current) {
            show(item);
        }
    }

    public int getCurrentItem() {
        return current;
    }

    /** Replaces the page shown by the one at position (-1 or an empty adapter: none). */
    private void show(int position) {
        if (adapter == null) {
            return;
        }
        // startUpdate and finishUpdate bracket each change, as PagerAdapter expects.
        adapter.startUpdate(this);
        if (currentItem != null) {
            // Destroyed under its old position, before current is replaced.
            adapter.destroyItem(this, current, currentItem);
            currentItem = null;
        }
        // Set before the range check; an out-of-range position, including -1, ends as -1.
        current = position;
        if (position >= 0 && position < adapter.getCount()) {
            currentItem = adapter.instantiateItem(this, position);
            // The new page is also made primary, since it is the only page.
            adapter.setPrimaryItem(this, position, currentItem);
        } else {
            current = -1;
        }
        adapter.finishUpdate(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first; FrameLayout's handling runs only when the detector
        // does not consume the event.
        return flings.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
