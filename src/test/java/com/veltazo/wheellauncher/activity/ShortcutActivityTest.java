/*
 * Robolectric tests for ShortcutActivity, which forwards an ACTION_CREATE_SHORTCUT request to a
 * provider and stores what comes back. setUp registers a provider activity with that intent
 * filter. start() launches the activity with the provider intent as a URI string, and the tests
 * answer the forwarded request by hand. A successful result adds one row to the items table (type,
 * position, "final_icon", label, marked intent, icon data) and broadcasts UPDATE_CURRENT_LIST. A
 * cancel adds no row and sends ZERO_DELAY before PAUSED.
 */
package com.veltazo.wheellauncher.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.veltazo.wheellauncher.Fresh;
import com.veltazo.wheellauncher.wrapper.ItemsDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortcutActivityTest {

    /** A legacy shortcut provider installed for the run. */
    static final ComponentName PROVIDER = new ComponentName("org.example.bookmarks", "org.example.bookmarks.CreateShortcut");

    Application app;

    @Before
    public void setUp() throws Exception {
        Fresh.reset();
        app = RuntimeEnvironment.getApplication();
        // Registering the provider with label "Bookmark" and the create-shortcut filter lets the
        // forwarded request resolve to it.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(PROVIDER).nonLocalizedLabel = "Bookmark";
        pm.addIntentFilterForActivity(PROVIDER, new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));
    }

    /** Starts ShortcutActivity as the popup does. */
    ShortcutActivity start(int pos) {
        // The provider intent travels as a URI string in "intentUri"; pos sets the row position,
        // and resumeID is always -2 here.
        Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(PROVIDER);
        Intent intent = new Intent(app, ShortcutActivity.class).putExtra("intentUri", create.toUri(0))
                .putExtra("pos", pos).putExtra("resumeID", -2L);
        return Robolectric.buildActivity(ShortcutActivity.class, intent).setup().get();
    }

    /**
     * Broadcast actions in the order they were sent, so indexOf can check their order.
     */
    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) actions.add(i.getAction());
        return actions;
    }

    /**
     * Columns are 0 _id, 1 type, 2 position, 3 icon, 4 label, 5 intent and 6 the length of the
     * stored icon data; the caller must close the cursor.
     */
    Cursor rows() {
        return ItemsDatabaseHelper.getInstance(app).getReadableDatabase().rawQuery(
                "select _id, type, position, icon, label, intent, length(customIcon) from items order by _id", null);
    }

    @Test
    public void providersShortcutIsAddedWithIconAndLabel() throws Exception {
        ShortcutActivity activity = start(2);
        ShadowActivity shortcut = shadowOf(activity);
        // The activity does no work of its own first; it forwards the request to the provider and
        // waits for the result.
        ShadowActivity.IntentForResult request = shortcut.getNextStartedActivityForResult();
        assertEquals(PROVIDER, request.intent.getComponent());
        // Answers as a provider would, with the target intent, a name and a 96×96 bitmap icon.
        Intent result = new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/news")))
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "News")
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
        shortcut.receiveResult(request.intent, Activity.RESULT_OK, result);

        assertTrue(activity.isFinishing());
        try (Cursor c = rows()) {
            assertTrue(c.moveToFirst());
            // The row is type 6 at the position passed as pos, which is 2 here.
            assertEquals(6, c.getInt(1));
            assertEquals(2, c.getInt(2));
            assertEquals("final_icon", c.getString(3));
            assertEquals("News", c.getString(4));
            Intent stored = Intent.parseUri(c.getString(5), 0);
            assertEquals(Uri.parse("https://example.org/news"), stored.getData());
            // The stored intent is marked with a "shortcut" extra and gets FLAG_ACTIVITY_NEW_TASK,
            // checked by masking just that bit.
            assertTrue(stored.getBooleanExtra("shortcut", false));
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, stored.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
            // A positive length means the bitmap was written into customIcon.
            assertTrue(c.getInt(6) > 0);
            // The last broadcast must be UPDATE_CURRENT_LIST, carrying the new row id and the same
            // pos.
            Intent update = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
            assertEquals("settings.action.UPDATE_CURRENT_LIST", update.getAction());
            assertEquals(c.getLong(0), update.getLongExtra("rowID", -1));
            assertEquals(2, update.getIntExtra("pos", -1));
        }
        assertFalse(actions().contains("settings.action.PAUSED"));
    }

    @Test
    public void shortcutWithoutLabelIsStoredAndCancelAddsNothing() throws Exception {
        ShadowActivity unnamed = shadowOf(start(0));
        Intent request = unnamed.getNextStartedActivityForResult().intent;
        // No EXTRA_SHORTCUT_NAME is sent, and the target action has no handler, yet the row is
        // still stored with a null label.
        unnamed.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent("org.example.NOTHING_HANDLES_THIS"))
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        try (Cursor c = rows()) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertNull(c.getString(4));
        }

        // Clears earlier broadcasts so the order checks below see only the cancel round.
        shadowOf(app).clearBroadcastIntents();
        ShortcutActivity cancelled = start(1);
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        try (Cursor c = rows()) {
            assertEquals(1, c.getCount());
        }
        List<String> actions = actions();
        assertFalse(actions.contains("settings.action.UPDATE_CURRENT_LIST"));
        assertTrue(actions.indexOf("settings.action.ZERO_DELAY") >= 0);
        // ZERO_DELAY must come before PAUSED. If PAUSED were missing, indexOf would return −1 and
        // this check would fail.
        assertTrue(actions.indexOf("settings.action.ZERO_DELAY") < actions.indexOf("settings.action.PAUSED"));
    }
}
