/*
 * Routes string models that name an APK file to ApkIconFetcher, using the path itself as Glide's
 * cache key.
 */
package com.veltazo.wheellauncher.loaders;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

public class ApkModelLoader implements ModelLoader<String, Drawable> {
    private PackageManager packageManager;

    public ApkModelLoader(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    @Override
    public ModelLoader.LoadData<Drawable> buildLoadData(String model, int width, int height, Options options) {
        // Width and height are ignored; the icon comes at whatever size the archive provides.
        return new ModelLoader.LoadData<>(new ObjectKey(model), new ApkIconFetcher(packageManager, model));
    }

    @Override
    public boolean handles(String model) {
        // The suffix check ignores case, so app.APK matches, while strings shorter than four
        // characters cannot end in .apk.
        if (model.length() < 4) {
            return false;
        }
        return model.substring(model.length() - 4, model.length()).toLowerCase().equals(".apk");
    }
}
