/*
 * Plays one MP4 from the app's private files folder, picked by the "ziplang" extra (folder) and
 * the "videokey" extra (file name), and closes the screen when playback ends. onCreate reads the
 * video length once, starts playback and wires three taps: the container shows or hides the
 * control bar, the pencil adds or removes a drawing layer, and the play button pauses or resumes.
 * A runnable on the main-thread handler reposts itself every 100 ms to copy the playback position
 * into the seek bar and time label. Dragging the seek bar stops that loop, seeks, and starts it
 * again, and onDestroy removes it. The playback position survives recreation under the
 * "videoProgress" bundle key.
 */
package com.aldenix.digitalatlas.lungs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MediaPlayerActivity extends Activity implements
        SeekBar.OnSeekBarChangeListener {
    // Define handler and runnable globally
    private Handler handler = new Handler();
    VideoView videoView;
    int savedProgress;  //current pos.of playing video
    SeekBar seekBar;
    /**
     * Video length in milliseconds, read from the file's metadata once in onCreate; both the
     * progress loop and seeking measure against it.
     */
    int duration;
    ImageView pauseResumeButton, pencilButton;
    RelativeLayout videoContainer;
    LinearLayout controlsLayout;
    /**
     * drawing is true while the pencil's drawing layer is attached to videoContainer; each pencil
     * tap flips it.
     */
    boolean drawing = false, completed;
    Uri videoUri;
    private Paint paint;
    View drawingView;
    String screenshotPath = Environment.getExternalStorageDirectory()
            + File.separator + "Pictures" + "/screenshot.png";
    TextView currentTimeView;

    private VideoTimeHelper timeHelper; // Time helper class

    private static String[] permissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @SuppressLint("WrongViewCast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // FLAG_SECURE is set on the window before the content is inflated, so system screenshots
        // and non-secure displays show this screen blank.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);

        videoView = findViewById(R.id.videoView);

        seekBar = findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(this);

        pauseResumeButton = findViewById(R.id.btnPauseResume);
        videoContainer = findViewById(R.id.relate);
        controlsLayout = findViewById(R.id.linear);
        pencilButton = findViewById(R.id.btnPencil);
        currentTimeView = findViewById(R.id.current);
        controlsLayout.setVisibility(View.INVISIBLE);
        pencilButton.setImageResource(R.drawable.pencill);

        timeHelper = new VideoTimeHelper();

        Intent intent = getIntent();
        String video_key = intent.getStringExtra("videokey");
        String lang = intent.getStringExtra("ziplang");

        // The playback URI and the metadata source are built from the same two extras; a missing
        // extra turns into the text "null" in the path.
        videoUri = Uri.parse("/data/data/com.aldenix.digitalatlas.lungs/files/" + lang+"/" +video_key+".mp4");

        MediaMetadataRetriever retriever=new MediaMetadataRetriever();
        retriever.setDataSource(MediaPlayerActivity.this,Uri.parse("/data/data/com.aldenix.digitalatlas.lungs/files/" + lang+"/" +video_key+".mp4"));
        // METADATA_KEY_DURATION comes back as a decimal string of milliseconds, so a 90-second
        // clip gives "90000".
        duration=Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));   //video duration
        try {
            retriever.release();
        } catch (IOException e) {
            // release failures are ignored
        }
        playVideo(videoUri);

        videoContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Showing the bar waits 100 ms, but hiding it is immediate. This handler is a
                // local one, so onDestroy does not cancel its pending show.
                if(controlsLayout.getVisibility() == View.INVISIBLE){
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            controlsLayout.setVisibility(View.VISIBLE);
                        }
                    },100);
                }else{
                    controlsLayout.setVisibility(View.INVISIBLE);
                }
            }
        });

        pencilButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Each enable builds a fresh drawing view, so strokes from an earlier session are
                // gone once that view is removed. initPaint runs in the same click, before any
                // touch can reach the new view, which reads paint on every move.
                if (!drawing) {
                    pencilButton.setImageResource(R.drawable.pencil);
                    drawingView = new MediaDrawingView(MediaPlayerActivity.this);
                    videoContainer.addView(drawingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    initPaint();
                    drawing = true;
                } else if (drawing) {
                    pencilButton.setImageResource(R.drawable.pencill);
                    videoContainer.removeView(drawingView);
                    drawing = false;
                }
            }
        });

        // Play - Pause Button
        pauseResumeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Drawable pauseRes;
                Drawable res;
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                    pauseRes = getResources().getDrawable(R.drawable.pause, getTheme());
                }else{
                    pauseRes = getResources().getDrawable(R.drawable.pause);
                }
                res = pauseResumeButton.getDrawable();
                // Drawables loaded from the same resource share one ConstantState. Equal states
                // therefore mean the button currently shows the pause icon, which means the video
                // is playing.
                if (res.getConstantState() == pauseRes.getConstantState()) {

                    videoView.pause();

                    pauseResumeButton.setImageResource(R.drawable.play1);

                } else {

                    videoView.start();
                    pauseResumeButton.setImageResource(R.drawable.pause);
                }
            }
        });
    }

    // Start playing the given video
    private void playVideo(Uri uri) {
        // Playback of any current source is stopped before the new URI is set.
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        videoView.setVideoURI(uri);
        videoView.start();

        // Start progress updates
        startProgressUpdates();

        // When playback finishes, the activity closes and control returns to the screen that
        // launched it.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                completed = false;
                finish();
            }
        });
    }

    // Implement onProgressChanged method for the SeekBarChangeListener
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        //NOT USED
    }

    // Implement onStartTrackingTouch to stop the progress updater
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        handler.removeCallbacks(progressUpdater); // Stop progress updates when user starts dragging
    }

    // Implement onStopTrackingTouch to seek the video to the user's chosen position
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Removing again before startProgressUpdates keeps a single update chain. Each start posts
        // another copy, and two pending copies would each repost themselves forever.
        handler.removeCallbacks(progressUpdater); // Stop any progress updates when user stops touching

        // The helper turns the bar's progress and the total duration into a millisecond position
        // for seekTo.
        int currentPosition = timeHelper.calculateSeekPosition(seekBar.getProgress(), duration);

        // Seek the video to the new position
        videoView.seekTo(currentPosition);

        // Restart progress updates
        startProgressUpdates();
    }

    /**
     * Only the first run is posted here; progressUpdater reposts itself after that. Callers that
     * may already have a run pending remove it first, as onStopTrackingTouch does.
     */
    public void startProgressUpdates() {
        handler.postDelayed(progressUpdater, 100); // Update every 100 milliseconds
    }

    // Runnable to update the SeekBar progress
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread, because handler was created there, so it can touch the
            // views directly.
            int currentPosition = videoView.getCurrentPosition();

            // Update currentTime TextView with the formatted current position
            currentTimeView.setText(timeHelper.formatTime(currentPosition));

            // Update SeekBar progress
            int progress = timeHelper.calculateProgress(currentPosition,duration);
            seekBar.setProgress(progress);

            // Repeat this runnable every 100ms
            handler.postDelayed(this, 100);

        }
    };

    /**
     * Builds the paint shared by every stroke of the drawing layer: a yellow, 3-pixel, round-ended
     * outline with no fill.
     */
    private void initPaint() {
        paint = new Paint();
        paint.setDither(true);
        paint.setColor(Color.YELLOW);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3);
    }

    // Restore the saved playback position
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        if(savedInstanceState!=null)
        {
            savedProgress=savedInstanceState.getInt("videoProgress");
            // Uses the same "videoProgress" key that onSaveInstanceState writes.
            videoView.seekTo(savedProgress);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    // The progress updater reposts itself, so it is removed when the screen goes away
    @Override
    protected void onDestroy() {
        // Without this removal the self-reposting runnable would keep running after the screen is
        // gone.
        handler.removeCallbacks(progressUpdater);
        super.onDestroy();
    }

    // Save the current playback position
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        savedInstanceState.putInt("videoProgress",videoView.getCurrentPosition());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Transparent layer that fills the video container and records finger strokes over the video.
     */
    private class MediaDrawingView extends View {
        private ArrayList<Stroke> strokes = new ArrayList<Stroke>();
        private Path path = new Path();

        private Bitmap bitmap = Bitmap.createBitmap(videoContainer.getWidth(),
                videoContainer.getHeight(), Bitmap.Config.ARGB_8888);

        public MediaDrawingView(Context context) {
            super(context);
            new Canvas(bitmap);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Every Stroke holds the same Path object, so drawing the last one draws every segment
            // made since this view was created.
            if (strokes.size() > 0) {
                canvas.drawPath(strokes.get(strokes.size() - 1).getPath(),
                        strokes.get(strokes.size() - 1).getPaint());
            }

        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            Stroke stroke = new Stroke();

            // A press starts a new subpath at the finger with a zero-length segment. Nothing shows
            // until the first move, because strokes stays empty until then.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
                path.lineTo(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Each move extends the shared path and appends another Stroke pointing at it and
                // at the current paint.
                path.lineTo(event.getX(), event.getY());
                stroke.setPath(path);
                stroke.setPaint(paint);
                strokes.add(stroke);
            }
            invalidate();
            // Returning true claims the gesture, so move events keep arriving. It also stops
            // touches on this layer from reaching the container's click listener.
            return true;
        }
    }
}
