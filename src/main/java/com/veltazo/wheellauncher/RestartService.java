/*
 * Keeps a screen-on receiver registered for the service's lifetime. Each screen-on broadcast
 * starts a thread that relaunches the wheel activity when the user has not closed it, the app is
 * not marked as just booted and AppService is not running.
 */
package com.veltazo.wheellauncher;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.veltazo.wheellauncher.helpers.AppUtils;

public class RestartService extends Service {
    private BroadcastReceiver screenReceiver;

    class ScreenOnReceiver extends BroadcastReceiver {
        private Context context;

        ScreenOnReceiver() {
        }

        private void startThread() {
            new Thread(this.restartTask).start();
        }

        private Runnable restartTask = new Runnable() {
            @Override
            public void run() {
                boolean closedByUser = AppPreferences.getInstance(ScreenOnReceiver.this.context).isClosedByUser();
                // The just-booted flag set by the boot receiver blocks this relaunch; nothing in
                // this file clears it.
                boolean justBooted = AppPreferences.getInstance(ScreenOnReceiver.this.context).isJustBooted();
                // AppService is checked twice, once with the service's application context and
                // once with the receiver's context.
                if (!closedByUser && !justBooted && !AppUtils.isServiceRunning(RestartService.this.getApplicationContext(), AppService.class) && !AppUtils.isServiceRunning(ScreenOnReceiver.this.context, AppService.class)) {
                    AppUtils.startWheelActivity(ScreenOnReceiver.this.context);
                }
            }
        };

        public void onReceive(Context context, Intent intent) {
            try {
                // Stored before the thread starts because restartTask reads it.
                this.context = context;
                if (intent != null && intent.getAction() != null &&  intent.getAction().equals("android.intent.action.SCREEN_ON")) {
                    startThread();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public RestartService() {
        // Created once in the constructor so onCreate and onDestroy register and unregister the
        // same instance.
        this.screenReceiver = new ScreenOnReceiver();
    }

    public void onCreate() {
        super.onCreate();
        IntentFilter onFilter = new IntentFilter();
        onFilter.addAction("android.intent.action.SCREEN_ON");
        // Registered on the application context, so onDestroy must unregister through that same
        // context.
        getApplicationContext().registerReceiver(this.screenReceiver, onFilter);
    }

    public void onDestroy() {
        super.onDestroy();
        getApplicationContext().unregisterReceiver(this.screenReceiver);
    }
}
