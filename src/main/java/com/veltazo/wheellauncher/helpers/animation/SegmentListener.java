/*
 * Maps animation progress from 0 to 1 onto an eased curve, using a factor and tension fixed at
 * construction, so one instance can serve several animators. The tap callback does nothing until a
 * subclass overrides it.
 */
package com.veltazo.wheellauncher.helpers.animation;

import android.view.animation.Interpolator;

/**
 * Serves two roles under one name: the ease-out curve of the popup and arc-text slide-ins, and
 * the tap listener of ArcTextView, whose users override onSegmentClicked.
 * The curve is 1 - (1 - t)^(2 * factor) (factor 1 is a plain quadratic deceleration), plus a
 * bump of tension * 4t(1 - t) that lets the motion overshoot and settle; tension 0 has none.
 */
public class SegmentListener implements Interpolator {
    private final float factor;
    private final float tension;

    public SegmentListener(float factor, float tension) {
        this.factor = factor;
        this.tension = tension;
    }

    @Override
    public float getInterpolation(float input) {
        float eased = 1f - (float) Math.pow(1f - input, 2 * factor);
        // For example, factor 1 and tension 0.5 at t = 0.5 give 0.75 + 0.5 = 1.25, past the end
        // value; at t = 1 the bump is 0, so the curve still ends at exactly 1.
        return eased + tension * 4f * input * (1f - input);
    }

    /**
     * Index of the tapped label on the arc.
     */
    public void onSegmentClicked(int index) {
    }
}
