/*
 * Wraps Firebase Analytics and Crashlytics behind one lazily created instance. The first
 * getInstance call initialises Firebase with the application context and sets the analytics user
 * id, and later calls return the same object.
 */
package com.veltazo.wheellauncher.reporting;

import android.content.Context;
import android.os.Bundle;

import com.veltazo.wheellauncher.helpers.DeviceUtils;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class AnalyticsTracker{

    private static AnalyticsTracker instance;
    private FirebaseAnalytics analytics;

    private AnalyticsTracker(Context context){
        analytics = FirebaseAnalytics.getInstance(context);
        try {
            // A failure to fetch or set the user id is printed and ignored, which leaves analytics
            // without one.
            analytics.setUserId(DeviceUtils.getUserId(context));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static AnalyticsTracker getInstance(Context context){
        if (instance == null){
            // Firebase is initialised here, before the constructor fetches the analytics instance.
            FirebaseApp.initializeApp(context.getApplicationContext());
            instance = new AnalyticsTracker(context.getApplicationContext());
        }

        return instance;
    }

    public void logException(Exception e){
        // Records a handled exception with Crashlytics without rethrowing it.
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    public void logEvent(String eventKey, Bundle params){
        // Errors from logging are printed and swallowed, so they never reach the caller.
        try {
            analytics.logEvent(eventKey, params);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
