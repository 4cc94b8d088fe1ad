package com.veltazo.wheellauncher.theme.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A themed button: states holds the pressed (index 0) and default (index 1) looks, and
 * v21Drawable, when set, replaces them on API 21 and above. The states list starts empty, never
 * null.
 */
public class ButtonTheme {
    public String name = null;
    public List<DrawableItem> states = new ArrayList<>();
    public DrawableItem v21Drawable = null;
}
