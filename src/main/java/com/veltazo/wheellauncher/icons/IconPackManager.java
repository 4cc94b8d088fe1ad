/*
 * Coordinates choosing and applying an icon pack. Public entry points start an IconPackActionTask,
 * which fills adapter or iconLoader in the background and then calls startApplyTask to run an
 * IconSaveTask, whose completion reaches IconUpdateListener. The applied pack lives in the
 * "iconPackApplied" preference, where an empty string means no pack. Most feedback goes to
 * listener, and several steps, including row clicks and the follow-up after a selection, do
 * nothing while it is null.
 */
package com.veltazo.wheellauncher.icons;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.veltazo.wheellauncher.AppPreferences;
import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncher.apps.AppEntry;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.helpers.AppUtils;
import com.veltazo.wheellauncher.reporting.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IconPackManager {

    /**
     * Static, so it is shared by all managers; it is held only while a task is created and
     * started.
     */
    private static final Object LOCK = new Object();
    Context context;
    AppListAdapter adapter = null;
    private Map<String, String> iconList = null;
    public List<AppEntry> appList = null;
    IconPackListener listener;
    IconLoader iconLoader;
    private boolean isLauncherProcess;
    private List<ResolveInfo> resolveInfos;

    public IconPackManager(Context context){
        this.context = context;
        String processName = AppUtils.getProcessName(context);
        // Only the ":launcher" process shares iconList and appList with WheelData; elsewhere both
        // start null.
        isLauncherProcess = processName.endsWith(":launcher");
        if (isLauncherProcess){
            iconList = WheelData.getInstance(context).iconList;
            appList = WheelData.getInstance(context).appList;
        }
    }

    final void startApplyTask(int iconRefreshType, long itemId) {
        IconSaveTask task = new IconSaveTask(context, iconLoader, iconRefreshType);
        task.setThumbId(itemId);
        task.setCallback(new IconUpdateListener(this, task));
        task.execute();
    }

    final void queryActivities(Intent intent, int flags) {
        PackageManager packageManager = context.getPackageManager();
        if(resolveInfos == null){
            resolveInfos = new ArrayList<>();
        } else {
            resolveInfos.clear();
        }
        // The leading null is the default row that AppListAdapter shows with the default_pack
        // label.
        resolveInfos.add(null);
        resolveInfos.addAll(packageManager.queryIntentActivities(intent, flags));

        // The adapter is created once around this same list, so later queries update it by
        // refilling the list in place.
        if (adapter == null) {
            adapter = new AppListAdapter(this, packageManager, resolveInfos);
        }
    }

    final void resetIconPack() {
        AppPreferences.getInstance(context).putString("iconPackApplied", "", true);
        if(iconList != null) {
            iconList.clear();
        }
        AppPreferences.getInstance(context).putBoolean("reloadIconList", true, true);
        // Outside the launcher process the WheelData icon map is rebuilt right away; the launcher
        // process is left with the reloadIconList flag set.
        if (!AppUtils.getProcessName(context).endsWith(":launcher")){
            reloadIconList(context);
        }

    }

    private void reloadIconList(Context context) {
        WheelData.getInstance(context).iconList = null;
        WheelData.getInstance(context).iconList = WheelHelper.loadSavedIconMap(context);
    }

    final void applyIconPack(String packageName) {
        AppPreferences.getInstance(context).putString("iconPackApplied", packageName, true);
        Bundle bundle = new Bundle();
        bundle.putString("package", packageName);
        AnalyticsTracker.getInstance(context).logEvent("Icon pack", bundle);
    }

    final void notifyIconPackChanged(){
        if (listener != null) {
            // Action 3 reloads the applied pack and then regenerates icons with save type 1.
            new IconPackActionTask(this).execute(null, 3);
            listener.onIconPackChanging();
        }
    }

    public void queryAllActivities(){
        synchronized (LOCK) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory("com.anddoes.launcher.THEME");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            new IconPackActionTask(this).execute(intent, 2);
        }
    }

    public void onIconPackSelected(Context context, String packageName) {
        // An empty package name means going back to no pack.
        if (packageName.equals("")){
            resetIconPack();
        } else {
            applyIconPack(packageName);
        }

        notifyIconPackChanged();
    }

    public void setListener(IconPackListener listener) {
        this.listener = listener;
    }

    public void updateIcon(long itemId){
        synchronized (LOCK) {
            new IconPackActionTask(this).execute(null, 6, itemId);
        }
    }

    public void migrateOldIcons(){
        synchronized (LOCK) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Defaults to true, so the type 4 save runs only until the flag is written false just
            // below.
            if (prefs.getBoolean("oldToggleIcons", true)) {
                IconSaveTask task = new IconSaveTask(context, null, 4);
                task.execute();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("oldToggleIcons", false);
                editor.apply();
            }
            new IconPackActionTask(this).execute(null, 5);
        }
    }


}
