/*
 * Runs one icon-pack step off the main thread and continues on the main thread when it ends. The
 * Integer in params[1] picks the step: 2 queries installed packs and then hands the adapter to the
 * listener, while 3, 5 and 6 load the applied pack into manager.iconLoader and then start an
 * IconSaveTask of type 1, 3 or 5 respectively, type 5 carrying the item id from params[2].
 */
package com.veltazo.wheellauncher.icons;

import android.content.Intent;
import android.os.AsyncTask;

import com.veltazo.wheellauncher.AppPreferences;
import com.veltazo.wheellauncher.WheelHelper;

class IconPackActionTask extends AsyncTask<Object, Void, Boolean> {

    final IconPackManager manager;
    Integer action;
    long itemId;

    IconPackActionTask(IconPackManager manager) {
        this.manager = manager;
    }

    protected void onPreExecute() {
        super.onPreExecute();
    }

    protected Boolean doInBackground(Object... params) {
        Intent intent = (Intent) params[0];
        action = (Integer) params[1];
        // params[0] is read as an Intent only for action 2; the other callers pass null.
        if (action == 2) {
            manager.queryActivities(intent, 0);
        } else if (action == 3) {
            if (manager.appList == null) {
                manager.appList = WheelHelper.getLauncherApps(manager.context, manager.context.getPackageManager());
            }
            manager.iconLoader = IconPackLoader.getPack(manager.context, AppPreferences.getInstance(manager.context).getString("iconPackApplied", ""));
        } else if (action == 5) {
            manager.iconLoader = IconPackLoader.getPack(manager.context, AppPreferences.getInstance(manager.context).getString("iconPackApplied", ""));
        } else if (action == 6) {
            itemId = (long) params[2];
            manager.iconLoader = IconPackLoader.getPack(manager.context, AppPreferences.getInstance(manager.context).getString("iconPackApplied", ""));
        }
        // The result is unused; onPostExecute branches on action instead.
        return false;
    }

    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    protected void onPostExecute(Boolean result) {
        try {
            if (action == 2) {
                if (manager.listener != null) {
                    manager.listener.onIconPacksLoaded(manager.adapter);
                    // The list always starts with the default entry, so fewer than 2 items means
                    // no installed pack answered the query.
                    if (manager.adapter.getItemCount() < 2) {
                        manager.listener.onNoIconPacksFound();
                    }
                }
            } else if (action == 3) {
                manager.startApplyTask(1, 0);
            } else if (action == 5) {
                manager.startApplyTask(3, 0);
            } else if (action == 6) {
                manager.startApplyTask(5, itemId);
            }
        } catch (Exception e)  {
            e.printStackTrace();
        }

        super.onPostExecute(result);
    }

    protected void onCancelled() {
        super.onCancelled();
    }
}
