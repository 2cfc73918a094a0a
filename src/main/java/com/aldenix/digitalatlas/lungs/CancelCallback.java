/*
 * Single-method hook that DownloadDialog calls when its cancel button is pressed.
 */
package com.aldenix.digitalatlas.lungs;

/** Told by DownloadDialog when the user cancels a download. */
public interface CancelCallback {
    void cancel();
}
