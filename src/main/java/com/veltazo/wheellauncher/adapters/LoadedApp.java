/*
 * Wraps one launchable activity's ResolveInfo for the wheel app list; only that field is kept.
 */
package com.veltazo.wheellauncher.adapters;

import android.content.pm.ResolveInfo;

class LoadedApp {

    public ResolveInfo resolveInfo;

    public LoadedApp(AppListLoader appListLoader, ResolveInfo ri, boolean selected)
    {
        resolveInfo = ri;
    }
}
