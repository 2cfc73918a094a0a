/*
 * Exercises the two video screens side by side: most tests loop over both activity classes, start
 * each with the same extras, and check playback, the seek bar, the controls, pencil drawing and
 * rotation, while sharing a frame is checked on the cover only. The helpers read Robolectric
 * shadows of the video view, the button drawables and the main looper, since delayed updates only
 * run when the looper is idled. The time helper's arithmetic is checked on its own, without a
 * screen.
 */
package com.aldenix.digitalatlas.lungs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The jobs that MediaPlayerActivity and PreviewActivity share run on both; the share on the cover. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Both classes must use the same view ids, so every shared test runs unchanged on each.
     */
    private static final List<Class<? extends Activity>> PLAYERS = Arrays.asList(MediaPlayerActivity.class, PreviewActivity.class);

    /**
     * The media player builds its file path from ziplang "test" and videokey "clip"; setup takes
     * the activity through create, start and resume.
     */
    private static ActivityController<? extends Activity> start(Class<? extends Activity> player) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), player)
                .putExtra("videokey", "clip").putExtra("ziplang", "test").putExtra("position", 0);
        Device.setUp(intent);
        return Robolectric.buildActivity(player, intent).setup();
    }

    private static ShadowVideoView video(Activity player) {
        return shadowOf((VideoView) player.findViewById(R.id.videoView));
    }

    /**
     * Returns the resource id the button's drawable was loaded from, which is how the tests tell
     * the button images apart.
     */
    private static int shownResource(Activity player, int id) {
        return shadowOf(((ImageView) player.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Moves the main looper's clock forward by ms so posts due by then run; idle(0) runs only what
     * is already due.
     */
    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Turns the pencil on and draws a stroke across the middle of the video. */
    private static View draw(Activity player) {
        player.findViewById(R.id.btnPencil).performClick();
        idle(0);
        ViewGroup container = player.findViewById(R.id.relate);
        // The overlay is taken as the container's last child, so the pencil must add it on top of
        // the video.
        View overlay = container.getChildAt(container.getChildCount() - 1);
        int y = container.getHeight() / 2;
        // The stroke runs from x 20 to x 200 along the vertical middle, so x 100 lies on it and 20
        // pixels lower lies off it.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, y, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200, y, 0));
        return overlay;
    }

    @Test
    public void timeTextProgressAndSeekPositionFollowTheirRules() {
        VideoTimeHelper helper = new VideoTimeHelper();
        // 999 ms gives "00:00", so part seconds are dropped, not rounded; 4,500,000 ms is 4500 s
        // and gives "75:00", so minutes are not carried into hours.
        assertEquals("00:00", helper.formatTime(999));
        assertEquals("01:05", helper.formatTime(65000));
        assertEquals("75:00", helper.formatTime(4500000));
        assertEquals(25, helper.calculateProgress(2500, 10000));
        assertEquals(100, helper.calculateProgress(10000, 10000));
        // 1,800,000,000 times 100 exceeds the int range, so 90 only comes out if the helper avoids
        // that overflow; the seek position below checks the same.
        assertEquals(90, helper.calculateProgress(1800000000, 2000000000));
        assertEquals(4000, helper.calculateSeekPosition(40, 10000));
        assertEquals(1800000000, helper.calculateSeekPosition(90, 2000000000));
        // Going from percent to milliseconds and back with an uneven length of 12345 ms must
        // return every whole percent from 0 to 100 unchanged.
        for (int progress = 0; progress <= 100; progress++) {
            assertEquals(progress, helper.calculateProgress(helper.calculateSeekPosition(progress, 12345), 12345));
        }
    }

    @Test
    public void playStartsTheVideoWhoseTimeAndSeekBarFollowItAndItsEndClosesTheScreen() {
        for (Class<? extends Activity> type : PLAYERS) {
            ActivityController<? extends Activity> controller = start(type);
            Activity player = controller.get();
            // The cover plays a bundled raw video; the media player plays a file under the app's
            // files folder named from the extras.
            String uri = type == PreviewActivity.class ? "android.resource://com.aldenix.digitalatlas.lungs/" + R.raw.coverscreen_video
                    : "/data/data/com.aldenix.digitalatlas.lungs/files/test/clip.mp4";
            assertEquals(uri, video(player).getVideoURIString());
            assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());
            ((VideoView) player.findViewById(R.id.videoView)).seekTo(2500);
            // The time text and seek bar are updated by delayed posts, so the looper must run 100
            // ms before they show the 2500 ms position.
            idle(100);
            assertEquals("00:02", ((TextView) player.findViewById(R.id.current)).getText().toString());
            assertEquals(25, ((SeekBar) player.findViewById(R.id.seekbar)).getProgress());
            // Calling the completion listener directly acts as the end of the video, which must
            // finish the screen.
            video(player).getOnCompletionListener().onCompletion(null);
            assertTrue(player.isFinishing());
            // After destroy the delayed updates must stop, so a later seek to 5000 ms leaves the
            // text at "00:02".
            controller.pause().stop().destroy();
            ((VideoView) player.findViewById(R.id.videoView)).seekTo(5000);
            idle(100);
            assertEquals("00:02", ((TextView) player.findViewById(R.id.current)).getText().toString());
        }
    }

    @Test
    public void lettingGoOfTheSeekBarMovesTheVideoToItsTime() {
        for (Class<? extends Activity> type : PLAYERS) {
            Activity player = start(type).get();
            SeekBar seekBar = player.findViewById(R.id.seekbar);
            seekBar.setProgress(40);
            ((SeekBar.OnSeekBarChangeListener) player).onStopTrackingTouch(seekBar);
            // The 40 percent is turned into milliseconds of the test video's length and applied
            // only when the finger is lifted.
            assertEquals(Device.VIDEO_MS * 40 / 100, ((VideoView) player.findViewById(R.id.videoView)).getCurrentPosition());
        }
    }

    @Test
    public void pauseResumeTogglesPlaybackAndTheButtonsImage() {
        for (Class<? extends Activity> type : PLAYERS) {
            Activity player = start(type).get();
            // Playback starts on launch, so the button first shows the pause image; each click
            // flips both the video state and the image.
            assertEquals(R.drawable.pause, shownResource(player, R.id.btnPauseResume));
            player.findViewById(R.id.btnPauseResume).performClick();
            assertEquals(ShadowVideoView.PAUSE, video(player).getCurrentVideoState());
            assertEquals(R.drawable.play1, shownResource(player, R.id.btnPauseResume));
            player.findViewById(R.id.btnPauseResume).performClick();
            assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());
            assertEquals(R.drawable.pause, shownResource(player, R.id.btnPauseResume));
        }
    }

    @Test
    public void tappingTheVideoShowsTheControlsAndTappingAgainHidesThem() {
        for (Class<? extends Activity> type : PLAYERS) {
            Activity player = start(type).get();
            View controls = player.findViewById(R.id.linear);
            assertEquals(View.INVISIBLE, controls.getVisibility());
            player.findViewById(R.id.relate).performClick();
            // Showing the controls is delayed, so the looper runs 100 ms first; hiding them on the
            // second tap needs no wait.
            idle(100);
            assertEquals(View.VISIBLE, controls.getVisibility());
            player.findViewById(R.id.relate).performClick();
            assertEquals(View.INVISIBLE, controls.getVisibility());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thePencilDrawsStrokesThatFollowTheFingerAndTurnsOffAgain() {
        for (Class<? extends Activity> type : PLAYERS) {
            Activity player = start(type).get();
            View overlay = draw(player);
            assertEquals(R.drawable.pencil, shownResource(player, R.id.btnPencil));
            Bitmap drawn = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
            overlay.draw(new Canvas(drawn));
            // The stroke paints yellow on the touched line and leaves the pixel 20 below fully
            // transparent, value 0.
            assertEquals(Color.YELLOW, drawn.getPixel(100, overlay.getHeight() / 2));
            assertEquals(0, drawn.getPixel(100, overlay.getHeight() / 2 + 20));
            player.findViewById(R.id.btnPencil).performClick();
            assertEquals(R.drawable.pencill, shownResource(player, R.id.btnPencil));
            // Turning the pencil off restores its other image and removes the overlay, leaving
            // only the original child.
            assertEquals(1, ((ViewGroup) player.findViewById(R.id.relate)).getChildCount());
        }
    }

    @Test
    public void thePositionSurvivesARotation() {
        for (Class<? extends Activity> type : PLAYERS) {
            ActivityController<? extends Activity> controller = start(type);
            ((VideoView) controller.get().findViewById(R.id.videoView)).seekTo(3000);
            // recreate destroys the activity and builds a new one from saved state, so the 3000 ms
            // position must come back through that state.
            controller.recreate();
            assertEquals(3000, ((VideoView) controller.get().findViewById(R.id.videoView)).getCurrentPosition());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareAsksForStorageThenSavesTheFrameWithTheDrawingAndOpensAChooser() {
        Activity player = start(PreviewActivity.class).get();
        View share = player.findViewById(R.id.btnShare);
        assertEquals(View.VISIBLE, share.getVisibility());
        draw(player);
        share.performClick();
        // The first click only asks for storage permission; nothing is written before the result
        // arrives.
        String[] asked = shadowOf(player).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        File saved = new File(Environment.getExternalStorageDirectory(), "Pictures/screenshot.png");
        assertFalse(saved.exists());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // Request code 1 and a result array of zeros, which equal PERMISSION_GRANTED, act as the
        // user allowing every permission asked.
        player.onRequestPermissionsResult(1, asked, new int[asked.length]);
        Bitmap screenshot = BitmapFactory.decodeFile(saved.getPath());
        int y = player.findViewById(R.id.relate).getHeight() / 2;
        // Red below the stroke comes from the video frame and yellow on it from the drawing, so
        // the saved image must combine both.
        assertEquals(Color.RED, screenshot.getPixel(100, y + 20));
        assertEquals(Color.YELLOW, screenshot.getPixel(100, y));
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps a send intent whose stream is the saved file's uri and whose text is
        // fixed.
        assertEquals("file://" + saved.getPath(), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals("Screenshot of image", send.getStringExtra(Intent.EXTRA_TEXT));

        saved.delete();
        // After the retriever shadow is reset, a second share must write no file.
        ShadowMediaMetadataRetriever.reset();
        share.performClick();
        assertFalse(saved.exists());

        Activity player2 = start(MediaPlayerActivity.class).get();
        // Only the cover offers sharing; the media player hides the button entirely.
        assertEquals(View.GONE, player2.findViewById(R.id.btnShare).getVisibility());
    }
}
