/*
 * Text view that clears its selected state when it is detached from the window.
 */
package com.veltazo.wheellauncher.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class RunningTextView extends AppCompatTextView {
    public RunningTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RunningTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // TextView scrolls a marquee only while the view is selected or focused, so scrolling
        // stops here and stays off after reattaching unless the view is selected again.
        this.setSelected(false);
    }
}
