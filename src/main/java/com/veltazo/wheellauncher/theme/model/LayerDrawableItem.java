package com.veltazo.wheellauncher.theme.model;

import java.util.ArrayList;
import java.util.List;

public class LayerDrawableItem extends DrawableItem {

    /**
     * Children are DrawableItems, so a child may itself be a LayerDrawableItem and nest further.
     */
    public List<DrawableItem> children = new ArrayList<>();
}
