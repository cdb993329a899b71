/*
 * Builds a bottom dialog of five NumberPicker wheels (year, month, day, hour, minute) in code and
 * reports the chosen value to a ResultHandler when confirm is tapped. The first and last times are
 * parsed once into the start and end calendars. Each value change on one of the first four wheels
 * reruns updateRanges, which narrows every later wheel so the composed time stays inside that
 * window. show must be called to seed the wheels and open the dialog, and cancel dismisses without
 * calling the handler.
 */
package com.obtania.maoyt.echat.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.obtania.maoyt.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Bottom dialog choosing a date (and, with showSpecificTime(true), an hour and minute) between a
 * first and a last time, both "yyyy-MM-dd HH:mm". The choice is handed over as "yyyy-MM-dd HH:mm".
 */
public class CustomDatePicker {

    public interface ResultHandler {
        void handle(String time);
    }

    /**
     * This is the full pattern; parse falls back to date-only for texts of ten characters or
     * fewer.
     */
    private static final String FORMAT = "yyyy-MM-dd HH:mm";

    private final Dialog dialog;
    private final ResultHandler handler;
    private final Calendar start = Calendar.getInstance();
    private final Calendar end = Calendar.getInstance();
    private final NumberPicker year, month, day, hour, minute;
    /**
     * Set while wheel bounds are rewritten, so nested updateRanges calls return at once.
     */
    private boolean updating;

    public CustomDatePicker(Context context, ResultHandler handler, String startDate, String endDate) {
        this.handler = handler;
        // Null or unparsable text falls back to the epoch for the start and to the current moment
        // for the end.
        start.setTime(parse(startDate, new Date(0)));
        end.setTime(parse(endDate, new Date()));
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(context.getResources().getColor(R.color.white));
        LinearLayout buttons = new LinearLayout(context);
        TextView cancel = button(context, R.string.im_cancel);
        TextView confirm = button(context, R.string.im_confirm);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(confirm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        LinearLayout wheels = new LinearLayout(context);
        wheels.setGravity(Gravity.CENTER);
        year = wheel(context, wheels);
        month = wheel(context, wheels);
        day = wheel(context, wheels);
        hour = wheel(context, wheels);
        minute = wheel(context, wheels);
        root.addView(wheels);
        // Minute has no listener because no wheel after it depends on its value.
        year.setOnValueChangedListener((p, o, n) -> updateRanges());
        month.setOnValueChangedListener((p, o, n) -> updateRanges());
        day.setOnValueChangedListener((p, o, n) -> updateRanges());
        hour.setOnValueChangedListener((p, o, n) -> updateRanges());

        dialog = new Dialog(context, R.style.time_dialog);
        dialog.setContentView(root);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        cancel.setOnClickListener(v -> dialog.dismiss());
        // Hidden hour and minute wheels still add their values to the result. Locale.ROOT keeps
        // the digits ASCII whatever the device language.
        confirm.setOnClickListener(v -> {
            dialog.dismiss();
            if (this.handler != null) {
                this.handler.handle(String.format(Locale.ROOT, "%04d-%02d-%02d %02d:%02d", year.getValue(),
                        month.getValue(), day.getValue(), hour.getValue(), minute.getValue()));
            }
        });
    }

    private static TextView button(Context context, int text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, 30, 0, 30);
        return tv;
    }

    private static NumberPicker wheel(Context context, LinearLayout parent) {
        NumberPicker picker = new NumberPicker(context);
        parent.addView(picker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    private static Date parse(String text, Date def) {
        if (text == null) {
            return def;
        }
        // Length decides the pattern: a trimmed text of ten characters uses "yyyy-MM-dd" and
        // anything longer uses the full pattern. A date with a malformed time therefore fails and
        // returns def.
        String pattern = text.trim().length() > 10 ? FORMAT : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern, Locale.ROOT).parse(text.trim());
        } catch (ParseException e) {
            return def;
        }
    }

