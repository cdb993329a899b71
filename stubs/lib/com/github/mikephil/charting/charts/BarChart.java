/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves: a bar chart (the
 * data sets' bars side by side at each x label, with their values on top).
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/**
 * Draws its bars itself, where MPAndroidChart's BarChart uses a renderer; the sets split 80% of
 * each slot, so two sets in a 50-pixel slot get 20-pixel bars.
 */
public class BarChart extends BarLineChartBase<BarData> {

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawSeries(Canvas canvas, RectF plot, float min, float max, float slot) {
        int sets = mData.getDataSetCount();
        float barW = slot * 0.8f / Math.max(1, sets);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int s = 0; s < sets; s++) {
            BarDataSet set = mData.getDataSetByIndex(s);
            for (BarEntry e : set.getYVals()) {
                float left = plot.left + slot * e.getXIndex() + slot * 0.1f + barW * s;
                float top = yOf(plot, min, max, e.getVal());
                float base = yOf(plot, min, max, 0f);
                paint.setColor(set.getColor(e.getXIndex()));
                canvas.drawRect(left, Math.min(top, base), left + barW, Math.max(top, base), paint);
                paint.setColor(set.getValueTextColor());
                canvas.drawText(format(e.getVal()), left + barW / 2f, Math.min(top, base) - 3 * density, paint);
            }
        }
    }
}
