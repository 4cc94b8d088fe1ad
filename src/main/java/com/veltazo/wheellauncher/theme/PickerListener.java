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
     * The dialog closed with cancel or back, without a colour.
     */
    void onCancel();
}
