/*
 * Stand-in for krt refreshcontainerlib's RefreshContainer (served by no registry): wraps one
 * scrolling child. Pulling down when the child is at its top, or up when it is at its end, past
 * the trigger distance asks the callback to refresh or to load more; the owner ends the work with
 * setWorkCompleted(). setRefreshingDelay() starts a refresh by code.
 */
package com.krt.refreshcontainerlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.krt.refreshcontainerlib.extra.OrdinaryRefreshStyle;
import com.krt.refreshcontainerlib.extra.view.OrdinaryStateView;

/**
 * Treats the first child that is neither the head nor the foot as the content. A vertical drag
 * past the touch slop, made while the content is at its top or its end, is taken over, and the
 * content moves by the style's offset. Letting go past 60 dp starts the work, which blocks further
 * pulls until setWorkCompleted() slides the content back and hides the head and foot.
 */
public class RefreshContainer extends FrameLayout {

    private int duration = 300;
    private IRefreshLoadMoreCallback callback;
    private View refreshView;
    private View loadMoreView;
    private OrdinaryRefreshStyle style = new OrdinaryRefreshStyle();
    private View target;
    private boolean working = false;
    private final int touchSlop;
    private final int trigger;
    private float downY;
    private int pullDirection = 0; // 1 down (refresh), -1 up (load more)
    private final Runnable startRefresh = () -> start(true);

    public RefreshContainer(Context context) {
        this(context, null);
    }

    public RefreshContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        trigger = (int) (60 * context.getResources().getDisplayMetrics().density);
    }

    public RefreshContainer setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public RefreshContainer setRefreshLoadMoreCallback(IRefreshLoadMoreCallback callback) {
        this.callback = callback;
        return this;
    }

    public RefreshContainer setRefreshView(View view) {
        this.refreshView = view;
        return this;
    }

    public RefreshContainer setLoadMoreView(View view) {
        this.loadMoreView = view;
        return this;
    }

    public RefreshContainer setRefreshStyle(OrdinaryRefreshStyle style) {
        this.style = style;
        return this;
    }

    /** Puts the head and foot views in place; call after the setters. */
    public void execute() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != refreshView && child != loadMoreView) {
                target = child;
                break;
            }
        }
        place(refreshView, Gravity.TOP);
        place(loadMoreView, Gravity.BOTTOM);
    }

    /** Starts a refresh after the delay, as if the user had pulled down. */
    public void setRefreshingDelay(int delayMs) {
        removeCallbacks(startRefresh);
        postDelayed(startRefresh, delayMs);
    }

    /** Ends the running refresh or load: the head and foot go away. */
    public void setWorkCompleted() {
        working = false;
        settle();
    }

    private void place(View view, int gravity) {
        if (null == view || view.getParent() == this) return;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, gravity));
        view.setVisibility(GONE);
    }

    private void start(boolean refresh) {
        if (working || null == callback) return;
        working = true;
        View view = refresh ? refreshView : loadMoreView;
        show(view, OrdinaryStateView.STATE_WORKING);
        if (null != target) {
            int h = null == view ? 0 : Math.max(view.getHeight(), trigger / 2);
            target.animate().translationY(refresh ? h : -h).setDuration(duration).start();
        }
        if (refresh) {
            callback.onRefresh();
        } else {
            callback.onLoadMore();
        }
    }

    private void show(View view, int state) {
        if (null == view) return;
        view.setVisibility(VISIBLE);
        if (view instanceof OrdinaryStateView) ((OrdinaryStateView) view).setState(state);
    }

    private void settle() {
        if (null != target) target.animate().translationY(0).setDuration(duration).start();
        if (null != refreshView) refreshView.setVisibility(GONE);
        if (null != loadMoreView) loadMoreView.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (working || null == target || null == callback) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pullDirection = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (dy > touchSlop && !target.canScrollVertically(-1)) {
                    pullDirection = 1;
                } else if (dy < -touchSlop && !target.canScrollVertically(1)) {
                    pullDirection = -1;
                }
                return 0 != pullDirection;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (0 == pullDirection || working) return super.onTouchEvent(ev);
        float pulled = Math.abs(ev.getY() - downY);
        View view = pullDirection > 0 ? refreshView : loadMoreView;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                show(view, pulled >= trigger ? OrdinaryStateView.STATE_READY : OrdinaryStateView.STATE_PULL);
                target.setTranslationY(pullDirection * style.offset(pulled));
                return true;
            case MotionEvent.ACTION_UP:
                boolean refresh = pullDirection > 0;
                pullDirection = 0;
                if (pulled >= trigger) {
                    start(refresh);
                } else {
                    settle();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                pullDirection = 0;
                settle();
                return true;
        }
        return true;
    }
}
