/*
 * Runs each background job service directly, one synchronous pass at a time, and checks what that
 * pass leaves behind in broadcasts, WheelData fields, preferences and files. The top-app check is
 * driven by fake usage stats in which each call's package is the one most recently used. The app
 * scan is driven by activities added to the shadow package manager. Shared singletons are reset in
 * setUp. AsyncTasks run inline so that work started by a scan finishes before the assertions run.
 */
package com.veltazo.wheellauncher.job;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veltazo.wheellauncher.AppPreferences;
import com.veltazo.wheellauncher.Fresh;
import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncher.adapters.PackageJson;
import com.veltazo.wheellauncher.apps.AppEntry;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.wrapper.WrapperInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The job services each do their work when started. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private Application app;

    @Before
    public void setUp() {
        Fresh.reset();
        app = RuntimeEnvironment.getApplication();
        // The icon tasks a scan starts run at once, inside the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }


    /** The app last used, as usage stats report it, then one run of the job. */
    private void topAppIs(String pkg, long lastUsed) {
        // Every stat spans the last five seconds, and lastUsed is added to the last-used time so a
        // later call with a larger value makes its package the newest.
        long now = System.currentTimeMillis();
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg)
                        .setFirstTimeStamp(now - 5000).setLastTimeStamp(now).setLastTimeUsed(now - 5000 + lastUsed).build());
        // Calls onHandleWork directly on a created service, so one check runs without job
        // scheduling.
        Robolectric.buildService(TopAppJobService.class).create().get().onHandleWork(new Intent());
    }

    @Test
    public void topAppHidesTheHandleOverARestrictedAppOnceAndShowsItAfter() throws Exception {
        // appHidden is static and outlives a single test, so it is reset to make the first
        // restricted app trigger a hide.
        ReflectionHelpers.setStaticField(TopAppJobService.class, "appHidden", false);
        // The restricted list is read from this file in the app's files directory.
        try (OutputStream out = new FileOutputStream(new File(app.getFilesDir(), "restricted_apps2.json"))) {
            PackageJson.writePackages(out, Arrays.asList("com.example.bank"));
        }
        ShadowSettings.setCanDrawOverlays(true);

        // HideShowBroadcasts.sent is read here as the actions sent since the previous check, which
        // is why repeated calls expect an empty list.
        topAppIs("com.example.bank", 1);
        assertEquals(Arrays.asList("APP_HIDE"), com.veltazo.wheellauncher.HideShowBroadcasts.sent(app));
        topAppIs("com.example.bank", 2);                 // still on top: no second APP_HIDE
        assertEquals(new ArrayList<String>(), com.veltazo.wheellauncher.HideShowBroadcasts.sent(app));
        // The system UI package is neither restricted nor unrestricted here: the hidden state
        // carries over unchanged.
        topAppIs("com.android.systemui", 3);             // the shade keeps the state
        assertEquals(new ArrayList<String>(), com.veltazo.wheellauncher.HideShowBroadcasts.sent(app));
        topAppIs("com.example.mail", 4);
        assertEquals(Arrays.asList("APP_SHOW"), com.veltazo.wheellauncher.HideShowBroadcasts.sent(app));
        topAppIs("com.example.mail", 5);
        assertEquals(new ArrayList<String>(), com.veltazo.wheellauncher.HideShowBroadcasts.sent(app));

        ShadowSettings.setCanDrawOverlays(false);        // no overlay permission: nothing to hide
        // Without overlay permission a restricted app on top sends no broadcast.
        topAppIs("com.example.bank", 6);
        assertEquals(new ArrayList<String>(), com.veltazo.wheellauncher.HideShowBroadcasts.sent(app));
    }

    @Test
    public void appScanFillsTheAppListAndTellsItsListenersOnlyWhenAppsOrTheDayChanged() throws Exception {
        install("com.example.chat");
        final int[] updates = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates[0]++;
            }
        }, new IntentFilter("action.update.appList"));
        // Storing today's date marks the day as already handled, so only app changes can cause an
        // update broadcast.
        AppPreferences.getInstance(app).putInt("day", Calendar.getInstance().get(Calendar.DATE));

        AppScanJobService job = Robolectric.buildService(AppScanJobService.class).create().get();
        job.onHandleWork(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        List<String> packages = new ArrayList<>();
        for (AppEntry e : WheelData.getInstance(app).appList) packages.add(e.packageName);
        assertTrue(packages.contains("com.example.chat"));
        assertTrue(WheelData.getInstance(app).shouldScanIconPacks);
        // The first scan fills an empty list, sets the icon-pack rescan flag and sends one update.
        assertEquals(1, updates[0]);

        job.onHandleWork(new Intent());                  // nothing changed
        shadowOf(Looper.getMainLooper()).idle();
        // An identical second scan sends nothing.
        assertEquals(1, updates[0]);

        install("com.example.mail");
        job.onHandleWork(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, updates[0]);
        // One new launcher activity adds exactly one entry to the list.
        assertEquals(packages.size() + 1, WheelData.getInstance(app).appList.size());
    }

    private void install(String pkg) throws Exception {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // Only an activity with a launcher filter is added, with no PackageInfo, and the scan
        // still lists it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    @Test
    public void buildIconsRedrawsAChangedFolderIcon() {
        WrapperInfo folder = new WrapperInfo();
        folder.setItemId(7);
        folder.setType(7);
        folder.setIconName("ic_folder_bg");
        WrapperInfo child = new WrapperInfo();
        child.setItemId(8);
        child.setType(13);
        child.setIconName("ic_home_button");
        child.setParentID(7);
        folder.getChildren().add(child);
        // The child sits both in the folder's children and in the flat list, as the job is given
        // it.
        WheelData.getInstance(app).wrapperList = new ArrayList<>(Arrays.asList(folder, child));

        Robolectric.buildService(BuildIconsJobService.class).create().get().onHandleWork(new Intent());

        assertTrue(new File(app.getFilesDir(), ".folder/7.png").isFile());
        // After the folder picture is written, its changed mark is cleared.
        assertFalse(folder.isChanged());
    }

    @Test
    public void changePreferenceWithShowBadgesFalseTurnsBadgesOff() {
        assertTrue(WheelData.getInstance(app).showBadges);
        ChangePreferenceIntentService service = Robolectric.buildService(ChangePreferenceIntentService.class).create().get();

        service.onHandleIntent(new Intent(app, ChangePreferenceIntentService.class)
                .putExtra("class", "boolean").putExtra("name", "showBadges").putExtra("value", false));

        assertFalse(AppPreferences.getInstance(app).getBoolean("showBadges", true));
        assertFalse(WheelData.getInstance(app).showBadges);
        // Reloading every setting from storage keeps false, so the change was persisted and not
        // only set in memory.
        WheelHelper.loadAllSettings(app, true);
        assertFalse(WheelData.getInstance(app).showBadges);

        service.onHandleIntent(new Intent().putExtra("class", "int").putExtra("name", "itemCount").putExtra("value", 7));
        assertEquals(7, WheelData.getInstance(app).itemCount);
        // Setting the item count also recomputes the angle: 7 items give 25.
        assertEquals(25f, WheelData.getInstance(app).angle, 0.001f);
        service.onHandleIntent(new Intent().putExtra("class", "long").putExtra("name", "itemCount").putExtra("value", 9L));
        // The value class must match the stored type; a long for an int preference leaves the
        // stored 7 unchanged.
        assertEquals(7, AppPreferences.getInstance(app).getInt("itemCount", 5));
    }
}
