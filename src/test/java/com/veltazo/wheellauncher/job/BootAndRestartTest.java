package com.veltazo.wheellauncher.job;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;

import com.veltazo.wheellauncher.AppPreferences;
import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.BootReceiver;
import com.veltazo.wheellauncher.Fresh;
import com.veltazo.wheellauncher.NotificationService;
import com.veltazo.wheellauncher.RestartService;
import com.veltazo.wheellauncher.RestarterBroadcastReceiver;
import com.veltazo.wheellauncher.StartApp;
import com.veltazo.wheellauncher.WheelActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The handle comes back after a boot, an update or a kill, unless the user closed it. */
@RunWith(RobolectricTestRunner.class)
public class BootAndRestartTest {

    private Application app;

    @Before
    public void setUp() {
        Fresh.reset();
        app = RuntimeEnvironment.getApplication();
        // Preference writes the receivers queue (justBooted) run at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // JobIntentService keeps each service's enqueuer, with the JobScheduler of the first
        // application that enqueued it, in a static map.
        ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
    }

    /**
     * Delivers a broadcast as the system does (manifest receivers get a new instance, runtime ones
     * get sendBroadcast) and waits for the worker threads the receivers start.
     */
    private void deliver(BroadcastReceiver manifestReceiver, String action) throws InterruptedException {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        if (manifestReceiver != null) {
            manifestReceiver.onReceive(app, new Intent(action));
        } else {
            app.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(5000);
        }
    }

    private void boot(String action) throws InterruptedException {
        deliver(new BootReceiver(), action);
    }

    private void restartBroadcast() throws InterruptedException {
        deliver(new RestarterBroadcastReceiver(), "wheellauncher.action.RestartService");
    }

    private boolean startQueued() {
        JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = js.getPendingJob(1002);
        if (job == null) return false;
        assertEquals(StartWheelJobService.class.getName(), job.getService().getClassName());
        return true;
    }

    private Intent nextStartedWheelActivity() {
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null) return null;
        assertEquals(WheelActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("reminder", started.getStringExtra("action"));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return started;
    }

    @Test
    public void bootWithBootStartOnQueuesTheStartWhichOpensWheelActivity() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("bootStart", true).commit();
        boot(Intent.ACTION_BOOT_COMPLETED);

        assertTrue(AppPreferences.getInstance(app).isJustBooted());
        assertTrue(startQueued());

        StartWheelJobService job = Robolectric.buildService(StartWheelJobService.class).create().get();
        job.onHandleWork(new Intent(app, StartWheelJobService.class));
        assertNotNull(nextStartedWheelActivity());
    }

    @Test
    public void bootRespectsBootStartClosedByUserAndARunningServiceButAnUpdateIgnoresBootStart() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("bootStart", false).commit();
        boot(Intent.ACTION_BOOT_COMPLETED);
        assertFalse(startQueued());
        assertTrue(AppPreferences.getInstance(app).isJustBooted());

        boot(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertTrue(startQueued());

        ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancelAll();
        StartApp.servicesRunning(app, AppService.class);
        boot(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertFalse(startQueued());

        StartApp.servicesRunning(app);
        AppPreferences.getInstance(app).putBoolean("closedByUser", true);
        boot(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertFalse(startQueued());
    }

    @Test
    public void restartBroadcastRelaunchesUnlessClosedByUserOrRunning() throws Exception {
        restartBroadcast();
        assertNotNull(nextStartedWheelActivity());

        StartApp.servicesRunning(app, AppService.class);
        restartBroadcast();
        assertNull(nextStartedWheelActivity());

        StartApp.servicesRunning(app);
        AppPreferences.getInstance(app).putBoolean("closedByUser", true);
        restartBroadcast();
        assertNull(nextStartedWheelActivity());
    }

    @Test
    public void restartServiceRelaunchesOnScreenOnExceptRightAfterBootOrWhenClosed() throws Exception {
        // WheelActivity, which every start goes through, starts the watcher.
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(WheelActivity.class,
                new Intent(app, WheelActivity.class).putExtra("action", "reminder")).create();
        Intent watcher = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (RestartService.class.getName().equals(i.getComponent().getClassName())) watcher = i;
        }
        assertNotNull(watcher);
        Robolectric.buildService(RestartService.class, watcher).create().startCommand(0, 1).destroy();
        // The system creates the watcher again after destroying it: one relaunch, not one per instance.
        Robolectric.buildService(RestartService.class, watcher).create().startCommand(0, 1);

        deliver(null, Intent.ACTION_SCREEN_ON);
        assertNotNull(nextStartedWheelActivity());
        assertNull(nextStartedWheelActivity());

        AppPreferences.getInstance(app).setJustBooted(true);
        deliver(null, Intent.ACTION_SCREEN_ON);
        assertNull(nextStartedWheelActivity());

        AppPreferences.getInstance(app).setJustBooted(false);
        AppPreferences.getInstance(app).putBoolean("closedByUser", true);
        deliver(null, Intent.ACTION_SCREEN_ON);
        assertNull(nextStartedWheelActivity());
    }

    @Test
    public void notificationListenerRelaunchesOnScreenChangesWhenBootStartIsOn() throws Exception {
        Robolectric.buildService(NotificationService.class).create();

        deliver(null, Intent.ACTION_SCREEN_OFF);
        assertNotNull(nextStartedWheelActivity());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("bootStart", false).commit();
        deliver(null, Intent.ACTION_SCREEN_ON);
        assertNull(nextStartedWheelActivity());
    }
}
