/*
 * Reads the installed theme list on a background thread into the shared WheelData. Back on the
 * main thread it finds the selected index and gives the fragment's grid a new ThemeAdapter over
 * that list. Each step does nothing when the activity is gone or finishing.
 */
package com.veltazo.wheellauncher.activity;

import android.app.Activity;
import android.os.AsyncTask;

import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncherfull.R;

class ThemeLoadTask extends AsyncTask<Void, Void, Void> {
    final ThemeSelectorFragment fragment;

    ThemeLoadTask(ThemeSelectorFragment themeSelectorFragment) {
        this.fragment = themeSelectorFragment;
    }

    @Override
    protected Void doInBackground(Void... voidArr) {
        Activity activity = this.fragment.getActivity();
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        WheelData.getInstance(activity).themeList = WheelHelper.getInstalledThemes(activity);
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Void result) {
        // Errors while updating the grid are printed rather than thrown.
        try {
            this.fragment.findSelectedTheme();
            Activity activity = this.fragment.getActivity();
            // If the list was not loaded, the previous adapter stays; findSelectedTheme has then
            // already fallen back to index 0.
            if (!(activity == null || activity.isFinishing() || WheelData.getInstance(this.fragment.getActivity()).themeList == null)) {
                this.fragment.adapter = new ThemeAdapter(this.fragment, activity, R.layout.theme_item, WheelData.getInstance(this.fragment.getActivity()).themeList);
                this.fragment.gridView.setAdapter(this.fragment.adapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Void... voidArr) {
        super.onProgressUpdate(voidArr);
    }
}
