/*
 * Stands in for WallpaperManager in tests, using a static bitmap that a test sets as the
 * wallpaper.
 */
package com.veltazo.wheellauncher.activity;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's own WallpaperManager shadow names android.app.wallpaper.WallpaperDescription (API
 * 36), which the SDK 35 android-all jar lacks, so WallpaperManager cannot even be loaded. This
 * replaces it with the two calls the settings screens make. With no wallpaper set, reading it
 * fails as on a device that refuses access.
 */
@Implements(WallpaperManager.class)
public class WallpaperShadow {

    /**
     * Static, so it lasts across tests until setUp or the resetter clears it.
     */
    static Bitmap wallpaper;

    @Implementation
    protected static WallpaperManager getInstance(Context context) {
        // Builds the manager through ReflectionHelpers with no arguments.
        return ReflectionHelpers.callConstructor(WallpaperManager.class);
    }

    @Implementation
    protected Drawable getDrawable() {
        if (wallpaper == null) throw new SecurityException("no access to the wallpaper");
        // Each call wraps the same bitmap in a new drawable.
        return new BitmapDrawable(wallpaper);
    }

    @Resetter
    public static void reset() {
        wallpaper = null;
    }
}
