package com.veltazo.wheellauncher.theme.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group with an optional header. The items list starts empty, never null.
 */
public class ButtonTheme {
    public String name = null;
    public DrawableItem header = null;
    public List<DrawableItem> items = new ArrayList<>();
}
