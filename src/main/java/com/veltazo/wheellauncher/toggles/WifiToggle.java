/*
 * Tracks and flips the device Wi-Fi switch as a two-state toggle, where state 0 means on or
 * enabling and state 1 means off. refreshState reads the current state from WifiManager, and
 * toggle requests the opposite state. Between open and close, a broadcast receiver for Wi-Fi state
 * changes tells the listener whenever the reported state differs from the stored one.
 */
package com.veltazo.wheellauncher.toggles;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import common.util.tools.DebugLog;

public class WifiToggle extends ToggleBase {

    private WifiStateReceiver receiver;
    private boolean registered = false;
    private WifiManager wifiManager;

    public WifiToggle(Context context, String[] names) {
        super(context, names);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void close() {
        // Unregisters only after open has registered the receiver. Any exception is printed and
        // leaves registered set to true.
        if (receiver != null && registered)
            try {
                DebugLog.log("WiFiToggle", "onClose");
                context.unregisterReceiver(receiver);
                registered = false;
            } catch (Exception e) {
                e.printStackTrace();
            }

    }

    @Override
    public void open() {
        // The callback notifies the listener but does not change the stored state; refreshState is
        // what updates it.
        receiver = new WifiStateReceiver(new StateCallback() {
            @Override
            public void onStateChanged(int newState) {
                if (listener != null && state != newState) {
                    listener.notifyStateChanged();
                }
            }
        });
        IntentFilter intentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        context.registerReceiver(receiver, intentFilter);
        registered = true;
    }

    @Override
    public void toggle() {
        // The state cycles 0, 1, 0. From on (0) next is 1, so Wi-Fi is disabled; from off (1) next
        // is 2, which wraps to 0, so Wi-Fi is enabled. The stored state is left to refreshState.
        int next = state + 1;
        if (next > 1)
            next = 0;

        // The manager is fetched again here in case it was null at construction.
        if (wifiManager == null)
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        switch (next) {
            case 0:
                wifiManager.setWifiEnabled(true);
                break;

            case 1:
                wifiManager.setWifiEnabled(false);
                break;
        }
    }

    @Override
    public void refreshState() {
        if (wifiManager == null)
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // DISABLING is grouped with off and ENABLING with on, so a switch still in progress
        // already reads as its target state.
        switch (wifiManager.getWifiState()) {
            // UNKNOWN is treated as off.
            case WifiManager.WIFI_STATE_DISABLING:
            case WifiManager.WIFI_STATE_DISABLED:
                state = 1;
                break;
            case WifiManager.WIFI_STATE_ENABLING:
            case WifiManager.WIFI_STATE_ENABLED:
                state = 0;
                break;
            case WifiManager.WIFI_STATE_UNKNOWN:
                state = 1;
                break;
        }
    }

}
