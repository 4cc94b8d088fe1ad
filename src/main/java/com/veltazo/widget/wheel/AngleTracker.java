/*
 * Estimates the angular speed of a drag from its recent samples. startTracking sets a baseline
 * angle and time. Each addSample stores the change in angle and the change in time since the
 * previous call into two ring buffers of ten slots. velocity divides the mean angle change by the
 * mean time gap.
 */
package com.veltazo.widget.wheel;

class AngleTracker {

    /**
     * Ring buffer size; once more samples than this arrive, the oldest slot is overwritten.
     */
    int maxSamples = 10;
    int sampleCount;
    float lastAngle;
    long lastTime;
    /**
     * Holds per-sample angle changes, not absolute angles; times holds the matching time gaps at
     * the same index.
     */
    public float[] angles;
    long[] times;
    float angleDelta;

    AngleTracker() {
        angles = new float[maxSamples];
        times = new long[maxSamples];
    }

    private float averageAngles(final float[] angles, final int sampleCount) {
        final int actualCount = Math.min(maxSamples, sampleCount);
        float total = 0;
        for (int i = 0; i < actualCount; i++) {
            total += angles[i];
        }

        return total / actualCount;
    }

    private long averageTimes(final long[] times, final int sampleCount) {
        final int actualCount = Math.min(maxSamples, sampleCount);
        long total = 0;
        for (int i = 0; i < actualCount; i++) {
            total += times[i];
        }

        if (actualCount == 0) {
            return 0;
        }

        return total / actualCount;
    }

    /**
     * Example: changes of 6 degrees every 12 ms give 6 / 12 = 0.5 per ms. The mean gap is a
     * truncated long, so gaps of 1 and 2 average to 1, and a zero mean gap returns 0.
     */
    public float velocity() {
        final float averageAngle = averageAngles(angles, sampleCount);
        final float averageTime = averageTimes(times, sampleCount);
        if (averageTime == 0f) {
            return 0;
        }
        return averageAngle / averageTime;
    }

    /**
     * start tracking from the provided angle
     *
     * @param currentAngle starting angle
     * @param startTime    start time in milliseconds
     */
    public void startTracking(final float currentAngle, final long startTime) {
        lastAngle = currentAngle;
        angleDelta = 0;
        sampleCount = 0;
        for (int i = 0; i < maxSamples; i++) {
            angles[i] = 0;
            times[i] = 0;
        }
        lastTime = startTime;
    }

    /**
     * add a new sample to be included in future calculations.
     *
     * @param currentAngle the current angle at currentTime.
     * @param currentTime  the current time in milliseconds.
     */
    public void addSample(final float currentAngle, final long currentTime) {
        angleDelta = currentAngle - lastAngle;
        lastAngle = currentAngle;

        final long timeDelta = currentTime - lastTime;
        lastTime = currentTime;

        // The slot wraps modulo maxSamples, so the 11th sample replaces the first.
        final int index = sampleCount % maxSamples;
        angles[index] = angleDelta;
        times[index] = timeDelta;
        sampleCount++;
    }
}
