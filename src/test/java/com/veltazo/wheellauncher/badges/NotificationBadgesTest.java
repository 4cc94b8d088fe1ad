/*
 * Tests notification badges end to end. A NotificationService built by Robolectric receives posted
 * and removed notifications, and BadgeCounter keeps per-package counts and the notifications
 * behind them. The wheel adapter, the app drawer adapter and the notification icon list show what
 * it holds. post plays the system, adding each notification to the shadow's active list and
 * swapping in a ranking map with every ranking so far. Counts show only after AppService's loader
 * looper is idled, and requests that go through broadcasts need the main looper idled before it.
 */
package com.veltazo.wheellauncher.badges;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.AppPreferences;
import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.Fresh;
import com.veltazo.wheellauncher.NotificationService;
import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncher.adapters.NotificationIconAdapter;
import com.veltazo.wheellauncher.apps.AppEntry;
import com.veltazo.wheellauncher.apps.AppItemView;
import com.veltazo.wheellauncher.apps.AppListAdapter;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.wrapper.WrapperItemAdapter;
import com.veltazo.wheellauncher.wrapper.WrapperInfo;
import com.veltazo.wheellauncher.wrapper.WrapperItemView;
import com.veltazo.wheellauncherfull.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Notification badges: the listener service feeds BadgeCounter, and the wheel's item shows the
 * count. The system's part (the active notifications and their ranking) is played by the shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationBadgesTest {

    private static final String CHAT = "com.example.chat";

    private Application app;
    private NotificationService service;
    /**
     * Grows with each post and is never cleared within a test, so each new RankingMap holds every
     * ranking posted so far.
     */
    private final List<NotificationListenerService.Ranking> rankings = new ArrayList<>();

    @Before
    public void setUp() {
        Fresh.reset();
        app = RuntimeEnvironment.getApplication();
        // The user granted notification access.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationService.class).flattenToString());
        service = Robolectric.buildService(NotificationService.class).create().get();
        // Called by hand, as the system would after binding the listener.
        service.onListenerConnected();
    }

    /** A notification as the system hands it over: active, and ranked as allowed to badge. */
    private StatusBarNotification post(String pkg, int id, String title, boolean badge) {
        Notification n = new Notification.Builder(app, "chat").setSmallIcon(R.drawable.ic_apps)
                .setContentTitle(title).setContentText(title.isEmpty() ? null : "text " + id).build();
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, 10123, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis());
        NotificationListenerService.Ranking r = new NotificationListenerService.Ranking();
        // Ranking fields are set by reflection; mKey must equal the notification's key for its
        // ranking to be found.
        ReflectionHelpers.setField(r, "mKey", sbn.getKey());
        // False stands for a channel that may not badge.
        ReflectionHelpers.setField(r, "mShowBadge", badge);
        ReflectionHelpers.setField(r, "mChannel", new NotificationChannel("chat", "Chat", NotificationManager.IMPORTANCE_DEFAULT));
        rankings.add(r);
        ShadowNotificationListenerService shadow = shadowOf(service);
        // Swapping the shadow's map by reflection is what lets the service's ranking lookups see
        // the new rankings.
        ReflectionHelpers.setField(shadow, "emptyRankingMap",
                new NotificationListenerService.RankingMap(rankings.toArray(new NotificationListenerService.Ranking[0])));
        shadow.addActiveNotification(sbn);
        return sbn;
    }

    private void dismiss(StatusBarNotification sbn) {
        // Removes the notification only from the active list and does not tell the listener; tests
        // call onNotificationRemoved themselves when they want that.
        List<StatusBarNotification> active = ReflectionHelpers.getField(shadowOf(service), "activeNotifications");
        active.remove(sbn);
    }

    private static void idleBadges() {
        shadowOf(AppService.getLoaderLooper()).idle();
    }

    /** The wheel's adapter draws the item for this app and returns its count badge. */
    private View wheelBadge() {
        WrapperInfo item = new WrapperInfo();
        item.setItemId(1);
        item.setType(6);
        item.setLabel("Chat");
        item.setIntent(new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(CHAT, CHAT + ".Main")));
        // A new adapter and no recycled view, so each call binds afresh from the current counts.
        WrapperItemAdapter adapter = new WrapperItemAdapter(app, R.layout.item_wheel_app, Collections.singletonList(item));
        return ((WrapperItemView) adapter.getView(0, null, new FrameLayout(app))).countBadge;
    }

    @Test
    public void twoPostedNotificationsShowTwoAndRemovingOneShowsOne() {
        StatusBarNotification first = post(CHAT, 1, "Ann", true);
        StatusBarNotification second = post(CHAT, 2, "Bob", true);
        service.onNotificationPosted(first);
        service.onNotificationPosted(second);
        idleBadges();

        assertEquals(2, BadgeCounter.getInstance(app).getCount(CHAT));
        View badge = wheelBadge();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", ((android.widget.TextView) badge).getText().toString());

        // Leaves the active list first, then the listener is told, in the order the system would
        // use.
        dismiss(first);
        service.onNotificationRemoved(first);
        idleBadges();

        assertEquals(1, BadgeCounter.getInstance(app).getCount(CHAT));
        assertEquals("1", ((android.widget.TextView) wheelBadge()).getText().toString());
        List<LauncherItem> left = BadgeCounter.getInstance(app).getNotificationsFor(CHAT);
        assertEquals(1, left.size());
        assertEquals("Bob", left.get(0).title.toString());
    }

    @Test
    public void rescanCountsActiveOnesOnceAndCheckKeysPrunesGoneOnes() {
        StatusBarNotification first = post(CHAT, 1, "Ann", true);
        post(CHAT, 2, "Bob", true);
        post(CHAT, 3, "Muted", false);                  // the channel may not badge
        post(app.getPackageName(), 4, "Own", true);     // the app's own notification
        post(CHAT, 5, "", true);                        // no title and no text
        // Only the first is told to the listener; requestBadges has to find the rest in the active
        // list.
        service.onNotificationPosted(first);
        idleBadges();

        // The request goes through the main looper first, then the loader looper.
        BadgeCounter.getInstance(app).requestBadges();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        idleBadges();
        // Two: Ann and Bob. Muted may not badge, the app's own package is not counted, and the one
        // with neither title nor text is left out. Ann, already counted, is not counted twice.
        assertEquals(2, BadgeCounter.getInstance(app).getCount(CHAT));
        assertEquals(0, BadgeCounter.getInstance(app).getCount(app.getPackageName()));

        // Gone while the listener was not told (e.g. badges were off): the key check drops it.
        dismiss(first);
        BadgeCounter.getInstance(app).sendCheckKeysBroadcast();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        idleBadges();
        assertEquals(1, BadgeCounter.getInstance(app).getCount(CHAT));
    }

    @Test
    public void withBadgesOffNothingIsCountedAndTheItemShowsNoBadge() {
        AppPreferences.getInstance(app).putBoolean("showBadges", false);
        StatusBarNotification sbn = post(CHAT, 1, "Ann", true);
        service.onNotificationPosted(sbn);
        idleBadges();

        assertEquals(0, BadgeCounter.getInstance(app).getCount(CHAT));
        assertFalse(WheelData.getInstance(app).showBadges);
        assertEquals(View.GONE, wheelBadge().getVisibility());
    }

    @Test
    public void theAppDrawerShowsTheCountOrADot() {
        service.onNotificationPosted(post(CHAT, 1, "Ann", true));
        idleBadges();
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = CHAT;
        info.activityInfo.name = CHAT + ".Main";
        List<AppEntry> apps = Collections.singletonList(new AppEntry(info, "Chat", 0, 0, CHAT, false));

        // With the flag true, the single app's row is asked for at position 1; with false, at 0.
        AppItemView row = (AppItemView) new AppListAdapter(app, R.layout.item_wheel_app, apps, true)
                .getView(1, null, new FrameLayout(app));
        assertEquals(View.VISIBLE, row.countBadge.getVisibility());
        assertEquals("1", row.countBadge.getText().toString());
        assertEquals(View.GONE, row.dotBadge.getVisibility());

        // Both the stored preference and applyPreference are set before the adapter is built, so
        // it sees dots on.
        AppPreferences.getInstance(app).putBoolean("showDots", true);
        WheelHelper.applyPreference(app, "showDots", "boolean", true);
        row = (AppItemView) new AppListAdapter(app, R.layout.item_wheel_app, apps, false)
                .getView(0, null, new FrameLayout(app));
        assertEquals(View.VISIBLE, row.dotBadge.getVisibility());
        assertEquals(View.GONE, row.countBadge.getVisibility());
    }

    @Test
    public void aTappedNotificationIconHandsOverItsNotificationAndContentIntent() {
        StatusBarNotification first = post(CHAT, 1, "Ann", true);
        StatusBarNotification second = post(CHAT, 2, "Bob", true);
        // Only the second notification gets a content intent.
        second.getNotification().contentIntent = PendingIntent.getActivity(app, 2,
                new Intent(Intent.ACTION_VIEW), PendingIntent.FLAG_IMMUTABLE);
        service.onNotificationPosted(first);
        service.onNotificationPosted(second);
        idleBadges();

        // The popup lists the app's notifications after the first one as icons.
        List<LauncherItem> items = BadgeCounter.getInstance(app).getNotificationsFor(CHAT);
        NotificationIconAdapter adapter = new NotificationIconAdapter(app, new ArrayList<>(items));
        final LauncherItem[] picked = new LauncherItem[1];
        adapter.setListener(item -> picked[0] = item);
        RecyclerView row = new RecyclerView(app);
        // Horizontal and reversed, the last argument being reverseLayout.
        row.setLayoutManager(new LinearLayoutManager(app, RecyclerView.HORIZONTAL, true));
        row.setAdapter(adapter);
        // Measured and laid out so the RecyclerView creates and binds its view holders; before
        // layout findViewHolderForAdapterPosition returns null.
        row.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 1000, 200);

        // Position 1 holds Bob's notification, as the assertion below shows.
        row.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.icon).performClick();
        assertEquals("Bob", picked[0].title.toString());
        // The very same PendingIntent object, not a copy.
        assertSame(second.getNotification().contentIntent, picked[0].contentIntent);
    }

    @Test
    public void screenOffMakesAppServicePruneAndRescanTheBadges() throws Exception {
        StatusBarNotification gone = post(CHAT, 1, "Ann", true);
        service.onNotificationPosted(gone);
        idleBadges();
        dismiss(gone);                   // removed while the listener was not told
        post(CHAT, 2, "Bob", true);      // posted before the listener connected
        post(CHAT, 3, "Cid", true);
        // AppService is created so it can react to the screen-off broadcast.
        Robolectric.buildService(AppService.class).create();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Polls up to 500 rounds, 10 ms apart (about five seconds at most), idling both loopers
        // each time, and stops as soon as the titles match.
        for (int i = 0; i < 500 && !"Bob Cid".equals(titles()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            idleBadges();
            Thread.sleep(10);
        }
        // Ann is dropped because it is no longer active; the rescan finds Bob and Cid.
        assertEquals("Bob Cid", titles());
    }

    private String titles() {
        List<String> t = new ArrayList<>();
        for (LauncherItem item : BadgeCounter.getInstance(app).getNotificationsFor(CHAT)) t.add(item.title.toString());
        // Sorted so the comparison does not depend on BadgeCounter's order.
        Collections.sort(t);
        return String.join(" ", t);
    }
}
