/*
 * Runs as an accessibility service that, while blacklist mode is on, checks the package behind
 * each window-state change or click and broadcasts APP_HIDE when that package is restricted or
 * APP_SHOW when it is not. Launcher packages are cached in the shared WheelData and always count
 * as unrestricted. Local broadcasts of wheelLauncher.BLACKLIST and wheelLauncher.NO_BLACKLIST
 * switch the mode, and each switch rebuilds the service info. The static instance exists only
 * between connect and unbind, which lets other code refresh the info or run global actions.
 */
package com.veltazo.wheellauncher;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.helpers.DeviceUtils;

public class WheelAccessibilityBackupService extends AccessibilityService {

    /**
     * Created once with the service, so onDestroy can unregister the same object that
     * onServiceConnected registered.
     */
    private BlacklistReceiver receiver = new BlacklistReceiver();
    /**
     * Starts false and is written only by updateServiceInfo; onAccessibilityEvent and
     * refreshServiceInfo read it.
     */
    private boolean blacklistMode;

    /**
     * Set in onServiceConnected and cleared in onUnbind, so a null value means the service is not
     * connected.
     */
    public static WheelAccessibilityBackupService instance;

    /**
     * Re-applies the current mode; does nothing when the service is not connected or the API level
     * is below 24.
     */
    static public void refreshServiceInfo() {
        if (instance != null && Build.VERSION.SDK_INT >= 24) {
            instance.updateServiceInfo(instance.blacklistMode);
        }
    }

    /**
     * The launcher check runs before the restricted list. With launchers {"a.home"} and restricted
     * {"a.home","b.game"}, "a.home" gives false and "b.game" gives true. A null package name never
     * matches either list, so it gives false.
     */
    private boolean isAppRestricted(String packageName) {
        // The flag is cleared before the scan, so one request to rescan causes one scan; a null or
        // empty cached list is also rescanned on every call.
        if (WheelData.getInstance(this).launchers==null || WheelData.getInstance(this).launchers.length == 0 || WheelData.getInstance(this).shouldScanLaunchers) {
            WheelData.getInstance(this).shouldScanLaunchers = false;
            WheelData.getInstance(this).launchers = DeviceUtils.getLauncherPackages(this);
        }
        if (WheelData.getInstance(this).launchers!=null && WheelData.getInstance(this).launchers!=null) {
            for (int i = 0; i < WheelData.getInstance(this).launchers.length; i++) {
                if (WheelData.getInstance(this).launchers[i].equals(packageName)) {
                    return false; // launchers are never restricted
                }
            }
        }

        // A null restricted list means no package is restricted.
        if (WheelData.getInstance(this).restrictedApps != null) {
            for (String restricted : WheelData.getInstance(this).restrictedApps) {
                if (packageName != null && packageName.equals(restricted)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The mode field is stored before anything can throw, so it changes even if setServiceInfo
     * fails; the exception is only logged.
     */
    private void updateServiceInfo(boolean blacklistMode) {
        try {
            this.blacklistMode = blacklistMode;
            AccessibilityServiceInfo info = new AccessibilityServiceInfo();
            // Null package names means events from every package are delivered.
            info.packageNames = null;
            info.flags = AccessibilityServiceInfo.DEFAULT;
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
            // The system spaces out events of the same type by at least 100 ms.
            info.notificationTimeout = 100;

            // Window-state events are only needed to detect app switches, so they are requested
            // only in blacklist mode.
            if (blacklistMode) {
                info.eventTypes =
                        AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                                | AccessibilityEvent.TYPE_VIEW_CLICKED;
            } else {
                info.eventTypes = AccessibilityEvent.TYPE_VIEW_CLICKED;
            }

            this.setServiceInfo(info);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True only means a connected instance got the request; the boolean returned by
     * performGlobalAction itself is not passed on.
     */
    static public boolean runGlobalAction(int action) {
        AccessibilityService service = instance;
        if (service != null) {
            service.performGlobalAction(action);
            return true;
        }
        return false;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Outside blacklist mode, events are received but ignored.
        if (blacklistMode) {
            String packageName = (String) event.getPackageName();
            boolean restricted = isAppRestricted(packageName);

            if (restricted) {
                Intent in = new Intent();
                in.setAction("APP_HIDE");
                // The extra holds this app's own package name, not the package that raised the
                // event.
                in.putExtra("package", getPackageName());
                // This is a normal system broadcast, sent once for each event handled in blacklist
                // mode.
                getApplicationContext().sendBroadcast(in);
            } else {
                Intent in = new Intent();
                in.setAction("APP_SHOW");
                in.putExtra("package", getPackageName());
                getApplicationContext().sendBroadcast(in);
            }
        }
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Failures, such as a receiver that was never registered, are logged and ignored.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Set before anything else so the static helpers work as soon as the service is connected.
        instance = this;
        try {
            IntentFilter filter = new IntentFilter("wheelLauncher.BLACKLIST");
            filter.addAction("wheelLauncher.NO_BLACKLIST");

            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Each new connection starts with blacklist mode off; it turns on only after a BLACKLIST
        // broadcast.
        updateServiceInfo(false);

        Intent in = new Intent();
        in.setAction("settings.action.ACCESSIBILITY_CONNECTED");
        in.putExtra("package", getPackageName());
        getApplicationContext().sendBroadcast(in);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Cleared here so the static helpers turn into no-ops while the service is unbound.
        instance = null;
        return super.onUnbind(intent);
    }


    /**
     * An inner class, so it calls the outer service's updateServiceInfo; intents that are null,
     * have no action or have any other action change nothing.
     */
    class BlacklistReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            String action = intent.getAction();
            if (action.equals("wheelLauncher.BLACKLIST")) {
                updateServiceInfo(true);
            } else if (action.equals("wheelLauncher.NO_BLACKLIST")) {
                updateServiceInfo(false);
            }
        }
    }


}
