/*
 * Turns dp into pixels with the system display density. The added 0.5 rounds, so 10 dp at density
 * 2.75 gives 27.5 + 0.5, which is 28 px.
 */
package com.jalsania.sdk.common.utils;

import android.content.res.Resources;

public class ConvertUtils {

    /**
     * Converts dp to pixels with the screen density, rounding to the nearest pixel.
     */
    public static int dp2px(float dpValue) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5f);
    }
}
