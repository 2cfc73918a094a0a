/*
 * Exercises FullScreenVideoActivity against seeded database rows, files in the app's data folder
 * and a local HTTP server that stands in for the download host. Each test starts the viewer
 * through start, which prepares the device, creates the activity and lets it settle, and then
 * checks its views, toasts, files and started intents. The fields hold and cut shape how the
 * server answers, and release lets a held transfer finish. clean removes every file that a test
 * may leave behind.
 */
package com.aldenix.digitalatlas.lungs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FullScreenVideoActivityTest {

    private static final String DATA = "/data/data/com.aldenix.digitalatlas.lungs/";
    /**
     * Its folder and file name match the folder_name and image_name of the seeded Lobe one row.
     */
    private final File picture = new File(DATA + "TestFolder/Lobe One.png");
    /**
     * The overlay folder files/<ziplang>/Images, where the colour-code picture goes.
     */
    private final File overlays = new File(DATA + "files/test/Images");
    /**
     * The file that a download writes and that play and delete act on; the spaces of the item's
     * name became '_' and the extension .mp4.
     */
    private final File video = new File(DATA + "files/test/Lobe_One.mp4");
    /**
     * The last byte is 7, so a copy cut off early can never equal the whole array.
     */
    private final byte[] videoBytes = new byte[5000];
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * volatile because the server thread reads these flags while the test thread sets them.
     */
    private volatile boolean hold;
    private volatile boolean cut;

    @Before
    public void content() throws Exception {
        // The other 4999 bytes stay 0.
        videoBytes[4999] = 7;
        overlays.mkdirs();
        picture.getParentFile().mkdirs();
        write(picture, Color.BLUE, Color.BLUE);
        // Serves the video; while hold is set, only its first half until released; with cut set,
        // only its first half, then the connection closes.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/TestFolder/Videos/Lobe One.mp4", exchange -> {
            // Announces all 5000 bytes, so a body that stops after 2500 counts as short.
            exchange.sendResponseHeaders(200, videoBytes.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(videoBytes, 0, 2500);
                // Flushing sends the first half before any wait, so the download has started when
                // the test looks.
                body.flush();
                if (cut) {
                    // Returning closes the body through try-with-resources after only half the
                    // bytes.
                    return;
                }
                if (hold) {
                    // Waits at most 5 s, so a test that never releases cannot block the server for
                    // good.
                    release.await(5, TimeUnit.SECONDS);
                }
                body.write(videoBytes, 2500, 2500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        SQLiteDatabase db = new AtlasDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // The library base URL points at the local server, so downloads are fetched from it.
        db.execSQL("INSERT INTO library VALUES ('Lungs', ?)", new Object[]{"http://127.0.0.1:" + server.getAddress().getPort()});
        for (String list : new String[]{"lvTest", "lvTest1"}) {
            // Both lists get item 1, Other, and item 2, Lobe one, in group 1; the extras that
            // start passes make the viewer show item 2, as the first test asserts.
            db.execSQL("INSERT INTO item VALUES (?, 1, 1, 'Other', 'other.png', 'TestFolder')", new Object[]{list});
            db.execSQL("INSERT INTO item VALUES (?, 1, 2, 'Lobe one', 'Lobe One.png', 'TestFolder')", new Object[]{list});
        }
        // Label for red 10 on item 2 of group 1, the item the viewer shows.
        db.execSQL("INSERT INTO label VALUES (10, 2, 1, 'Upper lobe', 'The top lobe')");
    }

    @After
    public void clean() throws Exception {
        // Stops the server without waiting for exchanges still running.
        server.stop(0);
        // Files come before their folders because File.delete fails on a folder that is not empty.
        for (File file : new File[]{picture, picture.getParentFile(), video, new File(overlays, "Lobe One_colorcode.png"), overlays,
                overlays.getParentFile()}) {
            file.delete();
        }
    }

    /** A picture whose left half has one colour and whose right half another. */
    private static void write(File file, int left, int right) throws Exception {
        // 100 by 100 pixels; columns 0 to 49 take left and columns 50 to 99 keep right.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(right);
        for (int x = 0; x < 50; x++) {
            for (int y = 0; y < 100; y++) {
                bitmap.setPixel(x, y, left);
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private FullScreenVideoActivity start(String lvTest) throws Exception {
        // The same extras each time; lvTest picks the list, and ziplang test matches the
        // files/test folders.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullScreenVideoActivity.class)
                .putExtra("position", 0).putExtra("listpos", 1).putExtra("lvTest", lvTest)
                .putExtra("Heading", "Lobes").putExtra("ziplang", "test");
        Device.setUp(intent);
        // setup runs the activity through create, start and resume, so its views are laid out
        // before settle.
        FullScreenVideoActivity viewer = Robolectric.buildActivity(FullScreenVideoActivity.class, intent).setup().get();
        Device.settle();
        return viewer;
    }

    private static int shownResource(ImageView view) {
        // Gives the resource id that the drawable was made from, or 0 when it came from a bitmap.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static MotionEvent event(int action, float... xy) {
        // One pointer per x,y pair, with ids 0, 1, ... in order.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < coords.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, coords.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A tap on the window at a point given in the view's own coordinates. */
    private static void touch(FullScreenVideoActivity viewer, View view, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Only a down is sent, and it goes through the decor view so that the normal dispatch
        // finds the view under the point.
        viewer.getWindow().getDecorView().dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y));
    }

    /**
     * The first start has an all-red colour code and a blue picture, so no toast is expected; the
     * second start has no picture file and must show the toast and an empty image view.
     */
    @Test
    public void showsTheItemWithItsPictureAndOverlaysOrToastsAMissingPicture() throws Exception {
        write(new File(overlays, "Lobe One_colorcode.png"), Color.RED, Color.RED);
        FullScreenVideoActivity viewer = start("lvTest");
        assertEquals("Lobe one", viewer.subtitleView.getText().toString());
        assertEquals(Color.BLUE, ((BitmapDrawable) viewer.fullImageView.getDrawable()).getBitmap().getPixel(0, 0));
        assertTrue(viewer.colorCodeImage.getDrawable() != null);
        assertNull(ShadowToast.getTextOfLatestToast());

        picture.delete();
        viewer = start("lvTest");
        assertNull(viewer.fullImageView.getDrawable());
        assertEquals("Image Not Exists", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Native graphics make decoded bitmaps hold real pixels, so the viewer can read the red value
     * under a touch.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void touchingALabelsColourShowsItsNameAndDescriptionAndOtherColoursHideIt() throws Exception {
        // The left half has red 10, which has a label row; the right half has red 7, which has
        // none.
        write(new File(overlays, "Lobe One_colorcode.png"), Color.rgb(10, 0, 0), Color.rgb(7, 0, 0));
        FullScreenVideoActivity viewer = start("lvTest");
        View colorCode = viewer.colorCodeImage;
        // A quarter of the width lands in the left half, giving red 10.
        touch(viewer, colorCode, colorCode.getWidth() / 4, colorCode.getHeight() / 2);
        assertEquals(View.VISIBLE, viewer.toastLayout.getVisibility());
        assertEquals("Upper lobe", viewer.labelView.getText().toString());
        assertEquals("The top lobe", viewer.descriptionView.getText().toString());
        touch(viewer, colorCode, colorCode.getWidth() * 3 / 4, colorCode.getHeight() / 2);
        assertEquals(View.INVISIBLE, viewer.toastLayout.getVisibility());
    }

    @Test
    public void pinOffHidesTheOverlaysAndPinOnShowsThemAgain() throws Exception {
        FullScreenVideoActivity viewer = start("lvTest");
        // Made visible first, so that pin off is shown to hide it.
        viewer.toastLayout.setVisibility(View.VISIBLE);
        viewer.findViewById(R.id.ivOff).performClick();
        assertEquals(View.INVISIBLE, viewer.colorCodeImage.getVisibility());
        assertEquals(View.INVISIBLE, viewer.labelTextImage.getVisibility());
        assertEquals(View.INVISIBLE, viewer.toastLayout.getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.pinOff).getVisibility());
        viewer.findViewById(R.id.ivOn).performClick();
        assertEquals(View.VISIBLE, viewer.colorCodeImage.getVisibility());
        assertEquals(View.VISIBLE, viewer.labelTextImage.getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.pinOn).getVisibility());
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.pinOff).getVisibility());
    }

    /**
     * The drag must move every layer by the same 30 and 20; the pinch spreads two fingers from 200
     * px apart to 300 px apart, so the scale goes above 1.2 and the overlays follow it exactly.
     */
    @Test
    public void aPinchZoomsThePictureWithItsOverlaysAndADragPansThem() throws Exception {
        FullScreenVideoActivity viewer = start("lvTest");
        ZoomLayout zoom = viewer.zoomLayout;
        zoom.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        zoom.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 130, 120));
        zoom.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 130, 120));
        assertEquals(30, viewer.colorCodeImage.getTranslationX(), 0.01);
        assertEquals(20, viewer.fullImageView.getTranslationY(), 0.01);

        zoom.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 0));
        zoom.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 0, 10, 200));
        // Only the second finger moves; while two fingers are down the pointer count is 2, so
        // these moves add no pan.
        for (int y = 220; y <= 300; y += 20) {
            zoom.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 10, 0, 10, y));
        }
        assertTrue(viewer.fullImageView.getScaleX() > 1.2f);
        for (View layer : new View[]{viewer.colorCodeImage, viewer.labelTextImage}) {
            assertEquals(viewer.fullImageView.getScaleX(), layer.getScaleX(), 0.001);
        }
    }

    /**
     * lvTest1 rows carry a video: one click downloads all 5000 bytes, the dialog reaches 100%, the
     * button turns into play and delete appears.
     */
    @Test
    public void downloadFetchesTheVideoWithProgressThenOffersPlayAndDelete() throws Exception {
        FullScreenVideoActivity viewer = start("lvTest1");
        viewer.playButton.performClick();
        Device.settle();
        assertArrayEquals(videoBytes, Files.readAllBytes(video.toPath()));
        assertEquals("100% Downloading...", ((TextView) viewer.downloadDialog.findViewById(R.id.tvProgress)).getText().toString());
        assertEquals(R.drawable.play, shownResource(viewer.playButton));
        assertEquals(View.VISIBLE, viewer.deleteButton.getVisibility());
    }

    /**
     * With cut set the body stops at 2500 bytes, so the partial file must be removed and the
     * button stay on download.
     */
    @Test
    public void aDownloadThatEndsShortLeavesNoFileAndOffersTheDownloadAgain() throws Exception {
        cut = true;
        FullScreenVideoActivity viewer = start("lvTest1");
        viewer.playButton.performClick();
        Device.settle();
        assertFalse(video.exists());
        assertEquals(R.drawable.download, shownResource(viewer.playButton));
    }

    /**
     * Wi-Fi is switched off after the viewer has started, so only the click sees no network and no
     * dialog is ever made.
     */
    @Test
    public void withoutANetworkTheDownloadToastsAndFetchesNothing() throws Exception {
        FullScreenVideoActivity viewer = start("lvTest1");
        Device.network(false);
        viewer.playButton.performClick();
        Device.settle();
        assertEquals("No internet connection available", ShadowToast.getTextOfLatestToast());
        assertFalse(video.exists());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * hold stalls the transfer after the first half, so the file exists when cancel is pressed;
     * release then lets the server thread finish.
     */
    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        hold = true;
        FullScreenVideoActivity viewer = start("lvTest1");
        viewer.playButton.performClick();
        Device.settle();
        Dialog dialog = viewer.downloadDialog;
        assertTrue(video.exists());
        dialog.findViewById(R.id.btnCancel).performClick();
        release.countDown();
        Device.settle();
        assertFalse(video.exists());
        assertFalse(dialog.isShowing());
        assertEquals("Download Cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.download, shownResource(viewer.playButton));
    }

    /**
     * With the video already on disk, the click opens the player instead of downloading.
     */
    @Test
    public void playOpensThePlayerWithTheDownloadedVideo() throws Exception {
        Files.write(video.toPath(), videoBytes);
        FullScreenVideoActivity viewer = start("lvTest1");
        viewer.playButton.performClick();
        Intent next = shadowOf(viewer).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Lobe_One", next.getStringExtra("videokey"));
        assertEquals("test", next.getStringExtra("ziplang"));
    }

    /**
     * No must keep the file; a second delete click with yes removes it and resets both buttons.
     */
    @Test
    public void deleteAsksFirstThenYesDeletesTheVideoAndNoKeepsIt() throws Exception {
        Files.write(video.toPath(), videoBytes);
        FullScreenVideoActivity viewer = start("lvTest1");
        viewer.deleteButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.no).performClick();
        assertTrue(video.exists());
        viewer.deleteButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure want to delete this video?", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        dialog.findViewById(R.id.yes).performClick();
        assertFalse(video.exists());
        assertEquals("Video Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.download, shownResource(viewer.playButton));
        assertEquals(View.INVISIBLE, viewer.deleteButton.getVisibility());
    }

    /**
     * Up passes all five extras on to the grid and finishes; a fresh viewer shows that back also
     * finishes.
     */
    @Test
    public void upOpensTheGridWithTheSameExtrasAndBackClosesTheViewer() throws Exception {
        FullScreenVideoActivity viewer = start("lvTest");
        viewer.upButton.performClick();
        Intent next = shadowOf(viewer).getNextStartedActivity();
        assertEquals(GridViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("position", -1));
        assertEquals(1, next.getIntExtra("listpos", -1));
        assertEquals("lvTest", next.getStringExtra("lvTest"));
        assertEquals("Lobes", next.getStringExtra("Heading"));
        assertEquals("test", next.getStringExtra("ziplang"));
        assertTrue(viewer.isFinishing());
        viewer = start("lvTest");
        viewer.backButton.performClick();
        assertTrue(viewer.isFinishing());
    }
}
