/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves: a pie chart (one
 * slice per value with its share in percent; the legend names the slices).
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.List;

/**
 * Draws one wedge per entry, starting at the top, sized by its share of the non-negative total.
 */
public class PieChart extends Chart<PieData> {

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void legendItems(List<String> labels, List<Integer> colors) {
        PieDataSet set = mData.getDataSet();
        for (Entry e : set.getYVals()) {
            int i = e.getXIndex();
            labels.add(i < mData.getXValCount() ? mData.getXVals().get(i) : String.valueOf(i));
            colors.add(set.getColor(i));
        }
    }

    @Override
    protected void drawData(Canvas canvas, RectF area) {
        PieDataSet set = mData.getDataSet();
        float total = 0;
        for (Entry e : set.getYVals()) total += Math.max(0f, e.getVal());
        if (total <= 0) return;
        float r = Math.min(area.width(), area.height()) / 2f;
        RectF oval = new RectF(area.centerX() - r, area.centerY() - r, area.centerX() + r, area.centerY() + r);
        float start = -90f;
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        for (Entry e : set.getYVals()) {
            float sweep = 360f * Math.max(0f, e.getVal()) / total;
            paint.setColor(set.getColor(e.getXIndex()));
            // Slices are full wedges with no centre hole, unlike MPAndroidChart, whose pie chart
            // draws a hole by default.
            canvas.drawArc(oval, start, sweep, true, paint);
            double mid = Math.toRadians(start + sweep / 2f);
            paint.setColor(set.getValueTextColor());
            canvas.drawText(format(100f * e.getVal() / total) + " %",
                    (float) (oval.centerX() + Math.cos(mid) * r * 0.65), (float) (oval.centerY() + Math.sin(mid) * r * 0.65), paint);
            start += sweep;
        }
    }
}
