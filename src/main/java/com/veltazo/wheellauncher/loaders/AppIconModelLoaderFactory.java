/*
 * Factory through which Glide obtains an AppIconModelLoader; the Context given here is passed on
 * to every loader and from there to each fetcher.
 */
package com.veltazo.wheellauncher.loaders;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class AppIconModelLoaderFactory implements ModelLoaderFactory<String, Drawable> {
    private Context context;

    public AppIconModelLoaderFactory(Context context) {
        this.context = context;
    }

    @Override
    public ModelLoader<String, Drawable> build(MultiModelLoaderFactory multiFactory) {
        // Builds a fresh loader on each call without using the multi-factory.
        return new AppIconModelLoader(context);
    }

    @Override
    public void teardown() {
        // Nothing to release
    }
}
