/*
 * Reads size and density from the display metrics of the context's resources, in pixels.
 */
package com.landalor.memorycleanapp.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DeviceDimensionsHelper {

    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Converts density-independent pixels to pixels of this display.
     */
    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Scales by densityDpi over the 160 dpi baseline: 10 dp at 480 dpi gives 10 * 480 / 160 =
        // 30 px.
        return dp * metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }
}
