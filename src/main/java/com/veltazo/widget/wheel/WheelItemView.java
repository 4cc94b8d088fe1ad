/*
 * Wheel child that carries its own angle and animated flag, and fades itself near the ends of its
 * visible arc.
 */
package com.veltazo.widget.wheel;

import android.content.Context;
import android.widget.FrameLayout;

public class WheelItemView extends FrameLayout {

    /**
     * Whether or not this View is being animated.
     */
    private boolean animated = false;

    /**
     * The current angle for this child
     */
    private float angle;

    public WheelItemView(Context context) {
        super(context);
    }

    public boolean isAnimated() {
        return animated;
    }

    public void reset() {
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    /**
     * Alpha ramps over 20 degrees at each end: 85 gives 0, 95 gives 0.5, 105 through 255 give 1,
     * 265 gives 0.5, and 275 gives 0.
     */
    public void setGlobalAngle(float angle) {
        if (angle > 255f) {
            setAlpha((275f - angle) / 20f);
        } else if (angle < 105f) {
            setAlpha(((angle - 85f) / 20f));
        } else {
            setAlpha(1f);
        }
    }

}
