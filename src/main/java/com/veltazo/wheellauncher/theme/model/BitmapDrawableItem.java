package com.veltazo.wheellauncher.theme.model;

public class BitmapDrawableItem extends DrawableItem {
    /**
     * Index into ThemeColorData.colors of the tint. Starts at -1, below any valid list index,
     * until something assigns it.
     */
    public int colorIndex = -1;
}
