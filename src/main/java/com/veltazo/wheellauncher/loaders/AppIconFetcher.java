/*
 * Glide fetcher that supplies a generic icon for a file extension by asking
 * WheelHelper.getFileIcon and delivering the drawable straight to the callback.
 */
package com.veltazo.wheellauncher.loaders;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.veltazo.wheellauncher.WheelHelper;

public class AppIconFetcher implements DataFetcher<Drawable> {

    private Context context;
    /**
     * Upper-cased when built by AppIconModelLoader, e.g. PDF.
     */
    private String extension;

    public AppIconFetcher(Context context, String extension) {
        this.context = context;
        this.extension = extension;
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super Drawable> callback) {
        // The lookup runs only on API 21 and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable d = WheelHelper.getFileIcon(context, extension);
            callback.onDataReady(d);
        }
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void cancel() {

    }

    @Override
    public Class<Drawable> getDataClass() {
        return Drawable.class;
    }

    @Override
    public DataSource getDataSource() {
        // The drawable is produced on the device, so Glide sees it as LOCAL data.
        return DataSource.LOCAL;
    }
}
