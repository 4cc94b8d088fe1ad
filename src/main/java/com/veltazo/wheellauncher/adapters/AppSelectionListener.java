/*
 * Declares one callback that hands the finished AppPickerAdapter to its implementer.
 */
package com.veltazo.wheellauncher.adapters;

/**
 * Receives the adapter AppPickerList built once the launchable apps are loaded.
 */
public interface AppSelectionListener {
    void onAppsLoaded(AppPickerAdapter adapter);
}
