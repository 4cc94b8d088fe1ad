/*
 * Converts dp to pixels by the display density, rounded to the nearest pixel: 10 dp at density 2.0
 * gives 20 px.
 */
package display.util.units;

import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Unit conversions against a display's metrics.
 */
public class DisplayUnits {
    public static int dpToPx(DisplayMetrics displayMetrics, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics));
    }
}
