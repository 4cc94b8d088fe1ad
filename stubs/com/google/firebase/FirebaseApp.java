/*
 * Stand-in for FirebaseApp of the Firebase SDK (com.google.firebase). It is not that library: it
 * sends nothing anywhere and only logs the calls this project makes.
 */
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {

    private static FirebaseApp instance;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        // Always returns an instance, unlike the SDK, which returns null without default options.
        if (instance == null) {
            instance = new FirebaseApp();
            Log.d("FirebaseApp", "initializeApp (stand-in, nothing is sent)");
        }
        return instance;
    }
}
