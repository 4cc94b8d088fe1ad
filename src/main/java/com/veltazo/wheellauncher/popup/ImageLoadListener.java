/*
 * Watches one ImageLoader thumbnail request for a row and, only on failure, loads the package icon
 * with IconLoadTask instead.
 */
package com.veltazo.wheellauncher.popup;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

class ImageLoadListener implements ImageLoadingListener {
    final ViewHolder holder;
    final int position;
    final AppListAdapter adapter;


    ImageLoadListener(AppListAdapter adapter, ViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onLoadingStarted(String s, View view) {
    }

    @Override
    public void onLoadingFailed(String s, View view, FailReason failReason) {
        // Stored in the holder so the next getView for this row can cancel it; it uses the
        // position captured when the request was made.
        holder.iconTask = new IconLoadTask(adapter.controller, holder)
                .execute((adapter.items.get(position)).getResolveInfo());
    }

    @Override
    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
    }

    @Override
    public void onLoadingCancelled(String s, View view) {
    }
}
