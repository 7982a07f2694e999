/*
 * Converts dp to pixels by screen density, rounding: 10 dp at 1.5 gives 15.
 */
package com.qualavio.bell.util;

import android.content.Context;

public class DensityUtil {

    public static int dp2px(float dpValue, Context context) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
