/*
 * Runs the launcher as a StandOut floating-window service with two windows: id 9998 is the
 * reminder handle and id 9999 is the wheel launcher. currentPanel points at whichever panel was
 * last laid out or shown, and every window callback is passed on to it. A broadcast receiver on
 * its own background thread turns screen events and this app's settings actions into either direct
 * work or numbered messages. queueMessage runs those messages on the shared WorkQueue, then
 * forwards each one to a main-thread handler that acts only on codes 1 and 2. The static show
 * helpers start the service with an action that onStartCommand maps to hiding one window and
 * showing the other. The paused, resumed, suppressed and closedByUser flags decide whether the
 * automatic paths reopen a window, and scheduleCheck debounces that decision.
 */
package com.veltazo.wheellauncher;

import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veltazo.wheellauncher.backup.AutoBackupManager;
import com.veltazo.wheellauncher.badges.BadgeCounter;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.icons.AppListAdapter;
import com.veltazo.wheellauncher.icons.IconPackListener;
import com.veltazo.wheellauncher.icons.IconPackManager;
import com.veltazo.wheellauncher.helpers.AppUtils;
import com.veltazo.wheellauncher.helpers.DeviceUtils;
import com.veltazo.wheellauncher.queue.MessageHandler;
import com.veltazo.wheellauncher.queue.WorkQueue;
import com.veltazo.wheellauncher.wrapper.IconPackHelper;
import com.veltazo.wheellauncher.wrapper.WrapperInfo;
import com.veltazo.wheellauncher.wrapper.WrapperStore;
import com.veltazo.wheellauncherfull.R;
import com.google.firebase.FirebaseApp;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

public class AppService extends StandOutWindow implements MessageHandler {
    /**
     * Cleared whenever a window is shown (onShow). While it is set, screen-on and the show trigger
     * leave the reminder hidden, and a configuration change made while paused only re-enables the
     * panels.
     */
    public boolean suppressed = false;

    /**
     * Panel that receives the StandOut callbacks. getParams and onShow point it at reminderPanel
     * for window 9998 and at launcherPanel for 9999, and it stays null until the first window is
     * laid out.
     */
    public WheelComponent currentPanel;
    public WheelWindow launcherPanel;
    public ReminderWindowListener reminderPanel;

    /**
     * paused is set by onCloseAll, hideReminder and HIDE_SHOW, and cleared by onShow.
     * configChanged makes the next getParams build a new panel for the window it lays out.
     */
    private boolean paused , configChanged = false;
    private ShakeDetector screenWatcher;

    /**
     * Started in the static initializer, so getLoaderLooper can hand out a running looper as soon
     * as the class is loaded.
     */
    public static final HandlerThread loaderThread = new HandlerThread("launcher-loader");
    /**
     * Main-looper handler built in registerActions with messageCallback. It is null until then,
     * which is why handleMessage checks it.
     */
    private Handler uiHandler;

    private Timer timer;
    private TimerTask timerTask;

    private ServiceListener screenStateTracker;

    private WorkQueue workQueue;

    private BroadcastReceiver screenReceiver;
    private HandlerThread receiverThread;

    private Timer shakeTimer;
    private TimerTask shakeTask;
    private Handler shakeHandler;

    /**
     * True after this package's RESUMED broadcast, and false after PAUSED or addItemToList. While
     * it is true, showOrHide, onShowTrigger and configuration changes do not reopen a window.
     */
    public boolean resumed;

    /**
     * Bound to the looper of the thread that constructs the service. The restart broadcast is
     * scheduled from checkRestart's worker thread but is sent from that looper.
     */
    Handler restartHandler = new Handler();
    int restartDelay = 500;

    /**
     * Records the user's close both in preferences and in WheelData, and stops RestartService if
     * it runs, so checkRestart will not bring the service back. onExit starts it on its own thread
     * when finishing.
     */
    private Runnable closeRunnable = new Runnable() {

        @Override
        public void run() {
            AppPreferences.getInstance(AppService.this).setClosedByUser(true, false);
            WheelData.getInstance(AppService.this).closedByUser = true;
            if (AppUtils.isServiceRunning(getApplicationContext(), RestartService.class)) {
                stopService(new Intent(AppService.this, RestartService.class));
            }
        }
    };
    /**
     * pendingDelay is the debounce in milliseconds used by scheduleCheck. It is 1000 normally, is
     * set to 0 by ZERO_DELAY, SET_ADD_ITEM and addItemToList, and goes back to 1000 after each
     * check and in markResumed.
     */
    Handler delayHandler = new Handler();
    long pendingDelay = 1000;


    static {
        // Starts the loader thread once, when the class is first loaded, before any instance
        // exists.
        loaderThread.start();
        new Handler(loaderThread.getLooper());
    }

    public static Looper getLoaderLooper() {
        return loaderThread.getLooper();
    }

    /**
     * Closes every window of a running service by sending StandOut's close-all intent. When the
     * service is not running nothing is sent, so this never creates the service.
     */
    public static void startStandOut(Context context) {
        if (AppUtils.isServiceRunning(context, AppService.class)) {

            Intent intent = StandOutWindow.getCloseAllIntent(context, AppService.class);
            context.startService(intent);
        }
    }

