/*
 * Tints the foreground layer of a layered image drawable with a badge colour and redraws the view.
 */
package com.veltazo.wheellauncher.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.veltazo.wheellauncherfull.R;

public class BadgeDotView extends AppCompatImageView {

    private int badgeColor;

    public BadgeDotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BadgeDotView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void init() {
        Drawable icon = this.getDrawable();
        // Only a LayerDrawable is tinted. Its layer with id foreground must be a GradientDrawable;
        // a missing layer or a layer of another type throws, the exception is printed and ignored,
        // and the image stays as it was.
        if (icon instanceof LayerDrawable) {
            try {
                LayerDrawable content = (LayerDrawable) icon;
                GradientDrawable shape = (GradientDrawable) content.findDrawableByLayerId(R.id.foreground);
                shape.setColor(badgeColor);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Redraws even when no tint was applied.
        invalidate();
    }

    public void setBGColor(int badgeColor) {
        this.badgeColor = badgeColor;
        init();
    }
}
