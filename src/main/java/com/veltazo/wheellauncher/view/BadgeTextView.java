/*
 * Shows a notification count on a badge whose background layer takes a given colour, with the text
 * turned white or black for contrast.
 */
package com.veltazo.wheellauncher.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.veltazo.wheellauncherfull.R;
import com.thebluealliance.spectrum.internal.ColorUtil;

public class BadgeTextView extends AppCompatTextView {

    private int badgeColor;
    private int minWidth;

    public BadgeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BadgeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void applyBadgeStyle() {
        // setBGColor applies the whole style, so the minimum width, centring and text colour take
        // effect only after it has been called.
        minWidth = getResources().getDimensionPixelSize(R.dimen.badge_size);
        setMinimumWidth(minWidth);

        setGravity(Gravity.CENTER);
        setTextColor(ColorUtil.isColorDark(badgeColor) ? Color.WHITE : Color.BLACK);

        Drawable background = this.getBackground();
        // A background that is not a LayerDrawable, or that lacks a GradientDrawable layer with id
        // foreground, keeps its colour; the exception is printed and ignored.
        if (background instanceof LayerDrawable) {
            try {
                LayerDrawable content = (LayerDrawable) background;
                GradientDrawable shape = (GradientDrawable) content.findDrawableByLayerId(R.id.foreground);
                shape.setColor(badgeColor);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setBGColor(int badgeColor) {
        this.badgeColor = badgeColor;
        applyBadgeStyle();
    }

    public void setCount(int notificationCount){
        // Counts below 1000 show as digits, so 999 shows "999", while 1000 or more shows "1K+".
        // Negative counts are shown as they are.
        if (notificationCount < 1000) setText(String.valueOf(notificationCount));
        else setText("1K+");
    }
}
