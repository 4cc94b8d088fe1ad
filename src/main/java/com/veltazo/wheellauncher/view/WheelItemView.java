/*
 * CoordinatorLayout created through its three-argument constructor, the only one declared. Its
 * onLayout and onMeasure overrides hand straight to CoordinatorLayout, so it measures and lays out
 * its children exactly as that class does.
 */
package com.veltazo.wheellauncher.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class WheelItemView extends CoordinatorLayout {

    public WheelItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
