/*
 * Holds three fixed int arrays of 4, 3 and 13 entries, filled once by the static initializer when
 * the class first loads, with their order set here.
 */
package com.veltazo.wheellauncher;

public final class WheelStyleable {
    public static final int[] wheelAttrs;
    public static final int[] itemAttrs;
    public static final int[] wheelViewAttrs;

    static {
        wheelAttrs = new int[]{2130968862, 2130969002, 2130969010, 2130969028};
        itemAttrs = new int[]{2130969518, 2130969519, 2130969520};
        wheelViewAttrs = new int[]{2130969521, 2130969522, 2130969523, 2130969524, 2130969525, 2130969526, 2130969527, 2130969528, 2130969529, 2130969530, 2130969531, 2130969532, 2130969533};
    }
}
