/*
 * Exercises the contact picker against a fake contacts provider registered under the
 * ContactsContract authority. The activity lists contacts under letter headers, narrows them from
 * the search view, and on a tap writes one row to the items table and broadcasts
 * UPDATE_CURRENT_LIST with that row's id and the requested position. A contact with several
 * numbers goes through a spinner dialog first, and one with none only shows a toast. The last test
 * holds a photo stream open with a latch to check that a recycled row ignores a photo load started
 * for its previous contact.
 */
package com.veltazo.wheellauncher.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.veltazo.wheellauncher.Fresh;
import com.veltazo.wheellauncher.wrapper.ItemsDatabaseHelper;
import com.veltazo.wheellauncherfull.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ContactListActivityTest {

    /**
     * The contacts provider for the run: three contacts and their phone numbers (contact id,
     * number), no e-mail. Contacts come back sorted when the query asks for display_name order, as
     * the real provider does.
     */
    public static class ContactsProvider extends com.veltazo.wheellauncher.ReadOnlyProvider {
        /**
         * Sorted by name, "5 Star" comes first because '5' orders before 'A' in String comparison,
         * and it is shown under the "#" header.
         */
        static final String[][] CONTACTS = {{"1", "Anna"}, {"2", "Bob"}, {"3", "5 Star"}};
        /**
         * Static because Robolectric creates the provider instance itself; setUp and the tests
         * assign these before the activity queries.
         */
        static String[][] phones;
        static String annaPhoto;

        /**
         * Builds a MatrixCursor with exactly the requested projection. The Contacts URI returns
         * every contact; the Phone URI returns the phones entries whose contact id equals the
         * first selection argument, so a phone query must pass that argument; any other URI walks
         * the phones but adds no row and returns an empty cursor.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            List<String[]> contacts = new ArrayList<>(Arrays.asList(CONTACTS));
            // The sort works on a copy, so CONTACTS keeps its id order, which any other sort order
            // returns.
            if ("display_name".equals(sortOrder)) contacts.sort(Comparator.comparing(c -> c[1]));
            boolean listing = uri.equals(ContactsContract.Contacts.CONTENT_URI);
            for (String[] entry : listing ? contacts : Arrays.asList(phones)) {
                Map<String, Object> row = new HashMap<>();
                if (listing) {
                    row.put(ContactsContract.Contacts._ID, entry[0]);
                    row.put(ContactsContract.Contacts.DISPLAY_NAME, entry[1]);
                    // Only contact 1, Anna, can carry a photo URI; the others always get null.
                    row.put(ContactsContract.Contacts.PHOTO_URI, "1".equals(entry[0]) ? annaPhoto : null);
                } else if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) && entry[0].equals(args[0])) {
                    row.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, entry[0]);
                    row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, entry[1]);
                    row.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                } else {
                    continue;
                }
                // Values are laid out in projection order; a requested column this fake does not
                // fill reads as null.
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
                cursor.addRow(values);
            }
            return cursor;
        }

    }

    Application app;

    @Before
    public void setUp() {
        Fresh.reset();
        app = RuntimeEnvironment.getApplication();
        // One number per contact by default; for example, a phone query for id 2 yields the single
        // row "+1 555 0102".
        ContactsProvider.phones = new String[][]{{"1", "+1 555 0101"}, {"2", "+1 555 0102"}, {"3", "+1 555 0103"}};
        ContactsProvider.annaPhoto = null;
        // Registering under ContactsContract.AUTHORITY routes the activity's resolver queries to
        // the fake.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Granted before any activity starts, so the contacts read is allowed from the first
        // query.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /** The rows on screen as text: a header as "[X]", a contact by its name. */
    static List<String> shownRows(RecyclerView list) {
        // Idling first lets queued work on the main looper finish before the list is laid out.
        shadowOf(Looper.getMainLooper()).idle();
        // measure(0, 0) uses unspecified specs, and the layout is 4000 pixels tall, so with the
        // handful of rows used here every row is attached and getChildAt sees them all.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only header rows have a title view; any other row is read through its name view.
            TextView header = row.findViewById(R.id.title);
            rows.add(header != null ? "[" + header.getText() + "]" : ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        }
        return rows;
    }

    @Test
    public void contactsInSectionsFilteredAndATapAddsTheContactAtThePosition() {
        // pos 3 and resumeID -2 reappear below as the row's position and parentID and as the
        // broadcast's pos.
        Intent start = new Intent(app, ContactListActivity.class).putExtra("pos", 3).putExtra("resumeID", -2L);
        ContactListActivity activity = Robolectric.buildActivity(ContactListActivity.class, start).setup().get();
        RecyclerView list = activity.findViewById(R.id.lvContacts);
        // Each header comes before its contacts: #, A, B from the sorted names.
        assertEquals(Arrays.asList("[#]", "5 Star", "[A]", "Anna", "[B]", "Bob"), shownRows(list));

        ((SearchView) activity.findViewById(R.id.search_view)).setQuery("bo", false);
        List<String> filtered = shownRows(list);
        assertEquals(Arrays.asList("[B]", "Bob"), filtered);

        // Child 0 is the [B] header, so child 1 is Bob's row.
        list.getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
        long rowId;
        // Exactly one item is expected: type 9, position 3, parent -2, label Bob, an intent URI
        // carrying Bob's number and contact id as extras, and a non-empty customIcon even though
        // Bob has no photo.
        try (Cursor c = ItemsDatabaseHelper.getInstance(app).getReadableDatabase().rawQuery(
                "select _id, type, position, parentID, label, intent, length(customIcon) from items", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            rowId = c.getLong(0);
            assertEquals(9, c.getInt(1));
            assertEquals(3, c.getInt(2));
            assertEquals(-2, c.getLong(3));
            assertEquals("Bob", c.getString(4));
            Intent stored = Intent.parseUri(c.getString(5), 0);
            assertEquals("+1 555 0102", stored.getStringExtra("number"));
            assertEquals("2", stored.getStringExtra("id"));
            assertTrue(c.getInt(6) > 0);
        } catch (java.net.URISyntaxException e) {
            throw new AssertionError(e);
        }
        // The loop keeps the last matching broadcast, so broadcasts with other actions do not
        // matter.
        Intent update = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("settings.action.UPDATE_CURRENT_LIST".equals(i.getAction())) update = i;
        }
        assertNotNull(update);
        // The broadcast's rowID must be the id of the row just inserted.
        assertEquals(rowId, update.getLongExtra("rowID", -1));
        assertEquals(3, update.getIntExtra("pos", -1));
        assertEquals(app.getPackageName(), update.getStringExtra("package"));
    }

    @Test
    public void severalNumbersAreChosenInADialogAndAContactWithoutAnyIsNotAdded() throws Exception {
        // Anna (id 1) gets two numbers, while Bob and 5 Star get none.
        ContactsProvider.phones = new String[][]{{"1", "+1 555 0101"}, {"1", "+1 555 0199"}};
        Intent start = new Intent(app, ContactListActivity.class).putExtra("pos", 0).putExtra("resumeID", 12L);
        ContactListActivity activity = Robolectric.buildActivity(ContactListActivity.class, start).setup().get();
        RecyclerView list = activity.findViewById(R.id.lvContacts);
        List<String> rows = shownRows(list);

        // rows includes headers, but with every row laid out its index is also the child index.
        list.getChildAt(rows.indexOf("Bob")).performClick();
        // A contact without numbers gives the empty_contact toast and leaves the screen open.
        assertEquals(activity.getString(R.string.empty_contact), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        list.getChildAt(rows.indexOf("Anna")).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinner_phone)).setSelection(1);
        // With the spinner at index 1, OK stores the second number, +1 555 0199.
        dialog.findViewById(R.id.ok).performClick();
        assertTrue(activity.isFinishing());
        try (Cursor c = ItemsDatabaseHelper.getInstance(app).getReadableDatabase().rawQuery("select intent, parentID from items", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("+1 555 0199", Intent.parseUri(c.getString(0), 0).getStringExtra("number"));
            // parentID comes from resumeID 12.
            assertEquals(12, c.getLong(1));
        }
    }

    @Test
    public void aRowReboundToAContactWithoutPhotoKeepsThePlaceholderWhenTheOldPhotoArrives() throws Exception {
        // Torn down here and at the end, so no Glide state from another test is reused and none is
        // left for the next.
        Glide.tearDown();
        // The latch holds Anna's photo stream open until the row has been rebound.
        CountDownLatch photoRead = new CountDownLatch(1);
        ContactsProvider.annaPhoto = "content://photos.test/anna";
        // The supplier blocks on the latch, then returns an 8 by 8 PNG.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(Uri.parse(ContactsProvider.annaPhoto), () -> {
            try {
                photoRead.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            return new ByteArrayInputStream(png.toByteArray());
        });
        Intent start = new Intent(app, ContactListActivity.class).putExtra("pos", 0).putExtra("resumeID", -2L);
        ContactListActivity activity = Robolectric.buildActivity(ContactListActivity.class, start).setup().get();
        RecyclerView list = activity.findViewById(R.id.lvContacts);
        List<String> rows = shownRows(list);
        RecyclerView.ViewHolder row = list.getChildViewHolder(list.getChildAt(rows.indexOf("Anna")));

        // The row is recycled for Bob while Anna's photo is still loading.
        list.getAdapter().onBindViewHolder(row, rows.indexOf("Bob"));
        ImageView icon = row.itemView.findViewById(R.id.icon);
        // Captures what Bob's bind left in the icon, before Anna's photo can complete.
        Drawable placeholder = icon.getDrawable();
        photoRead.countDown();
        // Twenty rounds of a 50 ms sleep plus a looper idle, about one second, give the background
        // decode time to post its result to the main thread.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Same instance: the late photo for Anna was not applied to the row now showing Bob.
        assertSame(placeholder, icon.getDrawable());
        Glide.tearDown();
    }
}
