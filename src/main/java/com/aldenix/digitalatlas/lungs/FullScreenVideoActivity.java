/*
 * Shows one atlas image full-screen with colour-code and label overlays, and downloads, plays or
 * deletes the video that matches it. onCreate reads the category index, item index, list kind and
 * language folder from the intent extras and loads the item list from AtlasDatabase. From these it
 * derives the remote video URL and the local files/<ziplang>/<name>.mp4 path. The play button's
 * icon doubles as state: the download icon starts DownloadVideoTask and the play icon opens
 * MediaPlayerActivity. The background task and cancel() coordinate through the volatile cancelled
 * flag, and the progress dialog is built through showDialog(0) and onCreateDialog.
 */
package com.aldenix.digitalatlas.lungs;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Listens to touches on the overlay and zoom views, and receives cancel() from the download dialog
 * it passes itself to.
 */
public class FullScreenVideoActivity extends Activity implements View.OnTouchListener,CancelCallback {

    ZoomLayout zoomLayout;
    ImageView fullImageView, labelTextImage, colorCodeImage, upButton, pinOffToggle, pinOnToggle,pinOffView,pinOnView;
    int position,listPosition;
    TextView labelView, descriptionView,subtitleView;
    LinearLayout toastLayout;
    ImageView infoButton,backButton,playButton;
    final Context context = this;
    String zipLang;
    /**
     * folderEncoded and encodedImageName replace spaces with %20 for URLs, while safeImageName
     * replaces them with underscores for the local video file name.
     */
    String folder,categoryName,imageName,safeImageName,folderEncoded,encodedImageName;
    /**
     * Static, so whichever instance ran onCreate last sets the values that every instance reads.
     */
    static String baseUrl,videoUrl,videoFileUrl;
    ArrayList<AtlasItem> items = new ArrayList<AtlasItem>();
    AtlasItem currentItem;
    Button deleteButton;
    /**
     * nameParts[0] is the local video base name, imageNameParts[0] names the overlay PNGs, and
     * videoNameParts[0] names the remote video; each keeps only the text before the first dot.
     */
    String []nameParts,imageNameParts,videoNameParts;
    DownloadDialog downloadDialog;
    AtlasDatabase dataSource;
    /**
     * Written on the UI thread by cancel() and the play button, and read by the download loop on
     * the background thread; volatile makes each write visible there. 0 lets the download run and
     * 1 stops it.
     */
    volatile int cancelled = 0;

    /**
     * Holds the library rows; only the first row is used, for its base URL.
     */
    ArrayList<AtlasItem> itemList = new ArrayList<AtlasItem>();

