/*
 * Mutable holder for one int action id, so ids can sit in adapter lists of objects.
 */
package com.veltazo.wheellauncher.popup;

/**
 * The id of one popup menu or settings row, which PopupView.handleMenuAction dispatches on; 0
 * until setValue is called.
 */
public class MenuAction{
    private int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
