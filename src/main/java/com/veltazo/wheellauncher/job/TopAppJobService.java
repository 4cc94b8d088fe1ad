/*
 * Checks which app was used most recently. It broadcasts APP_HIDE when that app is in WheelData's
 * restricted list, and APP_SHOW when an unrestricted app is in front after a hide. The static
 * appHidden flag carries the hidden state across work items, while hideSent and showSent allow
 * each instance only one broadcast of each kind. Launchers never count as restricted, and their
 * list is rebuilt when empty or when the app scan has set shouldScanLaunchers. Without overlay
 * permission the service stops itself.
 */
package com.veltazo.wheellauncher.job;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.helpers.DeviceUtils;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TopAppJobService extends JobIntentService {

    /**
     * Static, so the hidden state survives between service instances in the same process.
     */
    private static boolean appHidden = false;
    /**
     * Per instance, so each new instance can broadcast again.
     */
    private boolean hideSent = false;
    private boolean showSent = false;

    @Override
    public boolean onStopCurrentWork() {
        return super.onStopCurrentWork();
    }

    /**
     * Queries usage stats for the last 10 seconds (1000 * 10 ms) and returns the package with the
     * latest last-used time, or "" when there are no stats. Entries with equal timestamps
     * overwrite each other in the map, so the one iterated last wins.
     */
    private String getTopAppPackage() {
        String currentApp = "";
        UsageStatsManager usm = (UsageStatsManager) this.getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();
        List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, time - 1000 * 10, time);
        if (stats != null) {
            SortedMap<Long, UsageStats> mySortedMap = new TreeMap<>();
            for (UsageStats usageStats : stats) {
                mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
            }
            if (!mySortedMap.isEmpty()) {
                currentApp = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
            }
        }
        return currentApp;
    }

    private void sendHideBroadcast() {
        if (!hideSent) {
            hideSent = true;
            appHidden = true;
            Intent i = new Intent();
            i.setAction("APP_HIDE");
            i.putExtra("package", getPackageName());
            sendBroadcast(i);
        }
    }

    /**
     * Rescans launchers when the list is missing or empty or when a rescan was flagged, clearing
     * the flag. A launcher match returns false before the restricted list is consulted, so a
     * package in both lists counts as unrestricted.
     */
    private boolean isRestrictedApp(String currentApp) {
        if (WheelData.getInstance(TopAppJobService.this).launchers == null
                || WheelData.getInstance(TopAppJobService.this).launchers.length == 0
                || WheelData.getInstance(TopAppJobService.this).shouldScanLaunchers) {
            WheelData.getInstance(TopAppJobService.this).shouldScanLaunchers = false;
            WheelData.getInstance(TopAppJobService.this).launchers = DeviceUtils.getLauncherPackages(TopAppJobService.this);
        }
        if (WheelData.getInstance(TopAppJobService.this).launchers != null) {
            if (WheelData.getInstance(TopAppJobService.this).launchers != null) {
                for (int i = 0; i < WheelData.getInstance(TopAppJobService.this).launchers.length; i++) {
                    if (WheelData.getInstance(TopAppJobService.this).launchers[i].equals(currentApp)) {
                        return false;
                    }
                }
            }
        }
        if (WheelData.getInstance(TopAppJobService.this).restrictedApps != null) {
            for (String app : WheelData.getInstance(TopAppJobService.this).restrictedApps) {
                if (currentApp.equals(app)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void sendShowBroadcast() {
        if (!showSent) {
            showSent = true;
            appHidden = false;
            Intent i = new Intent();
            i.setAction("APP_SHOW");
            i.putExtra("package", getPackageName());
            sendBroadcast(i);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        String currentApp = getTopAppPackage();
        boolean canDraw = DeviceUtils.canDrawOverlays(TopAppJobService.this);

        // An empty result, system UI, Settings and a fixed set of package names are skipped, which
        // leaves the hidden state as it is.
        if (!currentApp.equals("")
                && !currentApp.equals("com.android.systemui")
                && !currentApp.equals("com.android.settings")
                && !currentApp.equals("com.mobiroo.n.c2inc.wheellauncherfull")
                && !currentApp.equals("com.veltazo.wheellauncherfull")
                && !currentApp.equals("com.veltazo.wheellauncher")) {

            if (!canDraw) {
                stopSelf();
            } else {
                boolean restricted = isRestrictedApp(currentApp);
                // Only a change of state sends a broadcast: a restricted app while shown hides, an
                // unrestricted app while hidden shows, and nothing is sent otherwise.
                if (restricted && !appHidden) {
                    sendHideBroadcast();
                } else if (!restricted && appHidden) {
                    sendShowBroadcast();
                }
            }
        }
    }
}
