/*
 * Seeds the app's database with a library row and items for three lists, then starts the grid
 * screen for each list and checks its heading, its cells and which screen its buttons open. Every
 * test builds the screen through start, which always adds the same extras and hands the intent to
 * Device.setUp before the activity is created. The checks on the viewer are shared in
 * assertOpensViewer, which reads the next intent the grid launched.
 */
package com.aldenix.digitalatlas.lungs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GridViewActivityTest {

    /**
     * Runs before every test, so each one sees the same rows: per list, three rows whose second
     * value is 2 and a fourth whose second value is 1.
     */
    @Before
    public void content() {
        SQLiteDatabase db = new AtlasDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL("INSERT INTO library VALUES ('Lungs', 'http://127.0.0.1:1')");
        for (String list : new String[]{"lvTest", "lvTest1", "lvTest2"}) {
            for (int item = 1; item <= 3; item++) {
                // Each title is the list name plus the number, such as "lvTest1 2", so the last
                // cell's title tells which list the grid loaded.
                db.execSQL("INSERT INTO item VALUES (?, 2, ?, ?, 'a b.png', 'F')", new Object[]{list, item, list + " " + item});
            }
            db.execSQL("INSERT INTO item VALUES (?, 1, 1, 'group 1', 'a.png', 'F')", new Object[]{list});
        }
    }

    /**
     * listpos 2 matches the second value of the three seeded rows per list, so three cells are
     * expected and the row with 1 must not show.
     */
    private GridViewActivity start(String lvTest) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GridViewActivity.class)
                .putExtra("position", 1).putExtra("listpos", 2).putExtra("lvTest", lvTest)
                .putExtra("Heading", "Lobes").putExtra("ziplang", "en");
        Device.setUp(intent);
        return Robolectric.buildActivity(GridViewActivity.class, intent).setup().get();
    }

    /**
     * The viewer must get position 1, the given listpos and heading, the list lvTest1 and the
     * language, and the grid must finish.
     */
    private static void assertOpensViewer(GridViewActivity grid, int listpos, String heading) {
        Intent next = shadowOf(grid).getNextStartedActivity();
        assertEquals(FullScreenVideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("position", -1));
        assertEquals(listpos, next.getIntExtra("listpos", -1));
        assertEquals("lvTest1", next.getStringExtra("lvTest"));
        assertEquals(heading, next.getStringExtra("Heading"));
        assertEquals("en", next.getStringExtra("ziplang"));
        assertTrue(grid.isFinishing());
    }

    @Test
    public void showsTheHeadingAndOneCellPerItemOfTheGroupForEachList() {
        for (String list : new String[]{"lvTest", "lvTest1", "lvTest2"}) {
            GridViewActivity grid = start(list);
            assertEquals("Lobes", ((TextView) grid.findViewById(R.id.tvGridHead)).getText().toString());
            GridView cells = grid.findViewById(R.id.gridView);
            assertEquals(3, cells.getChildCount());
            // The third cell, index 2, must carry the title of item 3 of the same list.
            assertEquals(list + " 3", ((TextView) cells.getChildAt(2).findViewById(R.id.tvCellTitle)).getText().toString());
        }
    }

    @Test
    public void tappingACellOpensTheViewerOnThatCell() {
        GridViewActivity grid = start("lvTest1");
        GridView cells = grid.findViewById(R.id.gridView);
        // Clicking position 1 must open the viewer at listpos 1 under the heading "Images", not
        // the grid's own heading.
        cells.performItemClick(cells.getChildAt(1), 1, 1);
        assertOpensViewer(grid, 1, "Images");
    }

    @Test
    public void downReopensTheViewerAtTheItemItCameFrom() {
        GridViewActivity grid = start("lvTest1");
        grid.findViewById(R.id.down).performClick();
        // Down passes back the listpos the grid was started with, 2, and the heading it was given.
        assertOpensViewer(grid, 2, "Lobes");
    }

    @Test
    public void theBackButtonAndTheBackKeyCloseTheGrid() {
        GridViewActivity grid = start("lvTest");
        grid.getWindow().getDecorView().findViewById(R.id.btnBack).performClick();
        assertTrue(grid.isFinishing());
        // A fresh grid is needed because the first one is already finishing.
        grid = start("lvTest");
        grid.onBackPressed();
        assertTrue(grid.isFinishing());
    }

    @Test
    public void infoOpensTheInfoScreenWhichShowsItsText() {
        GridViewActivity grid = start("lvTest");
        grid.getWindow().getDecorView().findViewById(R.id.btnInfo).performClick();
        Intent next = shadowOf(grid).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("position", -1));
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, next).setup().get();
        ViewGroup content = info.findViewById(android.R.id.content);
        assertEquals(info.getString(R.string.info_text), ((TextView) content.getChildAt(0)).getText().toString());
    }
}
