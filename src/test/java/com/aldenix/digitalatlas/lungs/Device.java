/*
 * Supplies what the app expects from a real phone when it runs under Robolectric. setUp registers
 * Picasso's provider, reports Wi-Fi as connected, creates the Pictures folder, and registers a
 * 10-second video with a red frame for two sources. network can be called again later to change
 * the connectivity state, and settle alternates main-looper time with real sleeps so that threads
 * outside the looper can finish.
 */
package com.aldenix.digitalatlas.lungs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/**
 * The device's part, which a phone plays and Robolectric does not: Picasso's provider, a Wi-Fi
 * network, a Pictures folder, and a media framework that reads a 10 s video with a plain frame
 * from the cover video and from the downloaded video that the intent names.
 */
final class Device {

    /**
     * Ten seconds, the length every registered video reports.
     */
    static final int VIDEO_MS = 10000;

    static void setUp(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        // Picasso.get() relies on this provider having been created, which a phone does at app
        // start.
        Robolectric.setupContentProvider(PicassoProvider.class);
        network(true);
        new File(Environment.getExternalStorageDirectory(), "Pictures").mkdirs();
        // A 160 by 90 frame filled red.
        Bitmap frame = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        // The cover video from raw resources and the downloaded file at
        // files/<ziplang>/<videokey>.mp4; an intent without those extras gives the path
        // "null/null.mp4".
        for (Uri video : new Uri[]{Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.coverscreen_video),
                Uri.parse("/data/data/com.aldenix.digitalatlas.lungs/files/" + intent.getStringExtra("ziplang") + "/"
                        + intent.getStringExtra("videokey") + ".mp4")}) {
            // Each source gets the VIDEO_MS length and a frame at time 0.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, video), 9, "" + VIDEO_MS);
            ShadowMediaMetadataRetriever.addFrame(app, video, 0, frame);
        }
    }

    /** The phone's mobile network, never connected here, and its Wi-Fi, connected or not. */
    static void network(boolean wifiConnected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        String[] typeNames = {"MOBILE", "WIFI"};
        // The loop covers TYPE_MOBILE and TYPE_WIFI, and typeNames is indexed by the same type
        // numbers.
        for (int type = ConnectivityManager.TYPE_MOBILE; type <= ConnectivityManager.TYPE_WIFI; type++) {
            boolean connected = wifiConnected && type == ConnectivityManager.TYPE_WIFI;
            NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
            // Sets the type name that NetworkInfo.getTypeName reports.
            ReflectionHelpers.setField(info, "mTypeName", typeNames[type]);
            shadowOf(cm).setNetworkInfo(type, info);
        }
    }

    /** Lets the main looper and the app's background threads (Picasso, downloads) run. */
    static void settle() throws InterruptedException {
        // 50 rounds advance the main looper by 5 s in total and sleep at least 1 s of real time,
        // so background work that takes longer may still be running afterwards.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
