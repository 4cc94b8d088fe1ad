/*
 * A callback that reports, as one flag, whether any row is currently selected.
 */
package com.veltazo.wheellauncher.activity;

/**
 * Told by IconRecyclerFragment whether a row is selected, so a host can enable the actions that
 * need one (the gallery button in IconGalleryActivity).
 */
public interface IconSelectionListener {
    void onSelectionChanged(boolean hasSelection);
}
