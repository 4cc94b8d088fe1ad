package com.veltazo.wheellauncher.theme.model;

/**
 * One drawable of a theme structure. name is the drawable resource in the theme package and also
 * the name it is asked for by; a non-empty mirrorName is loaded and flipped horizontally instead.
 */
public class DrawableItem {
    public String name = null;
    public String mirrorName = null;
}
