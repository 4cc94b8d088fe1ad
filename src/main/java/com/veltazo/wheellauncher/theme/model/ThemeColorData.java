package com.veltazo.wheellauncher.theme.model;

import java.util.ArrayList;
import java.util.List;

public class ThemeColorData {
    public String name = null;
    public List<Integer> ids = new ArrayList<>();
    public List<DrawableItem> elements = new ArrayList<>();
    public List<ButtonTheme> groups = new ArrayList<>();
    /**
     * The lists start empty, and version stays 2 unless something overwrites it.
     */
    public int version = 2;
    public boolean enabled = true;
}
