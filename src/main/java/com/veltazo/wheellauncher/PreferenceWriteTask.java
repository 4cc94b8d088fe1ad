/*
 * Writes key/value pairs into an AppPreferences store in the background. AppPreferences's Async
 * setters create it and pass one Pair per task.
 */
package com.veltazo.wheellauncher;

import android.os.AsyncTask;
import android.util.Pair;

class PreferenceWriteTask extends AsyncTask<Pair, Void, Void> {

    final AppPreferences appPreferences;

    PreferenceWriteTask(AppPreferences appPreferences) {
        this.appPreferences = appPreferences;
    }

    @Override
    protected Void doInBackground(Pair... pairs) {
        for (Pair pair : pairs) {
            // The value's runtime type picks the put overload. Values of other types, or null, are
            // skipped without error, while a non-String key throws ClassCastException.
            if (pair.second instanceof Boolean) {
                appPreferences.prefs.put((String) pair.first, (Boolean) pair.second);
            } else if (pair.second instanceof String) {
                appPreferences.prefs.put((String) pair.first, (String) pair.second);
            } else if (pair.second instanceof Integer) {
                appPreferences.prefs.put((String) pair.first, (Integer) pair.second);
            } else if (pair.second instanceof Float) {
                appPreferences.prefs.put((String) pair.first, (Float) pair.second);
            }
        }
        return null;
    }

}
