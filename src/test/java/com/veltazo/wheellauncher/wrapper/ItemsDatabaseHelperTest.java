/*
 * Checks that an items.db left at schema version 1 is upgraded in place the first time
 * ItemsDatabaseHelper opens it. The test writes the old items table and one row by hand, then
 * opens the file through the helper and checks the added columns, the new version and that the row
 * is still there.
 */
package com.veltazo.wheellauncher.wrapper;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ItemsDatabaseHelperTest {

    private static List<String> columns(SQLiteDatabase db) {
        List<String> names = new ArrayList<>();
        try (Cursor c = db.rawQuery("pragma table_info(items)", null)) {
            while (c.moveToNext()) names.add(c.getString(1));
        }
        return names;
    }

    @Test
    public void versionOneDatabaseGetsLabelAndGesture() {
        com.veltazo.wheellauncher.Fresh.reset();
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("items.db"), null);
        old.execSQL("create table items(_id integer primary key autoincrement, position integer, intent text, icon text, type integer, customIcon blob, parentID integer)");
        old.execSQL("insert into items(position, type, parentID) values (0, 1, -2)");
        old.setVersion(1);
        old.close();
        // The file says version 1 and the check below expects 3, so this open is what runs the
        // upgrade.
        SQLiteDatabase db = ItemsDatabaseHelper.getInstance(context).getWritableDatabase();
        assertTrue(columns(db).containsAll(java.util.Arrays.asList("label", "gesture", "parentID", "customIcon")));
        assertEquals(3, db.getVersion());
        // One row before and one after: the upgrade keeps existing rows.
        try (Cursor c = db.rawQuery("select count(*) from items", null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
    }
}
