package com.veltazo.wheellauncher;

import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.helpers.AppUtils;
import com.veltazo.wheellauncher.helpers.DeviceUtils;
import com.veltazo.wheellauncher.job.TopAppJobService;
import com.veltazo.wheellauncher.view.ViewCallback;

/**
 * Listener for the service and its overlays: shakes (ShakeDetector), service state changes
 * (AppService: every start command, screen on, settings resumed or paused) and the dismissal of an
 * overlay tip, which any key pressed on it triggers.
 */
public class ServiceListener implements ViewCallback {

    /**
     * Job id of the foreground-app check (StartWheelJobService uses 1002).
     */
    private static final int TOP_APP_JOB_ID = 1003;

    public void onShake() {
    }

    public void onDismiss() {
    }

    @Override
    public void onKeyEvent() {
        onDismiss();
    }

    /**
     * While restricted apps are set but the accessibility service that watches window changes is
     * off, the foreground app is checked through usage stats each time the service state changes;
     * TopAppJobService then sends APP_HIDE or APP_SHOW.
     */
    public void onServiceStateChanged(AppService service) {
        if (WheelData.getInstance(service).restrictedApps == null || WheelData.getInstance(service).restrictedApps.isEmpty()) {
            return;
        }
        if (AppUtils.isWheelServiceRunning(service) || !DeviceUtils.hasUsageStatsPermission(service)) {
            return;
        }
        try {
            JobIntentService.enqueueWork(service, TopAppJobService.class, TOP_APP_JOB_ID, new Intent());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
