/*
 * Reads and writes rows of the "items" table, where each row is a wheel entry linked to its parent
 * entry through parentID. openReadDatabase or openWritableDatabase must be called before any other
 * method, since every query and update goes through the database field, which starts out null.
 * Rows become WrapperInfo objects through readWrapperInfo, which reads by position in columns.
 * Updates are keyed by _id, and custom icons are stored as blobs converted with BitmapBytes.
 */
package com.veltazo.wheellauncher.wrapper;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import androidx.collection.LongSparseArray;

import com.veltazo.wheellauncher.WheelHelper;

import graphics.bitmap.util.BitmapBytes;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class WrapperStore{

    private SQLiteDatabase database;
    private Context context;
    private ItemsDatabaseHelper dbHelper;

    /**
     * readWrapperInfo depends on this order because it reads by index, for example 0 is _id, 5 is
     * customIcon and 8 is gesture; reordering means changing those indexes.
     */
    private String[] columns = {"_id", "position", "intent", "icon", "type", "customIcon", "parentID", "label", "gesture"};

    public WrapperStore(Context context) {
        this.context = context;
        dbHelper = ItemsDatabaseHelper.getInstance(context);
    }

    /**
     * The cursor must already sit on a row. An intent that fails to parse is printed and left
     * unset, and a null icon name becomes "". The stored blob is decoded and passed to WheelHelper
     * only when loadIcon is true, while resolvePackageName runs in every case.
     */
    private WrapperInfo readWrapperInfo(Cursor cursor, boolean loadIcon) {

        WrapperInfo itemsInfo = new WrapperInfo();
        itemsInfo.setItemId(cursor.getLong(0));
        itemsInfo.setPosition(cursor.getInt(1));
        String intentText = cursor.getString(2);

        if (intentText != null) {
            try {
                itemsInfo.setIntent(Intent.parseUri(intentText, 0));
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        byte[] icon = cursor.getBlob(5);

        itemsInfo.setType(cursor.getInt(4));

        itemsInfo.setGestureIndex(cursor.getInt(8));

        itemsInfo.setParentID(cursor.getLong(6));

        itemsInfo.setLabel(cursor.getString(7));

        String iconName = cursor.getString(3);

        if (iconName == null) {
            itemsInfo.setIconName("");
        } else {
            itemsInfo.setIconName(iconName);
        }

        if (loadIcon) {
            WheelHelper.updateWrapperIcon(context, itemsInfo, icon == null ? null : BitmapBytes.fromBytes(icon), true);
        }

        itemsInfo.resolvePackageName(context);

        return itemsInfo;
    }

    public void clearItems() {
        // Removes every row, top-level entries and children alike, and leaves the table itself in
        // place.
        database.execSQL("DELETE FROM items");
    }

    public void close() {
    }

    public WrapperInfo addItem(int type, int position, String intentString, String iconName, long parentID) {
        // Passes no custom icon and an empty label, so both of those columns stay NULL.
        return insertAndLoad(type, position, intentString, iconName, parentID, null, "");
    }

    /**
     * Inserts the row, then reads it back by its new id with the icon loaded.
     */
    public  WrapperInfo insertAndLoad(int type, int position, String intentString, String iconName, long parentID, Bitmap customIcon, String label){

        long itemId = insertItem( type,  position,  intentString,  iconName,  parentID, customIcon, label);

        return getItem(itemId, parentID);
    }

    /**
     * label must be non-null, because equals is called on it; an empty label leaves the label
     * column NULL, as a null customIcon does for its column. gesture always starts at 0. Returns
     * the row id from SQLiteDatabase.insert, which is -1 when the insert fails.
     */
    public long insertItem(int type, int position, String intentString, String iconName, long parentID, Bitmap customIcon, String label) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("intent", intentString);
        values.put("icon", iconName);
        values.put("position", position);
        values.put("gesture", 0);
        if (!label.equals("")) {
            values.put("label", label);
        }
        if (customIcon != null) {
            values.put("customIcon", BitmapBytes.toBytes(customIcon));
        }
        values.put("parentID", parentID);
        return database.insert("items", null, values);

    }

    public void deleteChildren(long parentId) {
        System.out.println("Delete folder content with parentid: " + parentId);
        // Deletes only rows whose parentID equals parentId, not rows further down.
        database.delete("items", "parentID = " + parentId, null);
    }

    public void deleteItem(WrapperInfo itemsInfo) {
        deleteItemById(itemsInfo.getItemId());
    }

    public void deleteItemById(long id) {
        database.delete("items", "_id = " + id, null);
    }

    /**
     * Maps each _id to its decoded bitmap across all rows. A row whose blob fails to decode, or
     * decodes to null, is left out, so the map can hold fewer entries than the table.
     */
    public LongSparseArray<Bitmap> loadCustomIcons() {

        LongSparseArray<Bitmap> icons = new LongSparseArray<Bitmap>();

        String[] picColumns = { "_id", "customIcon"};

        Cursor dbCursor = database.query("items", picColumns, null, null, null, null, null);
        Bitmap icon;
        dbCursor.moveToFirst();
        while (!dbCursor.isAfterLast()) {
            icon = null;
            try {
                icon = BitmapBytes.fromBytes(dbCursor.getBlob(1));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (icon != null) {
                icons.put(dbCursor.getLong(0), icon);
            }
            dbCursor.moveToNext();
        }

        dbCursor.close();
        return icons;
    }

    public List<WrapperInfo> getAllItems() {
        List<WrapperInfo> iconsList = new ArrayList<WrapperInfo>();

        Cursor dbCursor = database.query("items", columns, null, null, null, null, null);

        dbCursor.moveToFirst();
        while (!dbCursor.isAfterLast()) {

            WrapperInfo info = readWrapperInfo(dbCursor, false);
            iconsList.add(info);

            dbCursor.moveToNext();
        }

        dbCursor.close();
        return iconsList;
    }

    public List<WrapperInfo> getChildren(long parentId, boolean loadIcon) {
        List<WrapperInfo> iconsList = new ArrayList<WrapperInfo>();

        String[] selectionArgs = {String.valueOf(parentId)};
        Cursor dbCursor = database.query("items", columns, "parentID=?", selectionArgs, null, null, null);

        dbCursor.moveToFirst();
        while (!dbCursor.isAfterLast()) {
            // The query already filters on parentID; this compares the column again, read with
            // getInt, before the row is kept.
            if (dbCursor.getInt(6) == parentId) {
                WrapperInfo info = readWrapperInfo(dbCursor, loadIcon);
                iconsList.add(info);
            }

            dbCursor.moveToNext();
        }

        dbCursor.close();
        return iconsList;
    }

    /**
     * If no row matches, getBlob throws on the empty cursor and the catch makes the method return
     * null; a failed decode gives null the same way.
     */
    public Bitmap getCustomIcon(long itemId) {

        String[] picColumns = {"_id", "customIcon"};

        Cursor dbCursor = database.query("items", picColumns, "_id= ? ",
                new String[]{itemId + ""}, null, null, null);
        Bitmap icon;
        dbCursor.moveToFirst();

        icon = null;
        try {
            icon = BitmapBytes.fromBytes(dbCursor.getBlob(1));
        } catch (Exception e) {
            e.printStackTrace();
        }

        dbCursor.close();
        return icon;
    }

    /**
     * Returns the stored icon name as it is, including null, whereas readWrapperInfo turns null
     * into "".
     */
    public String getIconName(long itemId) {
        String[] picColumns = {"_id", "icon"};

        Cursor dbCursor = database.query("items", picColumns, "_id= ? ",
                new String[]{itemId + ""}, null, null, null);
        dbCursor.moveToFirst();
        String name = dbCursor.getString(1);
        dbCursor.close();
        return name;
    }

    /**
     * Finds the row by its id and builds the entry with the icon loaded.
     */
    public WrapperInfo getItem(long itemId, long parentId) {
        Cursor dbCursor = database.query("items", columns, "_id = " + itemId, null, null, null, null);

        dbCursor.moveToFirst();

        WrapperInfo info = readWrapperInfo(dbCursor, true);

        dbCursor.close();
        return info;
    }

    /**
     * This or openWritableDatabase must run first; whichever runs last replaces the database
     * field.
     */
    public void openReadDatabase() {
        database = dbHelper.getReadableDatabase();
    }

    /**
     * Clears the custom icon by storing an empty byte array rather than NULL, and sets the named
     * icon in the same update.
     */
    public void resetIcon(long itemId, String iconName) {

        ContentValues values = new ContentValues();
        values.put("customIcon", new byte[0]);
        values.put("icon", iconName);
        database.update("items", values, "_id= ? ", new String[]{itemId + ""});

    }

    /**
     * Updates the row first, then the in-memory entry, then asks WheelHelper to rebuild the
     * entry's icon with a null bitmap.
     */
    public void updateIcon(WrapperInfo itemsInfo, String iconName) {
        resetIcon(itemsInfo.getItemId(), iconName);
        itemsInfo.setIconName(iconName);
        WheelHelper.updateWrapperIcon(context, itemsInfo, null, true);

    }

    /**
     * Writes the bitmap bytes and the "final_icon" name in a single update, so the two columns
     * change together.
     */
    public void setCustomIcon(long itemId, Bitmap bitmap) {
        ContentValues values = new ContentValues();

        values.put("customIcon", BitmapBytes.toBytes(bitmap));
        // "final_icon" makes WrapperItemAdapter look for the icon under .database by item id.
        values.put("icon", "final_icon");
        database.update("items", values, "_id= ? ", new String[]{itemId + ""});
    }

    public void setGesture(long itemId, int gesture) {
        ContentValues values = new ContentValues();

        values.put("gesture", gesture);
        database.update("items", values, "_id= ? ", new String[]{itemId + ""});
    }

    public void setIntent(long itemId, String intent) {
        ContentValues values = new ContentValues();

        values.put("intent", intent);
        database.update("items", values, "_id= ? ", new String[]{itemId + ""});
    }

    public void setLabel(long itemId, String label) {
        ContentValues values = new ContentValues();

        values.put("label", label);

        database.update("items", values, "_id= ? ", new String[]{itemId + ""});
    }

    public void setParentId(long itemId, long parent_id) {
        ContentValues values = new ContentValues();
        values.put("parentID", parent_id);
        database.update("items", values, "_id= ? ", new String[]{itemId + ""});
    }

    /**
     * Changes parent and position in one update, so the row is never left with the new parent and
     * the old position.
     */
    public void setParentAndPosition(long itemId, long parent_id, int position) {
        ContentValues values = new ContentValues();
        values.put("parentID", parent_id);
        values.put("position", position);
        database.update("items", values, "_id= ? ", new String[]{itemId + ""});
    }

    public void setPosition(long itemId, int position) {
        ContentValues values = new ContentValues();
        values.put("position", position);
        database.update("items", values, "_id= ? ", new String[]{itemId + ""});
    }

    /**
     * insertItem, the delete methods and the set methods write through the database this opens.
     */
    public void openWritableDatabase() {
        database = dbHelper.getWritableDatabase();
    }
}
