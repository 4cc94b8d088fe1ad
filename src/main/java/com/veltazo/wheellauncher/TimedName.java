/*
 * Holds a name with a long timestamp, both set by the constructor.
 */
package com.veltazo.wheellauncher;

public class TimedName {

    String name;

    long timestamp;

    public TimedName(WheelWindow wheelWindow, String name, long timestamp) {
        this.name = name;
        this.timestamp = timestamp;
    }
}
