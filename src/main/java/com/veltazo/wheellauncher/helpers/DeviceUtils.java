/*
 * Static queries about the device and about access the app has been granted, each answered from
 * the framework at call time with no cached state. Home app detection resolves the HOME intent;
 * isHomeScreen combines that list with recent usage events, so it depends on usage access, which
 * hasUsageStatsPermission checks through app ops. Several methods are plain aliases (getLaunchers,
 * isOffsetDisabled, isNotificationAccessGranted, hasTaskPermission), so callers ask by purpose
 * while sharing one underlying check.
 */
package com.veltazo.wheellauncher.helpers;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Device state and permission lookups.
 */
public class DeviceUtils {

    /**
     * Packages of every activity that answers the HOME intent.
     */
    public static String[] getLauncherPackages(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<String> packages = new ArrayList<>();
        try {
            // MATCH_DEFAULT_ONLY keeps only activities that can act as the default for this
            // intent; a failure leaves whatever was collected so far, often nothing, instead of
            // throwing.
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo info : list) {
                // A package with several home activities is added only once.
                if (info.activityInfo != null && !packages.contains(info.activityInfo.packageName)) {
                    packages.add(info.activityInfo.packageName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packages.toArray(new String[0]);
    }

    public static String[] getLaunchers(Context context) {
        return getLauncherPackages(context);
    }

    /**
     * True when the app most recently brought to the foreground (usage events of the last hour)
     * is a home app. Without usage access there are no events and the answer is false.
     */
    public static boolean isHomeScreen(Context context) {
        if (Build.VERSION.SDK_INT < 22 || !hasUsageStatsPermission(context)) {
            return false;
        }
        String top = null;
        try {
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            // The window is the last hour, 3,600,000 ms; an app brought forward before that is not
            // seen, and with no event in the window the answer is false.
            UsageEvents events = usm.queryEvents(now - 1000 * 60 * 60, now);
            // One Event object is reused; getNextEvent overwrites its fields on every step.
            UsageEvents.Event event = new UsageEvents.Event();
            while (events != null && events.hasNextEvent()) {
                events.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    // Later events overwrite earlier ones, so top ends as the most recent
                    // foreground move in the window.
                    top = event.getPackageName();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (top == null) {
            return false;
        }
        for (String launcher : getLauncherPackages(context)) {
            if (launcher.equals(top)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isTablet(Context context) {
        // Masking keeps only the screen size bits; both the large and the extra-large size classes
        // pass the comparison.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Tablets get no default offset from the screen edge.
     */
    public static boolean isOffsetDisabled(Context context) {
        return isTablet(context);
    }

    /**
     * Badges come from posted notifications, which NotificationService reads from API 26 on.
     */
    public static boolean canShowBadges(Context context) {
        return Build.VERSION.SDK_INT >= 26;
    }

    public static String getUserId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isNotificationListenerEnabled(Context context) {
        // The match is by package name, so any enabled notification listener belonging to this app
        // counts.
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    public static boolean isNotificationAccessGranted(Context context) {
        return isNotificationListenerEnabled(context);
    }

    public static boolean hasUsageStatsPermission(Context context) {
        if (Build.VERSION.SDK_INT < 21) {
            // Usage access as an app op does not exist before API 21, so access is assumed there.
            return true;
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) {
            return false;
        }
        // checkOpNoThrow reports a mode instead of throwing for a mismatched uid or package.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        // Only MODE_ALLOWED counts; MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all give false.
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * The task switcher reads recent apps from usage stats.
     */
    public static boolean hasTaskPermission(Context context) {
        return hasUsageStatsPermission(context);
    }

    public static boolean canDrawOverlays(Context context) {
        // Below API 23 the overlay permission needs no runtime grant, so the answer is true
        // without a check.
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
    }

    /**
     * An intent that starts an app's launcher activity.
     */
    public static boolean isAppIntent(Intent intent) {
        // An implicit launcher intent without a component fails this test, so only intents that
        // name their target activity count.
        return intent != null && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.getComponent() != null;
    }
}
