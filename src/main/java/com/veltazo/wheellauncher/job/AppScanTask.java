/*
 * Runs the app scan as an AsyncTask. doInBackground reaches scanApps through scanInBackground, and
 * the context is held weakly, so a collected context skips the scan. The post-execute and progress
 * callbacks forward to protected methods that subclasses can override. Any exception from the scan
 * is rethrown wrapped in an Error and is not caught anywhere in this class.
 */
package com.veltazo.wheellauncher.job;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veltazo.wheellauncher.AppPreferences;
import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncher.apps.AppEntry;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.icons.IconPackManager;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class AppScanTask extends AsyncTask<Void, Void, Void> {

    /**
     * Weak, so a running scan does not keep the passed context reachable; once it is collected,
     * scanInBackground does nothing.
     */
    private WeakReference<Context> contextRef;

    public AppScanTask(Context context) {
        super();
        contextRef = new WeakReference<>(context);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return scanInBackground(voids);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Void result) {
        onScanFinished(result);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        onScanProgress(values);
    }

    /**
     * Called on the main thread after the scan; here it only runs the AsyncTask default.
     */
    protected void onScanFinished(Void result) {
        super.onPostExecute(result);
    }

    /**
     * Progress hook for subclasses; here it only runs the AsyncTask default.
     */
    protected void onScanProgress(Void... values) {
        super.onProgressUpdate(values);
    }

    protected Void scanInBackground(Void... voids) {
        if (contextRef.get() != null) {
            try {
                scanApps(contextRef.get());
            } catch (Exception e) {
                throw new Error(e);
            }
        }
        return null;
    }

    /**
     * Order-sensitive comparison: the same apps in another order count as different. Null on
     * either side means changed, while two empty lists are equal. Labels are compared with equals,
     * and install and update times by value.
     */
    private static boolean hasAppListChanged(List<AppEntry> newList, List<AppEntry> oldList) {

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

    /**
     * Worked case: with a saved day of 3 and today the 4th, the list is replaced and all four
     * flags are raised even if no app changed.
     */
    private void scanApps(Context context) {
        PackageManager pm = context.getPackageManager();

        List<AppEntry> list = WheelHelper.getLauncherApps(context, pm);

        int day = Calendar.getInstance().get(Calendar.DATE);

        int savedDay = AppPreferences.getInstance(context).getInt("day", 1);

        if (list != null) {

            if (day != savedDay || hasAppListChanged(list, WheelData.getInstance(context).appList)) {

                // app data or the day has changed
                WheelData.getInstance(context).shouldScanLaunchers = true;
                WheelData.getInstance(context).shouldScanShortcuts = true;
                WheelData.getInstance(context).shouldScanIconPacks = true;
                WheelData.getInstance(context).shouldScanContactApps = true;

                // The first fill wraps the scanned list. Later fills clear and refill the shared
                // list under its own lock, so other holders see the update.
                if (WheelData.getInstance(context).appList == null) {
                    WheelData.getInstance(context).appList = Collections.synchronizedList(list);
                } else {
                    synchronized (WheelData.getInstance(context).appList) {
                        WheelData.getInstance(context).appList.clear();
                        WheelData.getInstance(context).appList.addAll(list);
                    }
                }

                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
                lbm.sendBroadcast(new Intent("action.update.appList"));

                IconPackManager manager = new IconPackManager(context.getApplicationContext());
                manager.migrateOldIcons();

            }
        }

        // Checked on every scan, independent of whether the app list changed.
        if (WheelData.getInstance(context).iconList == null || WheelData.getInstance(context).iconList.size() == 0) {
            AppPreferences.getInstance(context).putBoolean("reloadIconList", true, true);
        }
    }
}
