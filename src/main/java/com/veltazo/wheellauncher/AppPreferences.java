/*
 * Keeps one process-wide wrapper around a tray preferences store and offers typed reads and writes
 * of boolean, float, int and String values by key. Reads go straight to the store. Each write has
 * a plain form, which stores the value on the caller's thread, and an Async form, which wraps key
 * and value in a Pair and hands it to PreferenceWriteTask to store in the background through the
 * shared prefs field. When andSettings is true, a write also sends a "settings.action.RESCAN_DATA"
 * broadcast with the key, package, type tag and value. Instances come only from getInstance, so
 * the static context is set before any write can use it.
 */
package com.veltazo.wheellauncher;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.veltazo.wheellauncher.helpers.AppUtils;

public class AppPreferences {

    /**
     * Created on the first getInstance call and reused afterwards; later calls return it
     * unchanged.
     */
    private static AppPreferences instance = null;
    /**
     * Context from that first getInstance call; contexts passed in later are ignored. It is used
     * to send broadcasts and to read the package and process names.
     */
    private static android.content.Context appContext;
    /**
     * Package-visible so PreferenceWriteTask can write to the same store directly.
     */
    net.grandcentrix.tray.AppPreferences prefs;

    private AppPreferences(Context mContext) {
        prefs = new net.grandcentrix.tray.AppPreferences(mContext);
    }

    public static AppPreferences getInstance(Context mContext) {
        if (instance == null) {
            instance = new AppPreferences(mContext);
            appContext = mContext;
        }
        return instance;
    }

    public boolean getBoolean(String localData, boolean defValue) {
        return prefs.getBoolean(localData, defValue);
    }

    public Float getFloat(String localData, Float defValue) {
        return prefs.getFloat(localData, defValue);
    }

    public int getInt(String localData, int defValue) {
        return prefs.getInt(localData, defValue);
    }

    public String getString(String localData, String defValue) {
        return prefs.getString(localData, defValue);
    }

    /**
     * Both flags read false until written. setClosedByUser and setJustBooted write them in the
     * background, so a read right after a set may still see the old value.
     */
    public boolean isClosedByUser() {
        return prefs.getBoolean("closedByUser", false);
    }

    public boolean isJustBooted() {
        return prefs.getBoolean("justBooted", false);
    }

    public void putBooleanAsync(String localData, boolean value) {
        putBooleanAsync(localData, value, false);
    }

    public void putBooleanAsync(String localData, boolean value, boolean andSettings) {
        // Unlike the other typed writes, this one skips the broadcast when the current process
        // name ends in ":launcher", even with andSettings true. For a process named
        // "app:launcher", only the background write runs.
        if (!AppUtils.getProcessName(appContext).endsWith(":launcher") && andSettings) {
            // The name, package, class and value extras let a receiver rebuild the write, with
            // class carrying a type tag such as "boolean".
            Intent intent = new Intent("settings.action.RESCAN_DATA");
            intent.putExtra("name", localData);
            intent.putExtra("package", appContext.getPackageName());
            intent.putExtra("class", "boolean");
            intent.putExtra("value", value);
            appContext.sendBroadcast(intent);
        }
        // The broadcast above goes out before this background write starts, so receivers may get
        // it before the value is stored.
        new PreferenceWriteTask(this).execute(new Pair<>(localData, value));
    }

    public void putBoolean(String localData, boolean value) {
        putBoolean(localData, value, false);
    }

    public void putBoolean(String localData, boolean value, boolean andSettings) {
        if (andSettings) {
            Intent intent = new Intent("settings.action.RESCAN_DATA");
            intent.putExtra("name", localData);
            intent.putExtra("package", appContext.getPackageName());
            intent.putExtra("class", "boolean");
            intent.putExtra("value", value);
            appContext.sendBroadcast(intent);
        }
        prefs.put(localData, value);
    }

