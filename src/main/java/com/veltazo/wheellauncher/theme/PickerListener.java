package com.veltazo.wheellauncher.theme;

/**
 * Receives the outcome of a ColorPickerDialog.
 */
public interface PickerListener {
    /**
     * The accept button was pressed with this opaque colour.
     */
    void onColorSelected(int color);

    /**
     * The dialog closed. This also runs after onColorSelected, because every dismiss reports it.
     */
    void onCancel();
}
