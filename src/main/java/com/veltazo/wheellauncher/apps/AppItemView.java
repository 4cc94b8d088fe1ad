/*
 * A wheel item view for one app. It styles its badges and label from the shared WheelData
 * settings, and it starts apps or app menus through the AppService's launcherPanel. The view's
 * context must be an AppService, because launchApp and openAppMenu cast it. Both of those methods
 * skip the panel call when launcherPanel is null. iconTask holds the background icon load that
 * AppListAdapter starts, so that a recycled view can cancel it.
 */
package com.veltazo.wheellauncher.apps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.TypedValue;
import android.widget.Toast;

import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.reporting.AnalyticsTracker;
import com.veltazo.wheellauncher.wrapper.WheelItemView;
import com.veltazo.wheellauncherfull.R;

public class AppItemView extends WheelItemView {

    /**
     * AppListAdapter sets this when a thumbnail fails to load, and IconLoadTask clears it on
     * completion; null means no load is pending.
     */
    public AsyncTask<ResolveInfo, Void, Object> iconTask = null;

    public AppItemView(Context context) {
        super(context);

        inflateContent();
    }

    @Override
    protected void inflateContent() {
        super.inflateContent();

        // Badges are styled only on API 26 and up, matching the adapter, which shows badges only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (WheelData.getInstance(getContext()).showBadges) {
                countBadge.setBackgroundResource(R.drawable.badge16);
                countBadge.setBGColor(WheelData.getInstance(getContext()).badgeColor);
                dotBadge.setImageResource(R.drawable.badge10);
                dotBadge.setBGColor(WheelData.getInstance(getContext()).badgeColor);
            }
        }

        if (WheelData.getInstance(getContext()).hideLabels) {
            nameView.setVisibility(GONE);
        } else {
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, WheelData.getInstance(getContext()).iconTextSize);
            nameView.setTextColor(WheelData.getInstance(getContext()).wheelTextColor);
            // The shadow radius scales with screen density, for example 2 × 3.0 gives a 6 px
            // radius on a density-3.0 screen.
            nameView.setShadowLayer(2 * WheelData.getInstance(getContext()).density, 0, 0, WheelData.getInstance(getContext()).wheelTextShadowColor);
        }
    }

    public void launchApp(ResolveInfo info) {
        try {
            ComponentName componentName = new ComponentName(
                    info.activityInfo.applicationInfo.packageName, info.activityInfo.name);

            // This is a main/launcher intent aimed at the exact activity, the same form a home
            // screen uses to start an app.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK is required to start an activity from a context that is not an activity;
            // RESET_TASK_IF_NEEDED returns an existing task to its launch state.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            intent.setComponent(componentName);

            if (((AppService) getContext()).launcherPanel != null) {
                ((AppService) getContext()).launcherPanel.launchIntent(intent);

                ((AppService) getContext()).launcherPanel.trackEvent("Application", info.activityInfo.applicationInfo.packageName);
            }

        } catch (Exception e) {
            try {
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            AnalyticsTracker.getInstance(getContext()).logException(e);
        } finally {
            if (((AppService) getContext()).launcherPanel != null) {
                ((AppService) getContext()).launcherPanel.launchHandled = true;
            }
        }
    }

    /**
     * Hands the entry to the panel and passes toDrawer through unchanged; any exception is only
     * printed.
     */
    public void openAppMenu(AppEntry appEntry, boolean toDrawer) {
        try {
            if (((AppService) getContext()).launcherPanel != null) {
                ((AppService) getContext()).launcherPanel.handleAppEntry(appEntry, toDrawer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
