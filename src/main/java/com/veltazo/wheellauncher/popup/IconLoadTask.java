/*
 * Loads one package icon through the PackageManager off the main thread and sets it on a row's
 * icon view. The holder is held weakly so the task does not keep a dropped row alive, and
 * AppListAdapter cancels the task when the row is rebound.
 */
package com.veltazo.wheellauncher.popup;

import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

class IconLoadTask extends AsyncTask<ResolveInfo, Void, Void> {
    final PopupController controller;
    private final WeakReference<ViewHolder> viewHolderRef;
    private Drawable icon;

    public IconLoadTask(PopupController controller, ViewHolder holder) {
        super();
        this.controller = controller;
        viewHolderRef = new WeakReference<>(holder);
    }

    @Override
    protected Void doInBackground(ResolveInfo... resolveInfos) {
        ResolveInfo info = resolveInfos[0];
        if (info != null) {
            // A null ResolveInfo leaves icon null, which clears the row's image on completion.
            icon = info.loadIcon(controller.packageManager);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        final ViewHolder holder = viewHolderRef.get();

        if (isCancelled()) {
            return;
        }
        if (holder != null) {
            holder.icon.setImageDrawable(icon);
        }
    }
}
