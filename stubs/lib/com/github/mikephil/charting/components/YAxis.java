/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves: a value axis; its
 * top is the data's largest value unless a maximum is set.
 */
package com.github.mikephil.charting.components;

public class YAxis {
    private float axisMax = Float.NaN;

    public void setAxisMaxValue(float max) {
        axisMax = max;
    }

    /** The set maximum, or NaN when the axis follows the data. */
    public float getAxisMaxValue() {
        return axisMax;
    }
}
