/*
 * On a broadcast, reads the bootStart preference, then on a new thread marks the app as just
 * booted. Unless the user closed the app, it then enqueues StartWheelJobService when AppService is
 * not running.
 */
package com.veltazo.wheellauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.veltazo.wheellauncher.helpers.AppUtils;
import com.veltazo.wheellauncher.job.StartWheelJobService;

public class BootReceiver extends BroadcastReceiver {
    private String action;
    private boolean bootStartEnabled;
    private Context context;
    private Runnable startTask = new Runnable() {
        @Override
        public void run() {
            boolean closedByUser = AppPreferences.getInstance(BootReceiver.this.context).isClosedByUser();
            // Set after the closed flag is read but before it is checked, so it is recorded even
            // when no start follows.
            AppPreferences.getInstance(BootReceiver.this.context).setJustBooted(true);
            if (!closedByUser) {
                // A package-replaced broadcast restarts regardless of bootStart; any other action
                // also needs bootStart enabled.
                if ("android.intent.action.MY_PACKAGE_REPLACED".equals(BootReceiver.this.action)) {
                    if (!AppUtils.isServiceRunning(BootReceiver.this.context, AppService.class)) {
                        StartWheelJobService.enqueueReminder(BootReceiver.this.context, new Intent(BootReceiver.this.context, StartWheelJobService.class));
                    }
                } else if (BootReceiver.this.bootStartEnabled && !AppUtils.isServiceRunning(BootReceiver.this.context, AppService.class)) {
                    StartWheelJobService.enqueueReminder(BootReceiver.this.context, new Intent(BootReceiver.this.context, StartWheelJobService.class));
                }
            }
        }
    };

    private void startThread() {
        new Thread(this.startTask).start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.action = intent.getAction();
        this.context = context;
        // Read on the receiving thread; defaults to true, so an absent preference still allows the
        // start.
        this.bootStartEnabled = PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("bootStart", true);
        startThread();
    }
}
