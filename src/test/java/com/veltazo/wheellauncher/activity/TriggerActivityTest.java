/*
 * Tests the trigger settings screen and supplies two helpers that the other activity tests share:
 * touch sends one synthetic MotionEvent to a view, and rescan finds the newest
 * settings.action.RESCAN_DATA broadcast for a preference. The tests drive the screen under
 * Robolectric, read the saved preference, then replay the broadcast into
 * WheelHelper.applyPreference as the running handle would.
 */
package com.veltazo.wheellauncher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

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

import java.util.List;

/** Trigger settings: the handle's size is dragged on the preview and saved when the screen closes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperShadow.class)
public class TriggerActivityTest {

    private Application app;

    @Before
    public void setUp() {
        Fresh.reset();
        app = RuntimeEnvironment.getApplication();
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Same down time and event time, no meta state; the event goes through the view's normal
        // dispatch and is recycled afterwards because MotionEvents are pooled.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The last RESCAN_DATA broadcast for the named preference. */
    static Intent rescan(Application app, String name) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks back from the newest broadcast, so a preference sent more than once yields its
        // last value; returns null when nothing matches.
        for (int i = sent.size() - 1; i >= 0; i--) {
            Intent intent = sent.get(i);
            if ("settings.action.RESCAN_DATA".equals(intent.getAction()) && name.equals(intent.getStringExtra("name")))
                return intent;
        }
        return null;
    }

    @Test
    public void theScreenHidesTheSystemBars() {
        TriggerActivity screen = Robolectric.buildActivity(TriggerActivity.class).setup().get();
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Masks out other flags, so only these two bits must be set.
        assertEquals(hidden, screen.getWindow().getDecorView().getSystemUiVisibility() & hidden);
    }

    @Test
    public void handleDraggedToMaximumHeightIsSavedOnLeavingAndTheHandleTakesIt() {
        TriggerActivity screen = Robolectric.buildActivity(TriggerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View resize = screen.findViewById(R.id.resizeHandler);

        touch(resize, MotionEvent.ACTION_DOWN, 0, 100);
        // Dragging from y 100 to 3000 goes well past the limit, so the height stops at the
        // maximum.
        touch(resize, MotionEvent.ACTION_MOVE, 0, 3000);
        shadowOf(Looper.getMainLooper()).idle();
        touch(resize, MotionEvent.ACTION_UP, 0, 3000);
        // The launch gesture row opens the gesture screen for the launcher itself (id -2).
        screen.findViewById(R.id.gesture).performClick();
        Intent gestures = shadowOf(app).getNextStartedActivity();
        assertEquals(GestureActivity.class.getName(), gestures.getComponent().getClassName());
        assertEquals(-2L, gestures.getLongExtra("id", 0));
        // The size is saved when the screen is left, so finish comes before the preference is
        // read.
        screen.finish();

        int maxDp = app.getResources().getInteger(R.integer.reminderShapeMaximumHeight);
        // Stored as the dp number in string form; 100 is only the read default.
        assertEquals(String.valueOf(maxDp), AppPreferences.getInstance(app).getString("shapeHeight", "100"));
        Intent intent = rescan(app, "shapeHeight");
        assertNotNull(intent);
        // The running handle applies the broadcast (AppService.applySetting, class "String").
        WheelHelper.applyPreference(app, "shapeHeight", intent.getStringExtra("class"), intent.getStringExtra("value"));
        // Applying the value makes the handle's height equal its maximum.
        assertEquals(WheelData.getInstance(app).reminderMaxHeight, WheelData.getInstance(app).reminderHeight);
    }
}
