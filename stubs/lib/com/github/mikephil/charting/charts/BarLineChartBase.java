/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves: the charts with a
 * value axis on the left and the x labels below.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;

import java.util.List;

public abstract class BarLineChartBase<T extends ChartData<? extends DataSet<?>>> extends Chart<T> {
    private final YAxis axisLeft = new YAxis();

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    /** The value range shown: from 0 (or the lowest value) to the axis maximum or the highest value. */
    protected float[] range() {
        float min = Math.min(0f, mData.getYMin());
        float max = Float.isNaN(axisLeft.getAxisMaxValue()) ? mData.getYMax() : axisLeft.getAxisMaxValue();
        if (max <= min) max = min + 1f;
        return new float[]{min, max};
    }

    @Override
    protected void drawData(Canvas canvas, RectF area) {
        float[] r = range();
        paint.setTextSize(10 * density);
        float labelW = 0;
        for (int i = 0; i <= 4; i++) labelW = Math.max(labelW, paint.measureText(format(r[0] + (r[1] - r[0]) * i / 4f)));
        labelW += 6 * density;
        RectF plot = new RectF(area.left + labelW, area.top + 10 * density, area.right, area.bottom - 16 * density);
        // grid lines with their values
        paint.setStrokeWidth(1);
        for (int i = 0; i <= 4; i++) {
            float v = r[0] + (r[1] - r[0]) * i / 4f;
            float y = plot.bottom - plot.height() * i / 4f;
            paint.setColor(0xFFE0E0E0);
            canvas.drawLine(plot.left, y, plot.right, y, paint);
            paint.setColor(0xFF666666);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(format(v), plot.left - 3 * density, y + 4 * density, paint);
        }
        // x labels, thinned out when they would overlap
        List<String> xs = mData.getXVals();
        int n = Math.max(1, xs.size());
        float slot = plot.width() / n;
        int step = 1;
        float widest = 0;
        for (String x : xs) widest = Math.max(widest, paint.measureText(x));
        while (widest > slot * step && step < n) step++;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(0xFF666666);
        for (int i = 0; i < xs.size(); i += step) {
            canvas.drawText(xs.get(i), plot.left + slot * (i + 0.5f), plot.bottom + 13 * density, paint);
        }
        drawSeries(canvas, plot, r[0], r[1], slot);
    }

    /** y position of a value in the plot. */
    protected static float yOf(RectF plot, float min, float max, float v) {
        return plot.bottom - plot.height() * (Math.min(v, max) - min) / (max - min);
    }

    /** Draws every data set; slot = width given to one x label (its centre is the label's x). */
    protected abstract void drawSeries(Canvas canvas, RectF plot, float min, float max, float slot);
}
