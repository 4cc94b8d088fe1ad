/*
 * reset walks SINGLETONS, where each row is a class name, a static field name and an optional
 * value: map and collection fields are emptied in place, a row with a value gets it, and any other
 * field becomes false or null.
 */
package com.veltazo.wheellauncher;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric keeps one class loader for all tests of a run, so the app's static singletons would
 * outlive the application they were built from. Each test calls {@link #reset()} first, so the
 * program starts as it does in a new process.
 */
public final class Fresh {

    /**
     * A listed class or field that does not exist fails the test through the AssertionError below.
     * The MediaSessionController rows show the value form: isPaused gets Boolean.TRUE from its
     * text.
     */
    private static final String[][] SINGLETONS = {
            {"com.veltazo.wheellauncher.reporting.AnalyticsTracker", "instance"},
            {"com.veltazo.wheellauncher.badges.BadgeCounter", "instance"},
            {"com.veltazo.wheellauncher.wrapper.ItemsDatabaseHelper", "instance"},
            {"com.veltazo.wheellauncher.web.HtmlSanitizer", "instance"},
            {"com.veltazo.wheellauncher.files.FileSourceRegistry", "instance"},
            {"com.veltazo.wheellauncher.data.WheelData", "instance"},
            {"com.veltazo.wheellauncher.AppPreferences", "instance"},
            {"com.veltazo.wheellauncher.AppPreferences", "appContext"},
            {"com.veltazo.wheellauncher.backup.AutoBackupManager", "sInstance"},
            {"com.veltazo.wheellauncher.WheelAccessibilityServiceFull", "instance"},
            {"com.veltazo.wheellauncher.WheelAccessibilityService", "instance"},
            {"com.veltazo.wheellauncher.WheelAccessibilityBackupService", "instance"},
            {"com.veltazo.wheellauncher.WheelHelper", "defaultResources"},
            {"com.veltazo.wheellauncher.WheelHelper", "themeResources"},
            {"com.veltazo.wheellauncher.WheelHelper", "wheelLoaded"},
            {"com.veltazo.wheellauncher.WheelHelper", "settingsLoaded"},
            {"com.veltazo.wheellauncher.job.TopAppJobService", "appHidden"},
            {"androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance"},
            {"com.nostra13.universalimageloader.core.ImageLoader", "instance"},
            {"androidx.core.app.JobIntentService", "sClassWorkEnqueuer"},
            {"com.veltazo.wheellauncher.icons.IconPackLoader", "packCache"},
            {"com.veltazo.wheellauncher.audio.MediaSessionController", "isPlaying"},
            {"com.veltazo.wheellauncher.audio.MediaSessionController", "isPaused", "true"},
            {"com.veltazo.wheellauncher.audio.MediaSessionController", "nowPlaying", ""},
            {"com.veltazo.wheellauncher.files.FileManager", "pathLabels"},
    };

    private Fresh() {
    }

    public static void reset() {
        for (String[] s : SINGLETONS) {
            try {
                Field f = Class.forName(s[0]).getDeclaredField(s[1]);
                // Field.get(null) on an instance field throws NullPointerException, which the
                // catch below would not take, so such rows are skipped.
                if (!Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                // Emptying keeps the same object, which works for final fields too; the field must
                // already hold a non-null map or collection.
                if (java.util.Map.class.isAssignableFrom(f.getType())) {
                    ((java.util.Map<?, ?>) f.get(null)).clear();
                } else if (java.util.Collection.class.isAssignableFrom(f.getType())) {
                    ((java.util.Collection<?>) f.get(null)).clear();
                } else if (s.length > 2) {
                    // Boolean.valueOf gives true only for the text true, ignoring case; any other
                    // field type must accept a String.
                    f.set(null, f.getType() == boolean.class ? (Object) Boolean.valueOf(s[2]) : s[2]);
                } else {
                    // A primitive boolean field cannot be set to null, so it gets false instead.
                    f.set(null, f.getType() == boolean.class ? Boolean.FALSE : null);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }
}
