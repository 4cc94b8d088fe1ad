/*
 * Covers the gesture-assignment screen and the recogniser behind the handle. GestureActivity gets
 * a wheel item id, or -2 for the launcher, and lists the gesture slots. Tapping a slot stores its
 * code on that item and takes it from any other holder, while -2 stores it in preferences instead.
 * WheelGestures collects points after reset() and turns them into a code whose horizontal meaning
 * depends on the handle's side. Items are created through WrapperStore, and assignments are read
 * back through IconPackHelper.getGestureItems.
 */
package com.veltazo.wheellauncher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.AppPreferences;
import com.veltazo.wheellauncher.Fresh;
import com.veltazo.wheellauncher.WheelGestures;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.wrapper.IconPackHelper;
import com.veltazo.wheellauncher.wrapper.WrapperInfo;
import com.veltazo.wheellauncher.wrapper.WrapperStore;
import com.veltazo.wheellauncherfull.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** Gestures: a slot is given to a wheel item, and the handle's recogniser yields that slot's code. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperShadow.class)
public class GestureActivityTest {

    private Application app;

    @Before
    public void setUp() {
        Fresh.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Opens, inserts and closes its own WrapperStore, so no store stays open while the activity
     * runs; returns the new item's id.
     */
    private long insertItem(String label, int position) {
        WrapperStore store = new WrapperStore(app);
        store.openWritableDatabase();
        long id = store.insertItem(1, position, new Intent(Intent.ACTION_MAIN).toUri(0), "ic_apps", -2, null, label);
        store.close();
        return id;
    }

    /**
     * -1 means the id is not among the items that hold a gesture.
     */
    private static int gestureOf(List<WrapperInfo> items, long id) {
        for (WrapperInfo item : items) if (item.getItemId() == id) return item.getGestureIndex();
        return -1;
    }

    /**
     * Needs the list laid out; before that the view holder lookup has nothing to return.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Down at (100, 300), ten evenly spaced moves, then up at the end point. For dx 0 and dy -200
     * the moves go y = 280, 260, ..., 100, and integer division keeps each step exact.
     */
    private static void drawOn(View pad, int dx, int dy) {
        TriggerActivityTest.touch(pad, MotionEvent.ACTION_DOWN, 100, 300);
        for (int step = 1; step <= 10; step++)
            TriggerActivityTest.touch(pad, MotionEvent.ACTION_MOVE, 100 + dx * step / 10, 300 + dy * step / 10);
        TriggerActivityTest.touch(pad, MotionEvent.ACTION_UP, 100 + dx, 300 + dy);
    }

    @Test
    public void upAssignedToAnItemIsStoredAndAnUpwardDragGivesIt() {
        long mail = insertItem("Mail", 0);
        long other = insertItem("Notes", 1);
        WrapperStore store = new WrapperStore(app);
        store.openWritableDatabase();
        // Notes starts with code 1, the up gesture, so row 0 first shows it.
        store.setGesture(other, 1);
        store.close();

        GestureActivity screen = Robolectric.buildActivity(GestureActivity.class,
                new Intent(app, GestureActivity.class).putExtra("id", mail)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Nine slots, with row p for code p + 1: row 0 is code 1 (up) and row 3 is code 4 (down).
        assertEquals(9, list.getAdapter().getItemCount());
        assertEquals("Notes", ((TextView) row(list, 0).findViewById(R.id.textView)).getText().toString());

        // Tapping row 0 gives code 1 to Mail and takes it from Notes, since a code has one holder.
        row(list, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<WrapperInfo> stored = IconPackHelper.getGestureItems(app);
        assertEquals(1, gestureOf(stored, mail));
        assertEquals(-1, gestureOf(stored, other));
        assertEquals("Mail", ((TextView) row(list, 0).findViewById(R.id.textView)).getText().toString());

        // The test pad lights the row of the gesture drawn on it.
        drawOn(screen.findViewById(R.id.reminder_icon_view), 0, -200);
        assertTrue(row(list, 0).findViewById(R.id.base).getBackground() instanceof TransitionDrawable);

        // The handle (ReminderWindowListener) feeds the same recogniser and runs the items whose
        // gesture column holds the code.
        WheelGestures.reset();
        // Twenty points straight up, from y = -10 to y = -200, give code 1.
        for (int y = -10; y >= -200; y -= 10) WheelGestures.addPoint(0, y);
        assertEquals(1, WheelGestures.getGestureCode(app, 500));
    }

    @Test
    public void launcherSlotAndMissingOrUnknownIdsAreHandledAsTheCodeSays() {
        // An id that is no item: the tap writes nothing.
        long mail = insertItem("Mail", 0);
        // Id 999 matches no item, so tapping row 3 writes nothing and no item holds any gesture.
        GestureActivity unknown = Robolectric.buildActivity(GestureActivity.class,
                new Intent(app, GestureActivity.class).putExtra("id", 999L)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = unknown.findViewById(R.id.recycler);
        row(list, 3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(IconPackHelper.getGestureItems(app).isEmpty());
        // An unset slot has no clear button.
        assertEquals(View.INVISIBLE, row(list, 3).findViewById(R.id.icon_close).getVisibility());

        // "down" goes to the item, then the launcher (-2) takes it and tap-to-open goes off.
        GestureActivity forMail = Robolectric.buildActivity(GestureActivity.class,
                new Intent(app, GestureActivity.class).putExtra("id", mail)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Row 3 is code 4, the down gesture.
        row((RecyclerView) forMail.findViewById(R.id.recycler), 3).performClick();
        assertEquals(4, gestureOf(IconPackHelper.getGestureItems(app), mail));
        // Id -2 is the launcher: its tap stores code 4 in the launchGesture preference, clears it
        // from Mail and sets tapEnabled to false.
        GestureActivity launcher = Robolectric.buildActivity(GestureActivity.class,
                new Intent(app, GestureActivity.class).putExtra("id", -2L)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        list = launcher.findViewById(R.id.recycler);
        row(list, 3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, AppPreferences.getInstance(app).getInt("launchGesture", 0));
        assertEquals(-1, gestureOf(IconPackHelper.getGestureItems(app), mail));
        assertFalse(AppPreferences.getInstance(app).getBoolean("tapEnabled", true));
        // Its clear button gives the slot back.
        row(list, 3).findViewById(R.id.icon_close).performClick();
        // Reading with default -1 shows the clear wrote 0 rather than removing the key.
        assertEquals(0, AppPreferences.getInstance(app).getInt("launchGesture", -1));

        // No extras: nothing to assign, the screen closes before any layout.
        GestureActivity bare = Robolectric.buildActivity(GestureActivity.class,
                new Intent(app, GestureActivity.class)).create().get();
        assertTrue(bare.isFinishing());
        assertNull(bare.findViewById(R.id.recycler));
    }

    @Test
    public void recogniserCodesFollowTheHandleSide() {
        WheelData data = WheelData.getInstance(app);
        // With sensitivity 40, the 30-pixel upward path below gives 0 while the 100-pixel strokes
        // count.
        WheelGestures.sensitivity = 40;
        // Rows come in pairs: a path as x, y points, then its code. Up, down and left give 1, 4
        // and 7; going back to the start gives 2 and 5; up then left gives 3, down then left 6,
        // left then up 8, left then down 9. A 100-pixel move right, toward the edge, gives 0,
        // while a 600-pixel one gives 10.
        int[][] right = {
                {0, -100}, {1}, {0, -100, 0, 0}, {2}, {0, -100, -100, -100}, {3},
                {0, 100}, {4}, {0, 100, 0, 0}, {5}, {0, 100, -100, 100}, {6},
                {-100, 0}, {7}, {-100, 0, -100, -100}, {8}, {-100, 0, -100, 100}, {9},
                {0, -30}, {0}, {100, 0}, {0}, {600, 0}, {10}};
        // stickSide 1 is the side this table is written for, where "out" is to the left.
        data.stickSide = 1;
        for (int i = 0; i < right.length; i += 2) {
            WheelGestures.reset();
            for (int p = 0; p < right[i].length; p += 2) WheelGestures.addPoint(right[i][p], right[i][p + 1]);
            // The message names the pair index, path 0 to 11.
            assertEquals("path " + (i / 2), right[i + 1][0], WheelGestures.getGestureCode(app, 500));
        }
        // On the left edge "out" is to the right.
        data.stickSide = data.STICK_LEFT;
        WheelGestures.reset();
        WheelGestures.addPoint(100, 0);
        // Mirrored: 100 pixels to the right now gives 7, as the leftward stroke did, and 600
        // pixels to the left gives 10.
        assertEquals(7, WheelGestures.getGestureCode(app, 500));
        WheelGestures.reset();
        WheelGestures.addPoint(-600, 0);
        assertEquals(10, WheelGestures.getGestureCode(app, 500));
    }
}
