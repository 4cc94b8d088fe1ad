/*
 * Single callback through which the Bluetooth and Wi-Fi receivers report toggle state.
 */
package com.veltazo.wheellauncher.toggles;

/**
 * Receives the toggle state (0 on, 1 off) reported by a system broadcast.
 */
public interface StateCallback {
    void onStateChanged(int newState);
}
