/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves: the base of the
 * chart views. It keeps the data it is given and draws it plainly (subclasses draw the series), with the
 * legend and description below; without data it shows a "no data" text.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a still image in onDraw, without the library's touch highlighting, gestures and
 * animations.
 */
public abstract class Chart<T extends ChartData<? extends DataSet<?>>> extends View {
    protected T mData;
    private final Legend legend = new Legend();
    private String description = "";
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float density;

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        setMinimumHeight((int) (180 * density));
    }

    public void setData(T data) {
        mData = data;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(String desc) {
        description = desc == null ? "" : desc;
    }

    public String getDescription() {
        return description;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = resolveSize((int) (300 * density), widthMeasureSpec);
        int h = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setTextSize(11 * density);
        if (mData == null || mData.getYValCount() == 0) {
            paint.setColor(0xFF999999);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        float lineH = 16 * density;
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        legendItems(labels, colors);
        float bottom = getHeight() - (labels.isEmpty() ? 0 : lineH) - (description.isEmpty() ? 0 : lineH);
        RectF area = new RectF(getPaddingLeft() + 4 * density, getPaddingTop() + 8 * density,
                getWidth() - getPaddingRight() - 8 * density, bottom);
        drawData(canvas, area);
        drawLegend(canvas, labels, colors, bottom + lineH * 0.8f);
        if (!description.isEmpty()) {
            paint.setColor(0xFF666666);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - 4 * density, getHeight() - 4 * density, paint);
        }
    }

    /** Legend entries: one per labelled data set (a pie lists its slices). */
    protected void legendItems(List<String> labels, List<Integer> colors) {
        for (DataSet<?> set : mData.getDataSets()) {
            if (set.getLabel() != null && !set.getLabel().isEmpty()) {
                labels.add(set.getLabel());
                colors.add(set.getColor());
            }
        }
    }

    private void drawLegend(Canvas canvas, List<String> labels, List<Integer> colors, float baseline) {
        if (labels.isEmpty()) return;
        float form = legend.getFormSize() * density;
        float gap = 6 * density;
        float total = 0;
        for (String l : labels) total += (form > 0 ? form + gap : 0) + paint.measureText(l) + 2 * gap;
        float x = legend.getPosition() == Legend.LegendPosition.BELOW_CHART_CENTER
                ? Math.max(0, (getWidth() - total) / 2f) : 4 * density;
        paint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < labels.size(); i++) {
            if (form > 0) {
                paint.setColor(colors.get(i));
                canvas.drawRect(x, baseline - form, x + form, baseline, paint);
                x += form + gap;
            }
            paint.setColor(legend.getTextColor());
            canvas.drawText(labels.get(i), x, baseline, paint);
            x += paint.measureText(labels.get(i)) + 2 * gap;
        }
    }

    /** Draws the data sets inside area. */
    protected abstract void drawData(Canvas canvas, RectF area);

    /** A value as shown on the chart: whole numbers without decimals. */
    protected static String format(float v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(java.util.Locale.ROOT, "%.1f", v);
    }
}
