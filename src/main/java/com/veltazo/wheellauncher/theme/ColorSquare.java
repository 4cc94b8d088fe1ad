/*
 * Draws the saturation/brightness square for the hue in hsv[0]. A vertical white-to-black gradient
 * is multiplied by a horizontal white-to-hue gradient, giving white at top left, the full hue at
 * top right and black along the bottom. setHue stores a new hue and schedules a redraw.
 */
package com.veltazo.wheellauncher.theme;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class ColorSquare extends View {

    /**
     * Saturation and value stay at 1, so HSVToColor gives the pure hue for the right edge.
     */
    final float[] hsv = {1, 1, 1};
    Shader shader;
    Paint paint;

    public ColorSquare(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorSquare(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paint == null) {
            paint = new Paint();
            // The vertical gradient is built once, using the height measured at the first draw.
            shader = new LinearGradient(0, 0, 0, this.getMeasuredHeight(), 0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP);
        }

        int rgb = Color.HSVToColor(hsv);

        Shader hueShader = new LinearGradient(0, 0, this.getMeasuredWidth(), 0, 0xFFFFFFFF, rgb, Shader.TileMode.CLAMP);
        // MULTIPLY takes the product of the two gradients per channel, so halfway down, mid gray
        // times the hue gives about half the brightness.
        ComposeShader composeShader = new ComposeShader(this.shader, hueShader, PorterDuff.Mode.MULTIPLY);


        paint.setShader(composeShader);
        canvas.drawRect(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight(), paint);

    }

    public void setHue(float hue) {
        hsv[0] = hue;
        invalidate();
    }
}
