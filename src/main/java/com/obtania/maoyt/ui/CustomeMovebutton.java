/*
 * Turns touch gestures on an image button into either a drag or a tap. ACTION_DOWN records the
 * start. Moves beyond the touch slop switch the gesture to dragging, and the button then follows
 * the finger within the parent's bounds. ACTION_UP either stores the new position in
 * CustomApplication's static fields or fires a click and the speak callback.
 */
package com.obtania.maoyt.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.appcompat.widget.AppCompatImageView;

import com.obtania.maoyt.CustomApplication;

/**
 * 可拖动的悬浮按钮：拖动改变位置（保存到 CustomApplication.XUANFU_X/Y），轻点触发 OnSpeakListener。
 */
public class CustomeMovebutton extends AppCompatImageView {

    public interface OnSpeakListener {
        void onSpeak();
    }

    private OnSpeakListener onSpeakListener;
    /**
     * Distance in pixels the finger must travel before a touch counts as a drag, taken from the
     * device's ViewConfiguration.
     */
    private final int touchSlop;
    /**
     * The finger's start in screen coordinates and the view's start position, both taken at
     * ACTION_DOWN.
     */
    private float downX, downY, startX, startY;
    /**
     * Becomes true once the slop is passed and stays true until the next ACTION_DOWN.
     */
    private boolean moved;

    public CustomeMovebutton(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSpeakListener(OnSpeakListener listener) {
        onSpeakListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the view itself moves; coordinates
                // relative to the view would shift under the finger.
                downX = event.getRawX();
                downY = event.getRawY();
                startX = getX();
                startY = getY();
                moved = false;
                // Returning true claims the gesture, so its MOVE and UP events come here.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // Once dragging has begun, even small moves are followed, so the button does not
                // stick inside the slop.
                if (moved || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                    moved = true;
                    View parent = (View) getParent();
                    // Clamps to the parent. In a parent 1080 wide, a button 150 wide stays within
                    // 0 to 930, so startX 900 plus dx 100 gives 930. If the parent is narrower
                    // than the button, the result is 0.
                    float x = Math.max(0, Math.min(startX + dx, parent.getWidth() - getWidth()));
                    float y = Math.max(0, Math.min(startY + dy, parent.getHeight() - getHeight()));
                    setX(x);
                    setY(y);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (moved) {
                    // Stored in static fields of the application class, where other code can read
                    // the last position.
                    CustomApplication.XUANFU_X = getX();
                    CustomApplication.XUANFU_Y = getY();
                } else {
                    // performClick runs the normal click handling and the accessibility event
                    // before the speak callback.
                    performClick();
                    if (onSpeakListener != null) {
                        onSpeakListener.onSpeak();
                    }
                }
                return true;
            default:
                // Other actions, such as ACTION_CANCEL, go to the image view's default handling,
                // so a cancelled drag keeps its place on screen but its position is not stored.
                return super.onTouchEvent(event);
        }
    }
}
