/*
 * Turns Wi-Fi state broadcasts into the 0 (on) or 1 (off) values of StateCallback, reporting
 * something for every broadcast of that action.
 */
package com.veltazo.wheellauncher.toggles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

/**
 * Maps WifiManager.WIFI_STATE_CHANGED_ACTION to toggle states: enabled or enabling gives 0,
 * anything else gives 1, as in WifiToggle.refreshState.
 */
public class WifiStateReceiver extends BroadcastReceiver {
    private final StateCallback callback;

    public WifiStateReceiver(StateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            return;
        }
        // UNKNOWN, like DISABLING and DISABLED, falls to the else branch, so a missing extra still
        // reports off (1), unlike the Bluetooth receiver, which stays silent.
        int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
        if (state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_ENABLING) {
            callback.onStateChanged(0);
        } else {
            callback.onStateChanged(1);
        }
    }
}
