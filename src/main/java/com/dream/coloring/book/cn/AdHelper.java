/*
 * Converts dp to screen pixels using the system display density.
 */
package com.dream.coloring.book.cn;

import android.content.res.Resources;

public class AdHelper {

    /**
     * Converts density-independent pixels to pixels with the screen density, rounded.
     */
    public static int dpToPx(int dp) {
        // Uses the system resources, so the density is the device's default one; for example 16 dp
        // at density 2.75 gives 44.0, rounded to 44.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
