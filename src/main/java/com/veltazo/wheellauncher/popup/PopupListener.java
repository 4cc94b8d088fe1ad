/*
 * Callback contract for popup list state; the two mode methods carry no arguments.
 */
package com.veltazo.wheellauncher.popup;

import android.widget.ArrayAdapter;

/**
 * Receives the results of PopupController: a loaded list (setItems), the first check in a
 * multi-choice list (setMultiSelectMode, which shows the Done button) and the last uncheck
 * (setNormalMode, back to single taps).
 */
public interface PopupListener {
    void setNormalMode();

    void setMultiSelectMode();

    /**
     * showDelete is a boxed Boolean, so it can arrive as null as well as true or false.
     */
    void setItems(ArrayAdapter<AppInfo> itemList, Boolean showDelete);
}
