/*
 * Converts density-independent pixels to physical pixels by scaling with densityDpi over the 160
 * dpi baseline.
 */
package com.veltazo.wheellauncher.helpers;

import android.content.Context;

public class DensityUtils {
    public static float dpToPx(float dp, Context context) {
        return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

}
