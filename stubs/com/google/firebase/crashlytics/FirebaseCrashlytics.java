/*
 * Stand-in for FirebaseCrashlytics of the Firebase SDK (com.google.firebase.crashlytics). It is not
 * that library: it sends nothing anywhere and only logs the calls this project makes.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        // Returns even before initializeApp, unlike the SDK, which then throws
        // IllegalStateException.
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.w("FirebaseCrashlytics", "recordException", throwable);
    }
}
