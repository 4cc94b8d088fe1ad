package com.veltazo.wheellauncher.popup;

/**
 * Mutable int box; the value is 0 until setValue is called.
 */
public class PositionHolder{
    private int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
