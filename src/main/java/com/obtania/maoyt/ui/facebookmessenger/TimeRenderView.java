/*
 * Turns a message timestamp in seconds into the text of a chat time header. The header is inflated
 * from a layout, and its TextView is looked up once inflation finishes.
 */
package com.obtania.maoyt.ui.facebookmessenger;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.maoyt.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time header between chat messages. A time of today shows the hour only, an earlier one the date
 * as well.
 */
public class TimeRenderView extends LinearLayout {

    private TextView timeTitle;

    public TimeRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static TimeRenderView inflater(Context context, ViewGroup parent) {
        return (TimeRenderView) LayoutInflater.from(context).inflate(R.layout.time_title_messenger, parent, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // setTime must not run before inflation finishes, because timeTitle stays null until this
        // line.
        timeTitle = findViewById(R.id.time_title);
    }

    /**
     * @param msgTime seconds since 1970, as the messages carry it
     */
    public void setTime(Integer msgTime) {
        // The long literal makes the product a long, so the seconds value cannot overflow int
        // after the multiplication. A null msgTime throws on unboxing.
        Date date = new Date(msgTime * 1000L);
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        // Year and day-of-year are compared in the device time zone, so 23:59 yesterday still gets
        // the full date.
        String pattern = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR) ? "HH:mm" : "yyyy-MM-dd HH:mm";
        timeTitle.setText(new SimpleDateFormat(pattern, Locale.getDefault()).format(date));
    }
}
