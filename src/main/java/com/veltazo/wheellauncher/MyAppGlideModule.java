package com.veltazo.wheellauncher;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Registry;
import com.bumptech.glide.c_2;
import com.bumptech.glide.d_2;
import com.bumptech.glide.load.engine.a0.g_2;
import com.bumptech.glide.o.a;
import com.veltazo.wheellauncher.loaders.ApkModelLoaderFactory;
import com.veltazo.wheellauncher.loaders.AppIconModelLoaderFactory;

public class MyAppGlideModule extends a {
    public MyAppGlideModule() {
    }

    @Override
    public void a(Context context, c_2 glide, Registry registry) {
        // Both loader factories are registered for the same String and Drawable classes.
        registry.o(String.class, Drawable.class, new ApkModelLoaderFactory(context.getPackageManager()));
        registry.o(String.class, Drawable.class, new AppIconModelLoaderFactory(context));
    }

    @Override
    public void b(Context context, d_2 builder) {
        // 10485760 is 10 × 1024 × 1024.
        builder.b(new g_2(10485760));
    }
}