    /**
     * True when any network reported as WIFI or MOBILE is connected. Other network types do not
     * count, and an empty array gives false.
     */
    private boolean hasInternetConnection() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        boolean wifi = false;
        boolean mobile = false;
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    wifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    mobile = true;
        }
        return wifi || mobile;
    }

    @Override
    public void cancel() {
        // Raised first so the download loop breaks at its next chunk and does not keep writing
        // after the file is removed below.
        cancelled = 1;
        DownloadVideoTask task = new DownloadVideoTask();
        task.cancel(true);
        downloadDialog.dismiss();

        // Removes whatever part of the video was already written; this path is the same one the
        // task writes to.
        File videoFile = new File("/data/data/com.aldenix.digitalatlas.lungs/files/" + zipLang + "/" +
                nameParts[0] + ".mp4");
        if (videoFile.exists()) {
            videoFile.delete();
        }
        Toast.makeText(getBaseContext(), "Download Cancelled", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // FLAG_SECURE keeps the screen out of screenshots and shows it blank in the recent-apps
        // view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoview);
        // The portrait_only resource decides whether rotation is locked on this device
        // configuration.
        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View customView = inflater.inflate(R.layout.custom_actionbar, null);
        actionBar.setCustomView(customView);
        actionBar.setDisplayShowCustomEnabled(true);

        // The shared custom action bar has info and delete buttons. Info stays hidden here, and
        // delete is shown only when the video file exists.
        infoButton = customView.findViewById(R.id.btnInfo);
        infoButton.setVisibility(View.INVISIBLE);
        backButton = customView.findViewById(R.id.btnBack);
        deleteButton = customView.findViewById(R.id.delete_btn);
        deleteButton.setVisibility(View.INVISIBLE);

        subtitleView = findViewById(R.id.tvSubtitle2);
        zoomLayout = findViewById(R.id.zoom);
        toastLayout = findViewById(R.id.custom_toast_layout);
        descriptionView = findViewById(R.id.tvLabelDescription);
        labelView = findViewById(R.id.tvLabel);
        fullImageView = findViewById(R.id.fullIVideo);
        labelTextImage = findViewById(R.id.labelText);
        colorCodeImage = findViewById(R.id.colorCode);
        upButton = findViewById(R.id.up);
        playButton = findViewById(R.id.label_play);
        playButton.setImageResource(R.drawable.download);
        pinOffToggle = findViewById(R.id.ivOff);
        pinOnToggle = findViewById(R.id.ivOn);
        pinOffView = findViewById(R.id.pinOff);
        pinOnView = findViewById(R.id.pinOn);
        toastLayout.setVisibility(View.INVISIBLE);
        pinOffView.setVisibility(View.INVISIBLE);


        // The first library row supplies the server base URL for every video link, so the library
        // must not be empty or get(0) throws.
        dataSource = new AtlasDatabase(this);
        itemList = dataSource.getLibraryItems();
        AtlasItem libraryItem = itemList.get(0);
        currentItem = libraryItem;
        baseUrl = libraryItem.getBaseUrl();
        Log.d("LINKKKKKKKKKK",baseUrl);

        // The extras must carry lvTest, ziplang, categoryName, position and listpos.
        Bundle bundle = getIntent().getExtras();
        final String lvTest = bundle.getString("lvTest");

        zipLang = bundle.getString("ziplang");
        categoryName = bundle.getString("categoryName");

        // position is the category index and listPosition the index within that category's list;
        // the database calls take one-based values, hence the +1.
        position = bundle.getInt("position");
        listPosition = bundle.getInt("listpos");

        final String heading = bundle.getString("Heading");

        // Only the lvTest list keeps touch labelling and the pin toggles; lvTest1 and lvTest2 hide
        // all four pin views and clear both touch listeners.
        if(lvTest.equals("lvTest")) {

            items = dataSource.getLvTestItems(position + 1);
            playButton.setVisibility(View.INVISIBLE);
            colorCodeImage.setOnTouchListener(this);
            zoomLayout.setOnTouchListener(this);
        } else if(lvTest.equals("lvTest1")) {

            items = dataSource.getLvTest1Items(position + 1);
            pinOffToggle.setVisibility(View.INVISIBLE);
            pinOnToggle.setVisibility(View.INVISIBLE);
            pinOffView.setVisibility(View.INVISIBLE);
            pinOnView.setVisibility(View.INVISIBLE);
            colorCodeImage.setOnTouchListener(null);
            zoomLayout.setOnTouchListener(null);
        } else if(lvTest.equals("lvTest2")) {

            items = dataSource.getLvTest2Items(position + 1);
            pinOffToggle.setVisibility(View.INVISIBLE);
            pinOnToggle.setVisibility(View.INVISIBLE);
            pinOffView.setVisibility(View.INVISIBLE);
            pinOnView.setVisibility(View.INVISIBLE);
            colorCodeImage.setOnTouchListener(null);
            zoomLayout.setOnTouchListener(null);
        }

        // listPosition must lie within the list chosen above.
        currentItem = items.get(listPosition);
        subtitleView.setText(currentItem.getTitle());
        // The tag briefly carries the image name, which is read back into imageName below and then
        // replaced by position.
        fullImageView.setTag(currentItem.getImageName());
        fullImageView.setId(listPosition);
        folder = currentItem.getFolderName();
        folderEncoded = folder.replaceAll(" ","%20");
        imageName = (String) fullImageView.getTag();
        encodedImageName = imageName.replaceAll(" ","%20");
        // For example, folder "Chest Views" and image "Left Lung.jpg" give
        // baseUrl/Chest%20Views/Videos/Left%20Lung.jpg.
        videoUrl = baseUrl +"/" + folderEncoded + "/Videos/"+encodedImageName;
        imageNameParts = imageName.split("\\.");

        // The full image is read from a folder named by the %20-encoded folder name; if that file
        // is missing, the view is cleared and a toast is shown.
        File imagePath = new File("/data/data/com.aldenix.digitalatlas.lungs/" + folderEncoded+ "/" + imageName);
        if(imagePath.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(imagePath.getAbsolutePath());
            fullImageView.setImageBitmap(myBitmap);
        } else {
            fullImageView.setImageResource(0);
            Toast.makeText(this,"Image Not Exists",Toast.LENGTH_SHORT).show();
        }

        fullImageView.setTag(position);
        Log.d("@@@"+zipLang,  "imagename=" +imageNameParts[0]);
        // Both overlays sit under files/<zipLang>/Images, so "Left Lung.jpg" gives "Left
        // Lung_colorcode.png" and "Left Lung_transparent.png".
        File ccImage = new File("/data/data/com.aldenix.digitalatlas.lungs/files/" + zipLang + "/" + "Images/"+imageNameParts[0]+"_colorcode.png");
        Picasso.get().load(ccImage).into(colorCodeImage);
        File labelImage = new File("/data/data/com.aldenix.digitalatlas.lungs/files/" + zipLang + "/" + "Images/"+imageNameParts[0]+"_transparent.png");
        Picasso.get().load(labelImage).into(labelTextImage);

        // "Left Lung.jpg" becomes "Left_Lung.jpg", so nameParts[0] is "Left_Lung" and the local
        // video is files/<zipLang>/Left_Lung.mp4.
        safeImageName = imageName.replaceAll(" ","_");
        nameParts = safeImageName.split("\\.");

        videoNameParts = encodedImageName.split("\\.");
        // With the same example, the download URL is baseUrl/Chest%20Views/Videos/Left%20Lung.mp4,
        // while the file is saved under the underscore name.
        videoFileUrl = baseUrl +"/" + folderEncoded + "/Videos/"+videoNameParts[0]+".mp4";

        File videoFile = new File("/data/data/com.aldenix.digitalatlas.lungs/files/" + zipLang + "/" +
               nameParts[0] + ".mp4");

        // Sets the starting icon from the disk, since the play button later reads the icon rather
        // than the file.
        if (videoFile.exists()) {
            playButton.setImageResource(R.drawable.play);
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.INVISIBLE);
            playButton.setImageResource(R.drawable.download);
        }

        // Asks for confirmation in a custom dialog. It is not cancelable, so only its yes and no
        // buttons act on it.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(FullScreenVideoActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.custom_dialog_layout, null);
                dialogBuilder.setCancelable(false);

                TextView messageView = dialogView.findViewById(R.id.text);
                messageView.setText("Are you sure want to delete this video?");
                Button delButton = dialogView.findViewById(R.id.yes);
                Button noButton = dialogView.findViewById(R.id.no);
                dialogBuilder.setView(dialogView);

                final AlertDialog dialog = dialogBuilder.create();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();

                noButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                delButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        File videoFile = new File("/data/data/com.aldenix.digitalatlas.lungs/files/" + zipLang + "/" +
                                nameParts[0] + ".mp4");
                        if(videoFile.exists()) {
                            videoFile.delete();
                            Toast.makeText(FullScreenVideoActivity.this,"Video Deleted",Toast.LENGTH_SHORT).show();
                            // Resetting the icon makes the next tap on the play button download
                            // the video again.
                            playButton.setImageResource(R.drawable.download);
                            deleteButton.setVisibility(View.INVISIBLE);
                            dialog.dismiss();
                        }
                    }
                });
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final int sdk = Build.VERSION.SDK_INT;
                if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
                    // Matching constant states tells whether the current icon is the download
                    // drawable; any other icon is treated as play.
                    if(playButton.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.download,
                            getTheme()).getConstantState()) {
                        if (hasInternetConnection()) {
                            // Cleared so that a cancel from an earlier download does not stop this
                            // one.
                            cancelled = 0;
                            // A new task is made for each download because an AsyncTask instance
                            // can run only once.
                            DownloadVideoTask downloadVideoTask = new DownloadVideoTask();
                            downloadVideoTask.execute(videoFileUrl);
                        } else {
                            Toast.makeText(FullScreenVideoActivity.this,"No internet connection available",Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Intent intent = new Intent(FullScreenVideoActivity.this, MediaPlayerActivity.class);
                        // MediaPlayerActivity gets the same base name and language folder that
                        // make up the local video path.
                        intent.putExtra("videokey", nameParts[0]);
                        intent.putExtra("ziplang", zipLang);
                        startActivity(intent);
                    }
                } else {
                    // Same logic as above, using the getDrawable overload that takes no theme on
                    // releases before Lollipop.
                    if (playButton.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.download).getConstantState()) {
                        if (hasInternetConnection()) {
                            cancelled = 0;
                            DownloadVideoTask downloadVideoTask = new DownloadVideoTask();
                            downloadVideoTask.execute(videoFileUrl);
                        } else {
                            Toast.makeText(FullScreenVideoActivity.this,"No internet connection available",Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Intent intent = new Intent(FullScreenVideoActivity.this, MediaPlayerActivity.class);
                        intent.putExtra("videokey", nameParts[0]);
                        intent.putExtra("ziplang", zipLang);
                        startActivity(intent);
                    }
                }
            }
        });

        upButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Returns to the grid with the extras this screen received, so the grid rebuilds
                // the same list and its down button can reopen this item.
                Intent intent = new Intent(FullScreenVideoActivity.this,GridViewActivity.class);
                intent.putExtra("position", position);
                intent.putExtra("ziplang",zipLang);
                intent.putExtra("listpos",listPosition);
                intent.putExtra("lvTest",lvTest);
                intent.putExtra("Heading", heading);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                finish();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
               onBackPressed();
                finish();
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(FullScreenVideoActivity.this, InfoActivity.class);
                intent.putExtra("position", position);
                startActivity(intent);
            }
        });

        // Pin off hides both overlays and any label popup.
        pinOffToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pinOffView.setVisibility(View.VISIBLE);
                pinOnView.setVisibility(View.INVISIBLE);
                toastLayout.setVisibility(View.INVISIBLE);
                colorCodeImage.setVisibility(View.INVISIBLE);
                labelTextImage.setVisibility(View.INVISIBLE);
            }
        });

        // Pin on brings both overlays back, but the label popup stays hidden until the next
        // labelled touch.
        pinOnToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pinOnView.setVisibility(View.VISIBLE);
                pinOffView.setVisibility(View.INVISIBLE);
                colorCodeImage.setVisibility(View.VISIBLE);
                labelTextImage.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 0 is handled; this activity is passed as the dialog's CancelCallback.
        switch (id) {
            case 0:
                // A new dialog is built on each download because onPostExecute discards the old
                // one with removeDialog(0).
                downloadDialog = new DownloadDialog(this, this);
                downloadDialog.show();
                return downloadDialog;
            default:
                return null;
        }
    }

    /**
     * Downloads urls[0] into files/<zipLang>/<name>.mp4 and publishes whole-number percentages.
     * Exceptions are printed and swallowed, and what was written is deleted; onPostExecute then
     * sets the icon from whether the file exists.
     */
    class DownloadVideoTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                URLConnection connection = url.openConnection();
                connection.setRequestProperty("Accept-Encoding", "Identity");
                connection.connect();
                int lengthOfFile = connection.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream());

                // The flag is checked before the output file is opened, so a cancel before this
                // point creates no file and raises no exception.
                if(cancelled!=1) {
                    OutputStream output = new FileOutputStream("/data/data/com.aldenix.digitalatlas.lungs/files/" + zipLang + "/" +
                            nameParts[0] + ".mp4");
                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        // Writing continues only while cancelled is 0; 1, or any other value,
                        // breaks out of the loop.
                        if(cancelled == 0 || cancelled == 1) {
                            if (cancelled == 0) {
                                total += count;
                                // total is a long, so total * 100 does not overflow for large
                                // files. For example, 3,000,000 of 12,000,000 bytes publishes
                                // "25".
                                // A server that sends no length (-1) gets no percentage.
                                if (lengthOfFile > 0) {
                                    publishProgress("" + (int) ((total * 100) / lengthOfFile));
                                }
                                output.write(data, 0, count);
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    output.flush();
                    output.close();
                    input.close();
                    if (total < lengthOfFile) {
                        throw new IOException("Download stopped at " + total + " of " + lengthOfFile + " bytes");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A download that fails, ends short of its length or is cancelled leaves no file.
                new File("/data/data/com.aldenix.digitalatlas.lungs/files/" + zipLang + "/" +
                        nameParts[0] + ".mp4").delete();
            }
            return null;
        }

        protected void onProgressUpdate(String... progress) {
            // Progress arrives as a whole-number string. For example, "25" shows "25%
            // Downloading..." and sets the bar to 25.
            int val = Integer.parseInt(progress[0]);
            downloadDialog.updateProgress(val+"% Downloading...",val);
            if(val == 100) {
                Toast.makeText(getBaseContext(),"Download completed",Toast.LENGTH_SHORT).show();
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // showDialog(0) reaches onCreateDialog, which assigns downloadDialog before any
            // progress update uses it.
            showDialog(0);
        }

        @Override
        protected void onPostExecute(String unused) {
            // Discards the dialog so that the next showDialog(0) builds a fresh one.
            removeDialog(0);
            File videoFile = new File("/data/data/com.aldenix.digitalatlas.lungs/files/" + zipLang + "/" +
                    nameParts[0] + ".mp4");
            // The icon follows the disk, so a failed or cancelled download, whose file was
            // deleted, gets the download icon back.
            if (videoFile.exists()) {
                playButton.setImageResource(R.drawable.play);
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setImageResource(R.drawable.download);
            }
        }
    }

    @Override
    public boolean onTouch(View v,MotionEvent event) {
        // Views are told apart by id; only the colour-code image and the zoom layout have this
        // listener set.
        switch (v.getId()) {
            case R.id.colorCode:
                // The drawing cache is a bitmap of the view as drawn, so the touch's view
                // coordinates index it directly.
                int X = (int) event.getX();
                int Y = (int) event.getY();
                colorCodeImage.setDrawingCacheEnabled(true);
                Bitmap colorCodeBitmap = colorCodeImage.getDrawingCache();

                if ((colorCodeBitmap != null) && (!colorCodeBitmap.isRecycled())) {
                    int pixel = colorCodeBitmap.getPixel(X, Y);
                    // The red channel of the colour-code image identifies the touched label
                    int redValue = Color.red(pixel);

                    // For example, red 10 (a multiple of 5) and red 122 (2 × 61) show the popup,
                    // red 7 hides it, and red 0 never shows it.
                    if ((redValue != 0 && redValue % 5 == 0) || (redValue != 0 && redValue % 61 == 0)) {
                        toastLayout.setVisibility(View.VISIBLE);
                        // Name and description are both looked up by the red value, the one-based
                        // item and the one-based category.
                        String labelName = dataSource.getLabelName( redValue, listPosition+1,position+1);
                        String labelDescription =  dataSource.getLabelDescription( redValue, listPosition+1,position+1);
                        labelView.setText(labelName);
                        descriptionView.setText(labelDescription);
                    } else {
                        toastLayout.setVisibility(View.INVISIBLE);
                    }
                }
                // Turning the cache off after each touch makes the next touch read a fresh
                // snapshot.
                colorCodeImage.setDrawingCacheEnabled(false);
                break;

            case R.id.zoom:
                zoomLayout.init(this);
                break;
        }
        // Returning false leaves the event unconsumed, so the views still receive it.
        return false;
    }
}
