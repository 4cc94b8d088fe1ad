/*
 * Background work that refreshes the shared launcher app list in WheelData. It reads the
 * launchable apps and compares them with the stored list and the saved "day" preference. On a
 * difference it raises four rescan flags, refills the list, sends the local action.update.appList
 * broadcast and runs icon migration. Separately, it requests an icon list reload whenever
 * WheelData holds no icons. AppScanTask repeats the same logic as an AsyncTask.
 */
package com.veltazo.wheellauncher.job;

import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veltazo.wheellauncher.AppPreferences;
import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncher.apps.AppEntry;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.icons.IconPackManager;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class AppScanJobService extends JobIntentService {

    /**
     * Compares position by position, so the same apps in a different order count as a change. Null
     * on either side counts as changed, while two empty lists count as unchanged.
     */
    private static boolean hasAppListChanged(List<AppEntry> newList,
                                             List<AppEntry> oldList) {

        if (newList == null || oldList == null)
            return true;

        if (newList.size() != oldList.size())
            return true;

        for (int i = 0; i < newList.size(); i++) {
            if (newList.get(i).firstInstallTime != oldList.get(i).firstInstallTime
                    || newList.get(i).lastUpdateTime != oldList.get(i).lastUpdateTime
                    || !newList.get(i).label.equals(oldList.get(i).label)) {

                return true;
            }
        }
        return false;
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        PackageManager pm = this.getPackageManager();

        List<AppEntry> list = WheelHelper.getLauncherApps(this, pm);

        // Day of the month, 1 to 31. The saved value is only read here, never written, and
        // defaults to 1 when absent; for example, a saved 1 forces a refresh on every day except
        // the 1st.
        int day = Calendar.getInstance().get(Calendar.DATE);

        int savedDay = AppPreferences.getInstance(this).getInt("day", 1);

        if (list != null) {
            if (day != savedDay || hasAppListChanged(list, WheelData.getInstance(this).appList)) {


                // app data or the day has changed
                WheelData.getInstance(this).shouldScanLaunchers = true;
                WheelData.getInstance(this).shouldScanShortcuts = true;
                WheelData.getInstance(this).shouldScanIconPacks = true;
                WheelData.getInstance(this).shouldScanContactApps = true;

                // On first fill the scanned list itself is wrapped. Later runs refill the existing
                // synchronized list under its lock, so code that already holds that list sees the
                // new contents.
                if (WheelData.getInstance(this).appList == null) {
                    WheelData.getInstance(this).appList = Collections.synchronizedList(list);
                } else {
                    synchronized (WheelData.getInstance(this).appList) {
                        WheelData.getInstance(this).appList.clear();
                        WheelData.getInstance(this).appList.addAll(list);
                    }
                }

                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
                lbm.sendBroadcast(new Intent("action.update.appList"));


                IconPackManager manager = new IconPackManager(getApplicationContext());
                manager.migrateOldIcons();

            }
        }

        // Runs on every pass, even when the app list was unchanged or could not be read.
        if (WheelData.getInstance(this).iconList == null || WheelData.getInstance(this).iconList.size() == 0) {
            AppPreferences.getInstance(this).putBoolean("reloadIconList", true, true);
        }
    }
}
