/*
 * Accessibility service that, once told to use blacklist mode, looks at the package behind every
 * window-state change and click and sends APP_HIDE for restricted packages or APP_SHOW otherwise.
 * Packages found as launchers are cached in WheelData and are never treated as restricted. The
 * mode is switched by local wheelLauncher.BLACKLIST and wheelLauncher.NO_BLACKLIST broadcasts, and
 * each switch sends the system a freshly built service info. While connected, a static instance
 * lets callers refresh that info or perform global actions.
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

public class WheelAccessibilityService extends AccessibilityService {

    /**
     * One receiver for the service's whole lifetime, so the unregister call matches the register
     * call.
     */
    private BlacklistReceiver receiver = new BlacklistReceiver();
    /**
     * False until a BLACKLIST broadcast arrives; only updateServiceInfo assigns it.
     */
    private boolean blacklistMode;

    /**
     * Non-null only between onServiceConnected and onUnbind.
     */
    public static WheelAccessibilityService instance;

    /**
     * Rebuilds the info with the mode already in force; skipped while disconnected or below API
     * 24.
     */
    static public void refreshServiceInfo() {
        if (instance != null && Build.VERSION.SDK_INT >= 24) {
            instance.updateServiceInfo(instance.blacklistMode);
        }
    }

    /**
     * Launchers are checked first, so a package that is both a launcher and restricted is shown.
     * For example, with restricted {"x.chat"}, "x.chat" gives true, "y.maps" gives false, and a
     * null package gives false because neither loop can match it.
     */
    private boolean isAppRestricted(String packageName) {
        // A rescan happens when the cache is null or empty or the shared flag asks for one; the
        // flag is reset first so the request is used once.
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

        // With no restricted list at all, every package is reported as not restricted.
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
     * The new mode is recorded even if applying the info throws, because the assignment comes
     * first and exceptions are only printed.
     */
    private void updateServiceInfo(boolean blacklistMode) {
        try {
            this.blacklistMode = blacklistMode;
            AccessibilityServiceInfo info = new AccessibilityServiceInfo();
            // A null filter subscribes to events from all packages.
            info.packageNames = null;
            info.flags = AccessibilityServiceInfo.DEFAULT;
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
            // At most one event of each type per 100 ms is delivered.
            info.notificationTimeout = 100;

            // Blacklist mode adds window-state changes so app switches are seen; otherwise only
            // clicks are requested.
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
     * Returns whether a connected instance existed, not whether the action itself succeeded.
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
        // When blacklist mode is off, every event is dropped here.
        if (blacklistMode) {
            String packageName = (String) event.getPackageName();
            boolean restricted = isAppRestricted(packageName);

            if (restricted) {
                Intent in = new Intent();
                in.setAction("APP_HIDE");
                // The "package" extra is this app's package name, not the event's.
                in.putExtra("package", getPackageName());
                // One system broadcast is sent for each event while blacklist mode is on.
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
            // Unregistering is wrapped so a failure is logged instead of stopping destruction.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Published first so static callers can reach this service at once.
        instance = this;
        try {
            IntentFilter filter = new IntentFilter("wheelLauncher.BLACKLIST");
            filter.addAction("wheelLauncher.NO_BLACKLIST");

            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Every connection starts with blacklist mode off.
        updateServiceInfo(false);

        Intent in = new Intent();
        in.setAction("settings.action.ACCESSIBILITY_CONNECTED");
        in.putExtra("package", getPackageName());
        getApplicationContext().sendBroadcast(in);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Clearing the reference makes runGlobalAction return false and refreshServiceInfo do
        // nothing.
        instance = null;
        return super.onUnbind(intent);
    }


    /**
     * Applies a mode change to the enclosing service; actions other than the two it knows, and
     * intents with no action, are ignored.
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
