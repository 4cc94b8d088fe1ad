/*
 * Both helpers use the same hue arithmetic: convert to HSV, add the shift, wrap into 0 to 360,
 * then convert back with the original alpha.
 */
package common.util.tools;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Colour helpers for generated icons. Both methods turn colours around the HSV hue circle, so a
 * bitmap and a colour shifted by the same number of degrees keep matching each other (the contact
 * letter icon and its text shadow, the 12 contact backgrounds in 30 degree steps).
 */
public class GraphicsUtils {

    /**
     * Returns a copy of the bitmap with the hue of every pixel turned by hueDegrees (0-359).
     * Alpha, saturation and value are kept, so grey and transparent pixels stay as they are.
     */
    public static Bitmap colorize(Bitmap bitmap, int hueDegrees) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The whole bitmap is copied into one int array of width × height pixels, read with a row
        // stride of width.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        float[] hsv = new float[3];
        for (int i = 0; i < pixels.length; i++) {
            int alpha = Color.alpha(pixels[i]);
            if (alpha == 0) {
                continue;
            }
            Color.colorToHSV(pixels[i], hsv);
            hsv[0] = (hsv[0] + hueDegrees) % 360f;
            // Java's % keeps the sign of the dividend, so a negative shift needs this step: hue 10
            // turned by -30 gives -20, then 340.
            if (hsv[0] < 0) {
                hsv[0] += 360f;
            }
            pixels[i] = Color.HSVToColor(alpha, hsv);
        }
        // The result is always ARGB_8888 whatever the source config, and the source bitmap is left
        // unchanged.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * The colour with its hue turned by hueDegrees, the same shift colorize applies to a bitmap.
     * For example, 0xFF1CB6B7 (teal) turned by 180 gives a red of the same brightness.
     */
    public static int mixColors(int color, int hueDegrees) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[0] = (hsv[0] + hueDegrees) % 360f;
        // For example hue 300 turned by 90 gives 390 % 360 = 30.
        if (hsv[0] < 0) {
            hsv[0] += 360f;
        }
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