    public void setClosedByUser(boolean value, boolean andSettings) {
        // The write is queued first and the broadcast sent after, but because the write runs in
        // the background it may still be pending when the broadcast goes out.
        new PreferenceWriteTask(this).execute(new Pair<>("closedByUser", value));

        if (andSettings) {
            Intent intent = new Intent("settings.action.RESCAN_DATA");
            intent.putExtra("name", "closedByUser");
            intent.putExtra("package", appContext.getPackageName());
            intent.putExtra("class", "boolean");
            intent.putExtra("value", value);
            appContext.sendBroadcast(intent);
        }
    }

    public void putFloatAsync(String localData, float value) {
        // The primitive float is boxed to Float to reach the three-argument form.
        putFloatAsync(localData, value, false);
    }

    public void putFloatAsync(String localData, Float value, boolean andSettings) {
        if (andSettings) {
            Intent intent = new Intent("settings.action.RESCAN_DATA");
            intent.putExtra("name", localData);
            intent.putExtra("package", appContext.getPackageName());
            intent.putExtra("class", "float");
            // Because value is a boxed Float, Java's overload rules pick the Serializable putExtra
            // here; the extra still holds a Float object.
            intent.putExtra("value", value);
            appContext.sendBroadcast(intent);
        }
        new PreferenceWriteTask(this).execute(new Pair<>(localData, value));
    }

    public void putFloat(String localData, float value) {
        putFloat(localData, value, false);
    }

    public void putFloat(String localData, Float value, boolean andSettings) {
        if (andSettings) {
            Intent intent = new Intent("settings.action.RESCAN_DATA");
            intent.putExtra("name", localData);
            intent.putExtra("package", appContext.getPackageName());
            intent.putExtra("class", "float");
            intent.putExtra("value", value);
            appContext.sendBroadcast(intent);
        }
        prefs.put(localData, value);
    }

    public void putIntAsync(String localData, int value) {
        putIntAsync(localData, value, false);
    }

    public void putIntAsync(String localData, int value, boolean andSettings) {
        if (andSettings) {
            Intent intent = new Intent("settings.action.RESCAN_DATA");
            intent.putExtra("name", localData);
            intent.putExtra("package", appContext.getPackageName());
            // Type tag "int". The String forms use "String" with a capital S, unlike the
            // lower-case boolean, float and int tags.
            intent.putExtra("class", "int");
            intent.putExtra("value", value);
            appContext.sendBroadcast(intent);
        }
        new PreferenceWriteTask(this).execute(new Pair<>(localData, value));
    }

    public void putInt(String localData, int value) {
        putInt(localData, value, false);
    }

    public void putInt(String localData, int value, boolean andSettings) {
        if (andSettings) {
            Intent intent = new Intent("settings.action.RESCAN_DATA");
            intent.putExtra("name", localData);
            intent.putExtra("package", appContext.getPackageName());
            intent.putExtra("class", "int");
            intent.putExtra("value", value);
            appContext.sendBroadcast(intent);
        }
        prefs.put(localData, value);
    }

    public void setJustBooted(boolean value) {
        // Always written in the background and never broadcast, unlike setClosedByUser.
        new PreferenceWriteTask(this).execute(new Pair<>("justBooted", value));
    }

    public void putStringAsync(String localData, String value) {
        putStringAsync(localData, value, false);
    }

    public void putStringAsync(String localData, String value, boolean andSettings) {
        if (andSettings) {
            Intent intent = new Intent("settings.action.RESCAN_DATA");
            intent.putExtra("name", localData);
            intent.putExtra("package", appContext.getPackageName());
            intent.putExtra("class", "String");
            intent.putExtra("value", value);
            appContext.sendBroadcast(intent);
        }
        new PreferenceWriteTask(this).execute(new Pair<>(localData, value));
    }

    public void putString(String localData, String value) {
        putString(localData, value, false);
    }

    public void putString(String localData, String value, boolean andSettings) {
        if (andSettings) {
            Intent intent = new Intent("settings.action.RESCAN_DATA");
            intent.putExtra("name", localData);
            intent.putExtra("package", appContext.getPackageName());
            intent.putExtra("class", "String");
            intent.putExtra("value", value);
            appContext.sendBroadcast(intent);
        }
        prefs.put(localData, value);
    }
}
