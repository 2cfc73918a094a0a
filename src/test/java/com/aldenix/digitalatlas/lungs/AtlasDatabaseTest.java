/*
 * Checks the query rules of AtlasDatabase against rows inserted straight into its tables. Item
 * rows are inserted out of order and next to a decoy group in all three lists, so that sorting,
 * the group filter and the list filter are each shown to work. Label lookups are tried with the
 * exact key and with each key part changed in turn.
 */
package com.aldenix.digitalatlas.lungs;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AtlasDatabaseTest {

    private final AtlasDatabase database = new AtlasDatabase(RuntimeEnvironment.getApplication());

    private static String titles(ArrayList<AtlasItem> items) {
        // Joins titles with single spaces and trims the trailing one, so an empty list gives "".
        StringBuilder titles = new StringBuilder();
        for (AtlasItem item : items) {
            titles.append(item.getTitle()).append(' ');
        }
        return titles.toString().trim();
    }

    @Test
    public void aGroupsItemsComeBackInItemOrderAndOnlyThatGroupsPerList() {
        SQLiteDatabase db = database.getWritableDatabase();
        for (String list : new String[]{"lvTest", "lvTest1", "lvTest2"}) {
            // Item 2 goes in before item 1, so a result in a, b order can only come from the sort.
            db.execSQL("INSERT INTO item VALUES (?, 2, 2, ?, 'b.png', 'F')", new Object[]{list, list + "-b"});
            // Group 1 is a decoy that must not show up in group 2's results.
            db.execSQL("INSERT INTO item VALUES (?, 1, 1, ?, 'x.png', 'F')", new Object[]{list, list + "-other"});
            db.execSQL("INSERT INTO item VALUES (?, 2, 1, ?, 'a.png', 'F')", new Object[]{list, list + "-a"});
        }
        assertEquals("lvTest-a lvTest-b", titles(database.getLvTestItems(2)));
        assertEquals("lvTest1-a lvTest1-b", titles(database.getLvTest1Items(2)));
        assertEquals("lvTest2-a lvTest2-b", titles(database.getLvTest2Items(2)));
        assertEquals("lvTest1-other", titles(database.getLvTest1Items(1)));
        // The first row after sorting is item 1, whose image is a.png.
        assertEquals("a.png", database.getLvTest2Items(2).get(0).getImageName());
    }

    @Test
    public void aLabelIsFoundByRedValueItemAndGroupAndMissesWhenAnyDiffers() {
        database.getWritableDatabase().execSQL("INSERT INTO label VALUES (10, 2, 3, 'Upper lobe', 'The top lobe')");
        assertEquals("Upper lobe", database.getLabelName(10, 2, 3));
        assertEquals("The top lobe", database.getLabelDescription(10, 2, 3));
        // Each miss changes exactly one key part: red 15, then item 1, then group 1.
        assertEquals("", database.getLabelName(15, 2, 3));
        assertEquals("", database.getLabelName(10, 1, 3));
        assertEquals("", database.getLabelDescription(10, 2, 1));
    }
}
