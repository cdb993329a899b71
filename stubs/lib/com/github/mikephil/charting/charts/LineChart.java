/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves: a line chart (line,
 * optional fill below it, a dot and the value at each point).
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * Draws each data set as a path through its points, each placed at the centre of its x slot, with
 * an optional translucent fill down to the plot's bottom, then a dot and the formatted value above
 * every point.
 */
public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawSeries(Canvas canvas, RectF plot, float min, float max, float slot) {
        for (LineDataSet set : mData.getDataSets()) {
            if (set.getEntryCount() == 0) continue;
            Path line = new Path();
            Path fill = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = plot.left + slot * (e.getXIndex() + 0.5f);
                float y = yOf(plot, min, max, e.getVal());
                if (i == 0) {
                    line.moveTo(x, y);
                    fill.moveTo(x, plot.bottom);
                }
                line.lineTo(x, y);
                fill.lineTo(x, y);
                if (i == set.getEntryCount() - 1) fill.lineTo(x, plot.bottom);
            }
            if (set.isDrawFilledEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(80);
                canvas.drawPath(fill, paint);
                paint.setAlpha(255);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setColor(set.getColor());
            canvas.drawPath(line, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            for (Entry e : set.getYVals()) {
                float x = plot.left + slot * (e.getXIndex() + 0.5f);
                float y = yOf(plot, min, max, e.getVal());
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, 3 * density, paint);
                paint.setColor(set.getValueTextColor());
                canvas.drawText(format(e.getVal()), x, y - 6 * density, paint);
            }
        }
    }
}
