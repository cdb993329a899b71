/*
 * Builds a titled two-label switch whose on and off labels exclude each other through their
 * activated state, plus a third state where neither is active. XML attributes set the title, label
 * colours, backgrounds, a margin and the starting state. Tapping a label activates it, deactivates
 * the other, then notifies the listener stored by the overridden setOnClickListener. getMarkValue
 * and setMarkValue map the state to 1, 0 or -1.
 */
package com.obtania.maoyt.ui.echat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.maoyt.R;

public class MarkSwitchView extends LinearLayout {
    private TextView markTitle, markOn, markOff;
    private OnClickListener clickListener;

    public MarkSwitchView(Context context) {
        this(context, null);
    }

    public MarkSwitchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MarkSwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Inflating with this view as parent makes the labels children of this LinearLayout.
        View view = LayoutInflater.from(context).inflate(R.layout.view_mark_switch, this);
        markTitle = view.findViewById(R.id.mark_title);
        markOn = view.findViewById(R.id.mark_on);
        markOff = view.findViewById(R.id.mark_off);
        if (attrs != null) {
            // The numeric indexes are positions within the MarkSwitchView styleable. The array
            // must be recycled once read, as done below.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MarkSwitchView);
            //标题字体颜色
            markTitle.setTextColor(typedArray.getColor(7, 0xFF333333));
            //标题
            markTitle.setText(typedArray.getString(6));
            //是
            Drawable backgroundDrawable = typedArray.getDrawable(3);
            if (backgroundDrawable != null) {
                markOn.setBackground(backgroundDrawable);
            }
            ColorStateList colorStateList = typedArray.getColorStateList(2);
            if (colorStateList != null) {
                markOn.setTextColor(colorStateList);
            }
            //否
            colorStateList = typedArray.getColorStateList(4);
            if (colorStateList != null) {
                markOff.setTextColor(colorStateList);
            }
            backgroundDrawable = typedArray.getDrawable(5);
            if (backgroundDrawable != null) {
                markOff.setBackground(backgroundDrawable);
            }
            // getDimension returns pixels, which become the off label's right margin truncated to
            // int; the margin is 0 when the attribute is unset.
            float dimension = typedArray.getDimension(0, 0);
            MarginLayoutParams lp = (MarginLayoutParams) markOff.getLayoutParams();
            lp.rightMargin = (int) dimension;
            // For the starting state, 0 activates the on label and 1 the off label. -1 or any
            // other value leaves both inactive, which getMarkValue reports as -1.
            int init = typedArray.getInt(1, -1);
            if (init == 0) {
                markOn.setActivated(true);
                markOff.setActivated(false);
            } else if (1 == init) {
                markOff.setActivated(true);
                markOn.setActivated(false);
            }
            typedArray.recycle();
        }
        // The state changes before the listener runs, so a listener reading getMarkValue sees the
        // new value. The listener receives the label view, not this view.
        markOn.setOnClickListener(v -> {
            markOn.setActivated(true);
            markOff.setActivated(false);
            if (clickListener != null) {
                clickListener.onClick(markOn);
            }
        });
        markOff.setOnClickListener(v -> {
            markOff.setActivated(true);
            markOn.setActivated(false);
            if (clickListener != null) {
                clickListener.onClick(markOff);
            }
        });
    }

    /**
     * True only while the on label is active; both the off state and the unset state give false.
     */
    public boolean isMark() {
        return markOn.isActivated();
    }

    public int getMarkValue() {
        if (markOn.isActivated()) {
            return 1;
        }
        if (markOff.isActivated()) {
            return 0;
        }
        return -1;
    }

    /**
     * Both labels are cleared first, so 1 activates on, 0 activates off, and any other value
     * leaves the switch unset.
     */
    public void setMarkValue(int value) {
        markOn.setActivated(false);
        markOff.setActivated(false);
        if (1 == value) {
            markOn.setActivated(true);
        } else if (0 == value) {
            markOff.setActivated(true);
        }
    }

    /**
     * The listener is stored rather than passed to View, so taps on the switch outside its two
     * labels trigger nothing; only label taps call it.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        this.clickListener = l;
    }

}
