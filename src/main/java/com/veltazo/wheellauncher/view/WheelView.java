/*
 * CoordinatorLayout with a single three-argument constructor. The onLayout and onMeasure overrides
 * only call the CoordinatorLayout versions, so measuring and laying out behave exactly as in the
 * parent class.
 */
package com.veltazo.wheellauncher.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class WheelView extends CoordinatorLayout {

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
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
