/*
 * Creates and migrates the SQLite "items" table that holds the wheel's entries. It hands out one
 * shared helper built on the application context, so every caller opens the same database file.
 */
package com.veltazo.wheellauncher.wrapper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ItemsDatabaseHelper extends SQLiteOpenHelper {

    private static ItemsDatabaseHelper instance;

    private ItemsDatabaseHelper(Context context) {
        super(context, "items.db", null, 3);
    }

    /**
     * Creates the single instance lazily on the first call; later calls ignore their context
     * argument.
     */
    public static ItemsDatabaseHelper getInstance(Context context) {
        if (instance == null)
            instance = new ItemsDatabaseHelper(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("create table items(_id integer primary key autoincrement, " +
                "position integer, intent text, icon text, type integer, customIcon blob, parentID integer, label text, gesture integer);");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps add up: a database at version 1 gets both columns, and one at version 2 gets
        // only gesture.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE items ADD COLUMN label text;");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE items ADD COLUMN gesture integer;");
        }
    }
}
