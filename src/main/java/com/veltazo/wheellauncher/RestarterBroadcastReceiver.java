/*
 * On any broadcast, starts a thread that opens the wheel activity unless the user closed the app
 * or AppService is already running.
 */
package com.veltazo.wheellauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veltazo.wheellauncher.helpers.AppUtils;

public class RestarterBroadcastReceiver extends BroadcastReceiver {
    private Context context;
    private Runnable task = new Runnable() {
        @Override
        public void run() {
            boolean closedByUser = AppPreferences.getInstance(RestarterBroadcastReceiver.this.context).isClosedByUser();
            if (!closedByUser && !AppUtils.isServiceRunning(RestarterBroadcastReceiver.this.context, AppService.class)) {
                AppUtils.startWheelActivity(RestarterBroadcastReceiver.this.context);
            }
        }
    };

    private void startThread() {
        new Thread(this.task).start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored before the thread starts because the task reads it; the intent's action is never
        // checked.
        this.context = context;
        startThread();
    }
}
