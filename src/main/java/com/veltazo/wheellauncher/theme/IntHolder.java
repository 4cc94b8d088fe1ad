/*
 * Wraps one mutable int, so the value can be shared and changed through a reference.
 */
package com.veltazo.wheellauncher.theme;

public class IntHolder {
    public int value;

    public IntHolder(int value) {
        this.value = value;
    }
}
