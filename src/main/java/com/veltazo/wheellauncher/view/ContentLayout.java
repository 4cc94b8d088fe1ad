/*
 * Frame layout that, when its view animation ends, clears that animation and passes the held
 * Window and payloadId to a ViewCallback.
 */
package com.veltazo.wheellauncher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import wei.mark.standout.ui.Window;

public class ContentLayout extends FrameLayout {

    private Window payload;
    private ViewCallback callback;
    private Animation animation;
    private int payloadId;

    public ContentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        if (callback == null) return;
        // Only the animation held in the animation field triggers the callback; other animations
        // ending are passed over.
        if (animation.equals(this.getAnimation())) {
            clearAnimation();
            callback.onAnimationFinished(payload, payloadId);
        }
    }
}
