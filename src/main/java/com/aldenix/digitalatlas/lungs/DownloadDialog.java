/*
 * Progress dialog for a download: the owner updates its text and bar, and its cancel button passes
 * the press on to the CancelCallback.
 */
package com.aldenix.digitalatlas.lungs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Shows a download's progress; its cancel button tells the callback. */
public class DownloadDialog extends Dialog {

    private final TextView progressText;
    private final ProgressBar progressBar;

    public DownloadDialog(Context context, final CancelCallback callback) {
        super(context);
        setContentView(R.layout.download_dialog);
        // Back presses and outside touches cannot dismiss it, and the cancel button only calls the
        // callback, so closing the dialog is up to whoever handles cancel.
        setCancelable(false);
        progressText = findViewById(R.id.tvProgress);
        progressBar = findViewById(R.id.progressBar);
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                callback.cancel();
            }
        });
    }

    /**
     * Changes views, so it must run on the main thread.
     */
    public void updateProgress(String text, int percent) {
        progressText.setText(text);
        progressBar.setProgress(percent);
    }
}
