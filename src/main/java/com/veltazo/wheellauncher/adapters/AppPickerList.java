/*
 * Loads launchable apps on a background task into PickerItem rows for a multi-select picker and
 * reports the ready AppPickerAdapter to a listener. loadApps runs queryApps off the main thread.
 * queryApps sorts the activities by label, drops the settings app, several fixed packages and
 * every known home launcher, and marks packages found in WheelData's restricted set as selected.
 * It then stores the list and builds the adapter over it. onPostExecute hands that adapter to the
 * listener. getSelectedPackages later reads the selection that row taps have written back into the
 * same items.
 */
package com.veltazo.wheellauncher.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.helpers.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public class AppPickerList
{
    /**
     * Shared with the adapter; checkbox changes update these items, and getSelectedPackages reads
     * them.
     */
    private List<PickerItem> items;
    private AppPickerAdapter adapter = null;
    Context context;
    /**
     * If this is null when loading ends, the adapter is built but not delivered.
     */
    private AppSelectionListener listener;

    public AppPickerList(Context c)
    {
        context = c;
    }

    // call this to load the app list
    public void loadApps()
    {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        class QueryTask extends AsyncTask<Object, Void, Boolean>
        {

            @Override
            protected Boolean doInBackground(Object... params)  {

                Intent intent = (Intent)params[0];

                // loadApps always passes 0, so the query uses flags 0 rather than
                // MATCH_DEFAULT_ONLY.
                if ((int)params[1] == 2){
                    queryApps(intent, PackageManager.MATCH_DEFAULT_ONLY);
                }
                else{
                    queryApps(intent, 0);
                }

                return false;
            }
            @Override
            protected void onPostExecute(Boolean res)
            {

                // Runs on the main thread; an exception from the listener is printed and does not
                // propagate.
                try{
                    if (listener != null)
                        listener.onAppsLoaded(adapter);
                }
                catch (Exception e){e.printStackTrace();}

                super.onPostExecute(res);
            }

            @Override
            protected void onProgressUpdate(Void... values)  {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onCancelled()
            {
                super.onCancelled();
            }

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
            }

        }

        new QueryTask().execute(mainIntent, 0);

    }

    public void queryApps(Intent mainIntent, int flags){
        PackageManager pm = context.getPackageManager();

        // get a list of installed apps.
        List<ResolveInfo> appArray = pm.queryIntentActivities(mainIntent, flags);

        // Gives the picker label order, which getSelectedPackages also follows.
        Collections.sort(appArray, new ResolveInfo.DisplayNameComparator(pm));
        List<PickerItem> apps = new ArrayList<>();

        String[] launchers = null;

        // The launcher cache in WheelData is shared with AppListLoader, so a rescan by either one
        // serves both.
        if (WheelData.getInstance(context).launchers == null || WheelData.getInstance(context).launchers.length == 0 || WheelData.getInstance(context).shouldScanLaunchers){
            WheelData.getInstance(context).shouldScanLaunchers = false;
            WheelData.getInstance(context).launchers = DeviceUtils.getLaunchers(context);
        }
        launchers = WheelData.getInstance(context).launchers;

        for(ResolveInfo resolveInfo: appArray){

            // A package in the restricted set starts out checked, because PickerItem uses this
            // value as its initial selected state.
            boolean restricted = false;

            if (WheelData.getInstance(context).restrictedApps != null && WheelData.getInstance(context).restrictedApps.size() > 0){

                    restricted = WheelData.getInstance(context).restrictedApps.contains(resolveInfo.activityInfo.packageName);

            }

            if (resolveInfo.activityInfo.packageName.equals("com.android.settings")){
                continue;
            }
            if (resolveInfo.activityInfo.packageName.equals("com.veltazo.wheellauncherfull")){
                continue;
            }
            if (resolveInfo.activityInfo.packageName.equals("com.veltazo.wheellauncher")){
                continue;
            }
            if (resolveInfo.activityInfo.packageName.equals("com.mobiroo.n.c2inc.wheellauncherfull")){
                continue;
            }

            boolean launcher=false;
            // Any activity from a package in the launcher list is skipped; for example, launchers
            // {A} removes every entry whose package is A.
            for (String launcherString:launchers){
                if (launcherString.equals(resolveInfo.activityInfo.packageName)){
                    launcher=true;
                    break;
                }
            }

            if (!launcher)
                apps.add(new PickerItem(this, resolveInfo, restricted));
        }

        // Each load builds a new list, so an adapter already shown keeps its own rows.
        items = apps;

        // The adapter gets this same list, so its checkbox writes are visible to
        // getSelectedPackages.
        adapter = new AppPickerAdapter(this, pm,  items);
    }

    /**
     * Returns an empty list before the first load completes, because items is still null then.
     */
    public List<String> getSelectedPackages(){
        List<String> selectedPackages = new ArrayList<>();

        if (items != null){
            for (PickerItem pickerItem: items){
                if (pickerItem.selected){
                    // An app with two selected launcher activities adds its package name twice.
                    selectedPackages.add(pickerItem.resolveInfo.activityInfo.packageName);
                }

            }
        }

        return selectedPackages;
    }

    public void setListener(AppSelectionListener l){
        listener = l;
    }
}
