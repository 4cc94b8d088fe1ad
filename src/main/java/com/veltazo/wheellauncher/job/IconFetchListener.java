/*
 * A single call carries the title, address and icon together, so the receiver never sees a partial
 * result.
 */
package com.veltazo.wheellauncher.job;

import android.graphics.Bitmap;

/**
 * Result of IconFetchTask, delivered on the UI thread: the page title, the normalized url and
 * the rounded icon (or the fallback web icon).
 */
public interface IconFetchListener {
    void onIconFetched(String title, String url, Bitmap icon);
}
