/*
 * Robolectric tests for PermissionActivity, chosen by its "action" extra. Special-access actions
 * open a settings page for a result and start OverlayService, whose overlay view shows a guide
 * text and stops the service on a touch or a key. When the activity comes back, it broadcasts
 * SET_ADD_ITEM if access is now granted, and the tests read the grant from the system state, not
 * from the result code. Runtime permissions (contacts, storage, call) are requested directly, and
 * call may first show a rationale dialog. Helpers drive the activity to resumed, run the recorded
 * service intent and read the window manager's views and the recorded broadcasts.
 */
package com.veltazo.wheellauncher.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.veltazo.wheellauncher.Fresh;
import com.veltazo.wheellauncher.NotificationService;
import com.veltazo.wheellauncher.OverlayService;
import com.veltazo.wheellauncherfull.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** PermissionActivity asks for access, shows the guide overlay and reports back to AppService. */
@RunWith(RobolectricTestRunner.class)
public class PermissionGuideTest {

    private Application app;

    @Before
    public void setUp() {
        Fresh.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Drives the lifecycle through create, start and resume only, so the activity has already sent
     * its settings request by the time the test reads it.
     */
    private ActivityController<PermissionActivity> start(String action) {
        Intent intent = new Intent(app, PermissionActivity.class).putExtra("action", action);
        return Robolectric.buildActivity(PermissionActivity.class, intent).create().start().resume();
    }

    /** Runs the guide service with the intent PermissionActivity started it with. */
    private ServiceController<OverlayService> guide(Intent started) {
        // Robolectric records started services without running them. The test checks that the
        // recorded intent targets OverlayService, then builds the service and delivers one start
        // command with flags 0 and start id 1.
        assertEquals(OverlayService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(OverlayService.class, started).create().startCommand(0, 1);
    }

    private static View shownView(ServiceController<OverlayService> guide) {
        WindowManager wm = (WindowManager) guide.get().getSystemService(Context.WINDOW_SERVICE);
        // The shadow window manager keeps the views added to it. The last one is the newest
        // overlay, and an empty list gives null, which is how a removed guide is detected.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    private Intent lastBroadcast(String action) {
        Intent found = null;
        // Keeps the last match, so the most recent broadcast with the action wins; null if none
        // was sent.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) found = i;
        }
        return found;
    }

    @Test
    public void notificationOpensListenerSettingsAndTheGuideWhichATouchCloses() {
        ActivityController<PermissionActivity> c = start("NOTIFICATION");
        ShadowActivity.IntentForResult settings = shadowOf(c.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, settings.intent.getAction());

        ServiceController<OverlayService> guide = guide(shadowOf(app).getNextStartedService());
        View tip = shownView(guide);
        assertNotNull(tip);
        assertEquals(app.getString(R.string.guide_notifications),
                ((TextView) tip.findViewById(R.id.textView)).getText().toString());

        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 10) is enough to close the guide; the service stops itself,
        // and destroying it removes the overlay view.
        tip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(shadowOf(guide.get()).isStoppedBySelf());
        guide.destroy();
        assertNull(shownView(guide));

        // Leaving for the settings page sends no PAUSED; coming back with access granted adds
        // the music item (12) and closes the activity.
        c.pause();
        assertNull(lastBroadcast("settings.action.PAUSED"));
        // Grants notification access the way the system records it, by listing
        // NotificationService's flattened component in enabled_notification_listeners before the
        // result comes back.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationService.class).flattenToString());
        shadowOf(c.get()).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Intent add = lastBroadcast("settings.action.SET_ADD_ITEM");
        // The added item is type 12, and the broadcast names this app's package.
        assertEquals(12, add.getIntExtra("addItem", -1));
        assertEquals(app.getPackageName(), add.getStringExtra("package"));
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void eachSettingsPageGetsItsGuideAndAKeyClosesIt() {
        // Each row holds the action extra, the settings action that must be opened, and the
        // resource name of the guide string, which is resolved with getIdentifier.
        String[][] cases = {
                {"TASK", Settings.ACTION_USAGE_ACCESS_SETTINGS, "guide_usage"},
                {"ACCESSIBILITY", "android.settings.ACCESSIBILITY_SETTINGS", "guide_accessibility"},
                {"VOLUME", Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, "guide_volume"},
        };
        for (String[] k : cases) {
            ActivityController<PermissionActivity> c = start(k[0]);
            // The case name is the assertion message, so a failure shows which action broke.
            assertEquals(k[0], k[1], shadowOf(c.get()).getNextStartedActivityForResult().intent.getAction());
            ServiceController<OverlayService> guide = guide(shadowOf(app).getNextStartedService());
            View tip = shownView(guide);
            int text = app.getResources().getIdentifier(k[2], "string", app.getPackageName());
            assertEquals(app.getString(text), ((TextView) tip.findViewById(R.id.textView)).getText().toString());
            // A BACK key-down closes the guide just as a touch does.
            tip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(k[0], shadowOf(guide.get()).isStoppedBySelf());
            guide.destroy();
        }
        // Write settings opens this app's own page and shows no guide.
        ActivityController<PermissionActivity> c = start("ROTATION");
        Intent page = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.getAction());
        // The write-settings page is opened for this app's own package through a "package:" data
        // Uri.
        assertEquals("package:" + app.getPackageName(), page.getDataString());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void usageAccessAddsTheRecentsItemOnlyWhenGrantedAndTheOnlyFormNever() {
        // Usage access is set before each start. Over the three rounds this shows that
        // TASK_PERMISSION_ONLY adds nothing even when granted, and TASK adds nothing while the
        // mode is ignored. TASK adds item 8 once the mode is allowed, even with RESULT_CANCELED,
        // so the app-op mode decides and the result code does not.
        usageAccess(AppOpsManager.MODE_ALLOWED);
        ActivityController<PermissionActivity> c = start("TASK_PERMISSION_ONLY");
        Intent page = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        shadowOf(c.get()).receiveResult(page, Activity.RESULT_OK, null);
        assertTrue(c.get().isFinishing());
        assertNull(lastBroadcast("settings.action.SET_ADD_ITEM"));

        usageAccess(AppOpsManager.MODE_IGNORED);
        c = start("TASK");
        page = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        shadowOf(c.get()).receiveResult(page, Activity.RESULT_OK, null);
        assertTrue(c.get().isFinishing());
        assertNull(lastBroadcast("settings.action.SET_ADD_ITEM"));

        usageAccess(AppOpsManager.MODE_ALLOWED);
        c = start("TASK");
        page = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        shadowOf(c.get()).receiveResult(page, Activity.RESULT_CANCELED, null);
        assertEquals(8, lastBroadcast("settings.action.SET_ADD_ITEM").getIntExtra("addItem", -1));
    }

    /**
     * Sets the GET_USAGE_STATS app-op mode for this uid and package in the shadow AppOpsManager.
     */
    private void usageAccess(int mode) {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    private static List<String> startedActivities(Activity a) {
        List<String> names = new ArrayList<>();
        // Drains the activity's queue of started activities, recording the class name for explicit
        // intents and the action for implicit ones.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            names.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
        }
        return names;
    }

    @Test
    public void contactsGoToTheContactListAndOtherPermissionsTellAppServiceAtOnce() {
        // pos 3 and resumeID 42 must be passed on unchanged to ContactListActivity.
        Intent intent = new Intent(app, PermissionActivity.class).putExtra("action", "CONTACT")
                .putExtra("pos", 3).putExtra("resumeID", 42L);
        PermissionActivity a = Robolectric.buildActivity(PermissionActivity.class, intent).create().get();
        // create() alone already requests READ_CONTACTS, with no dialog in between.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, asked.requestedPermissions);
        // Delivers the grant by calling the callback directly, since Robolectric shows no
        // permission dialog.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent list = shadowOf(a).getNextStartedActivity();
        assertEquals(ContactListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(3, list.getIntExtra("pos", -1));
        assertEquals(42L, list.getLongExtra("resumeID", -1));
        // A granted contact request leads to the contact list, so ZERO_DELAY is not sent.
        assertNull(lastBroadcast("settings.action.ZERO_DELAY"));
        assertTrue(a.isFinishing());

        // For each of these actions a denial sends ZERO_DELAY and finishes without opening the
        // contact list. Broadcasts are cleared after each round so the next round's check sees
        // only its own.
        for (String action : new String[]{"CONTACT_PERMISSION_ONLY", "STORAGE", Intent.ACTION_CALL}) {
            a = Robolectric.buildActivity(PermissionActivity.class,
                    new Intent(app, PermissionActivity.class).putExtra("action", action)).create().get();
            asked = shadowOf(a).getLastRequestedPermission();
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED});
            assertFalse(action, startedActivities(a).contains(ContactListActivity.class.getName()));
            assertNotNull(action, lastBroadcast("settings.action.ZERO_DELAY"));
            assertTrue(action, a.isFinishing());
            shadowOf(app).clearBroadcastIntents();
        }
    }

    @Test
    public void callIsAskedAtOnceAndExplainedFirstOnlyWhenARationaleIsDue() {
        PermissionActivity a = start(Intent.ACTION_CALL).get();
        // With no rationale due, CALL_PHONE is requested at once with request code 123 and no
        // dialog appears.
        assertEquals(123, shadowOf(a).getLastRequestedPermission().requestCode);
        assertNull(ShadowDialog.getLatestDialog());

        // Once a rationale is due, the dialog comes first and nothing is requested yet. Its
        // positive button requests the permission and its negative button finishes the activity.
        // The looper is idled so work the click posts runs before the check.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            a = start(Intent.ACTION_CALL).get();
            assertNull(shadowOf(a).getLastRequestedPermission());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(button == AlertDialog.BUTTON_POSITIVE, shadowOf(a).getLastRequestedPermission() != null);
            assertEquals(button == AlertDialog.BUTTON_NEGATIVE, a.isFinishing());
        }
    }
}