    private void registerActions() {
        // Called from onCreate, onStartCommand and createAndAttachView. The null check keeps the receiver registered
        // only once until teardown clears the field.
        if (screenReceiver == null) {

            // Screen on/off and user-present are system actions. The rest are this app's own
            // actions, three of them prefixed with the package name.
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(getPackageName() + ".EXIT");
            filter.addAction(getPackageName() + ".HIDE_TRIGGER");
            filter.addAction(getPackageName() + ".SHOW_TRIGGER");
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction("APP_SHOW");
            filter.addAction("APP_HIDE");
            filter.addAction("settings.action.PAUSED");
            filter.addAction("settings.action.RESUMED");
            filter.addAction("settings.action.ZERO_DELAY");
            filter.addAction("settings.action.RESCAN_DATA");
            filter.addAction("settings.action.SET_ADD_ITEM");
            filter.addAction("settings.action.UPDATE_CURRENT_LIST");
            filter.addAction("settings.action.UPDATE_ICONS");
            filter.addAction("settings.action.UPDATE_ICON");
            filter.addAction("settings.action.BUILD_ICONS");
            filter.addAction("settings.action.SET_ICON");
            filter.addAction("settings.action.ACCESSIBILITY_CONNECTED");
            filter.addAction("settings.action.RESTORE");


            // Runs on receiverThread, not on the main thread, so UI work goes through uiHandler
            // and queued work through queueMessage. Most cases drop intents whose "package" extra
            // differs from this package's name, and a missing extra fails that check too.
            class ActionReceiver extends BroadcastReceiver {


                @Override
                public void onReceive(Context context, final Intent intent) {
                    if (intent.getAction() == null) {
                        return;
                    }
                    switch (intent.getAction()) {
                        case Intent.ACTION_SCREEN_OFF:
                            // Message 4 runs onScreenOff on the work queue. settingsLoaded is
                            // cleared here at once rather than when the queue gets to the message.
                            queueMessage(4, intent);
                            WheelHelper.settingsLoaded = false;
                            break;
                        case "settings.action.RESUMED":
                            // The state tracker is notified before the package check, so a RESUMED
                            // broadcast from any package reaches it. Only this package's resume
                            // closes the windows and blocks automatic showing.
                            screenStateTracker.onServiceStateChanged(AppService.this);
                            if (!getPackageName().equals(intent.getStringExtra("package"))) {
                                return;
                            }
                            markResumed();

                            break;
                        case Intent.ACTION_SCREEN_ON:
                            screenStateTracker.onServiceStateChanged(AppService.this);
                            WheelHelper.settingsLoaded = true;
                            queueMessage(8, intent);
                            break;
                        case "settings.action.PAUSED":
                            screenStateTracker.onServiceStateChanged(AppService.this);
                            if (!getPackageName().equals(intent.getStringExtra("package"))) {
                                return;
                            }
                            // An activity of this package paused. Automatic showing is allowed
                            // again, and the show-or-hide decision runs pendingDelay ms later
                            // unless another check replaces it.
                            resumed = false;
                            scheduleCheck();
                            break;
                        case "settings.action.RESCAN_DATA":
                            if (!getPackageName().equals(intent.getStringExtra("package"))) {
                                return;
                            }
                            queueMessage(3, intent);
                            break;
                        case "settings.action.SET_ADD_ITEM":
                            if (!getPackageName().equals(intent.getStringExtra("package"))) {
                                return;
                            }
                            // A zero delay makes the following check run on the next turn of
                            // delayHandler's looper. The item index is stored only when the extra
                            // is present; the -1 default leaves addItem unchanged.
                            pendingDelay = 0;
                            int addItem = intent.getIntExtra("addItem", -1);
                            if (addItem != -1) {
                                WheelData.getInstance(AppService.this).addItem = addItem;
                            }
                            scheduleCheck();
                            break;
                        case "settings.action.UPDATE_CURRENT_LIST":
                            // Caches are cleared and the icon is updated before any package check;
                            // that check happens only inside onIconsUpdated. The item is added to
                            // its list only when both the rowID and pos extras are present, for
                            // example rowID 12 with pos 3.
                            if (launcherPanel != null) {
                                launcherPanel.clearCaches();
                            }
                            final long id = intent.getLongExtra("itemId", -1);
                            IconPackManager iconPackManager = new IconPackManager(context);
                            iconPackManager.setListener(new IconPackListener() {
                                @Override
                                public void onIconPacksLoaded(AppListAdapter adapter) {
                                }

                                @Override
                                public void onIconPackChanging() {
                                }

                                @Override
                                public void onNoIconPacksFound() {
                                }

                                @Override
                                public void onIconsUpdated() {
                                    if (!getPackageName().equals(intent.getStringExtra("package"))) {
                                        return;
                                    }
                                    long rowID = intent.getLongExtra("rowID", -1);
                                    int pos = intent.getIntExtra("pos", -1);
                                    if (rowID != -1 && pos != -1) {
                                        addItemToList(AppService.this, rowID, pos);
                                    }
                                }
                            });
                            iconPackManager.updateIcon(id);
                            break;
                        case "settings.action.UPDATE_ICONS":
                            if (!getPackageName().equals(intent.getStringExtra("package"))) {
                                return;
                            }
                            if (launcherPanel != null) {
                                launcherPanel.reloadIcons();
                            }
                            break;

                        case "settings.action.UPDATE_ICON":
                            // This case has no package check. Once the icon for itemId is updated,
                            // the launcher refreshes its folder and its list.
                            final long icon_id = intent.getLongExtra("itemId", -1);
                            IconPackManager iconPackManager2 = new IconPackManager(context);
                            iconPackManager2.setListener(new IconPackListener() {
                                @Override
                                public void onIconPacksLoaded(AppListAdapter adapter) {

                                }

                                @Override
                                public void onIconPackChanging() {

                                }

                                @Override
                                public void onNoIconPacksFound() {

                                }

                                @Override
                                public void onIconsUpdated() {
                                    if (launcherPanel != null) {
                                        launcherPanel.refreshFolderAndList();
                                    }
                                }
                            });
                            iconPackManager2.updateIcon(icon_id);
                            break;

                        case "settings.action.SET_ICON":
                            // Caches are cleared even when the package check below rejects the
                            // intent. Message 1 then goes straight to the main-thread handler,
                            // which refreshes the folder if needed and then the list.
                            if (launcherPanel != null) {
                                launcherPanel.clearCaches();
                            }
                            final long itemID = intent.getLongExtra("itemId", -1);
                            if (!getPackageName().equals(intent.getStringExtra("package"))) {
                                return;
                            }
                            if (itemID != -1) {
                                WheelHelper.updateWrapperLabel(context, itemID);
                            }
                            uiHandler.obtainMessage(1).sendToTarget();
                            break;
                        case "settings.action.BUILD_ICONS":
                            if (!getPackageName().equals(intent.getStringExtra("package"))) {
                                return;
                            }
                            // Rebuilds the icons for the whole wrapper list on the receiver
                            // thread, then updates the wrappers.
                            IconPackHelper.buildIcons(WheelData.getInstance(context).wrapperList);
                            WheelHelper.updateWrappers(context);
                            break;
                        case "settings.action.ACCESSIBILITY_CONNECTED":
                            // Message 5 runs updateBlacklist on the work queue.
                            queueMessage(5, intent);
                            break;
                        case "APP_HIDE":
                            if (!getPackageName().equals(intent.getStringExtra("package"))) {
                                return;
                            }
                            // APP_HIDE queues message 7 (onHideTrigger) and APP_SHOW queues
                            // message 6 (onShowTrigger). Both check the service state on the work
                            // queue.
                            queueMessage(7, intent);
                            break;

                        case "APP_SHOW":
                            if (!getPackageName().equals(intent.getStringExtra("package"))) {
                                return;
                            }
                            queueMessage(6, intent);
                            break;
                        case "settings.action.RESTORE":
                            if (!getPackageName().equals(intent.getStringExtra("package"))) {
                                return;
                            }
                            // Resets and reloads the wheel data on the receiver thread.
                            WheelHelper.resetAndReload(context);
                            break;
                        case "settings.action.ZERO_DELAY":
                            if (!getPackageName().equals(intent.getStringExtra("package"))) {
                                return;
                            }
                            pendingDelay = 0;
                            break;
                        // These labels are literal strings, so they match the package-prefixed
                        // actions in the filter only when the package name is one of the two
                        // shown.
                        case "com.veltazo.wheellauncher.HIDE_TRIGGER":
                        case "com.veltazo.wheellauncherfull.HIDE_TRIGGER":
                            // HIDE_TRIGGER closes all windows. SHOW_TRIGGER shows the reminder
                            // without the paused, keyguard or landscape checks that APP_SHOW
                            // applies through onShowTrigger.
                            Intent hideIntent = StandOutWindow.getCloseAllIntent(AppService.this, AppService.this.getClass());
                            context.startService(hideIntent);
                            break;
                        case "com.veltazo.wheellauncher.SHOW_TRIGGER":
                        case "com.veltazo.wheellauncherfull.SHOW_TRIGGER":
                            showReminder(AppService.this);
                            break;
                        case "com.veltazo.wheellauncher.EXIT":
                        case "com.veltazo.wheellauncherfull.EXIT":
                            Intent exitIntent = StandOutWindow.getExitIntent(AppService.this, AppService.this.getClass());
                            context.startService(exitIntent);
                            break;
                    }
                }
            }
            screenReceiver = new ActionReceiver();

            // Each registration starts a fresh receiver thread. Teardown quits it when it also
            // unregisters the receiver.
            receiverThread = new HandlerThread("broadcast-receiver");
            receiverThread.start();
            Looper looper = receiverThread.getLooper();
            Handler handler = new Handler(looper);
            // uiHandler is created here, so main-thread messages can be delivered only after the
            // first registerActions call.
            uiHandler = new Handler(Looper.getMainLooper(), messageCallback);

            // Passing the background handler makes onReceive run on receiverThread.
            // RECEIVER_NOT_EXPORTED keeps other apps from sending the custom actions to this
            // receiver.
            ContextCompat.registerReceiver(this, screenReceiver, filter, null, handler,
                    ContextCompat.RECEIVER_NOT_EXPORTED);

        }
    }

