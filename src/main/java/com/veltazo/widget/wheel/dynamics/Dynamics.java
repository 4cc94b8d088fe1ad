/*
 * Callers seed the motion with start or reset, then call update once per frame; update hands the
 * elapsed milliseconds to onUpdate and only then moves lastTime forward, and position and velocity
 * are read afterwards.
 */
package com.veltazo.widget.wheel.dynamics;

/**
 * A one-dimensional motion (position and velocity, in degrees of wheel rotation) that a subclass
 * advances in onUpdate. The wheel polls it while flinging.
 */
public abstract class Dynamics {

    protected float position;
    protected float velocity;
    protected long lastTime;

    public Dynamics() {
    }

    public void start(float position, float velocity, long now) {
        this.position = position;
        this.velocity = velocity;
        this.lastTime = now;
    }

    public void reset(float position) {
        this.position = position;
        this.velocity = 0;
        this.lastTime = android.view.animation.AnimationUtils.currentAnimationTimeMillis();
    }

    public void update(long now) {
        // now must come from the same clock as start's value; reset uses
        // AnimationUtils.currentAnimationTimeMillis, so callers pass that clock too.
        int dt = (int) (now - lastTime);
        onUpdate(dt);
        lastTime = now;
    }

    public float position() {
        return position;
    }

    public float getPosition() {
        return position;
    }

    public float velocity() {
        return velocity;
    }

    public boolean isAtRest(float velocityTolerance, float positionTolerance) {
        return Math.abs(velocity) < velocityTolerance;
    }

    protected abstract void onUpdate(int dt);
}
