/*
 * Gives layouts the screen width that grids are designed for, whichever way the device is held.
 */
package com.lanvelin.ratihpurwasihmp3;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen measures for layouts. The reference grid width is the width grids are designed for: the
 * screen's portrait width in pixels.
 */
public final class ScreenUtils {

    public static boolean hasGridWidth(Context context) {
        return getGridWidth(context) > 0;
    }

    public static int getGridWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller side is the portrait width in either orientation; for example, 1920 by 1080
        // in landscape gives 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
