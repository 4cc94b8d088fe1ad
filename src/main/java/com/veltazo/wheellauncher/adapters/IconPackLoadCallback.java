/*
 * Single-method callback that receives the WheelAppAdapter once it exists.
 */
package com.veltazo.wheellauncher.adapters;

/**
 * Told by AppListLoader, on the main thread, once the app list has been queried and its adapter
 * built.
 */
public interface IconPackLoadCallback {
    void onAdapterReady(WheelAppAdapter adapter);
}
