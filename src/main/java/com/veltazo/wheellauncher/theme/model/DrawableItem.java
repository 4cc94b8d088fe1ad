package com.veltazo.wheellauncher.theme.model;

/**
 * Both key and value start null, so readers must handle an unset pair.
 */
public class DrawableItem {
    public String key = null;
    public String value = null;
}
