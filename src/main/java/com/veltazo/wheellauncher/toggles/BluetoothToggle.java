/*
 * Bluetooth toggle over the default adapter, with state 0 meaning enabled and 1 meaning disabled.
 * open registers a receiver for adapter state broadcasts that notifies the listener, close
 * unregisters it, and toggle asks the adapter to switch to the other state.
 */
package com.veltazo.wheellauncher.toggles;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;

public class BluetoothToggle extends ToggleBase {

    private BluetoothStateReceiver receiver;
    /**
     * Set only after registerReceiver returns, so close never unregisters a receiver whose
     * registration did not complete.
     */
    private boolean registered;

    public BluetoothToggle(Context context, String[] iconNames) {
        super(context, iconNames);
    }

    @Override
    public void close() {
        if (receiver != null && registered) {
            try {
                context.unregisterReceiver(receiver);
                registered = false;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void open() {
        receiver = new BluetoothStateReceiver(new StateCallback() {
            @Override
            public void onStateChanged(int newState) {
                // Only broadcasts that differ from the last refreshed state reach the listener,
                // which then rereads the state and redraws the icon.
                if (listener != null && state != newState) {
                    listener.notifyStateChanged();
                }
            }
        });

        final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(receiver, filter);
        registered = true;
    }

    @Override
    public void toggle() {
        // Flips between the two states: from 0 (on) this gives 1, which disables; from 1 (off) it
        // wraps 2 to 0, which enables.
        int newState = state + 1;
        if (newState > 1) {
            newState = 0;
        }
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        switch (newState) {
            case 0:
                mBluetoothAdapter.enable();
                break;
            case 1:
                mBluetoothAdapter.disable();
                break;
        }
    }

    @Override
    public void refreshState() {
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter the state keeps its previous value.
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                state = 1;
            } else {
                state = 0;
            }
        }
    }
}
