/*
 * Declares a gesture contract whose subclasses take touch samples with timestamps, advance per
 * frame, report progress and hit-test points.
 */
package com.veltazo.wheellauncher.helpers;

public abstract class GestureHandler {

    public abstract void onGesture(float x, float y, long timestamp);

    public abstract float getProgress();

    public abstract void advance(long timeSinceLastFrame);

    public abstract boolean hitTest(float x, float y);
}
