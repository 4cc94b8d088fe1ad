/*
 * Reports whether each accessibility event comes from a restricted package. Once connected, the
 * service publishes itself in the static instance and registers a local receiver whose BLACKLIST
 * and NO_BLACKLIST actions call setBlacklistMode. It also announces the connection by broadcast.
 * In blacklist mode, isPackageRestricted checks each event's package against launcher packages and
 * WheelData.restrictedApps, and an APP_HIDE or APP_SHOW broadcast follows. performGlobal and
 * resetServiceInfo act through instance, which onUnbind clears.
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

public class WheelAccessibilityServiceFull extends AccessibilityService {
    private boolean blacklistEnabled;
    private BroadcastReceiver receiver = new BlacklistReceiver();
    /**
     * Set in onServiceConnected and cleared in onUnbind; static callers see null while the service
     * is not connected.
     */
    public static WheelAccessibilityServiceFull instance = null;

    class BlacklistReceiver extends BroadcastReceiver {
        BlacklistReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                if (action.equals("wheelLauncher.BLACKLIST")) {
                    WheelAccessibilityServiceFull.this.setBlacklistMode(true);
                } else if (action.equals("wheelLauncher.NO_BLACKLIST")) {
                    WheelAccessibilityServiceFull.this.setBlacklistMode(false);
                }
            }
        }
    }

    public static void resetServiceInfo() {
        // Only on API 24+ with a connected instance does this replace the configuration with a
        // default AccessibilityServiceInfo; otherwise it does nothing.
        if (instance != null && Build.VERSION.SDK_INT >= 24) {
            AccessibilityServiceInfo info = new AccessibilityServiceInfo();
            instance.setServiceInfo(info);
        }
    }

    /**
     * Launcher packages are loaded when the cached array is null or empty, or rescanned when
     * shouldScanLaunchers is set, and either way the flag is cleared. A launcher package is never
     * restricted, even if it appears in restrictedApps. Example: restrictedApps {a} with launchers
     * {a} returns false.
     */
    private boolean isPackageRestricted(String packageName) {
        if (!(WheelData.getInstance(this).launchers != null && WheelData.getInstance(this).launchers.length != 0)) {
            WheelData.getInstance(this).shouldScanLaunchers = false;
            WheelData.getInstance(this).launchers = DeviceUtils.getLauncherPackages(this);
        } else if (WheelData.getInstance(this).shouldScanLaunchers) {
            WheelData.getInstance(this).shouldScanLaunchers = false;
            WheelData.getInstance(this).launchers = DeviceUtils.getLauncherPackages(this);
        }
        if (!(WheelData.getInstance(this).launchers == null || WheelData.getInstance(this).launchers == null)) {
            for (int i = 0; i < WheelData.getInstance(this).launchers.length; i++) {
                if (WheelData.getInstance(this).launchers[i].equals(packageName)) {
                    return false;
                }
            }
        }
        if (WheelData.getInstance(this).restrictedApps == null) {
            return false;
        }
        for (String s : WheelData.getInstance(this).restrictedApps) {
            // A null package name never matches.
            if (packageName != null && packageName.equals(s)) {
                return true;
            }
        }
        return false;
    }

    private void setBlacklistMode(boolean blacklistMode) {
        try {
            // The mode field is set before building the info, so onAccessibilityEvent follows the
            // new mode even if setServiceInfo throws.
            this.blacklistEnabled = blacklistMode;
            AccessibilityServiceInfo accessibilityServiceInfo = new AccessibilityServiceInfo();
            // A null packageNames asks for events from every package.
            accessibilityServiceInfo.packageNames = null;
            accessibilityServiceInfo.flags = 1;
            accessibilityServiceInfo.feedbackType = 16;
            accessibilityServiceInfo.notificationTimeout = 100;
            if (blacklistMode) {
                accessibilityServiceInfo.eventTypes = 33;
            } else {
                accessibilityServiceInfo.eventTypes = 1;
            }
            setServiceInfo(accessibilityServiceInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns whether a connected instance existed, not whether the action itself succeeded.
     */
    public static boolean performGlobal(int action) {
        AccessibilityService service = instance;
        if (service == null) {
            return false;
        }
        service.performGlobalAction(action);
        return true;
    }

    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (this.blacklistEnabled) {
            if (isPackageRestricted((String) event.getPackageName())) {
                // Both the hide and show broadcasts carry this app's own package name, not the
                // event's package.
                Intent intent = new Intent();
                intent.setAction("APP_HIDE");
                intent.putExtra("package", getPackageName());
                getApplicationContext().sendBroadcast(intent);
                return;
            }
            Intent intent2 = new Intent();
            intent2.setAction("APP_SHOW");
            intent2.putExtra("package", getPackageName());
            getApplicationContext().sendBroadcast(intent2);
        }
    }

    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregisters from LocalBroadcastManager, matching the registration in
            // onServiceConnected.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onInterrupt() {
    }

    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        try {
            IntentFilter blacklistFilter = new IntentFilter("wheelLauncher.BLACKLIST");
            blacklistFilter.addAction("wheelLauncher.NO_BLACKLIST");
            LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, blacklistFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each connection starts in non-blacklist mode until a BLACKLIST broadcast arrives.
        setBlacklistMode(false);
        Intent intent = new Intent();
        intent.setAction("settings.action.ACCESSIBILITY_CONNECTED");
        intent.putExtra("package", getPackageName());
        getApplicationContext().sendBroadcast(intent);
    }

    public boolean onUnbind(Intent intent) {
        // Cleared here so the static helpers stop acting on an unbound service.
        instance = null;
        return super.onUnbind(intent);
    }
}
