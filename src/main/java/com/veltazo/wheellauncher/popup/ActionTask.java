/*
 * Runs one popup list load off the main thread and passes the result to the popup listener. A
 * PopupController starter calls it with an Intent (null for codes 7 and 8) and an int code.
 * doInBackground maps the code to the controller method that clears and refills the shared item
 * list and replaces currentAdapter. onPostExecute then passes that adapter to controller.listener
 * on the main thread.
 */
package com.veltazo.wheellauncher.popup;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.veltazo.wheellauncherfull.R;

class ActionTask extends AsyncTask<Object, Void, Boolean> {
    final PopupController controller;

    ActionTask(PopupController controller) {
        super();
        this.controller = controller;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        Intent intent = (Intent) params[0];
        // The code arrives boxed in the Object varargs and is unboxed here, so the second argument
        // must be an Integer or the cast throws.
        int code = (int) params[1];
        // Reset on every run so that only code 0, which clears it below, makes AppListAdapter dim
        // hidden packages.
        controller.showAllItems = true;
        if (code == 9) {
            controller.loadContactActions(intent);
            return true;

        } else if (code == 6) {
            controller.loadIntentActivities(intent, code);
            return true;
        } else if (code == 2) {
            controller.loadIntentActivities(intent, code);
        } else if (code == 4) {
            controller.loadApps(intent, false);
            return true;
        } else if (code == 0) {
            controller.showAllItems = false;
            controller.loadApps(intent, true);
            return true;
        } else if (code == 1) {
            controller.loadShortcutApps(intent);
            return true;
        } else if (code == 3) {
            controller.loadIconPacks(intent, false);
            return true;
        } else if (code == 5) {
            controller.loadIconPacks(intent, true);
            return true;
        } else if (code == 7) {
            controller.loadSettingsShortcuts();
            return true;
        } else if (code == 8) {
            controller.buildIconTypeItems();
            return true;
        }
        // An unknown code loads nothing, so the adapter left by the previous load is passed to the
        // listener again.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean isHidden) {
        try {
            if (controller.listener != null) {
                // The Boolean from doInBackground is passed through as the second argument, beside
                // the adapter built in the background step.
                controller.listener.setItems(controller.currentAdapter, isHidden);
            }
            // loadIconPacks sets this when the full-version package finds no icon packs. It is
            // cleared after the toast so a later run does not show it again.
            if (controller.iconPackMissing) {
                Toast.makeText(controller.service, R.string.toast_iconpack_error, Toast.LENGTH_LONG)
                        .show();
                controller.iconPackMissing = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPostExecute(isHidden);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
