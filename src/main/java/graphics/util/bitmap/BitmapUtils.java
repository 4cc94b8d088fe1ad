/*
 * Renders any drawable at a chosen size; the clamp keeps createBitmap from being given a zero or
 * negative size, which it rejects.
 */
package graphics.util.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * Bitmap helpers for icons taken from other packages.
 */
public class BitmapUtils {

    /**
     * Draws the drawable stretched over a new width x height ARGB bitmap, so transparency is kept.
     * Sizes below 1 are raised to 1.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        width = Math.max(width, 1);
        height = Math.max(height, 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // setBounds stays changed on the caller's drawable after this call.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
