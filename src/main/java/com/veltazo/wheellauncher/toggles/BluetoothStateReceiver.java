/*
 * Turns Bluetooth adapter state broadcasts into the 0 (on) or 1 (off) values of StateCallback.
 * Only the four settled and transitional states are reported.
 */
package com.veltazo.wheellauncher.toggles;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps BluetoothAdapter.ACTION_STATE_CHANGED to toggle states: on or turning on gives 0,
 * off or turning off gives 1.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {
    private final StateCallback callback;

    public BluetoothStateReceiver(StateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        // ERROR as the default means a missing extra matches neither branch, so no callback fires
        // at all.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_TURNING_ON) {
            callback.onStateChanged(0);
        } else if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
            callback.onStateChanged(1);
        }
    }
}
