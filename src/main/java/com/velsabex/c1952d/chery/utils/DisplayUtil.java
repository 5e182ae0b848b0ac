/*
 * Converts dp values to whole pixels using the given context's screen density, rounding half up.
 */
package com.velsabex.c1952d.chery.utils;

import android.content.Context;

public class DisplayUtil {

    /**
     * dp转px，四舍五入，例如密度为2时 120dp -> 240px
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
