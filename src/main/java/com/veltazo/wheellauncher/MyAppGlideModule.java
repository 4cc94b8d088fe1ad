/*
 * Registers two String-to-Drawable loaders ahead of the built-in ones and caps the in-memory
 * resource cache.
 */
package com.veltazo.wheellauncher;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.AppGlideModule;
import com.veltazo.wheellauncher.loaders.ApkModelLoaderFactory;
import com.veltazo.wheellauncher.loaders.AppIconModelLoaderFactory;

@GlideModule
public class MyAppGlideModule extends AppGlideModule {
    public MyAppGlideModule() {
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        registry.prepend(String.class, Drawable.class, new ApkModelLoaderFactory(context.getPackageManager()));
        // Each prepend goes to the front of the list, so this loader, added last, is tried before
        // the APK loader.
        registry.prepend(String.class, Drawable.class, new AppIconModelLoaderFactory(context));
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // 10485760 bytes is 10 × 1024 × 1024, a 10 MiB cap.
        builder.setMemoryCache(new LruResourceCache(10485760));
    }
}
