/*
 * Factory through which Glide obtains an ApkModelLoader; every loader it builds shares the
 * PackageManager passed in here.
 */
package com.veltazo.wheellauncher.loaders;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class ApkModelLoaderFactory implements ModelLoaderFactory<String, Drawable> {
    private PackageManager packageManager;

    public ApkModelLoaderFactory(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    @Override
    public ModelLoader<String, Drawable> build(MultiModelLoaderFactory multiFactory) {
        // A new loader is created per call, and the multi-factory is not used since this loader
        // delegates to no other loaders.
        return new ApkModelLoader(packageManager);
    }

    @Override
    public void teardown() {
        // Nothing to release
    }

}
