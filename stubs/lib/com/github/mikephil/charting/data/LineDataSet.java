/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves: the entries of one line.
 */
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * Adds dot and fill colours and a fill switch, which is off by default.
 */
public class LineDataSet extends DataSet<Entry> {
    private int circleColor = 0xFF8CEAFF;
    private int fillColor = 0xFF8CEAFF;
    private boolean drawFilled;

    public LineDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public int getCircleColor() {
        return circleColor;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }
}
