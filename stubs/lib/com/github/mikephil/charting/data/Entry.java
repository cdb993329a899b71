/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves: one value of a data
 * set at an x index (the x label is the chart data's xVals entry at that index).
 */
package com.github.mikephil.charting.data;

public class Entry {
    private final float val;
    private final int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }
}
