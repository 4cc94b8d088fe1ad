/*
 * Drives the full accessibility service the way the system would. setUp writes the
 * restricted-package list to the file in the app's files directory, then creates and connects the
 * service, so every test starts after the connection broadcast has gone out. Local BLACKLIST and
 * NO_BLACKLIST broadcasts switch the hide mode, and synthetic window events then decide whether
 * APP_HIDE or APP_SHOW is sent. The public static helpers let other tests build the same
 * restricted list, connection and window changes.
 */
package com.veltazo.wheellauncher.accessibility;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veltazo.wheellauncher.Fresh;
import com.veltazo.wheellauncher.WheelAccessibilityServiceFull;
import com.veltazo.wheellauncher.adapters.PackageJson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The accessibility service hides the handle over restricted apps and runs global actions. */
@RunWith(RobolectricTestRunner.class)
public class WheelAccessibilityTest {

    private Application app;
    private WheelAccessibilityServiceFull service;

    @Before
    public void setUp() throws Exception {
        // Called before the file is written and the service connected, so both of those steps
        // happen on top of the reset state.
        Fresh.reset();
        app = RuntimeEnvironment.getApplication();
        // Both packages matter: the bank is hidden in blacklist mode, while the home package is
        // listed only to show that a home app is still shown despite the list.
        restrict(app, "com.example.bank", "com.example.home");
        // Connecting here means the ACCESSIBILITY_CONNECTED broadcast is already recorded at index
        // 0 when a test starts.
        service = connect();
    }

    /** The restricted apps as RestrictedAppsActivity saves them. */
    public static void restrict(Application app, String... packages) throws Exception {
        // Try-with-resources closes the stream before returning, so the whole list is on disk
        // before any service is connected.
        try (OutputStream out = new FileOutputStream(new File(app.getFilesDir(), "restricted_apps2.json"))) {
            PackageJson.writePackages(out, Arrays.asList(packages));
        }
    }

    /** The system binds the enabled service. */
    public static WheelAccessibilityServiceFull connect() {
        // create() runs onCreate; onServiceConnected is protected, so it is called by reflection
        // in place of the system's bind.
        WheelAccessibilityServiceFull service = Robolectric.buildService(WheelAccessibilityServiceFull.class).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        return service;
    }

    /** An app's window comes to the front. */
    public static void windowOf(WheelAccessibilityServiceFull service, String pkg) {
        // The event carries only its type and package name and goes straight to
        // onAccessibilityEvent, with no real window behind it.
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        service.onAccessibilityEvent(e);
    }

    private void windowOf(String pkg) {
        windowOf(service, pkg);
    }


    /**
     * LocalBroadcastManager delivers on the main looper, so the looper is idled here; otherwise
     * the mode change would not have reached the service before the next window event.
     */
    private void local(String action) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void inBlacklistModeARestrictedAppHidesTheHandleAndAnotherShowsIt() {
        Intent connected = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("settings.action.ACCESSIBILITY_CONNECTED", connected.getAction());
        assertEquals(app.getPackageName(), connected.getStringExtra("package"));

        // AppService answers the connection with BLACKLIST when restricted apps are set.
        local("wheelLauncher.BLACKLIST");
        // com.example.bank is on the list and gives APP_HIDE; com.example.mail is not and gives
        // APP_SHOW, in that order.
        windowOf("com.example.bank");
        windowOf("com.example.mail");
        assertEquals(Arrays.asList("APP_HIDE", "APP_SHOW"), com.veltazo.wheellauncher.HideShowBroadcasts.sent(app));
    }

    @Test
    public void withoutBlacklistModeNothingIsSentAndHomeAppsAreNeverRestricted() throws Exception {
        ComponentName home = new ComponentName("com.example.home", "com.example.home.Home");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // An activity with a MAIN filter in the HOME and DEFAULT categories makes com.example.home
        // resolve as a home app, even though setUp also put it on the restricted list.
        pm.addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(home, filter);

        // No BLACKLIST broadcast has arrived yet, so even a restricted package sends nothing.
        windowOf("com.example.bank");
        assertEquals(new ArrayList<String>(), com.veltazo.wheellauncher.HideShowBroadcasts.sent(app));

        local("wheelLauncher.BLACKLIST");
        // In blacklist mode the home app, though listed, is shown rather than hidden.
        windowOf("com.example.home");
        assertEquals(Arrays.asList("APP_SHOW"), com.veltazo.wheellauncher.HideShowBroadcasts.sent(app));

        local("wheelLauncher.BLACKLIST");
        // NO_BLACKLIST right after BLACKLIST turns the mode back off, so the restricted bank again
        // sends nothing.
        local("wheelLauncher.NO_BLACKLIST");
        windowOf("com.example.bank");
        assertEquals(new ArrayList<String>(), com.veltazo.wheellauncher.HideShowBroadcasts.sent(app));
    }

    @Test
    public void refreshingTheServiceInfoKeepsTheBlacklistEvents() {
        // The two other service variants are created and connected the same way as the full
        // service from setUp.
        AccessibilityService other = Robolectric.buildService(com.veltazo.wheellauncher.WheelAccessibilityService.class).create().get();
        AccessibilityService backup = Robolectric.buildService(com.veltazo.wheellauncher.WheelAccessibilityBackupService.class).create().get();
        ReflectionHelpers.callInstanceMethod(other, "onServiceConnected");
        ReflectionHelpers.callInstanceMethod(backup, "onServiceConnected");
        local("wheelLauncher.BLACKLIST");
        // The static refresh runs after BLACKLIST, so the info it sets must still carry the
        // blacklist event types.
        com.veltazo.wheellauncher.WheelAccessibilityService.refreshServiceInfo();
        com.veltazo.wheellauncher.WheelAccessibilityBackupService.refreshServiceInfo();
        for (AccessibilityService s : Arrays.asList(other, backup)) {
            // mInfo is the service's private info field, read by reflection.
            AccessibilityServiceInfo info = ReflectionHelpers.getField(s, "mInfo");
            // The mask must be exactly window-state changes plus view clicks, no more and no
            // fewer.
            assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED | AccessibilityEvent.TYPE_VIEW_CLICKED, info.eventTypes);
        }
    }

    @Test
    public void globalActionsRunWhileConnected() {
        // performGlobal is static and acts through the connected instance; Robolectric's shadow
        // records each action in call order.
        assertTrue(WheelAccessibilityServiceFull.performGlobal(AccessibilityService.GLOBAL_ACTION_HOME));
        assertTrue(WheelAccessibilityServiceFull.performGlobal(AccessibilityService.GLOBAL_ACTION_RECENTS));
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_HOME, AccessibilityService.GLOBAL_ACTION_RECENTS),
                shadowOf(service).getGlobalActionsPerformed());

        // After onUnbind the same static call returns false.
        service.onUnbind(new Intent());
        assertFalse(WheelAccessibilityServiceFull.performGlobal(AccessibilityService.GLOBAL_ACTION_BACK));
    }
}