    private void initFirebase() {
        FirebaseApp.initializeApp(getApplicationContext());
    }

    private void startScreenWatcher() {
        // onShake acts only on the home screen. It stops the detector and swaps panels, reminder
        // to launcher or launcher to reminder, unless the user closed the app. startShakeDetection
        // arms the detector again after the next show.
        screenWatcher = new ShakeDetector(this);
        screenWatcher.setListener(new ServiceListener() {
            @Override
            public void onShake() {

                if (DeviceUtils.isHomeScreen(AppService.this)) {
                    stopWatcher();
                    if (currentPanel != null && !WheelData.getInstance(AppService.this).closedByUser) {
                        WheelComponent panel = currentPanel;
                        if (panel == reminderPanel) {
                            showLauncher(AppService.this);
                        } else if (panel == launcherPanel) {
                            showReminder(AppService.this);
                        }
                    }
                }
            }
        });
    }

    private void initWorkQueue() {
        workQueue = WorkQueue.getInstance();
    }

    private boolean isKeyguardLocked() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardLocked();
    }

    /**
     * Before Android N the notification uses a custom layout whose two buttons send StandOut's
     * exit and hide/show intents. From N on, the same intents become notification actions. From O
     * on, a silent minimum-importance channel is created whose id is the package name plus the
     * class name.
     */
    private void showNotification() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Intent exitIntent = StandOutWindow.getExitIntent(this, getClass());
            Intent hideIntent = StandOutWindow.getHideShowIntent(this, getClass());

            PendingIntent piExit = PendingIntent.getService(this, 0, exitIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent piHide = PendingIntent.getService(this, 0, hideIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            RemoteViews notificationLayout = new RemoteViews(getPackageName(), R.layout.notification_custom);

            builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setContent(notificationLayout);
            notificationLayout.setOnClickPendingIntent(R.id.button1, piExit);
            notificationLayout.setOnClickPendingIntent(R.id.button2, piHide);
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
            builder.build();
        } else {
            Intent exitIntent = StandOutWindow.getExitIntent(this, getClass());
            Intent hideIntent = StandOutWindow.getHideShowIntent(this, getClass());

            PendingIntent piExit = PendingIntent.getService(this, 0, exitIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent piHide = PendingIntent.getService(this, 0, hideIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            builder = new NotificationCompat.Builder(this, "EChannel");
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE);

            builder.addAction(0, getResources().getString(R.string.exit), piExit);
            builder.addAction(0, getResources().getString(R.string.hide_show), piHide);

            builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);

            if (Build.VERSION.SDK_INT >= 26) {
                String CHANNEL_ID = getPackageName() + "." + getClass().getSimpleName(); // The id of the channel.
                CharSequence name = getAppName(); // The user-visible name of the channel.
                int importance = NotificationManager.IMPORTANCE_MIN;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                mChannel.setSound(null, null);
                notificationManager.createNotificationChannel(mChannel);
                builder.setChannelId(CHANNEL_ID);
            }
            // The foreground id is getClass().hashCode() - 1, and the notify below reuses it.
            startForeground(getClass().hashCode() - 1, builder.build());
        }

        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        // Posting with the same id as startForeground replaces that notification rather than
        // adding a second one. Before N, this notify is the only post.
        notificationManager.notify(getClass().hashCode() - 1, builder.build());
    }

    /**
     * From API 17 on, returns the display's real size, which includes system decoration the
     * metrics leave out. Below that it falls back to the DisplayMetrics width and height.
     */
    public Point getScreenSize() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        Point p = new Point();
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(p);
        } else {
            p.x = width;
            p.y = height;
        }
        return p;
    }

    /**
     * Debounces the decision. Removing every pending callback first means a burst of calls yields
     * one showOrHide, run pendingDelay ms after the last call. The delay is read when the runnable
     * is posted, so ZERO_DELAY must arrive before the call it should speed up. For example, PAUSED
     * after ZERO_DELAY checks at once, and pendingDelay is back to 1000 afterwards.
     */
    private void scheduleCheck() {
        delayHandler.removeCallbacksAndMessages(null);
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showOrHide(AppService.this);
                pendingDelay = 1000;
            }
        }, pendingDelay);
    }

    /**
     * Reads the closed-by-user preference on a new thread. The restart broadcast is scheduled only
     * when restart is true and the user did not close the app.
     */
    private void checkRestart(boolean restart) {
        class RestartTask implements Runnable {
            private final boolean restart;

            public RestartTask(boolean restart) {
                this.restart = restart;
            }

            public void run() {

                boolean closedByUser = AppPreferences.getInstance(AppService.this).isClosedByUser();
                if (restart && !closedByUser) {
                    scheduleRestartBroadcast();
                }
            }
        }
        new Thread(new RestartTask(restart)).start();
    }

    /**
     * An activity of this package is in front: close the floating windows, block automatic
     * reopening and restore the default delay. An exception from sending the close intent is
     * printed and does not stop the flags from being set.
     */
    private void markResumed() {
        try {
            startStandOut(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        resumed = true;
        pendingDelay = 1000;
    }

    /**
     * Sends the restart action restartDelay (500) ms later through restartHandler's looper.
     */
    private void scheduleRestartBroadcast() {
        restartHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent broadcastIntent = new Intent("wheellauncher.action.RestartService");
                sendBroadcast(broadcastIntent);
            }
        }, restartDelay);
    }

    private void onScreenOff() {
        if (timer != null) {
            timer.cancel();
        }
        if (timerTask != null) {
            timerTask.cancel();
        }
        // resumeID -2 returns the launcher to the top-level list; addItemToList treats -2 as the
        // wrapper list rather than a folder.
        WheelData.getInstance(this).resumeID = -2;
        // The reminder is shown when the launcher was the current panel, or when the service was
        // paused and landscape does not hide it, and in both cases only if the user has not closed
        // the app. Turning the screen off therefore collapses an open wheel to its handle.
        if (currentPanel != null && (currentPanel instanceof WheelWindow || paused &&
                (!WheelData.getInstance(this).hideInLandscape || !isLandscape())) && !WheelData.getInstance(this).closedByUser) {
            showReminder(this);
        }
        // refreshBadges prunes and rescans the notification badges and asks AutoBackupManager to
        // back up if one is due.
        if (Build.VERSION.SDK_INT >= 21) {
            refreshBadges();
        }
        if (launcherPanel != null) {
            launcherPanel.resetResume();
        }
    }

    /**
     * Runs on the work queue. The reminder is shown unless the service is suppressed, hidden by
     * landscape, or closed by the user, and the app list is reloaded in every case.
     */
    private void onScreenOn() {
        if (!(suppressed || (WheelData.getInstance(this).hideInLandscape && isLandscape())) && !WheelData.getInstance(this).closedByUser) {

            showReminder(this);
        }
        WheelHelper.refreshAppList(this);
    }

    private void refreshBadges() {
        BadgeCounter.getInstance(this).sendCheckKeysBroadcast();
        BadgeCounter.getInstance(this).requestBadges();
        AutoBackupManager backupManager = AutoBackupManager.getInstance(this);
        backupManager.backupIfDue();
    }

    public void onShowTrigger() {
        // Only a paused service is shown again, and only when the keyguard is not locked, no
        // activity of this package is resumed, nothing suppresses it, landscape does not hide it
        // and the user has not closed the app.
        if (paused && !isKeyguardLocked() && !resumed && !suppressed
                && (!WheelData.getInstance(this).hideInLandscape || !isLandscape())
                && !WheelData.getInstance(this).closedByUser) {
            showReminder(this);
        }
    }

    public void onHideTrigger() {

        // Paused means the windows were already closed or hidden, so there is nothing to close.
        if (paused) {
            return;
        }

        if (launcherPanel != null && launcherPanel.visible || getWindow(9998) != null && getWindow(9998).isShown()) {
            // Runs on the work-queue thread; the windows are closed on the main thread (message 2).
            uiHandler.sendEmptyMessage(2);
        }
    }

    /**
     * Payload of message 3. The "class" extra picks how the "value" extra is read. A missing
     * String value is passed as null, and the other types fall back to 0, false or 0f. An unknown
     * or missing class is ignored; for example, "long" does nothing.
     */
    private void applySetting(Intent intent) {
        String className = intent.getStringExtra("class");
        if (className == null) {
            return;
        }
        switch (className) {
            case "String":
                String stringValue = intent.getStringExtra("value");
                WheelHelper.applyPreference(this, intent.getStringExtra("name"), className, stringValue);
                break;
            case "int":
                int intValue = intent.getIntExtra("value", 0);
                WheelHelper.applyPreference(this, intent.getStringExtra("name"), className, intValue);
                break;
            case "boolean":
                boolean booleanValue = intent.getBooleanExtra("value", false);
                WheelHelper.applyPreference(this, intent.getStringExtra("name"), className, booleanValue);
                break;
            case "float":
                float floatValue = intent.getFloatExtra("value", 0f);
                WheelHelper.applyPreference(this, intent.getStringExtra("name"), className, floatValue);
                break;
        }
    }

    private final Handler.Callback messageCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            // Runs on the main looper. Only code 1 (refresh the launcher's folder and list) and
            // code 2 (close all windows) do anything, because window changes must happen on the
            // main thread.
            switch (message.what) {
                case 1:
                    if (launcherPanel != null) {
                        launcherPanel.refreshFolderIfNeeded();
                        launcherPanel.refreshList();
                    }
                    break;

                case 2:
                    closeAll();
                    break;

            }
            // Always returns true, so no Handler.handleMessage runs after this callback. Messages
            // 3 to 9 forwarded from MessageTask land here and are ignored.
            return true;
        }
    };

    public static void showLauncher(Context context) {
        // Same as the two-argument form without a StandOut restart.
        showLauncher(context, false);
    }

    /**
     * Settings are loaded first when reminderType is null, because getParams calls reminderType.equals
     * when building the reminder window.
     */
    public static void showLauncher(Context context, boolean restart) {
        if (WheelData.getInstance(context).reminderType == null) {
            WheelHelper.loadAllSettings(context, true);
        }
        try {
            // With restart set, a running service first gets StandOut's restart intent. A failure
            // is only printed, so the show intent below is still sent. Unlike showReminder, this
            // uses startService rather than startForegroundService.
            if (restart && AppUtils.isServiceRunning(context, AppService.class)) {
                Intent restartIntent = StandOutWindow.getRestartIntent(context, AppService.class);
                context.startService(restartIntent);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent showIntent = new Intent(context, AppService.class).setAction("SHOW_LAUNCHER");
        context.startService(showIntent);
    }

    public static void showReminder(Context context) {
        // Same as the two-argument form without a StandOut restart.
        showReminder(context, false);
    }

    public static void showReminder(Context context, boolean restart) {
        if (WheelData.getInstance(context).reminderType == null) {
            WheelHelper.loadAllSettings(context, true);
        }
        try {
            // Same restart step as showLauncher. An exception here does not stop the show intent.
            if (restart && AppUtils.isServiceRunning(context, AppService.class)) {
                Intent restartIntent = StandOutWindow.getRestartIntent(context, AppService.class);
                context.startService(restartIntent);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent showIntent = new Intent(context, AppService.class)
                .setAction("SHOW_REMINDER");
        // Starting as a foreground service lets this be called from the background on newer
        // Android. onCreate, and onStartCommand when not yet foreground, call showNotification,
        // which calls startForeground from N on.
        ContextCompat.startForegroundService(context, showIntent);
    }

    public static void showSettings(Context context) {
        // Uses the same settings preload. The ACTION_SHOW_SETTINGS action makes onStartCommand
        // hide the launcher and then open the reminder or refresh it if it is already shown.
        if (WheelData.getInstance(context).reminderType == null) {
            WheelHelper.loadAllSettings(context, true);
        }
        Intent showIntent = new Intent(context, AppService.class)
                .setAction("ACTION_SHOW_SETTINGS");
        context.startService(showIntent);
    }

    /**
     * Hides the trigger handle (window 9998), which stays cached, and marks the service paused so
     * the next rotation, screen-on or HIDE_SHOW can bring it back.
     */
    public static void hideReminder(AppService service) {
        service.setPaused(true);
        service.hide(9998, false);
    }

    private void runCloseRunnable() {
        (new Thread(this.closeRunnable)).start();
    }

    /**
     * Loads the row from the database for the current resumeID. It adds the row to the top-level
     * wrapper list when resumeID is -2, or to the open folder's list otherwise, then re-sorts that
     * list by position. Whatever happened, resumed is cleared and a zero-delay check is scheduled,
     * so showOrHide reopens a window right away.
     */
    private void addItemToList(final Context context, final long rowID, final int pos) {
        if (context == null) {
            return;
        }
        if (rowID != -1 && pos != -1) {
            WrapperStore wrapperStore = new WrapperStore(context);
            wrapperStore.openWritableDatabase();
            WrapperInfo wrapperInfo = wrapperStore.getItem(rowID, WheelData.getInstance(context).resumeID);
            List<WrapperInfo> list;
            if (WheelData.getInstance(context).resumeID == -2) {
                list = WheelData.getInstance(context).wrapperList;
            } else {
                list = WheelData.getInstance(context).folderList;
            }
            if (list != null && wrapperInfo != null) {
                list.add(wrapperInfo);
            }
            if (list != null) {
                Collections.sort(list, new WrapperInfo.WrapperPositionComparator());
            }
        }
        pendingDelay = 0;
        resumed = false;
        scheduleCheck();
    }

    /**
     * Runs after the debounce. If the user has not closed the app and no activity is resumed, the
     * launcher opens on the home screen and the reminder opens elsewhere, each through a StandOut
     * restart. If the user closed the app, the wheel is marked unloaded and StandOut's exit(true)
     * is called.
     */
    private void showOrHide(Context context) {
        if (!AppPreferences.getInstance(this).isClosedByUser()) {
            if (!resumed) {
                if (DeviceUtils.isHomeScreen(this)) {
                    showLauncher(context, true);
                } else {
                    showReminder(context, true);
                }
            }
        } else {
            WheelHelper.wheelLoaded = false;
            exit(true);
        }
    }

    private void updateBlacklist() {
        // Runs only while the wheel service is running. A non-empty restrictedApps sends
        // BLACKLIST, and a null or empty one sends NO_BLACKLIST, both as local broadcasts inside
        // the app.
        if (AppUtils.isWheelServiceRunning(this)) {
            if (WheelData.getInstance(this).restrictedApps != null && WheelData.getInstance(this).restrictedApps.size() > 0) {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("wheelLauncher.BLACKLIST"));
            } else {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("wheelLauncher.NO_BLACKLIST"));
            }
        }
    }

    /**
     * Wraps what and obj in a MessageTask that targets this service, and submits it to the shared
     * WorkQueue. The queue is created lazily because onCreate registers the receiver before
     * initWorkQueue runs.
     */
    public void queueMessage(int what, Object obj) {
        final Message message = new Message();
        message.what = what;
        message.obj = obj;
        final MessageTask messageTask = new MessageTask(message);
        messageTask.setTarget(this);
        if (workQueue == null) {
            initWorkQueue();
        }
        workQueue.submit(messageTask);
    }

    // Runs the queued work for a message off the main thread, then hands the message to the target.
    private class MessageTask implements Callable {
        private final Message message;
        /**
         * The forward to the target is skipped when it was never set or the reference has been
         * cleared.
         */
        private WeakReference<MessageHandler> target;

        private MessageTask(Message message) {
            this.message = message;
        }

        public void setTarget(final MessageHandler messageHandler) {
            this.target = new WeakReference<>(messageHandler);
        }

        @Override
        public Object call() {
            try {
                // A task whose thread is interrupted before it starts throws here, lands in the
                // catch, and is neither run nor forwarded.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                switch (this.message.what) {
                    case 3:
                        applySetting((Intent) this.message.obj);
                        break;
                    case 4:
                        onScreenOff();
                        break;
                    case 5:
                        updateBlacklist();
                        break;
                    case 6:
                        onShowTrigger();
                        break;
                    case 7:
                        onHideTrigger();
                        break;
                    case 8:
                        onScreenOn();
                        break;
                    case 9:
                        WheelHelper.refreshAppList(AppService.this);
                        break;
                }

                // After its work, the message goes to handleMessage, which reposts it to the
                // main-thread handler.
                if (this.target != null && this.target.get() != null) {
                    this.target.get().handleMessage(this.message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    @Override
    public String getAppName() {
        return "Wheel Launcher";
    }

    @Override
    public boolean onClose(int id, Window window) {
        // Passed on to the current panel; returns false when there is none.
        return currentPanel != null && currentPanel.onClose(id, window);
    }

    @Override
    public boolean onExit(boolean finishing) {
        if (finishing) {
            runCloseRunnable();
        }
        if (reminderPanel != null) {
            reminderPanel.cancel(finishing);
        }
        if (launcherPanel != null) {
            launcherPanel.onExit(finishing);
        }
        if (finishing) {
            if (Build.VERSION.SDK_INT >= 26) {
                stopForeground(true);
            } else {
                stopSelf();
            }
            teardown(false);
        }
        return false;
    }

    /**
     * Arms the shake detector about 300 ms after a window is shown. The first timer tick posts to
     * shakeHandler, which starts the detector only if shakeTrigger is set and then cancels the
     * timer, so the 500 ms repeat normally never fires. Each call replaces the previous timer
     * fields.
     */
    private void startShakeDetection() {
        shakeTimer = new Timer();
        shakeHandler = new Handler();
        shakeTask = new TimerTask() {
            @Override
            public void run() {
                shakeHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (WheelData.getInstance(AppService.this).shakeTrigger) {
                            screenWatcher.start();

                        }
                        shakeTimer.cancel();
                        shakeTask.cancel();
                    }
                });
            }
        };
        shakeTimer.schedule(shakeTask, 300, 500);
    }

    /**
     * screenWatcher is created in onCreate, so this must not be called before that.
     */
    public void stopWatcher() {
        screenWatcher.stop();
    }

    public void setPaused(boolean b) {
        this.paused = b;
    }

    /**
     * Returns true only when the width is strictly greater than the height, so a square display
     * counts as portrait. Example: a real size of 2340x1080 gives true, and 1080x2340 gives false.
     */
    public boolean isLandscape() {
        Point size = this.getScreenSize();
        return size.x > size.y;
    }

    public boolean isPaused() {
        return this.paused;
    }

    @Override
    public boolean onHide(int id, Window window) {
        return this.currentPanel != null && this.currentPanel.onHide(id, window);
    }

    @Override
    public boolean onCloseAll() {
        // Shake detection stops and the service is marked paused before the panel handles the
        // close, so HIDE_SHOW and onShowTrigger see it as paused.
        this.stopWatcher();
        this.setPaused(true);
        return this.currentPanel != null && this.currentPanel.onCloseAll();
    }

    @Override
    public void onShowAgain(int id) {
        // Only the launcher window (9999) reacts to being shown again.
        if (this.launcherPanel != null && id == 9999) {
            this.launcherPanel.onResumeLaunch();
        }
    }

    @Override
    public void onMove(int id, Window window, View view, MotionEvent event) {
        // Forwards touch moves to the current panel; nothing happens while there is none.
        if (this.currentPanel != null) {
            this.currentPanel.onViewTouch(id, window, view, event);
        }

    }

    @Override
    public boolean onTouchBody(int id, Window window, View view, MotionEvent event) {
        return this.currentPanel != null && this.currentPanel.onViewTouchEvent(id, window, view, event);
    }

    @Override
    public boolean onKeyEvent(int id, Window window, KeyEvent event) {
        return this.currentPanel != null && this.currentPanel.onKeyEvent(id, window, event);
    }

    @Override
    public void onReceiveData(int id, int requestCode, Bundle data, Class<? extends StandOutWindow> fromClass, int fromId) {
        final Window window = getWindow(id);
        // requestCode 0 opens window id if it does not exist yet (only 9998 and 9999 are handled), 1
        // calls exit(false), 2 calls closeAll(); anything else is logged.
        switch (requestCode) {
            case 0:
                if (window == null) {

                    if (id == 9999) {
                        StandOutWindow.show(this, AppService.class, 9999);
                    } else if (id == 9998) {
                        StandOutWindow.show(this, AppService.class, 9998);
                    }

                } else {
                    // An existing window is shown again only when it is not already visible.
                    if (window.visibility != Window.VISIBILITY_VISIBLE) {
                        show(id, false);
                    }
                }
                break;
            case 1:
                exit(false);
                break;
            case 2:
                closeAll();
                break;
            default:
                Log.d("MultiWindow", "Unexpected data received.");
                break;
        }

    }

    @Override
    public boolean onShow(int id, Window window) {

        // Showing any window ends the paused and suppressed states.
        this.setPaused(false);
        this.suppressed = false;

        // 9998 is the reminder window, 9999 the launcher window
        if (id == 9998) {
            this.currentPanel = this.reminderPanel;
        }

        if (id == 9999) {
            this.currentPanel = this.launcherPanel;
        }

        return this.currentPanel != null && this.currentPanel.onWindowOpen(id, window);
    }

    @Override
    public void onShowFinished() {
        // Starts a new delayed shake arming on each completed show.
        this.startShakeDetection();
        // Assumes currentPanel was set when the window was opened in onShow or getParams.
        this.currentPanel.onShow();

    }

    @Override
    public void onHideFinished() {
        // Like onShowFinished, this expects currentPanel to be set already.
        this.currentPanel.onHide();
    }

    @Override
    public Animation getHideAnimation(int id) {
        return this.currentPanel != null ? this.currentPanel.createHideAnimation(id) : null;
    }

    @Override
    public void handleMessage(Message message) {
        // Called from MessageTask on the work-queue thread. Reposting to uiHandler moves the
        // handling to the main thread, and messages are dropped while uiHandler is still null.
        if (this.uiHandler != null) {
            uiHandler.sendMessage(message);
        }
    }

    @Override
    public Animation getCloseAnimation(int id) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // reopen is true when the user closed the app, and then the configuration change is
        // ignored. Otherwise the wheel scale and offset are reloaded before the panels are
        // adjusted.
        boolean reopen = AppPreferences.getInstance(this).isClosedByUser();
        if (!reopen) {
            WheelHelper.updateWheelScale(this, false);
            WheelHelper.loadWheelOffset(this, false);
            // The paused branch only re-enables the panels. Otherwise, configChanged makes the
            // next getParams rebuild both panels, and the reminder is re-shown unless an activity is
            // resumed.
            if (this.isPaused() && (this.suppressed || !WheelData.getInstance(this).hideInLandscape || this.isLandscape())) {
                if (this.reminderPanel != null) {
                    this.reminderPanel.setEnabled(true);
                }
                if (this.launcherPanel != null) {
                    this.launcherPanel.setEnabled(true);
                }
            } else {
                this.configChanged = true;
                if (this.reminderPanel != null) {
                    this.reminderPanel.reposition();
                }
                if (this.launcherPanel != null) {
                    this.launcherPanel.repositionStandOut();
                }
                if (!this.resumed) {
                    showReminder(this, true);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        // Order matters here. The notification goes up first to meet the foreground-start
        // requirement, screenStateTracker exists before the receiver can call it, and the work
        // queue is ready before message 9 queues the first app-list refresh.
        super.onCreate();
        showNotification();
        this.screenStateTracker = new ServiceListener();
        initFirebase();
        registerActions();
        startScreenWatcher();
        initWorkQueue();
        updateBlacklist();
        queueMessage(9, null);
    }

    @Override
    public void onDestroy() {
        // Below O, teardown keeps the receiver and schedules a restart broadcast unless the user
        // closed the app. From O on, it unregisters the receiver and does not restart.
        super.onDestroy();
        this.teardown(Build.VERSION.SDK_INT < 26);
    }

    /**
     * Unregistering also quits the receiver thread and clears screenReceiver, so a later
     * registerActions registers again. With restart set, the receiver stays registered.
     * checkRestart runs in both cases but posts only when restart is true.
     */
    private void teardown(boolean restart) {

        WheelHelper.settingsLoaded = false;
        stopWatcher();
        if (this.screenReceiver != null && !restart) {
            try {
                unregisterReceiver(this.screenReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.receiverThread.quitSafely();
            this.screenReceiver = null;
        }
        checkRestart(restart);
        if (this.timer != null) {
            this.timer.cancel();
        }
        if (this.timerTask != null) {
            this.timerTask.cancel();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // registerActions and showNotification run first, so a start from startForegroundService
        // reaches the foreground before any window work. The intent can be null because
        // START_STICKY lets the system recreate the service without one.
        registerActions();
        if (!AppUtils.isServiceForeground(this, AppService.class)) {
            this.showNotification();
        }
        boolean reopen = AppPreferences.getInstance(this).isClosedByUser();
        if (intent != null) {
            final String action = intent.getAction();
            // Every action except ACTION_SHOW_SETTINGS and SHOW notifies the state tracker.
            if (!"ACTION_SHOW_SETTINGS".equals(action) && !"SHOW".equals(action)) {
                this.screenStateTracker.onServiceStateChanged(this);
            }
            // SHOW_LAUNCHER is ignored once the user has closed the app; the other actions are not
            // gated. A shown reminder is hidden, not closed, and then the launcher window is
            // opened or shown.
            if ("SHOW_LAUNCHER".equals(action) && !reopen) {
                final Window window2 = this.getWindow(9998);
                if (this.reminderPanel != null && window2 != null && window2.isShown()) {
                    this.hide(9998, false);
                }
                StandOutWindow.show(this, AppService.class, 9999);
            } else if ("SHOW_REMINDER".equals(action)) {
                // The blacklist state is sent again before the reminder replaces a visible
                // launcher.
                updateBlacklist();
                final Window window3 = this.getWindow(9999);
                if (this.launcherPanel != null && window3 != null && window3.isShown()) {
                    this.hide(9999, false);
                }
                StandOutWindow.show(this, AppService.class, 9998);
            } else if ("ACTION_SHOW_SETTINGS".equals(action)) {
                // Settings mode hides the launcher, then refreshes an already shown reminder
                // through onShow, or opens the reminder when it is missing or hidden.
                WheelHelper.wheelLoaded = true;
                final Window window4 = this.getWindow(9999);
                if (this.launcherPanel != null && window4 != null && window4.isShown()) {
                    this.hide(9999, false);
                }
                final Window window5 = this.getWindow(9998);
                if (this.reminderPanel == null || window5 == null) {
                    StandOutWindow.show(this, AppService.class, 9998);

                } else if (window5.isShown()) {
                    this.reminderPanel.onShow();
                } else {
                    StandOutWindow.show(this, AppService.class, 9998);
                }
            } else if ("HIDE_SHOW".equals(action)) {
                // Works as a toggle. When not paused, it closes all windows and pauses. When
                // paused, it reopens the reminder unless landscape hides it, in which case the
                // service stays paused.
                if (!this.paused) {
                    this.closeAll();
                    this.setPaused(true);
                } else if (!WheelData.getInstance(this).hideInLandscape || !this.isLandscape()) {
                    final Window window6 = this.getWindow(9999);
                    if (this.launcherPanel != null && window6 != null && window6.isShown()) {
                        this.hide(9999, false);
                    }
                    StandOutWindow.show(this, AppService.class, 9998);
                    this.setPaused(false);
                }
            }
            if ("EXIT_APP".equals(action)) {
                try {
                    unregisterReceiver(this.screenReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // StandOut's own start handling runs after this class's actions. START_STICKY asks the
        // system to recreate the service after it is killed.
        super.onStartCommand(intent, flags, startId);
        return Service.START_STICKY;
    }

    @Override
    public int getFlags(int n) {
        // The reminder handle never takes focus, and it moves by dragging only when movable is
        // set. Every other id gets body move and takes focus when shown.
        if (n == 9998) {
            if (WheelData.getInstance(this).movable) {
                return super.getFlags(n) | StandOutFlags.FLAG_BODY_MOVE_ENABLE | StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE | StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE | StandOutFlags.FLAG_WINDOW_HIDE_ENABLE;
            } else {
                return super.getFlags(n) | StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE | StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE | StandOutFlags.FLAG_WINDOW_HIDE_ENABLE;
            }
        }
        return super.getFlags(n) | StandOutFlags.FLAG_BODY_MOVE_ENABLE | StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE | StandOutFlags.FLAG_WINDOW_FOCUS_ON_SHOW | StandOutFlags.FLAG_WINDOW_HIDE_ENABLE;
    }

    @Override
    public Animation getShowAnimation(int id) {
        return this.currentPanel != null ? this.currentPanel.createShowAnimation(id) : null;
    }

    @Override
    public StandOutWindow.StandOutLayoutParams getParams(int n, Window window) {
        // Builds a panel lazily, or again after a configuration change, and makes it current
        // before StandOut lays the window out. The first window laid out after the change clears
        // configChanged, so only that panel is rebuilt.
        if (n == 9998) {
            if (this.reminderPanel == null || this.configChanged) {
                if (WheelData.getInstance(this).reminderType == null) {
                    WheelHelper.loadAllSettings(this, true);
                }
                this.configChanged = false;
                this.reminderPanel = new ReminderWindowListener(this);
            }
            this.currentPanel = this.reminderPanel;
            // reminderType must not be null here, and the settings load above runs only when the
            // panel is built. Shape reminders use reminderTop as y, while other types pass
            // Integer.MIN_VALUE, StandOut's centre position. x is 0 for STICK_LEFT and
            // Integer.MAX_VALUE (the right edge) otherwise.
            if (WheelData.getInstance(this).reminderType.equals("Shape")) {
                if (WheelData.getInstance(this).stickSide == WheelData.getInstance(this).STICK_LEFT) {
                    return new StandOutWindow.StandOutLayoutParams(this, n, WheelData.getInstance(this).reminderWidth, WheelData.getInstance(this).reminderHeight, 0, WheelData.getInstance(this).reminderTop, WheelData.getInstance(this).reminderMinWidth, WheelData.getInstance(this).reminderMinHeight);
                }
                return new StandOutWindow.StandOutLayoutParams(this, n, WheelData.getInstance(this).reminderWidth, WheelData.getInstance(this).reminderHeight, Integer.MAX_VALUE, WheelData.getInstance(this).reminderTop, WheelData.getInstance(this).reminderMinWidth, WheelData.getInstance(this).reminderMinHeight);

            } else {

                if (WheelData.getInstance(this).stickSide == WheelData.getInstance(this).STICK_LEFT) {
                    return new StandOutWindow.StandOutLayoutParams(this, n, WheelData.getInstance(this).reminderWidth, WheelData.getInstance(this).reminderHeight, 0, Integer.MIN_VALUE, WheelData.getInstance(this).reminderMinWidth, WheelData.getInstance(this).reminderMinHeight);
                }
                return new StandOutWindow.StandOutLayoutParams(this, n, WheelData.getInstance(this).reminderWidth, WheelData.getInstance(this).reminderHeight, Integer.MAX_VALUE, Integer.MIN_VALUE, WheelData.getInstance(this).reminderMinWidth, WheelData.getInstance(this).reminderMinHeight);
            }
        } else {
            if (this.launcherPanel == null || this.configChanged) {
                if (WheelData.getInstance(this).reminderType == null) {
                    WheelHelper.loadAllSettings(this, true);
                }
                this.configChanged = false;
                this.launcherPanel = new WheelWindow(this);
            }
            this.currentPanel = this.launcherPanel;
            // The launcher always sits against its stick side, is centred vertically, and passes
            // no minimum size.
            if (WheelData.getInstance(this).stickSide == WheelData.getInstance(this).STICK_LEFT) {
                return new StandOutWindow.StandOutLayoutParams(this, n, WheelData.getInstance(this).launcherWidth, WheelData.getInstance(this).launcherHeight, 0, Integer.MIN_VALUE);
            }
            return new StandOutWindow.StandOutLayoutParams(this, n, WheelData.getInstance(this).launcherWidth, WheelData.getInstance(this).launcherHeight, Integer.MAX_VALUE, Integer.MIN_VALUE);
        }
    }

    @Override
    public int getAppIcon() {
        return 0;
    }

    @Override
    public void createAndAttachView(int id, FrameLayout frameLayout) {
        // getParams set currentPanel for this id, so that panel inflates its own layout. The
        // following registerActions does nothing unless teardown cleared the receiver.
        if (this.currentPanel != null) {
            this.currentPanel.showLayout(id, frameLayout);
        }
        this.registerActions();
    }
}
