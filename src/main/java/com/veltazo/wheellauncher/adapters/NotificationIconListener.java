/*
 * One-method callback that passes the tapped LauncherItem to its listener.
 */
package com.veltazo.wheellauncher.adapters;

import com.veltazo.wheellauncher.badges.LauncherItem;

/**
 * Told which extra notification icon was tapped in NotificationIconAdapter.
 */
public interface NotificationIconListener {
    void onItemSelected(LauncherItem item);
}
