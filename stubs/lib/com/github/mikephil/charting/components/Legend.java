/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves: the legend drawn
 * below a chart (one colour square and label per data set, or per slice of a pie).
 */
package com.github.mikephil.charting.components;

public class Legend {

    public enum LegendPosition {
        BELOW_CHART_LEFT, BELOW_CHART_CENTER
    }

    private float formSize = 8f;
    private int textColor = 0xFF000000;
    private LegendPosition position = LegendPosition.BELOW_CHART_LEFT;

    /** Size of the colour square in dp; 0 draws no square. */
    public void setFormSize(float size) {
        formSize = size;
    }

    public float getFormSize() {
        return formSize;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setPosition(LegendPosition position) {
        this.position = position;
    }

    public LegendPosition getPosition() {
        return position;
    }
}
