package com.veltazo.wheellauncher.popup;

import android.widget.ArrayAdapter;

/**
 * The view ActionMenuController pushes its menu and settings adapters into.
 */
public interface PopupContract {
    void setMenuAdapter(ArrayAdapter<PositionHolder> menuListAdapter);

    void setSettingsListAdapter(ArrayAdapter<PositionHolder> settingsListAdapter);
}
