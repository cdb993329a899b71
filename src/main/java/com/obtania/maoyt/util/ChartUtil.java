/*
 * Builds chart data from parallel string arrays and pushes it into chart views. Each builder pairs
 * value i with x index i up to the shorter array's length, parses the values through toFloat, and
 * uses the x strings or names as labels. The show methods set the description and the data, then
 * invalidate to redraw. A builder returns null when a required array is null, and the show methods
 * pass that null straight to setData.
 */
package com.obtania.maoyt.util;

import android.graphics.Color;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 图表工具：把接口返回的文字数组（x 轴文字、数值）组装成折线、柱状、饼图数据并显示。
 * 数组为 null 时返回 null，图表显示“无数据”。
 */
public class ChartUtil {

    /** 饼图各块的颜色（依次循环） */
    private static final int[] PIE_COLORS = {
            Color.rgb(114, 188, 223), Color.rgb(255, 123, 124), Color.rgb(57, 135, 200),
            Color.rgb(255, 187, 68), Color.rgb(106, 167, 134), Color.rgb(166, 188, 222),
            Color.rgb(240, 128, 48), Color.rgb(153, 102, 204)};

    /**
     * 折线图数据，x 轴为文字。
     *
     * @param xValues    x 轴文字（如 "MM-dd"）
     * @param yValues    与 x 一一对应的数值文字
     * @param label      图例文字
     * @param fillColor  折线下方填充色
     * @param lineColor  折线颜色
     * @param circleColor 圆点颜色
     * @param valueColor 数值文字颜色
     */
    public static LineData getLineDataForStringX(String[] xValues, String[] yValues, String label, int fillColor,
                                                 int lineColor, int circleColor, int valueColor) {
        if (xValues == null || yValues == null) {
            return null;
        }
        List<Entry> entries = new ArrayList<>();
        // Entries stop at the shorter array. For example, five labels with three values give three
        // points, while all five labels still go on the axis.
        for (int i = 0; i < Math.min(xValues.length, yValues.length); i++) {
            // The parsed value comes first and the x index second.
            entries.add(new Entry(toFloat(yValues[i]), i));
        }
        LineDataSet dataSet = new LineDataSet(entries, label);
        dataSet.setColor(lineColor);
        dataSet.setCircleColor(circleColor);
        dataSet.setValueTextColor(valueColor);
        dataSet.setFillColor(fillColor);
        dataSet.setDrawFilled(true);
        // The x strings are copied into a new list that labels the axis.
        return new LineData(new ArrayList<>(Arrays.asList(xValues)), dataSet);
    }

    /**
     * 显示折线图
     *
     * @param color       图表背景色（-1 为白色）
     * @param description 图表说明文字
     */
    public static void showLineChart(LineChart lineChart, LineData lineData, int color, String description) {
        if (lineChart == null) {
            return;
        }
        lineChart.setBackgroundColor(color);
        lineChart.setDescription(description);
        lineChart.setData(lineData);
        // invalidate makes the chart redraw with the new data.
        lineChart.invalidate();
    }

    /**
     * 饼图数据
     *
     * @param names       各块名称
     * @param percentages 各块占比（数值文字）
     */
    public static PieData getPieData(String[] names, String[] percentages) {
        if (names == null || percentages == null) {
            return null;
        }
        List<Entry> entries = new ArrayList<>();
        // Names beyond the number of percentages get no slice. For example, "[25]" gives a slice
        // of 25.
        for (int i = 0; i < Math.min(names.length, percentages.length); i++) {
            entries.add(new Entry(toFloat(percentages[i]), i));
        }
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setColors(PIE_COLORS);
        dataSet.setValueTextColor(Color.WHITE);
        return new PieData(new ArrayList<>(Arrays.asList(names)), dataSet);
    }

    public static void showPieChart(PieChart pieChart, PieData pieData, String description) {
        if (pieChart == null) {
            return;
        }
        pieChart.setDescription(description);
        pieChart.setData(pieData);
        pieChart.invalidate();
    }

    /**
     * 柱状图数据：一组或两组（yValues2 为 null 时只有第一组，颜色 color2 不用）。
     */
    public static BarData getBarData(String[] xValues, String[] yValues1, String[] yValues2, String label1,
                                     String label2, int color1, int color2) {
        if (xValues == null || yValues1 == null) {
            return null;
        }
        List<BarDataSet> dataSets = new ArrayList<>();
        // The first set always uses color1. The second set is built against the same x labels, so
        // bars at the same index belong to the same label.
        dataSets.add(barDataSet(xValues, yValues1, label1, color1));
        if (yValues2 != null) {
            dataSets.add(barDataSet(xValues, yValues2, label2, color2));
        }
        // With two sets, this library shows the bars for each x label as a group.
        return new BarData(new ArrayList<>(Arrays.asList(xValues)), dataSets);
    }

    private static BarDataSet barDataSet(String[] xValues, String[] yValues, String label, int color) {
        List<BarEntry> entries = new ArrayList<>();
        for (int i = 0; i < Math.min(xValues.length, yValues.length); i++) {
            entries.add(new BarEntry(toFloat(yValues[i]), i));
        }
        BarDataSet dataSet = new BarDataSet(entries, label);
        dataSet.setColor(color);
        return dataSet;
    }

    public static void showBarChart(BarChart barChart, BarData barData, String description) {
        if (barChart == null) {
            return;
        }
        barChart.setDescription(description);
        barChart.setData(barData);
        barChart.invalidate();
    }

    /** 数值文字转 float（去掉方括号、引号和空白），无法解析时为 0 */
    private static float toFloat(String value) {
        if (value == null) {
            return 0f;
        }
        try {
            // For example, ["12.5"] with its brackets and quotes becomes 12.5. An empty string or
            // "abc" throws in parseFloat and gives 0, the same as a real zero.
            return Float.parseFloat(value.replace("[", "").replace("]", "").replace("\"", "").trim());
        } catch (NumberFormatException e) {
            return 0f;
        }
    }
}
