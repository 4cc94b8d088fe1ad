/*
 * Stand-in for FirebaseAnalytics of the Firebase SDK (com.google.firebase.analytics). It is not that
 * library: it sends nothing anywhere and only logs the calls this project makes.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserId(String id) {
        Log.d(TAG, "setUserId " + id);
    }

    public void logEvent(String name, Bundle params) {
        // Names go unchecked here; the SDK rejects event names that break its naming rules.
        Log.d(TAG, "logEvent " + name + " " + params);
    }
}
