/*
 * Ringer-mode toggle that cycles the ringer through normal, vibrate and silent, with states 0, 1
 * and 2 matching those modes and the three icon names.
 */
package com.veltazo.wheellauncher.toggles;

import android.content.Context;
import android.media.AudioManager;

public class VolumeToggle extends ToggleBase {
    public VolumeToggle(Context context, String[] iconNames) {
        super(context, iconNames);
    }

    @Override
    public void toggle() {
        // Steps one mode ahead and wraps after silent: state 2 gives 3, which is past 2, so it
        // returns to 0 and normal.
        int newState = state + 1;
        if (newState > 2) {
            newState = 0;
        }
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        switch (newState) {
            case 0:
                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                break;
            case 1:
                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                break;
            case 2:
                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                break;
        }
        // The listener rereads the ringer mode, so the icon shows the mode the system reports.
        if (listener != null) {
            listener.notifyStateChanged();
        }
    }

    @Override
    public void refreshState() {
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = mAudioManager.getRingerMode();
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_NORMAL:
            // Any other ringer mode reads as normal.
            default:
                state = 0;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                state = 1;
                break;
            case AudioManager.RINGER_MODE_SILENT:
                state = 2;
                break;
        }
    }
}
