/*
 * Checks the wheel's recent-apps page under Robolectric. Three apps are installed, one item with
 * the recents icon is stored, and usage statistics are recorded for some of them before the user
 * opens the wheel and taps that item. With usage access allowed, the page must list only the used
 * apps, most recent first, and tapping one starts it. With the app-ops mode left at default, the
 * tap must instead start PermissionActivity for the task permission.
 */
package com.veltazo.wheellauncher.pages;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.veltazo.wheellauncher.Fresh;
import com.veltazo.wheellauncher.WheelWindow;
import com.veltazo.wheellauncher.activity.PermissionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TasksPageTest {

    Application app;
    OnWheel user;

    @Before
    public void setUp() {
        Fresh.reset();
        app = RuntimeEnvironment.getApplication();
        user = new OnWheel(app);
        // Zebra is installed but never recorded as used, so it must not appear on the page.
        OnWheel.installApp(app, "org.example.zebra", "Zebra", 1000);
        OnWheel.installApp(app, "org.example.mail", "Mail", 3000);
        OnWheel.installApp(app, "org.example.calc", "Calculator", 2000);
        OnWheel.addItem(app, 8, null, "ic_recents", "");
    }

    /**
     * Records one usage entry for pkg, ending minutesAgo before now, in every interval bucket so a
     * query for any interval finds it. For example, 5 minutes gives a last-used time 300000 ms
     * ago, a 60 s span and 30 s in the foreground.
     */
    private void used(String pkg, long minutesAgo) {
        long at = System.currentTimeMillis() - minutesAgo * 60000L;
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        for (int interval : new int[]{UsageStatsManager.INTERVAL_DAILY, UsageStatsManager.INTERVAL_WEEKLY, UsageStatsManager.INTERVAL_MONTHLY, UsageStatsManager.INTERVAL_YEARLY, UsageStatsManager.INTERVAL_BEST}) {
            shadowOf(usm).addUsageStats(interval, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg)
                    .setFirstTimeStamp(at - 60000).setLastTimeStamp(at).setLastTimeUsed(at).setTotalTimeInForeground(30000).build());
        }
    }

    @Test
    public void switcherListsTheRecentlyUsedAppsLatestFirst() {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Usage access is granted to this app's uid through the app-ops shadow. Mail, used 5
        // minutes ago, must then come before Calculator, used 30 minutes ago.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        used("org.example.calc", 30);
        used("org.example.mail", 5);
        user.start();
        WheelWindow wheel = user.openWheel();
        user.tapFirst();
        assertEquals("tasks", wheel.currentPage);
        assertEquals(Arrays.asList("Mail", "Calculator"), user.shown());
        user.tap("Calculator");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("org.example.calc", started.getComponent().getPackageName());
    }

    @Test
    public void withoutUsageAccessTheWheelAsksForIt() {
        // A new install: the user has not switched usage access on.
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // The mode is MODE_DEFAULT rather than a denial; this alone must make the tap ask for
        // usage access.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        user.start();
        user.openWheel();
        user.tapFirst();
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), asked.getComponent().getClassName());
        assertEquals("TASK_PERMISSION_ONLY", asked.getStringExtra("action"));
    }
}
