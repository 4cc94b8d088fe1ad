/*
 * Runs one icon action for IconRecyclerFragment on a background thread and then refreshes its
 * adapter on the main thread. The action string given at construction selects the fragment method.
 * "update" expects Resources, a drawable name and a package name as parameters, while
 * "update_gallery", "reset" and "reset_all" take none. Afterwards the update actions redraw the
 * row at position only when one is selected, reset redraws that row, and reset_all redraws the
 * whole list.
 */
package com.veltazo.wheellauncher.activity;

import android.content.res.Resources;
import android.os.AsyncTask;

class IconRecyclerUpdateTask extends AsyncTask<Object, Void, Void> {
    String action;
    final IconRecyclerFragment fragment;

    public IconRecyclerUpdateTask(IconRecyclerFragment iconRecyclerFragment, String action) {
        this.fragment = iconRecyclerFragment;
        this.action = action;
    }

    @Override
    protected Void doInBackground(Object... params) {
        if (this.action.equalsIgnoreCase(IconRecyclerFragment.ACTION_UPDATE)) {
            Resources resources = (Resources) params[0];
            String name = (String) params[1];
            String packageName = (String) params[2];
            this.fragment.applyDrawableIcon(resources, name, packageName);
        } else if (this.action.equalsIgnoreCase(IconRecyclerFragment.ACTION_RESET_ALL)) {
            this.fragment.resetAllIcons();
        } else if (this.action.equalsIgnoreCase(IconRecyclerFragment.ACTION_RESET)) {
            this.fragment.resetIcon();
        } else if (this.action.equalsIgnoreCase(IconRecyclerFragment.ACTION_UPDATE_GALLERY)) {
            this.fragment.applyCroppedIcon();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The fragment methods check the activity themselves; this check keeps the adapter from
        // being touched once the screen is gone or finishing.
        if (this.fragment.getActivity() == null || this.fragment.getActivity().isFinishing()) {
            super.onPostExecute(result);
            return;
        }
        if (this.action.equalsIgnoreCase(IconRecyclerFragment.ACTION_UPDATE) || this.action.equalsIgnoreCase(IconRecyclerFragment.ACTION_UPDATE_GALLERY)) {
            if (this.fragment.position != -1) {
                this.fragment.adapter.notifyItemChanged(this.fragment.position);
            }
        } else if (this.action.equalsIgnoreCase(IconRecyclerFragment.ACTION_RESET_ALL)) {
            this.fragment.adapter.notifyDataSetChanged();
        } else if (this.action.equalsIgnoreCase(IconRecyclerFragment.ACTION_RESET)) {
            this.fragment.adapter.notifyItemChanged(this.fragment.position);
        }
        super.onPostExecute(result);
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