    /** Keeps every wheel inside the first and last time for the values chosen on the wheels before it. */
    private void updateRanges() {
        // A wheel is held to the start's value only while every earlier wheel sits exactly on the
        // start's value, and likewise for the end; otherwise it spans its full natural range.
        // Example: with the year and month wheels on the start's year and month and the start on
        // day 15, the day wheel runs from 15 to the month's length. One month later it runs from
        // 1.
        if (updating) {
            return;
        }
        updating = true;
        set(year, start.get(Calendar.YEAR), end.get(Calendar.YEAR), year.getValue());
        // Each set call may clamp its wheel, so the boundary flags for later wheels are read from
        // the clamped values.
        boolean y0 = year.getValue() == start.get(Calendar.YEAR), y1 = year.getValue() == end.get(Calendar.YEAR);
        set(month, y0 ? start.get(Calendar.MONTH) + 1 : 1, y1 ? end.get(Calendar.MONTH) + 1 : 12, month.getValue());
        boolean m0 = y0 && month.getValue() == start.get(Calendar.MONTH) + 1;
        boolean m1 = y1 && month.getValue() == end.get(Calendar.MONTH) + 1;
        Calendar c = Calendar.getInstance();
        // Day 1 is set so that getActualMaximum returns the length of the chosen month; a February
        // in a leap year gives 29.
        c.set(year.getValue(), month.getValue() - 1, 1);
        set(day, m0 ? start.get(Calendar.DAY_OF_MONTH) : 1,
                m1 ? end.get(Calendar.DAY_OF_MONTH) : c.getActualMaximum(Calendar.DAY_OF_MONTH), day.getValue());
        boolean d0 = m0 && day.getValue() == start.get(Calendar.DAY_OF_MONTH);
        boolean d1 = m1 && day.getValue() == end.get(Calendar.DAY_OF_MONTH);
        set(hour, d0 ? start.get(Calendar.HOUR_OF_DAY) : 0, d1 ? end.get(Calendar.HOUR_OF_DAY) : 23, hour.getValue());
        boolean h0 = d0 && hour.getValue() == start.get(Calendar.HOUR_OF_DAY);
        boolean h1 = d1 && hour.getValue() == end.get(Calendar.HOUR_OF_DAY);
        set(minute, h0 ? start.get(Calendar.MINUTE) : 0, h1 ? end.get(Calendar.MINUTE) : 59, minute.getValue());
        updating = false;
    }

    /**
     * Taking min and max of the bounds keeps them ordered even when the start lies after the end.
     * The value is then clamped into range, so 13 on a 1..12 wheel becomes 12.
     */
    private static void set(NumberPicker picker, int min, int max, int value) {
        picker.setMinValue(Math.min(min, max));
        picker.setMaxValue(Math.max(min, max));
        picker.setValue(Math.max(picker.getMinValue(), Math.min(picker.getMaxValue(), value)));
    }

    /** Whether the hour and minute wheels are shown; without them the time stays as last set. */
    public void showSpecificTime(boolean show) {
        hour.setVisibility(show ? View.VISIBLE : View.GONE);
        minute.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Whether the wheels wrap from their last value round to their first. */
    public void setIsLoop(boolean loop) {
        year.setWrapSelectorWheel(loop);
        month.setWrapSelectorWheel(loop);
        day.setWrapSelectorWheel(loop);
        hour.setWrapSelectorWheel(loop);
        minute.setWrapSelectorWheel(loop);
    }

    /** Opens the dialog at the given time ("yyyy-MM-dd" or "yyyy-MM-dd HH:mm"). */
    public void show(String time) {
        // A null or unparsable time opens the dialog at the first time.
        Calendar c = Calendar.getInstance();
        c.setTime(parse(time, start.getTime()));
        updating = true;
        // The bounds are widened first so setValue keeps the parsed numbers, since NumberPicker
        // clamps a value into its current range. updateRanges then narrows them and moves a time
        // outside the window to its nearest edge.
        year.setMinValue(0);
        year.setMaxValue(9999);
        year.setValue(c.get(Calendar.YEAR));
        for (NumberPicker p : new NumberPicker[]{month, day, hour, minute}) {
            p.setMinValue(0);
            p.setMaxValue(59);
        }
        month.setValue(c.get(Calendar.MONTH) + 1);
        day.setValue(c.get(Calendar.DAY_OF_MONTH));
        hour.setValue(c.get(Calendar.HOUR_OF_DAY));
        minute.setValue(c.get(Calendar.MINUTE));
        updating = false;
        // updating is cleared first, otherwise this call would return without computing any
        // bounds.
        updateRanges();
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
