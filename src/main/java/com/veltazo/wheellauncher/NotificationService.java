/*
 * Turns posted and removed notifications into badge entries in BadgeCounter. System callbacks and
 * command broadcasts only post messages to a Handler on AppService's loader looper. The callback
 * then filters notifications through isIgnorable and adds or removes badges on that looper's
 * thread. listenerConnected, set and cleared by the connect callbacks, gates each path that
 * queries or filters notifications. Screen on and off broadcasts separately start a thread that
 * may relaunch the wheel activity.
 */
package com.veltazo.wheellauncher;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.ArraySet;

import androidx.core.content.ContextCompat;

import com.veltazo.wheellauncher.badges.BadgeCounter;
import com.veltazo.wheellauncher.badges.LauncherItem;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.helpers.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class NotificationService extends NotificationListenerService {
    Context context;
    private Handler handler;
    private BroadcastReceiver receiver;
    private boolean listenerConnected = false;
    /**
     * A single Ranking reused by isIgnorable; getRanking fills it in place, so its contents are
     * only meaningful right after that call.
     */
    private final NotificationListenerService.Ranking ranking = new NotificationListenerService.Ranking();
    private final Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Message codes: 1 carries a posted StatusBarNotification, 2 a removed key, 3 asks for
            // a full rescan and 4 carries keys to check. They must match the obtainMessage calls
            // in the receiver and the notification callbacks.
            switch (message.what) {
                case 1:
                    NotificationService.this.processPostedNotification((StatusBarNotification) message.obj);
                    break;
                case 2:
                    BadgeCounter.getInstance(NotificationService.this).removeByKey((String) message.obj);
                    break;
                case 3:
                    NotificationService.this.processAllNotifications();
                    break;
                case 4:
                    String[] keys = (String[]) message.obj;
                    NotificationService.this.reportInactiveKeys(keys);
                    break;
            }
            return true;
        }
    };

    /**
     * Removes from BadgeCounter each given key that has no matching active notification. If the
     * listener is disconnected or the query throws SecurityException, nothing is removed at all.
     * Example: keys {k1, k2} with only k2 active removes just k1.
     */
    private void reportInactiveKeys(String[] keys) {
        StatusBarNotification[] notifications = null;
        ArrayList<String> inactiveKeys = new ArrayList();
        boolean found = false;
        if (this.listenerConnected) {
            try {
                notifications = getActiveNotifications();
            } catch (SecurityException e) {
                e.printStackTrace();
                notifications = null;
            }
        }
        if (notifications != null) {
            for (String key : keys) {
                // Reset for every key; the inner loop does not break, so it always scans all
                // active notifications.
                found = false;
                for (StatusBarNotification notif : notifications) {
                    if (notif.getKey().equals(key)) {
                        found = true;
                    }
                }
                if (!found) {
                    inactiveKeys.add(key);
                }
            }
            if (inactiveKeys.size() > 0) {
                BadgeCounter.getInstance(this).removeKeys(inactiveKeys);
            }
        }
    }

    /**
     * The receiver is created here but registered only in onCreate.
     */
    public NotificationService() {
        class CommandReceiver extends BroadcastReceiver {
            CommandReceiver() {}

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    if (intent.getAction() != null) {
                        String action = intent.getAction();
                        if (action.equals("com.veltazo.action.GET_BADGES")) {
                            NotificationService.this.handler.obtainMessage(3).sendToTarget();
                        } else if (action.equals("com.veltazo.action.CHECK_KEYS")) {
                            String[] keys = null;
                            try {
                                keys = intent.getStringArrayExtra("keys");
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                            if (keys != null) {
                                NotificationService.this.handler.obtainMessage(4, keys).sendToTarget();
                            }
                        } else if (action.equals("android.intent.action.SCREEN_OFF") || action.equals("android.intent.action.SCREEN_ON")) {
                            NotificationService.this.startRestartThread();
                        }
                    }
                }
            }
        }
        this.receiver = new CommandReceiver();
        // The handler exists only on API 26+. Every use of it is behind the same check: the badge
        // actions are registered only on 26+, and the notification callbacks test the version
        // before posting.
        if (Build.VERSION.SDK_INT >= 26) {
            this.handler = new Handler(AppService.getLoaderLooper(), this.callback);
        }
    }

    private Runnable restartTask = new Runnable() {
        @Override
        public void run() {
            // Stays enabled if the preference cannot be read.
            boolean enabled = true;
            try {
                enabled = PreferenceManager.getDefaultSharedPreferences(NotificationService.this.context).getBoolean("bootStart", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Relaunches only when boot start is on, WheelData says the user did not close the
            // wheel, and AppService is not running.
            if (enabled && !WheelData.getInstance(NotificationService.this.context).closedByUser && !AppUtils.isServiceRunning(NotificationService.this.context, AppService.class)) {
                AppUtils.startWheelActivity(NotificationService.this.context);
            }
        }
    };

    private void startRestartThread() {
        new Thread(this.restartTask).start();
    }

    /**
     * Two passes: collect the indices of ignorable entries, then copy the rest in their original
     * order into a list sized exactly. Example: three entries with index 1 ignorable yield entries
     * 0 and 2. Null input returns null.
     */
    private List<StatusBarNotification> filterNotifications(StatusBarNotification[] statusBarNotifications) {
        if (statusBarNotifications == null) {
            return null;
        }
        Set<Integer> removeIndices = new ArraySet();
        for (int i = 0; i < statusBarNotifications.length; i++) {
            if (isIgnorable(statusBarNotifications[i])) {
                removeIndices.add(i);
            }
        }
        List<StatusBarNotification> filteredNotifications = new ArrayList(statusBarNotifications.length - removeIndices.size());
        for (int i = 0; i < statusBarNotifications.length; i++) {
            if (!removeIndices.contains(i)) {
                filteredNotifications.add(statusBarNotifications[i]);
            }
        }
        return filteredNotifications;
    }

    private void processPostedNotification(StatusBarNotification notification) {
        List<StatusBarNotification> activeNotifs = new ArrayList();
        if (this.listenerConnected) {
            try {
                // A single posted notification goes through the same filter as a full scan. When
                // disconnected, the list stays empty and no badge is added.
                activeNotifs = filterNotifications(new StatusBarNotification[]{notification});
            } catch (SecurityException e) {
                e.printStackTrace();
                activeNotifs = new ArrayList();
            }
        }
        for (StatusBarNotification notif : activeNotifs) {
            sendBadgeUpdate(notif);
        }
    }

    private void processAllNotifications() {
        List<StatusBarNotification> activeNotifs = new ArrayList();
        if (this.listenerConnected) {
            try {
                activeNotifs = filterNotifications(getActiveNotifications());
            } catch (SecurityException e) {
                e.printStackTrace();
                activeNotifs = new ArrayList();
            }
        }
        // getActiveNotifications can return null, which filterNotifications passes through as
        // null.
        if (activeNotifs != null) {
            for (StatusBarNotification notif : activeNotifs) {
                sendBadgeUpdate(notif);
            }
        }
    }

    private void sendBadgeUpdate(StatusBarNotification statusBarNotification) {
        // Skips null entries and this app's own notifications, so the app never badges itself.
        if (!(statusBarNotification == null || statusBarNotification.getPackageName().equals(getPackageName()))) {
            BadgeCounter.getInstance(this).addNotification(new LauncherItem(this.context, statusBarNotification));
        }
    }

    private boolean isIgnorable(StatusBarNotification statusBarNotification) {
        Notification n = statusBarNotification.getNotification();
        if (Build.VERSION.SDK_INT >= 26) {
            // Fills this.ranking for the notification's key; the boolean returned by getRanking is
            // not used.
            getCurrentRanking().getRanking(statusBarNotification.getKey(), this.ranking);
            if (!this.ranking.canShowBadge()) {
                return true;
            }
            // On API 26+, FLAG_ONGOING_EVENT causes the skip only in the "miscellaneous" channel.
            // Below 26 it always does.
            if (this.ranking.getChannel().getId().equals("miscellaneous") && (n.flags & Notification.FLAG_ONGOING_EVENT) != 0) {
                return true;
            }
        } else if ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0) {
            return true;
        }
        // Group summaries and notifications without title and text are ignored.
        boolean notSummary = true;
        if ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
            notSummary = false;
        }
        boolean hasText = true;
        CharSequence title = n.extras.getCharSequence("android.title");
        CharSequence content = n.extras.getCharSequence("android.text");
        // Ignored only when both title and text are empty; either one alone keeps the
        // notification.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content)) {
            hasText = false;
        }
        if (!notSummary || !hasText) {
            return true;
        }
        return false;
    }

    public void onCreate() {
        super.onCreate();
        // restartTask and sendBadgeUpdate read this context, so they depend on onCreate having
        // run.
        this.context = getApplicationContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.SCREEN_ON");
        if (Build.VERSION.SDK_INT >= 26) {
            filter.addAction("com.veltazo.action.GET_BADGES");
            filter.addAction("com.veltazo.action.CHECK_KEYS");
        }
        // Registered as not exported, so broadcasts from other apps are not delivered to this
        // receiver.
        ContextCompat.registerReceiver(this, this.receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void onDestroy() {
        super.onDestroy();
        try {
            // onListenerDisconnected may already have unregistered the receiver; the resulting
            // exception is caught.
            unregisterReceiver(this.receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onListenerConnected() {
        super.onListenerConnected();
        this.listenerConnected = true;
    }

    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        this.listenerConnected = false;
        // Disconnecting also stops command and screen broadcasts; onListenerConnected does not
        // register the receiver again.
        try {
            unregisterReceiver(this.receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onNotificationPosted(StatusBarNotification sbn) {
        // The version check must come first because the handler is null below API 26; badges also
        // have to be enabled in WheelData.
        if (Build.VERSION.SDK_INT >= 26 && WheelData.getInstance(this).showBadges) {
            this.handler.obtainMessage(1, sbn).sendToTarget();
        }
    }

    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (Build.VERSION.SDK_INT >= 26 && WheelData.getInstance(this).showBadges) {
            // Any exception while posting is caught, so a removal callback cannot crash the
            // listener.
            try {
                this.handler.obtainMessage(2, sbn.getKey()).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
