/*
 * Robolectric tests for IconGalleryActivity, driven through the database and the broadcasts it
 * sends. A picked picture goes through the system chooser and the uCrop screen and comes back as a
 * square icon file and a "final_icon" row. Taps move into folders and the toggle icon list, and
 * "reset all" puts back each type's default icon. A last check confirms BitmapDecoder closes the
 * files it reads. Rows are written with WrapperStore and read back through ItemsDatabaseHelper,
 * and broadcasts are read from the shadow application, so every assertion looks at stored state
 * rather than at the views.
 */
package com.veltazo.wheellauncher.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.Fresh;
import com.veltazo.wheellauncher.helpers.BitmapDecoder;
import com.veltazo.wheellauncher.icons.IconSaveTask;
import com.veltazo.wheellauncher.wrapper.ItemsDatabaseHelper;
import com.veltazo.wheellauncher.wrapper.WrapperStore;
import com.veltazo.wheellauncherfull.R;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class IconGalleryActivityTest {

    Application app;

    @Before
    public void setUp() {
        Fresh.reset();
        app = RuntimeEnvironment.getApplication();
        // AsyncTask work runs on the calling thread, so background saves finish within the call
        // that starts them. The results are still posted to the main looper, which is why the
        // tests idle it before checking.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The crop screen works on its own threads: runs the main looper until the condition holds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Waits at most 400 rounds of 25 ms, about 10 seconds. The condition is checked before
        // every idle, and the final assert fails the test if the time runs out.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    long addItem(int type, String icon) {
        // Parent -2 is what the tests use for items on the top level; all three such items are
        // listed when the gallery opens.
        return addItem(type, icon, -2, 0);
    }

    long addItem(int type, String icon, long parent, int position) {
        WrapperStore store = new WrapperStore(app);
        store.openWritableDatabase();
        // Stores an empty Intent as its URI string. The returned row id is passed as the "id"
        // extra and also names the icon file later.
        long id = store.insertItem(type, position, new Intent().toUri(0), icon, parent, null, "");
        store.close();
        return id;
    }

    @Test
    public void pickedLandscapeImageIsCroppedToASquareIcon() throws Exception {
        long id = addItem(4, "ic_apps");
        File picked = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 400×300 landscape picture, so the later width == height check proves the crop made
            // it square.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent start = new Intent(app, IconGalleryActivity.class).putExtra("id", id).putExtra("type", 4);
        ActivityController<IconGalleryActivity> controller = Robolectric.buildActivity(IconGalleryActivity.class, start).setup();
        IconGalleryActivity gallery = controller.get();
        // Lets any work posted while the activity was set up run before the button is checked.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadowGallery = shadowOf(gallery);

        View button = gallery.findViewById(R.id.bt_gallery);
        assertTrue(button.isEnabled());
        button.performClick();
        // Robolectric does not launch started activities; it records them, and the test reads the
        // chooser request from the gallery's shadow.
        Intent chooser = shadowGallery.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The picker in front must not show the wheel: no PAUSED on the way out.
        controller.pause();
        assertNull(lastBroadcast("settings.action.PAUSED"));
        controller.resume();

        // Hands the file Uri back as the chooser result; the gallery answers by starting the crop
        // screen for a result.
        shadowGallery.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent cropRequest = shadowGallery.getNextStartedActivityForResult().intent;
        // The crop screen is built by hand from the recorded request because nothing launches it
        // on its own.
        UCropActivity crop = Robolectric.buildActivity(UCropActivity.class, cropRequest).setup().get();
        // Goes two levels down from the first child of the content frame to reach the toolbar; its
        // last child is the view the test clicks as the done button.
        ViewGroup toolbar = (ViewGroup) ((ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        View done = toolbar.getChildAt(toolbar.getChildCount() - 1);
        // The done button is enabled only after the crop screen has loaded the picture on its own
        // threads, so the test polls for it.
        idleUntil(done::isEnabled);
        done.performClick();
        idleUntil(crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());

        // Passes the crop result back to the gallery, then idles so the posted icon save can
        // finish.
        shadowGallery.receiveResult(cropRequest, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // The crop output is read from SampleCropImage.png in the files directory.
        Bitmap cropped = BitmapFactory.decodeFile(new File(app.getFilesDir(), "SampleCropImage.png").getPath());
        assertEquals(cropped.getWidth(), cropped.getHeight());
        File iconFile = new File(app.getFilesDir(), ".database/" + id + ".png");
        assertTrue(iconFile.exists());
        Bitmap icon = BitmapFactory.decodeFile(iconFile.getPath());
        // The saved icon must be 48 dp in pixels, for example 48 px at density 1.0 or 96 px at
        // density 2.0.
        int size = (int) (48 * app.getResources().getDisplayMetrics().density);
        assertEquals(size, icon.getWidth());
        assertEquals(size, icon.getHeight());
        try (Cursor c = ItemsDatabaseHelper.getInstance(app).getReadableDatabase()
                .rawQuery("select icon from items where _id = ?", new String[]{String.valueOf(id)})) {
            assertTrue(c.moveToFirst());
            assertEquals("final_icon", c.getString(0));
        }
        assertEquals(id, lastBroadcast("settings.action.SET_ICON").getLongExtra("itemId", -1));
    }

    /**
     * Later matches overwrite earlier ones, so this returns the most recent broadcast with the
     * action, or null if none was sent.
     */
    Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) found = i;
        return found;
    }

    /**
     * Measures with unspecified sizes and lays the list out in a 2000×200 box so view holders get
     * bound. Without this, findViewHolderForAdapterPosition would find nothing to click. It
     * returns the adapter's item count.
     */
    static int shown(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(0, 0);
        list.layout(0, 0, 2000, 200);
        return list.getAdapter().getItemCount();
    }

    String iconOf(long id) {
        try (Cursor c = ItemsDatabaseHelper.getInstance(app).getReadableDatabase()
                .rawQuery("select icon from items where _id = ?", new String[]{String.valueOf(id)})) {
            // Fails the test if the row is missing instead of returning null.
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    @Test
    public void itemsOpenIntoFoldersAndIconListsAndResetAllRestoresDefaultIcons() throws Exception {
        // Sets up a folder at position 0 holding one item, then toggles at 1 and recents at 2;
        // only the three top-level rows are listed at first.
        long folder = addItem(7, "ic_folder_bg", -2, 0);
        long inFolder = addItem(4, "final_icon", folder, 0);
        long toggles = addItem(10, "ic_toggles", -2, 1);
        long recents = addItem(8, "final_icon", -2, 2);
        // A custom toggle icon under .togglesCustom, which reset all must delete.
        File customToggle = new File(app.getFilesDir(), ".togglesCustom/ic_wifi_on.png");
        customToggle.getParentFile().mkdirs();
        assertTrue(customToggle.createNewFile());

        // The gallery opens on the toggles item, type 10, so that item starts selected.
        Intent start = new Intent(app, IconGalleryActivity.class).putExtra("id", toggles).putExtra("type", 10);
        IconGalleryActivity gallery = Robolectric.buildActivity(IconGalleryActivity.class, start).setup().get();
        RecyclerView items = gallery.findViewById(R.id.recycler);
        View up = gallery.findViewById(R.id.iv_up);
        assertEquals(3, shown(items));
        assertEquals(View.GONE, up.getVisibility());

        // A tap on the selected toggles item opens the toggle icons; up goes back.
        items.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The toggle list shows one row for each name in IconSaveTask.toggleIconNames.
        assertEquals(IconSaveTask.toggleIconNames.length, shown(items));
        assertEquals(View.VISIBLE, up.getVisibility());
        up.performClick();
        assertEquals(3, shown(items));

        // A folder opens on the second tap.
        items.findViewHolderForAdapterPosition(0).itemView.performClick();
        items.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Inside the folder only its one child, inFolder, is listed.
        assertEquals(1, shown(items));

        gallery.findViewById(R.id.bt_reset_all).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Each type gets its own default back: type 4 becomes "ic_apps", type 8 "ic_recents" and
        // type 10 "ic_toggles".
        assertEquals("ic_apps", iconOf(inFolder));
        assertEquals("ic_recents", iconOf(recents));
        assertEquals("ic_toggles", iconOf(toggles));
        assertFalse(customToggle.exists());
        // Gathers the itemId of every SET_ICON broadcast. The item inside the folder must be among
        // them as well as the top-level recents item.
        List<Long> reset = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("settings.action.SET_ICON".equals(i.getAction())) reset.add(i.getLongExtra("itemId", -1));
        }
        assertTrue(reset.contains(inFolder));
        assertTrue(reset.contains(recents));
    }

    @Test
    public void decodingAPictureLeavesNoFileOpen() throws Exception {
        File picture = new File(app.getFilesDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Counts this process's open file descriptors through /proc/self/fd, which needs a Linux
        // host.
        int open = new File("/proc/self/fd").list().length;
        // Ten rounds of two decodes each. If every call left one file open, the count would rise
        // by 20, so staying under open + 10 shows nothing is leaking while allowing for unrelated
        // descriptors.
        for (int i = 0; i < 10; i++) {
            assertNotNull(BitmapDecoder.decodeCenterCrop(picture.getPath(), 32, 32));
            assertNotNull(BitmapDecoder.loadThumbnail(app, Uri.fromFile(picture), false));
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }
}
