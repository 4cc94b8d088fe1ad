/*
 * Treats short strings as file extensions and hands them, upper-cased, to AppIconFetcher, keyed in
 * Glide's cache by the original string.
 */
package com.veltazo.wheellauncher.loaders;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

public class AppIconModelLoader implements ModelLoader<String, Drawable> {
    private Context context;

    public AppIconModelLoader(Context context) {
        this.context = context;
    }

    @Override
    public ModelLoader.LoadData<Drawable> buildLoadData(String model, int width, int height, Options options) {
        return new ModelLoader.LoadData<>(new ObjectKey(model), new AppIconFetcher(context, model.toUpperCase()));
    }

    @Override
    public boolean handles(String model) {
        // Accepted models are 1 to 5 characters long, e.g. pdf or mpeg; an empty string or a
        // longer path such as file.apk is left to other loaders.
        if (model.length() == 0) return false;
        if (model.length() < 6) {
            return true;
        }
        return false;
    }
}
