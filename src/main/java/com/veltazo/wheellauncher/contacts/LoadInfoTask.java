/*
 * Loads one app's icon and label off the main thread and puts them into an AppItemView. The view
 * is held weakly so a pending task does not keep it alive, and a cancelled task or one whose view
 * is gone changes nothing on screen.
 */
package com.veltazo.wheellauncher.contacts;

import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

class LoadInfoTask extends AsyncTask<ResolveInfo, Void, Object> {
    private final WeakReference<AppItemView> viewRef;
    final AppListAdapter adapter;

    public LoadInfoTask(AppListAdapter adapter, AppItemView itemView) {
        this.adapter = adapter;
        viewRef = new WeakReference<>(itemView);

    }

    @Override
    protected Object doInBackground(ResolveInfo... params) {
        // Only the first ResolveInfo is used.
        ResolveInfo info = params[0];
        LoadedInfo mLoadedInfo = new LoadedInfo();
        mLoadedInfo.icon = info.loadIcon(adapter.packageManager);
        mLoadedInfo.label = info.loadLabel(adapter.packageManager);
        return mLoadedInfo;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (viewRef == null) return;
        AppItemView itemView = viewRef.get();
        if (!isCancelled() && itemView != null) {
            itemView.nameView.setText(((LoadedInfo) result).label);
            itemView.iconView.setImageDrawable(((LoadedInfo) result).icon);

        }
        if (itemView != null) {
            // Clears the view's handle so getView no longer cancels a finished task.
            itemView.loadTask = null;
        }
    }
}
