/*
 * Stand-in for the app preferences class of the Tray multi-process preferences library
 * (net.grandcentrix.tray.AppPreferences). It is not that library: a small class with only the
 * members this project calls, kept in one private SharedPreferences file.
 */
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value store shared by the app's processes. Every read opens the file with
 * MODE_MULTI_PROCESS, so a value another process committed is read again from disk; every write is
 * committed at once. The getters read a boolean, float, int or String with a default; put writes one.
 * As in Tray, which keeps every value as text, a value is read as whatever type the reader asks for
 * (a restored backup stores "iconTextSize" as an int, and loadAllSettings reads it as a String).
 */
public class AppPreferences {

    private static final String NAME = "app_preferences";

    private final Context context;

    public AppPreferences(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    @SuppressWarnings("deprecation")
    private SharedPreferences preferences() {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    private String text(String key) {
        Object value = preferences().getAll().get(key);
        return value == null ? null : String.valueOf(value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = text(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public float getFloat(String key, float defaultValue) {
        String value = text(key);
        return value == null ? defaultValue : Float.parseFloat(value);
    }

    public int getInt(String key, int defaultValue) {
        String value = text(key);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public String getString(String key, String defaultValue) {
        String value = text(key);
        return value == null ? defaultValue : value;
    }

    public boolean put(String key, boolean value) {
        return preferences().edit().putBoolean(key, value).commit();
    }

    public boolean put(String key, String value) {
        return preferences().edit().putString(key, value).commit();
    }

    public boolean put(String key, int value) {
        return preferences().edit().putInt(key, value).commit();
    }

    public boolean put(String key, float value) {
        return preferences().edit().putFloat(key, value).commit();
    }
}
