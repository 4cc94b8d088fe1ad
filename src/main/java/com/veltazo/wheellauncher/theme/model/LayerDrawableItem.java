package com.veltazo.wheellauncher.theme.model;

import java.util.ArrayList;
import java.util.List;

public class LayerDrawableItem extends DrawableItem {

    /**
     * Layers are DrawableItems, so a layer may itself be a LayerDrawableItem and nest further.
     */
    public List<DrawableItem> layers = new ArrayList<>();
}
