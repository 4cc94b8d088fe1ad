/*
 * Handles each intent on the IntentService worker thread, one at a time. It saves the value under
 * the given name in AppPreferences, then passes the same name, type string and value to
 * WheelHelper.applyPreference. An intent without "class", or with a class other than String,
 * boolean, int or float, is ignored.
 */
package com.veltazo.wheellauncher.job;

import android.app.IntentService;
import android.content.Intent;

import com.veltazo.wheellauncher.AppPreferences;
import com.veltazo.wheellauncher.WheelHelper;

/**
 * Stores and applies one preference from intent extras. "class" picks the type of "value", and
 * "name" is the key.
 */
public class ChangePreferenceIntentService extends IntentService {

    public ChangePreferenceIntentService() {
        // The string given to IntentService names its worker thread.
        super("MyService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String c = intent.getStringExtra("class");
        if (c != null) {
            switch (c) {
                case "String": {
                    // A missing string value is stored and applied as null.
                    String value = intent.getStringExtra("value");
                    AppPreferences.getInstance(this).putString(intent.getStringExtra("name"), value);
                    WheelHelper.applyPreference(this, intent.getStringExtra("name"), c, value);
                    break;
                }
                case "boolean": {
                    // A missing value extra falls back to false here, to 0 for int and to 0.0f for
                    // float.
                    boolean value = intent.getBooleanExtra("value", false);
                    AppPreferences.getInstance(this).putBoolean(intent.getStringExtra("name"), value);
                    WheelHelper.applyPreference(this, intent.getStringExtra("name"), c, value);
                    break;
                }
                case "int": {
                    int value = intent.getIntExtra("value", 0);
                    AppPreferences.getInstance(this).putInt(intent.getStringExtra("name"), value);
                    WheelHelper.applyPreference(this, intent.getStringExtra("name"), c, value);
                    break;
                }
                case "float": {
                    float value = intent.getFloatExtra("value", 0.0f);
                    AppPreferences.getInstance(this).putFloat(intent.getStringExtra("name"), value);
                    WheelHelper.applyPreference(this, intent.getStringExtra("name"), c, value);
                    break;
                }
            }
        }
    }
}
