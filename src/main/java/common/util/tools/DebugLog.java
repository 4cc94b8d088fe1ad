/*
 * Writes one debug-level line to the Android log under a fixed tag; log("pos", 3, null) writes
 * "pos 3 null", and with no values only the message.
 */
package common.util.tools;

import android.util.Log;

/**
 * Debug logger: writes the message followed by the given values, separated by spaces.
 */
public class DebugLog {
    private static final String TAG = "WheelLauncher";

    public static void log(String message, Object... values) {
        StringBuilder sb = new StringBuilder(message);
        for (Object value : values) {
            sb.append(' ').append(value);
        }
        Log.d(TAG, sb.toString());
    }
}
