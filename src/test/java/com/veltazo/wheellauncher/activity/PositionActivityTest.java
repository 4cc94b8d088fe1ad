/*
 * Robolectric tests for PositionActivity, where the preview wheel is filled from the launchable
 * apps that installLauncherApps registers. Dragging the item-count bar saves the new count,
 * refills the preview and sends a rescan broadcast, and the test applies that broadcast through
 * WheelHelper.applyPreference as the wheel would. Dragging the wheel keeps it on screen, and the
 * offset is written only when the screen finishes. WallpaperShadow replaces wallpaper access for
 * the run.
 */
package com.veltazo.wheellauncher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.veltazo.wheellauncher.AppPreferences;
import com.veltazo.wheellauncher.Fresh;
import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncherfull.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Wheel position and look: the preview wheel follows the item count, and the wheel is told. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperShadow.class)
public class PositionActivityTest {

    private Application app;

    @Before
    public void setUp() {
        Fresh.reset();
        app = RuntimeEnvironment.getApplication();
        // WheelAppLoadTask runs on the calling thread; its result is still posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Registers count apps, each with an ACTION_MAIN / CATEGORY_LAUNCHER activity. Packages are
     * org.sample.appa, org.sample.appb and so on, with labels "App A", "App B" and so on, so names
     * stay letters only up to 26 apps.
     */
    static void installLauncherApps(Application app, int count) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        for (int i = 0; i < count; i++) {
            String pkg = "org.sample.app" + (char) ('a' + i);
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            pm.addActivityIfNotPresent(main).nonLocalizedLabel = "App " + (char) ('A' + i);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void raisingTheItemCountShowsMoreItemsAndIsSavedForTheWheel() {
        installLauncherApps(app, 20);
        PositionActivity screen = Robolectric.buildActivity(PositionActivity.class).setup().get();
        idle();
        ViewGroup wheel = screen.findViewById(R.id.wheel_list);
        int before = wheel.getChildCount();
        assertTrue(before > 0);

        SeekBar count = screen.findViewById(R.id.item_count).findViewById(R.id.seekbar);
        // Presses at the left edge and lifts at the full width, which moves the bar to its
        // maximum.
        TriggerActivityTest.touch(count, MotionEvent.ACTION_DOWN, 1, 1);
        TriggerActivityTest.touch(count, MotionEvent.ACTION_UP, count.getWidth(), 1);
        idle();
        idle();

        assertEquals(count.getMax(), count.getProgress());
        // The maximum stores 10; the default of 5 is read only if nothing was written.
        assertEquals(10, AppPreferences.getInstance(app).getInt("itemCount", 5));
        assertTrue("items on the preview: " + before + " -> " + wheel.getChildCount(), wheel.getChildCount() > before);
        Intent intent = TriggerActivityTest.rescan(app, "itemCount");
        // Putting the count back to 5 first proves that applying the broadcast is what sets it to
        // 10.
        WheelData.getInstance(app).itemCount = 5;
        WheelHelper.applyPreference(app, "itemCount", intent.getStringExtra("class"), intent.getIntExtra("value", 0));
        assertEquals(10, WheelData.getInstance(app).itemCount);
        // For 10 items the angle is 150 / 9 ≈ 16.667, which is 150 divided by one less than the
        // item count.
        assertEquals(150f / 9, WheelData.getInstance(app).angle, 0.001f);
    }

    @Test
    public void draggedWheelStaysOnScreenAndItsOffsetIsSavedOnlyOnLeaving() {
        installLauncherApps(app, 3);
        PositionActivity screen = Robolectric.buildActivity(PositionActivity.class).setup().get();
        idle();
        View wheelPanel = screen.findViewById(R.id.main);
        // Drags from y = 500 to y = −5000, far above the screen; the wheel panel is clamped at y =
        // 0.
        TriggerActivityTest.touch(wheelPanel, MotionEvent.ACTION_DOWN, 10, 500);
        TriggerActivityTest.touch(wheelPanel, MotionEvent.ACTION_MOVE, 10, -5000);
        TriggerActivityTest.touch(wheelPanel, MotionEvent.ACTION_UP, 10, -5000);
        assertEquals(0f, wheelPanel.getY(), 0.5f);
        // A result of −1 means no wheelOffset has been written yet while the screen is open.
        assertEquals(-1, AppPreferences.getInstance(app).getInt("wheelOffset", -1));

        screen.finish();
        int saved = AppPreferences.getInstance(app).getInt("wheelOffset", -1);
        int wheelHeight = (int) (app.getResources().getDimensionPixelSize(R.dimen.wheel_height) * WheelData.getInstance(app).wheelScale);
        // The saved offset is measured from the screen centre. For example, a screen 1600 px high
        // and a wheel 400 px high give −800 + 200 = −600, which is the wheel resting at the top.
        assertEquals(-(screen.getScreenSize().y / 2) + wheelHeight / 2, saved);
        // Applied with class "int", the value is copied straight into WheelData.wheelOffset.
        WheelHelper.applyPreference(app, "wheelOffset", "int", saved);
        assertEquals(saved, WheelData.getInstance(app).wheelOffset);
    }
}
