/*
 * Stand-in for krt refreshcontainerlib (served by no registry): an icon and a text that tell the
 * state of a pull (pulling, ready to let go, working).
 */
package com.krt.refreshcontainerlib.extra.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Lays out a 20 dp icon and a text in a padded row; subclasses supply the text for each state, and
 * the row starts in STATE_PULL.
 */
public abstract class OrdinaryStateView extends LinearLayout {

    public static final int STATE_PULL = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_WORKING = 2;

    private final ImageView icon;
    private final TextView text;

    protected OrdinaryStateView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        icon = new ImageView(context);
        int size = (int) (20 * context.getResources().getDisplayMetrics().density);
        addView(icon, new LayoutParams(size, size));
        text = new TextView(context);
        text.setPadding(pad / 2, 0, 0, 0);
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setState(STATE_PULL);
    }

    public void setIcon(int resId) {
        icon.setImageResource(resId);
    }

    public void setState(int state) {
        text.setText(textOf(state));
    }

    protected abstract String textOf(int state);
}
