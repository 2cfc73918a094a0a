package com.aldenix.digitalatlas.lungs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: plays, under Robolectric, the part of the app that opens these screens and the
 * device. Run by the README's start command, kept out of the normal test run. -Dsql=FILE fills the
 * database (statements end with ';' at a line's end), -Dactivity=NAME -Dextras=key=value,... starts
 * the screen (whole numbers are int extras), -Dtaps=id,id:N,... taps views in order, on the screen
 * or in its dialog (id:N taps cell N of an adapter view), allowing the permissions a tap asks for;
 * then it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new AtlasDatabase(app).getWritableDatabase();
        if (System.getProperty("sql") != null) {
            // Splits only where a ';' is followed by optional whitespace and a newline, so a ';'
            // inside a line stays part of its statement; the \s* also takes in blank lines after
            // it.
            for (String statement : new String(Files.readAllBytes(Paths.get(System.getProperty("sql"))), "UTF-8").split(";\\s*\n")) {
                // The piece after the last ';' is usually empty or whitespace and is skipped.
                if (!statement.trim().isEmpty()) {
                    db.execSQL(statement);
                }
            }
        }
        // Closed before the activity opens its own helper on the same file.
        db.close();

        // The name is taken relative to the app package; without -Dactivity it becomes
        // "...lungs.null" and Class.forName throws.
        Class<? extends Activity> screen = Class.forName("com.aldenix.digitalatlas.lungs." + System.getProperty("activity"))
                .asSubclass(Activity.class);
        Intent intent = new Intent(app, screen);
        // Example: "position=0,lvTest=lvTest1" gives the int extra 0 and the string extra lvTest1.
        // Values cannot contain ',', but split with a limit of 2 keeps any further '=' in the
        // value.
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (extra.contains("=")) {
                String[] kv = extra.split("=", 2);
                // A digit string outside the int range still matches here, and parseInt then
                // throws.
                if (kv[1].matches("-?\\d+")) {
                    intent.putExtra(kv[0], Integer.parseInt(kv[1]));
                } else {
                    intent.putExtra(kv[0], kv[1]);
                }
            }
        }

        // Runs before the activity is built, so the media data and network state are in place when
        // onCreate reads them.
        Device.setUp(intent);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        Device.settle();
        View root = activity.getWindow().getDecorView();
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (!tap.isEmpty()) {
                // "gvList:3" splits into the id name gvList and cell 3; a plain "btnPlay" has no
                // cell part.
                String[] idCell = tap.split(":");
                int id = app.getResources().getIdentifier(idCell[0], "id", app.getPackageName());
                View view = root.findViewById(id);
                // Ids not found in the screen are looked up in the most recent dialog.
                if (view == null) {
                    view = ShadowDialog.getLatestDialog().findViewById(id);
                }
                if (idCell.length > 1) {
                    AdapterView<?> cells = (AdapterView<?>) view;
                    int cell = Integer.parseInt(idCell[1]);
                    // Position and id are both N, matching adapters whose item id is the position;
                    // getChildAt counts laid-out children, so N is a visible cell.
                    cells.performItemClick(cells.getChildAt(cell), cell, cell);
                } else {
                    // Requests are compared by reference: a tap that asks for permissions records
                    // a new request object, so asked differs from before.
                    ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
                    view.performClick();
                    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
                    if (asked != before) {
                        // the user allows what the tap asks for
                        shadowOf(app).grantPermissions(asked.requestedPermissions);
                        // A new int array is all zeros, and 0 is
                        // PackageManager.PERMISSION_GRANTED, so every permission is reported as
                        // granted.
                        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                                new int[asked.requestedPermissions.length]);
                    }
                }
                // Settling after each tap lets downloads, image loads and posted work finish
                // before the next tap acts on the screen.
                Device.settle();
            }
        }

        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (closed)" : ""));
        print(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
        System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        // Only the first activity started since creation is printed; an implicit intent shows its
        // action instead of a class name.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("== started: " + (next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction())
                    + " " + next.getExtras());
        }
    }

    /** Each shown view with an id or a text: its id name, its text, the image it shows. */
    private static void print(View view) {
        // A hidden view ends the walk for its whole subtree.
        if (!view.isShown()) {
            return;
        }
        String line = name(view.getResources(), view.getId());
        if (view instanceof TextView) {
            line += ": " + ((TextView) view).getText();
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // Drawables made from a bitmap or file report 0 here, so only resource images get a
            // bracketed name.
            int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            if (image > 0) {
                line += " [" + name(view.getResources(), image) + "]";
            }
        }
        // Skips views with neither an id name nor text; ": " is what a TextView with no id name
        // and empty text yields.
        if (!line.isEmpty() && !line.equals(": ")) {
            System.out.println(line);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The app's name for an id, "" for the framework's; the viewer gives its picture a number. */
    private static String name(Resources resources, int id) {
        // Ids with top byte 0x7f are looked up by entry name; other non-zero top bytes and NO_ID
        // give "".
        if (id >>> 24 == 0x7f) {
            return resources.getResourceEntryName(id);
        }
        // Ids whose top byte is 0 print as "#" and the number, for example 5 gives "#5".
        return id == View.NO_ID || id >>> 24 != 0 ? "" : "#" + id;
    }
}
