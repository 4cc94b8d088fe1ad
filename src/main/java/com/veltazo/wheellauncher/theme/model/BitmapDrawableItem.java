package com.veltazo.wheellauncher.theme.model;

public class BitmapDrawableItem extends DrawableItem {
    /**
     * Starts at -1, below any valid list index, until something assigns a position.
     */
    public int position = -1;
}
