/*
 * Stores the atlas content in SQLite and reads it back as AtlasItem lists and label strings.
 * onCreate builds three tables that have no keys or indexes. The three per-list getters all go
 * through getItems, which filters by list name and group and sorts by item number. The two label
 * getters go through getLabel, which reads one column of the row that matches a red value, an item
 * and a group. Every query opens a cursor on the readable database and closes it before it
 * returns.
 */
package com.aldenix.digitalatlas.lungs;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The app's content store. The item table holds the three lists that the extra lvTest names, each
 * in numbered groups; groups and items are numbered from 1. A label is found by the red value of
 * the colour-code image on one item of one group.
 */
public class AtlasDatabase extends SQLiteOpenHelper {

    public AtlasDatabase(Context context) {
        // SQLiteOpenHelper calls onCreate only when atlas.db is first created at version 1.
        super(context, "atlas.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE library (title TEXT, base_url TEXT)");
        // No column is unique, so duplicate rows are kept: getItems returns every duplicate, and
        // getLabel returns whichever match SQLite yields first.
        db.execSQL("CREATE TABLE item (list TEXT, group_no INTEGER, item_no INTEGER, title TEXT,"
                + " image_name TEXT, folder_name TEXT)");
        db.execSQL("CREATE TABLE label (red INTEGER, item_no INTEGER, group_no INTEGER, name TEXT,"
                + " description TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<AtlasItem> getLibraryItems() {
        ArrayList<AtlasItem> items = new ArrayList<AtlasItem>();
        Cursor c = getReadableDatabase().rawQuery("SELECT title, base_url FROM library", null);
        while (c.moveToNext()) {
            items.add(new AtlasItem(c.getString(0), null, null, c.getString(1)));
        }
        c.close();
        return items;
    }

    public ArrayList<AtlasItem> getLvTestItems(int group) {
        return getItems("lvTest", group);
    }

    public ArrayList<AtlasItem> getLvTest1Items(int group) {
        return getItems("lvTest1", group);
    }

    public ArrayList<AtlasItem> getLvTest2Items(int group) {
        return getItems("lvTest2", group);
    }

    private ArrayList<AtlasItem> getItems(String list, int group) {
        ArrayList<AtlasItem> items = new ArrayList<AtlasItem>();
        Cursor c = getReadableDatabase().rawQuery("SELECT title, image_name, folder_name FROM item"
                + " WHERE list = ? AND group_no = ? ORDER BY item_no", new String[]{list, "" + group});
        while (c.moveToNext()) {
            items.add(new AtlasItem(c.getString(0), c.getString(1), c.getString(2), null));
        }
        c.close();
        return items;
    }

    public String getLabelName(int red, int item, int group) {
        return getLabel("name", red, item, group);
    }

    public String getLabelDescription(int red, int item, int group) {
        return getLabel("description", red, item, group);
    }

    /** A miss gives "", which leaves the label's TextView empty. */
    private String getLabel(String column, int red, int item, int group) {
        // The column name is pasted into the SQL text, so it must be a column of label; the two
        // callers pass only "name" or "description".
        Cursor c = getReadableDatabase().rawQuery("SELECT " + column + " FROM label WHERE red = ?"
                + " AND item_no = ? AND group_no = ?", new String[]{"" + red, "" + item, "" + group});
        // A matching row whose column is NULL gives null here, not "".
        String value = c.moveToFirst() ? c.getString(0) : "";
        c.close();
        return value;
    }
}
