/*
 * Converts dp to pixels by screen density, rounding to nearest. For example, 10 dp at density 1.5
 * gives 15.5, which truncates to 15.
 */
package com.obtania.maoyt.util;

import android.content.Context;

public class DensityUtil {

    /** dp 转 px */
    public static int dip2px(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
