/*
 * Stand-in for the app preferences class of the Tray multi-process preferences library, under the
 * obfuscated name the project calls (g.a.a.a). It is not that library: a small class with only the
 * members this project calls, kept in one private SharedPreferences file.
 */
package g.a.a;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value store shared by the app's processes. Every read opens the file with
 * MODE_MULTI_PROCESS, so a value another process committed is read again from disk; every write is
 * committed at once. n/p/r/u read a boolean, float, int or String with a default; k/h/i/j write one.
 */
public class a {

    private static final String NAME = "app_preferences";

    private final Context context;

    public a(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    @SuppressWarnings("deprecation")
    private SharedPreferences preferences() {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    public boolean n(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public float p(String key, float defaultValue) {
        return preferences().getFloat(key, defaultValue);
    }

    public int r(String key, int defaultValue) {
        return preferences().getInt(key, defaultValue);
    }

    public String u(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public boolean k(String key, boolean value) {
        return preferences().edit().putBoolean(key, value).commit();
    }

    public boolean j(String key, String value) {
        return preferences().edit().putString(key, value).commit();
    }

    public boolean i(String key, int value) {
        return preferences().edit().putInt(key, value).commit();
    }

    public boolean h(String key, float value) {
        return preferences().edit().putFloat(key, value).commit();
    }
}
