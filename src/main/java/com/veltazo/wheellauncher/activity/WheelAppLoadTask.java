/*
 * Builds the wheel's app adapter off the main thread for PositionActivity. doInBackground fetches
 * the launcher apps into WheelData only when no list is cached, wraps them in an adapter, cut to
 * itemCount - 2 entries when limitItems is set, and builds the letter index. onPostExecute then
 * installs that adapter, alignment and snap positions on the UI thread.
 */
package com.veltazo.wheellauncher.activity;

import android.content.Context;
import android.os.AsyncTask;

import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncher.apps.AppListAdapter;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncherfull.R;

import java.lang.ref.WeakReference;
import java.util.Collections;

/**
 * AsyncTask to load apps as wheel items
 */
class WheelAppLoadTask extends AsyncTask<String, Void, String> {

    /**
     * Only the context is weakly held; activity is a strong reference.
     */
    private final WeakReference<Context> contextRef;
    private boolean limitItems = false;
    final PositionActivity activity;

    public WheelAppLoadTask(PositionActivity activity, Context context, boolean limitItems) {
        super();
        this.activity = activity;
        this.contextRef = new WeakReference<>(context);
        this.limitItems = limitItems;
    }

    @Override
    protected String doInBackground(String... params) {

        Context context = contextRef.get();
        String uri = params[0];
        if (context != null) {

            // The app list is cached in the shared WheelData, so later loads reuse it instead of
            // querying the package manager again.
            if (WheelData.getInstance(context).appList == null) {
                WheelData.getInstance(context).appList = Collections.synchronizedList(
                        WheelHelper.getLauncherApps(activity, activity.packageManager));
            }
            if (WheelData.getInstance(context).appList != null) {

                // E.g. itemCount 7 keeps the first 5 apps; subList is a view over the cached list.
                if (limitItems) {
                    activity.adapter = new AppListAdapter(context,
                            R.layout.item_wheel_app, WheelData.getInstance(context).appList
                            .subList(0, WheelData.getInstance(activity).itemCount - 2), false);
                } else {
                    activity.adapter = new AppListAdapter(context,
                            R.layout.item_wheel_app, WheelData.getInstance(context).appList, false);
                }

                // Reads the adapter just assigned, so it must follow that assignment.
                activity.buildLetterIndex();
            }
        }

        return uri;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);

    }

    @Override
    protected void onPostExecute(String uri) {

        try {

            Context context = contextRef.get();
            if (context != null) {
                activity.wheelList.setAdapter(activity.adapter);

                activity.wheelList.setAlignCenter(WheelData.getInstance(activity).alignCenter);
                // Snap positions are applied only when snapping to letters is enabled.
                if (WheelData.getInstance(context).snapToLetter) {
                    activity.wheelList.setSnapPositions(activity.snapPositions);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onPostExecute(uri);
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
