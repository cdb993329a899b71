/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves: the data of a bar
 * chart (several sets are drawn side by side at each x label).
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class BarData extends ChartData<BarDataSet> {

    public BarData(List<String> xVals, List<BarDataSet> dataSets) {
        super(xVals, dataSets);
    }
}
