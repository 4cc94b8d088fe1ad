package com.veltazo.wheellauncher.helpers;

import android.view.MotionEvent;

/**
 * Helper for tracking the velocity of touch events.
 */
public final class VelocityTracker {

    /**
     * A single-slot pool. recycle overwrites whatever instance is already waiting in it.
     */
    static final VelocityTracker[] pool = new VelocityTracker[1];

    float yVelocity;

    /**
     * Ring of up to 10 samples, oldest first. A time of 0 marks the end of the valid samples, so
     * an event timestamped 0 is read as empty.
     */
    final float[] xs = new float[10];
    final float[] ys = new float[10];
    final long[] times = new long[10];

    private VelocityTracker() {
    }

    /**
     * Reuses the pooled instance after clearing it, so samples never carry over between gestures.
     */
    public static VelocityTracker obtain() {
        synchronized (pool) {
            VelocityTracker vt;
            if (pool[0] != null) {
                vt = pool[0];
                vt.clear();
                pool[0] = null;
            } else {
                vt = new VelocityTracker();
            }
            return vt;
        }
    }

    /**
     * Adds the position of the provided {@link MotionEvent} to the tracked samples.
     *
     * @param ev The MotionEvent to add.
     */
    public void addMovement(MotionEvent ev) {
        long eventTime = ev.getEventTime();

        /* Add pointer data for only the first pointer. We do not process
         * the other pointers. This will produce bad results for pinch or rotate
         * gestures, which will be interpreted as swipes.
         */
        addPoint(ev.getX(), ev.getY(), eventTime);
    }

    /**
     * Keeps samples from the last 200 ms. Everything up to the newest expired sample is shifted
     * out before the new point is appended.
     */
    private void addPoint(float x, float y, long time) {
        int drop = -1;
        int i;

        final long[] times = this.times;

        // Find the oldest sample that predates the time cutoff (if there are any)
        // and the newest sample in the array.
        for (i = 0; i < 10; i++) {
            final long t = times[i];
            if (t == 0) {
                break;
            }
            // drop ends as the index of the newest expired sample, so all older ones go too.
            if (t < time - 200L /* cutoff */) {
                drop = i;
            }
        }
        if (i == 10 && drop < 0) {
            // Full buffer, no expired samples.  Drop the oldest sample (the first).
            drop = 0;
        }
        if (drop == i) {
            // Drop the newest sample (the last).  Super old and probably a glitch anyhow.
            drop = i - 1;
        }

        final float[] xs = this.xs;
        final float[] ys = this.ys;
        if (drop >= 0) {
            // Dropping some samples
            int start = drop + 1;
            int count = 10 - drop - 1;
            System.arraycopy(xs, start, xs, 0, count);
            System.arraycopy(ys, start, ys, 0, count);
            System.arraycopy(times, start, times, 0, count);
            // i becomes the number of samples kept, which is also where the new sample is written.
            i -= start;
        }

        final int end = i;

        // Append the new sample
        xs[end] = x;
        ys[end] = y;
        times[end] = time;
        i += 1;
        // Writes a new end marker unless the buffer is now full.
        if (i < 10) {
            times[i] = 0;
        }
    }

    /**
     * Zeroing the first timestamp empties the buffer, since reading stops at the first 0.
     */
    public void clear() {
        times[0] = 0;
    }

    /**
     * Computes the current vertical velocity in pixels per {@code units} milliseconds.
     */
    public void computeCurrentVelocity(int units) {
        final float[] xs = this.xs;
        final float[] ys = this.ys;
        final long[] times = this.times;
        final float x0 = xs[0];
        final float y0 = ys[0];
        final long t0 = times[0];
        int i, N = 0;
        for (i = 0; i < 10; i++) {
            if (times[i] == 0) {
                break;
            }
            N = i + 1;
        }
        // With more than 3 samples, the newest is left out of the average.
        if (i > 3) {
            N--;
        }

        float accumVy = 0, accumVx = 0;
        for (i = 1; i < N; i++) {
            int dur = (int) (times[i] - t0);
            // Two samples with the same timestamp would divide by zero.
            if (dur == 0) continue;
            float dx = xs[i] - x0;
            float vx = (dx / dur) * units;
            // Each sample's velocity is measured from the first sample, and the running value is
            // halved toward it, so later samples weigh more. Vy of 100, 200, 400 gives 100, 150,
            // 275. A running value of exactly 0 counts as unset and is replaced rather than
            // averaged.
            if (accumVx == 0) accumVx = vx;
            else accumVx = (accumVx + vx) * .5f;

            float dy = ys[i] - y0;
            float vy = (dy / dur) * units;
            if (accumVy == 0) accumVy = vy;
            else accumVy = (accumVy + vy) * .5f;
        }

        yVelocity = accumVy;
    }

    public float getYVelocity() {
        return yVelocity;
    }

    /**
     * The instance must not be used after this, since the next obtain hands it out again.
     */
    public void recycle() {
        synchronized (pool) {
            pool[0] = this;
        }
    }
}
