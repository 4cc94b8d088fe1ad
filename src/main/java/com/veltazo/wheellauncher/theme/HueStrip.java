/*
 * Paints a vertical rainbow gradient over the whole view and keeps the shader between draws,
 * building a new one only when the measured height has changed.
 */
package com.veltazo.wheellauncher.theme;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Vertical hue strip beside a ColorSquare: hue 360 at the top running down to 0 at the bottom,
 * the same mapping the pickers' touch handlers use.
 */
public class HueStrip extends View {

    private final Paint paint = new Paint();
    /**
     * The starting value of -1 matches no measured height, so the shader is always built on the
     * first draw.
     */
    private int shaderHeight = -1;

    public HueStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HueStrip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getMeasuredHeight();
        if (height != shaderHeight) {
            // One stop every 60 degrees, from 360 at the top to 0 at the bottom.
            int[] colors = new int[7];
            float[] hsv = {0f, 1f, 1f};
            for (int i = 0; i < colors.length; i++) {
                // For example, stop 0 is hue 360 (red), stop 3 is hue 180 (cyan), and stop 6 is
                // hue 0 (red again).
                hsv[0] = 360f - i * 60f;
                colors[i] = Color.HSVToColor(hsv);
            }
            // With null positions the seven stops are spread evenly, so each 60-degree step takes
            // a sixth of the height.
            paint.setShader(new LinearGradient(0, 0, 0, height, colors, null, Shader.TileMode.CLAMP));
            shaderHeight = height;
        }
        canvas.drawRect(0, 0, getMeasuredWidth(), height, paint);
    }
}
