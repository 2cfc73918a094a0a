/*
 * Plays the packaged raw video coverscreen_video with seek, pause, and a drawing layer, and closes
 * when playback ends. A share button captures the current frame with the drawing layered on top,
 * writes it as a PNG, and opens a send chooser. Tapping share first checks storage permission. If
 * the app has to ask, the capture and save happen in onRequestPermissionsResult once write access
 * is granted. A self-reposting 100 ms runnable keeps the seek bar and time label in step; seek-bar
 * drags pause and restart it, and onDestroy removes it.
 */
package com.aldenix.digitalatlas.lungs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PreviewActivity extends Activity implements
        SeekBar.OnSeekBarChangeListener {
    // Define handler and runnable globally
    private Handler handler = new Handler();
    VideoView videoView;
    int position = 0;

    int savedProgress;  //current pos.of playing video
    SeekBar seekBar;
    int duration;
    ImageView pauseResumeButton, pencilButton, shareButton;
    RelativeLayout videoContainer;
    LinearLayout controlsLayout;
    boolean drawingFlag = false, completed;
    Uri videoUri;
    private Canvas canvas;
    private Paint paint;
    View drawingView;
    String screenshotPath = Environment.getExternalStorageDirectory()
            + File.separator + "Pictures" + "/screenshot.png";
    int[] coverIds = new int[]{R.raw.coverscreen_video};
    /**
     * Raw resource id used to build the android.resource URI for both playback and metadata.
     */
    int coverId=R.raw.coverscreen_video;
    TextView currentTimeView;

    private VideoTimeHelper timeHelper; // Time helper class

    private static String[] permissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @SuppressLint("WrongViewCast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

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
        // The share button is made visible only here; the other fields of the shared layout are
        // set up the same way as for any video.
        shareButton = findViewById(R.id.btnShare);
        shareButton.setVisibility(View.VISIBLE);
        currentTimeView = findViewById(R.id.current);
        controlsLayout.setVisibility(View.INVISIBLE);
        pencilButton.setImageResource(R.drawable.pencill);

        timeHelper = new VideoTimeHelper();

        Bundle extras = getIntent().getExtras();
        position = extras.getInt("position");

        // The video is a packaged raw resource referenced by its id, coverId. The metadata read
        // below uses the same URI, so both must change together.
        videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + coverId);


        MediaMetadataRetriever retriever=new MediaMetadataRetriever();
        retriever.setDataSource(PreviewActivity.this,Uri.parse("android.resource://" + getPackageName() + "/" + coverId));
        // Duration is the metadata string in milliseconds, parsed once; the seek bar and progress
        // loop rely on it.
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
                if (!drawingFlag) {
                    pencilButton.setImageResource(R.drawable.pencil);
                    drawingView = new PreviewDrawingView(PreviewActivity.this);
                    videoContainer.addView(drawingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    initPaint();
                    drawingFlag = true;
                } else if (drawingFlag) {
                    pencilButton.setImageResource(R.drawable.pencill);
                    videoContainer.removeView(drawingView);
                    drawingFlag = false;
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
                // Resources loaded from the same drawable share a ConstantState. A match means the
                // icon is currently pause, so the tap pauses and swaps in play1.
                if (res.getConstantState() == pauseRes.getConstantState()) {

                    videoView.pause();
                    pauseResumeButton.setImageResource(R.drawable.play1);

                } else {

                    videoView.start();
                    pauseResumeButton.setImageResource(R.drawable.pause);
                }
            }
        });

        // A tap that has to ask for storage saves nothing; onRequestPermissionsResult saves once it
        // is granted. Otherwise the frame is captured and saved in the same tap.
        shareButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (requestStoragePermission(PreviewActivity.this)) {
                    return;
                }
                Bitmap bm = captureFrame(PreviewActivity.this, videoUri);
                saveScreenshot(bm);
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

        // Finishing on completion closes this screen as soon as the clip ends.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                completed = false;
                finish();
            }
        });
    }

    // Save the screenshot taken to a file
    private void saveScreenshot(Bitmap bm) {
        // A frame that captureFrame could not take (it logs why) is neither saved nor shared.
        if (bm == null) {
            return;
        }
        try {
            FileOutputStream out = new FileOutputStream(screenshotPath);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            // Sharing is offered only after the file was written without an exception.
            shareImage(screenshotPath);
        } catch (FileNotFoundException e) {
            Log.e("GREC", e.getMessage(), e);
        } catch (IOException e) {
            Log.e("GREC", e.getMessage(), e);
        }
    }

    private void shareImage(String path) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{" "});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Digital Anatomy Atlas-lungs");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Screenshot of image");
        emailIntent.setType("image/jpg");
        // the attachment
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    // Take screenshot of the video and drawing
    private Bitmap captureFrame(Context context, Uri source) {
        Bitmap b = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, source);
            // getFrameAtTime takes microseconds, so a position of 2500 ms becomes 2,500,000 µs.
            // The multiplication is done in int, so it stays exact up to 2,147,483 ms.
            Bitmap frame = retriever.getFrameAtTime(videoView.getCurrentPosition() * 1000);
            // The frame is scaled and center-cropped to the VideoView's size.
            // OPTIONS_RECYCLE_INPUT lets the helper recycle the full-size source.
            b = ThumbnailUtils.extractThumbnail(frame, videoView.getWidth(),
                    videoView.getHeight(), ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            // The output bitmap matches the VideoView's size, so the cropped frame fills it
            // exactly.
            Bitmap overlay = Bitmap.createBitmap(videoView.getWidth(), videoView.getHeight(), frame.getConfig());
            videoContainer.setDrawingCacheEnabled(true);
            // The container's drawing cache includes its children, so any attached drawing layer
            // comes along with the strokes.
            Bitmap bm = videoContainer.getDrawingCache();
            canvas = new Canvas(overlay);
            Matrix m = new Matrix();
            // The identity matrix places the cropped frame at the origin without scaling; the
            // container image is then drawn over it at 0,0.
            canvas.drawBitmap(b, m, null);
            canvas.drawBitmap(bm, 0, 0, null);
            return overlay;
        } catch (Throwable ex) {
            Log.e("GREC", "Frame capture failed", ex);
            return null;
        } finally {
            // Release runs on both the success and failure paths, and its own failures are
            // swallowed.
            try {
                retriever.release();
            } catch (RuntimeException | IOException ex) {
                // release failures are ignored
            }
        }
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
        handler.removeCallbacks(progressUpdater); // Stop any progress updates when user stops touching

        // The helper maps the bar's progress and the total duration to a millisecond position for
        // seekTo.
        int currentPosition = timeHelper.calculateSeekPosition(seekBar.getProgress(), duration);

        // Seek the video to the new position
        videoView.seekTo(currentPosition);

        // Restart progress updates
        startProgressUpdates();
    }

    // Starts the progress updates
    public void startProgressUpdates() {
        // Posts the first run only; the runnable reposts itself, so a pending copy has to be
        // removed first to avoid two chains.
        handler.postDelayed(progressUpdater, 100); // Update every 100 milliseconds
    }

    // Runnable to update the SeekBar progress
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int currentPosition = videoView.getCurrentPosition();

            // Update currentTime TextView with the formatted current position
            currentTimeView.setText(timeHelper.formatTime(currentPosition));

            // Update SeekBar progress
            int progress = timeHelper.calculateProgress(currentPosition,duration);
            // Runs on the main-thread handler, so updating the bar and label from here is allowed.
            seekBar.setProgress(progress);

            // Repeat this runnable every 100ms
            handler.postDelayed(this, 100);
        }
    };

    /**
     * Creates the yellow, 3-pixel, round-ended outline paint read by each new stroke of the
     * drawing layer.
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

    // Requests for user permission to save to external storage; true when it had to ask
    public static boolean requestStoragePermission(Activity activity) {
        // Both read and write must already be granted for the share tap to save straight away.
        int writePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

        // If either permission is missing, both are requested together under request code 1. The
        // answer arrives asynchronously, so true tells the caller to stop for now.
        if (writePermission != PackageManager.PERMISSION_GRANTED || readPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    activity,
                    permissions,
                    1
            );
            return true;
        }
        return false;
    }

    // The share tap that asked for storage (request code 1) saves once the write is granted
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Checks the write permission directly rather than reading grantResults, and ignores any
        // request code other than 1.
        if (requestCode == 1 && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            saveScreenshot(captureFrame(this, videoUri));
        }
    }

    // Restore the saved playback position
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        if(savedInstanceState!=null)
        {
            savedProgress=savedInstanceState.getInt("videoProgress");
            // Seeks back to the position stored under "videoProgress" by onSaveInstanceState.
            videoView.seekTo(savedProgress);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    // The progress updater reposts itself, so it is removed when the screen goes away
    @Override
    protected void onDestroy() {
        // Removing the self-reposting runnable stops the updates once the screen is destroyed.
        handler.removeCallbacks(progressUpdater);
        super.onDestroy();
    }

    // Save the current playback position
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The current position in milliseconds is stored so recreation can seek back to it.
        savedInstanceState.putInt("videoProgress",videoView.getCurrentPosition());
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Full-size transparent layer over the video that records finger strokes; because it is a
     * child of videoContainer, its strokes appear in the container's drawing cache used by
     * captureFrame.
     */
    private class PreviewDrawingView extends View {
        private ArrayList<Stroke> strokes = new ArrayList<Stroke>();
        private Path path = new Path();
        private Bitmap bitmap = Bitmap.createBitmap(videoContainer.getWidth(), videoContainer.getHeight(), Bitmap.Config.ARGB_8888);

        public PreviewDrawingView(Context context) {
            super(context);
            new Canvas(bitmap);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // All strokes share one Path, so drawing only the last one still shows every segment
            // since the view was created.
            if (strokes.size() > 0) {
                canvas.drawPath(strokes.get(strokes.size() - 1).getPath(),
                        strokes.get(strokes.size() - 1).getPaint());
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            Stroke stroke = new Stroke();

            // A press starts a new subpath with a zero-length segment at the finger. It becomes
            // visible only after a move adds a Stroke.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
                path.lineTo(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Each move extends the shared path and records a Stroke that points at it and at
                // the current paint.
                path.lineTo(event.getX(), event.getY());
                stroke.setPath(path);
                stroke.setPaint(paint);
                strokes.add(stroke);
            }
            invalidate();
            // Returning true keeps the move events coming, and keeps touches on the layer away
            // from the container's click listener.
            return true;
        }
    }
}
