/*
 * Holds one launchable activity as an entry for the app wheel, and builds such entries from
 * package-manager query results. buildAppList walks the given ResolveInfo list in order. For each
 * one it looks up the package's first-install and last-update times and wraps the result with its
 * loaded label. Entries built there are never quick-search entries.
 */
package com.veltazo.wheellauncher.apps;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.veltazo.wheellauncher.wrapper.WrapperBase;

import java.util.ArrayList;
import java.util.List;

public class AppEntry extends WrapperBase {
    public ResolveInfo resolveInfo;
    public String label = "";
    public String packageName;
    /**
     * True only for the adapter's quick-search placeholder, which has a null resolveInfo and
     * packageName.
     */
    public boolean isQuickSearch;
    public final long firstInstallTime;
    public final long lastUpdateTime;

    public AppEntry(ResolveInfo resolveInfo, String label, long firstInstallTime, long lastUpdateTime, String packageName, boolean isQuickSearch) {
        this.resolveInfo = resolveInfo;
        this.label = label;
        this.firstInstallTime = firstInstallTime;
        this.lastUpdateTime = lastUpdateTime;
        this.packageName = packageName;
        this.isQuickSearch = isQuickSearch;
    }

    public static List<AppEntry> buildAppList(PackageManager packageManager, List<ResolveInfo> all) {
        String pkgName;
        long firstInstallTime;
        long lastUpdateTime;
        List<AppEntry> appEntries = new ArrayList<>();
        for (ResolveInfo resolveInfo : all) {
            // These are reset on every pass, so a failed lookup leaves zero times rather than the
            // previous app's values.
            pkgName = null;
            firstInstallTime = 0;
            lastUpdateTime = 0;
            try {
                // pkgName is set before the lookup, so it keeps the activity's package name even
                // when getPackageInfo throws.
                pkgName = resolveInfo.activityInfo.packageName;
                PackageInfo packageInfo = packageManager.getPackageInfo(pkgName, PackageManager.GET_CONFIGURATIONS);
                firstInstallTime = packageInfo.firstInstallTime;
                lastUpdateTime = packageInfo.lastUpdateTime;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            AppEntry appEntry = new AppEntry(resolveInfo, String.valueOf(resolveInfo.loadLabel(packageManager)), firstInstallTime, lastUpdateTime, pkgName, false);
            appEntries.add(appEntry);
        }
        return appEntries;
    }
}
