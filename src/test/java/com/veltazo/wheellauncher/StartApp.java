/*
 * launch does what the home screen does, then deliverServiceIntents drains the started-service
 * queue into a single AppService controller, calling settle after each command so the work it
 * posts runs. Callers keep the returned controller and pass it back later, so later intents reach
 * the same service instead of creating a second one. windows, describe and collect read what the
 * window manager holds for the printout, and servicesRunning fakes ActivityManager's list of
 * running services.
 */
package com.veltazo.wheellauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app under Robolectric the way a user does, and does the host's part only: the user has
 * granted the overlay permission, the launcher's launch intent starts the activity, the system hands
 * each started service intent to the service. Prints the windows on screen and saves a screenshot to
 * target/start-screen.png. Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /** The system's part: hands every intent the app started for a service to that service. */
    static ServiceController<AppService> deliverServiceIntents(Application app, ServiceController<AppService> service) {
        Intent next;
        // At most 20 intents are taken per call, so a service that keeps restarting itself cannot
        // loop forever; each intent taken is removed from the queue.
        for (int i = 0; i < 20 && (next = shadowOf(app).getNextStartedService()) != null; i++) {
            // Running with -Dstart.trace=true prints every intent taken.
            if (Boolean.getBoolean("start.trace")) System.out.println("service intent: " + next);
            // Intents for other services are taken and dropped; each must be explicit, as a null
            // getComponent() would throw here.
            if (!AppService.class.getName().equals(next.getComponent().getClassName())) continue;
            // Only the first AppService intent builds and creates the service; later ones reuse
            // it.
            if (service == null) service = Robolectric.buildService(AppService.class, next).create();
            // Every command uses flags 0 and start id 1.
            service.withIntent(next).startCommand(0, 1);
            settle();
        }
        return service;
    }

    /**
     * Lets the main looper and the app's background threads run for a while of clock time. The
     * wheel window holds a text that ticks on every frame while it is attached, so the frames are
     * only drawn as the clock moves on, never all at once.
     */
    static void settle() {
        // Eight rounds of 60 ms move the looper clock 480 ms per call, and the 10 ms real sleeps
        // give background threads time to post back.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(60));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The launcher's part: the activity the manifest names for MAIN/LAUNCHER, started as a tap on its icon. */
    static ServiceController<AppService> launch(Application app) throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.SYSTEM_ALERT_WINDOW);
        // Both the granted permission and Settings.canDrawOverlays are faked; with canDrawOverlays
        // false the activity opens the grant page instead of starting anything.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        // The first match is used; with no launcher activity in the manifest get(0) throws.
        ComponentName name = new ComponentName(app.getPackageName(), found.get(0).activityInfo.name);
        Intent start = new Intent(main).setComponent(name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name.getClassName());
        // setup takes the activity through create, start, resume and visible, as a tap on the icon
        // would.
        Robolectric.buildActivity(cls, start).setup();
        return deliverServiceIntents(app, null);
    }

    /** The system's part: the running services it reports, as ActivityManager lists them. */
    public static void servicesRunning(Application app, Class<?>... services) {
        // Each call replaces the whole list set by an earlier call.
        List<android.app.ActivityManager.RunningServiceInfo> running = new java.util.ArrayList<>();
        for (Class<?> service : services) {
            android.app.ActivityManager.RunningServiceInfo info = new android.app.ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, service);
            running.add(info);
        }
        shadowOf((android.app.ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setServices(running);
    }

    static List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Application.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews();
    }

    static String describe(View view) {
        StringBuilder shown = new StringBuilder();
        collect(view, shown);
        return shown.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not VISIBLE hides its whole subtree from the text.
        if (view.getVisibility() != View.VISIBLE) return;
        // A TextView with text adds its text in quotes; a leaf with an id then adds its resource
        // entry name, so a labelled TextView with an id adds both.
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().length() > 0) {
            out.append(" \"").append(((android.widget.TextView) view).getText()).append('"');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        } else if (view.getId() != View.NO_ID) {
            out.append(' ').append(view.getResources().getResourceEntryName(view.getId()));
        }
    }

    @Test
    public void start() throws Exception {
        Fresh.reset();
        Application app = RuntimeEnvironment.getApplication();
        AppService service = launch(app).get();
        int w = app.getResources().getDisplayMetrics().widthPixels, h = app.getResources().getDisplayMetrics().heightPixels;
        Bitmap screen = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.DKGRAY);
        for (View window : windows()) {
            if (!(window instanceof wei.mark.standout.ui.Window)) continue;
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) window.getLayoutParams();
            // Non-positive sizes such as MATCH_PARENT fall back to the full screen: at
            // w360dp-h640dp-xhdpi that is 720 x 1280 px.
            window.measure(View.MeasureSpec.makeMeasureSpec(p.width > 0 ? p.width : w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(p.height > 0 ? p.height : h, View.MeasureSpec.EXACTLY));
            // Layout is at the origin; the window's x and y are applied by the translate when
            // drawing.
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            // Any drawn window that is not 9998 is labelled as the wheel.
            String id = window == service.getWindow(9998) ? "window 9998 (handle)" : "window 9999 (wheel)";
            System.out.println(id + " at " + p.x + "," + p.y + " size " + window.getMeasuredWidth() + "x" + window.getMeasuredHeight()
                    + (window.isShown() ? " shown" : " hidden") + ":" + describe(window));
            // Hidden windows are still printed but not drawn.
            if (window.getVisibility() != View.VISIBLE) continue;
            canvas.save();
            canvas.translate(p.x, p.y);
            window.draw(canvas);
            canvas.restore();
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null) System.out.println("started activity: " + started.getComponent());
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start-screen.png (" + w + "x" + h + ")");
    }
}
