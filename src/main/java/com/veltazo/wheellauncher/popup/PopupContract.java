/*
 * Narrow view contract, so the controller hands over list adapters without depending on a concrete
 * popup class.
 */
package com.veltazo.wheellauncher.popup;

import android.widget.ArrayAdapter;

/**
 * The view ActionMenuController pushes its menu and settings adapters into.
 */
public interface PopupContract {
    void setMenuAdapter(ArrayAdapter<MenuAction> menuListAdapter);

    void setSettingsListAdapter(ArrayAdapter<MenuAction> settingsListAdapter);
}
