/*
 * Auto-rotation toggle over the system ACCELEROMETER_ROTATION setting: state 1 means auto-rotation
 * on (icon ic_rotation) and 0 means locked (ic_rotation_lock), and toggle writes the opposite
 * value.
 */
package com.veltazo.wheellauncher.toggles;

import android.content.Context;
import android.provider.Settings;

public class RotationToggle extends ToggleBase {
    public RotationToggle(Context context, String[] iconNames) {
        super(context, iconNames);
    }

    @Override
    public void toggle() {
        if (getAutoRotation() == 1) {
            Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        } else {
            Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        }
        // The listener refreshes state by reading the setting back.
        if (listener != null) {
            listener.notifyStateChanged();
        }
    }

    @Override
    public void refreshState() {
        if (getAutoRotation() == 1) {
            state = 1;
        } else {
            state = 0;
        }
    }

    public int getAutoRotation() {
        // A missing setting reads as 0, so it counts as locked.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
    }

}
