/*
 * Glide fetcher that reads the launcher icon out of an APK file given by path, without the package
 * being installed. The archive is parsed through PackageManager on the calling thread, and the
 * icon or a failure goes straight to the callback; there is no work to cancel or release.
 */
package com.veltazo.wheellauncher.loaders;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

public class ApkIconFetcher implements DataFetcher<Drawable> {
    private PackageManager packageManager;
    private String apkPath;

    public ApkIconFetcher(PackageManager packageManager, String apkPath) {
        this.packageManager = packageManager;
        this.apkPath = apkPath;
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super Drawable> callback) {
        // getPackageArchiveInfo returns null for an archive it cannot parse; that load fails.
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkPath, 0);
        if (packageInfo == null) {
            callback.onLoadFailed(new Exception("Cannot parse " + apkPath));
            return;
        }
        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        // The paths must point to the archive so that its icon can be loaded
        applicationInfo.sourceDir = apkPath;
        applicationInfo.publicSourceDir = apkPath;
        // loadIcon gives the platform default icon when the archive declares none.
        Drawable d = applicationInfo.loadIcon(packageManager);
        callback.onDataReady(d);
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

    /**
     * LOCAL tells Glide the data came from the device rather than a remote source.
     */
    @Override
    public DataSource getDataSource() {
        return DataSource.LOCAL;
    }
}
