/*
 * Each test resets the app's statics, launches through StartApp and then plays the user's and
 * system's part: touches on the handle window 9998, key events on the wheel window 9999,
 * notification actions, configuration changes and accessibility window changes. After an input,
 * deliver passes every service intent the app started to the same AppService, and the assertions
 * look at the window state that follows. shown treats a window as on screen only when its own
 * visibility field and the view's isShown agree.
 */
package com.veltazo.wheellauncher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.veltazo.wheellauncher.accessibility.WheelAccessibilityTest;
import com.veltazo.wheellauncher.data.WheelData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import wei.mark.standout.ui.Window;

/** The start: launcher icon -> WheelActivity -> AppService -> handle window; the handle opens and closes the wheel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    private Application app;
    /**
     * Set by start and reused by deliver, so every intent reaches the one service built at launch.
     */
    private ServiceController<AppService> controller;

    @Before
    public void setUp() {
        // Must run before anything reads the app's singletons, or state from an earlier test leaks
        // in.
        Fresh.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private AppService start() throws Exception {
        controller = StartApp.launch(app);
        return controller.get();
    }

    private void deliver() {
        // The returned controller is the one passed in, so it is not stored again; start must have
        // run first.
        StartApp.deliverServiceIntents(app, controller);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        // Dispatching from the root view sends the event through the window's own touch handling,
        // as input from the system would.
        view.getRootView().dispatchTouchEvent(e);
        e.recycle();
        // Each event gets a full settle, so a drag of 12 events covers 12 × 480 ms = 5760 ms of
        // looper time.
        StartApp.settle();
    }

    private static void drag(Window window, float dx) {
        View body = window.getChildAt(0);
        touch(body, MotionEvent.ACTION_DOWN, 20, 100);
        // Ten equal steps: with dx = -100 the moves go from x 10 to x -80, which is also where the
        // up lands.
        for (int i = 1; i <= 10; i++) touch(body, MotionEvent.ACTION_MOVE, 20 + dx * i / 10, 100);
        touch(body, MotionEvent.ACTION_UP, 20 + dx, 100);
    }

    private static void layout(Window window) {
        window.measure(View.MeasureSpec.makeMeasureSpec(window.getLayoutParams().width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(window.getLayoutParams().height, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
    }

    @Test
    public void launchShowsHandleOnTheEdgeAndOpensTheSettingsOnce() throws Exception {
        AppService service = start();
        Window handle = service.getWindow(9998);
        assertNotNull(handle);
        assertTrue(handle.isShown());
        int screenWidth = app.getResources().getDisplayMetrics().widthPixels;
        // The handle's right edge lies on the screen's right edge: at xhdpi x + width is 720.
        assertEquals(screenWidth, handle.getLayoutParams().x + handle.getLayoutParams().width);
        assertNull(service.getWindow(9999));
        assertEquals("com.veltazo.wheellauncher.activity.SettingsActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertFalse(WheelData.getInstance(app).closedByUser);
    }

    private Window openWheelByTap(AppService service) {
        Window handle = service.getWindow(9998);
        layout(handle);
        // A tap is a down and an up at the same point with no move between.
        touch(handle.getChildAt(0), MotionEvent.ACTION_DOWN, 20, 100);
        touch(handle.getChildAt(0), MotionEvent.ACTION_UP, 20, 100);
        // Intents the tap made the app start are handed to the service before the wheel window is
        // looked up.
        deliver();
        return service.getWindow(9999);
    }

    @Test
    public void tapOpensTheWheelOnlyWhenTapIsOn() throws Exception {
        AppService service = start();
        // Before tapEnabled is set, a tap opens no wheel.
        assertNull(openWheelByTap(service));
        AppPreferences.getInstance(app).putBoolean("tapEnabled", true, false);
        // Settings are reloaded so the changed preference is read before the next tap.
        WheelHelper.loadAllSettings(app, true);
        Window wheel = openWheelByTap(service);
        assertNotNull(wheel);
        assertEquals(Window.VISIBILITY_VISIBLE, wheel.visibility);
        assertNotEquals(Window.VISIBILITY_VISIBLE, service.getWindow(9998).visibility);
    }

    @Test
    public void dragAwayFromTheEdgeOpensWheelAndBackBringsHandleBack() throws Exception {
        AppService service = start();
        Window handle = service.getWindow(9998);
        layout(handle);
        // A negative dx moves left, away from the right edge, by 40 px more than the handle's
        // minimum width.
        drag(handle, -(handle.getLayoutParams().minWidth + 40));
        deliver();
        Window wheel = service.getWindow(9999);
        assertNotNull(wheel);
        assertEquals(Window.VISIBILITY_VISIBLE, wheel.visibility);
        assertNotEquals(Window.VISIBILITY_VISIBLE, handle.visibility);

        wheel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        wheel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        StartApp.settle();
        deliver();
        // The same wheel object is hidden rather than removed, and the handle comes back.
        assertEquals(Window.VISIBILITY_VISIBLE, service.getWindow(9998).visibility);
        assertNotEquals(Window.VISIBILITY_VISIBLE, wheel.visibility);
    }

    @Test
    public void dragIntoTheEdgeHidesHandle() throws Exception {
        AppService service = start();
        Window handle = service.getWindow(9998);
        layout(handle);
        // A positive dx pushes toward the right edge where the handle sits.
        drag(handle, handle.getLayoutParams().minHeight + 40);
        deliver();
        assertNotEquals(Window.VISIBILITY_VISIBLE, service.getWindow(9998).visibility);
        assertNull(service.getWindow(9999));
    }

    @Test
    public void exitButtonOfTheNotificationStopsTheService() throws Exception {
        AppService service = start();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Notification.Action exit = null;
        for (Notification.Action action : notification.actions) {
            // The exit action is found by its title; if none matches, exit stays null and the next
            // line throws.
            if (app.getString(com.veltazo.wheellauncherfull.R.string.exit).contentEquals(action.title)) exit = action;
        }
        Intent sent = shadowOf(exit.actionIntent).getSavedIntent();
        // The saved intent goes straight to the service as the system would deliver it; start id 2
        // follows the launch's 1.
        controller.withIntent(sent).startCommand(0, 2);
        StartApp.settle();
        assertTrue(shadowOf(service).isStoppedBySelf() || shadowOf(service).isForegroundStopped());
        // The flag is polled for up to 2 s (100 × 20 ms), since it may be written after
        // startCommand returns.
        for (int i = 0; i < 100 && !AppPreferences.getInstance(app).isClosedByUser(); i++) Thread.sleep(20);
        assertTrue(AppPreferences.getInstance(app).isClosedByUser());
        assertNotEquals(Window.VISIBILITY_VISIBLE, service.getWindow(9998) == null ? Window.VISIBILITY_GONE : service.getWindow(9998).visibility);
    }

    @Test
    public void withoutOverlayPermissionTheGrantPageOpensAndNothingStarts() {
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(false);
        Robolectric.buildActivity(WheelActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next.getAction());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void restartWithReminderActionShowsOnlyTheHandle() throws Exception {
        AppPreferences.getInstance(app).setClosedByUser(true, false);
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        // A restart with the reminder action, after the user had closed the app.
        Robolectric.buildActivity(WheelActivity.class, new Intent(app, WheelActivity.class).putExtra("action", "reminder")).setup();
        controller = StartApp.deliverServiceIntents(app, null);
        assertEquals(Window.VISIBILITY_VISIBLE, controller.get().getWindow(9998).visibility);
        assertFalse(AppPreferences.getInstance(app).isClosedByUser());
        // Unlike a plain launch, this path opens no SettingsActivity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static boolean shown(Window window) {
        return window != null && window.visibility == Window.VISIBILITY_VISIBLE && window.isShown();
    }

    @Test
    public void withTheHandleAloneOnScreenARestrictedAppHidesItAndAnotherAppBringsItBack() throws Exception {
        AppService service = start();
        assertTrue(shown(service.getWindow(9998)));
        // Restricted apps saved; the system runs the enabled accessibility service.
        WheelAccessibilityTest.restrict(app, "com.example.bank", "com.example.shop");
        AppPreferences.getInstance(app).putBoolean("reloadRestrictedApps", true, false);
        WheelHelper.loadAllSettings(app, true);
        StartApp.servicesRunning(app, WheelAccessibilityServiceFull.class);
        WheelAccessibilityServiceFull accessibility = WheelAccessibilityTest.connect();
        StartApp.settle();

        String[] fronts = {"com.example.bank", "com.example.mail", "com.example.shop"};
        // Expected handle state per front app: hidden for the first and third, the restricted
        // ones, shown for the second.
        boolean[] handle = {false, true, false};
        for (int i = 0; i < fronts.length; i++) {
            WheelAccessibilityTest.windowOf(accessibility, fronts[i]);
            // Up to 20 rounds of settle and deliver, each at least 480 ms of looper time, for the
            // handle to reach the expected state.
            for (int t = 0; t < 20 && shown(service.getWindow(9998)) != handle[i]; t++) {
                StartApp.settle();
                deliver();
            }
            assertEquals(fronts[i], handle[i], shown(service.getWindow(9998)));
        }
        // With a restricted app last in front the service ends paused.
        assertTrue(service.isPaused());
    }

    @Test
    public void withHideInLandscapeTheHandleLeavesInLandscapeAndComesBackInPortrait() throws Exception {
        AppPreferences.getInstance(app).putBoolean("hideInLandscape", true, false);
        AppService service = start();
        assertTrue(shown(service.getWindow(9998)));
        for (String turn : new String[]{"+land", "+port"}) {
            RuntimeEnvironment.setQualifiers(turn);
            // The system hands the configuration change to the running service.
            service.onConfigurationChanged(app.getResources().getConfiguration());
            deliver();
            StartApp.settle();
            // The handle is expected only in portrait; the qualifier is the failure message.
            assertEquals(turn, turn.equals("+port"), shown(service.getWindow(9998)));
        }
    }
}
