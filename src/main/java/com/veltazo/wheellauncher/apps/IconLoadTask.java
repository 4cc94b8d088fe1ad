/*
 * Loads an app's icon off the main thread and sets it on the item view that asked for it. It skips
 * setting the icon if the task was cancelled or the view is gone. The adapter supplies the
 * PackageManager. The view is held weakly, so a pending task does not keep it alive, and on
 * completion the task clears the view's iconTask.
 */
package com.veltazo.wheellauncher.apps;

import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

class IconLoadTask extends AsyncTask<ResolveInfo, Void, Object> {
    final AppListAdapter adapter;
    private final WeakReference<AppItemView> viewRef;
    /**
     * When true, the task loads nothing and delivers an empty holder.
     */
    private boolean skipIcon;

    public IconLoadTask(AppListAdapter adapter, AppItemView viewToUpdate, boolean skipIcon) {
        super();
        this.adapter = adapter;
        this.viewRef = new WeakReference<>(viewToUpdate);
        this.skipIcon = skipIcon;
    }

    @Override
    protected Object doInBackground(ResolveInfo... resolveInfos) {
        // Only the first ResolveInfo is used, so execute must be given at least one.
        ResolveInfo reference = resolveInfos[0];
        IconHolder holder = new IconHolder();
        if (!skipIcon) {
            holder.icon = reference.loadIcon(adapter.packageManager);
        }
        return holder;
    }

    @Override
    protected void onPostExecute(Object icon) {
        if (viewRef == null) {
            return;
        }
        AppItemView itemView = viewRef.get();
        if (!isCancelled() && itemView != null) {
            if (!skipIcon) {
                itemView.iconView.setImageDrawable(((IconHolder) icon).icon);
            }
        }
        // Cleared even when no icon was set, so the view no longer points at a finished task.
        if (itemView != null) {
            itemView.iconTask = null;
        }
    }
}
