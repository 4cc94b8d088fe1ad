package com.veltazo.wheellauncher.theme.model;

import java.util.ArrayList;
import java.util.List;

public class ThemeColorData {
    public List<Integer> colors = new ArrayList<>();
    public List<DrawableItem> drawables = new ArrayList<>();
    public List<ButtonTheme> buttons = new ArrayList<>();
    /**
     * Index into colors of the wheel and letter text colour; the first colour when the file does
     * not name one.
     */
    public int textColorIndex = 0;
    /**
     * Whether the palette may be edited, which opens the colour preview when the theme is applied.
     */
    public boolean showPreview = false;
    /**
     * The theme package the data was read from, stamped after reading.
     */
    public String packageName = null;
}
