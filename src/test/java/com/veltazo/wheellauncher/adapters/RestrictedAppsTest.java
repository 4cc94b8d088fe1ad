/*
 * Exercises the app picker and the restricted apps screen, using three launchable packages
 * registered in setUp. A restriction passes through several hands: on pause the screen writes the
 * ticked packages to restricted_apps2.json and broadcasts a reloadRestrictedApps RESCAN_DATA,
 * which the test applies through WheelHelper.applyPreference into WheelData. The accessibility
 * service, once connected and told to load its blacklist, then broadcasts APP_HIDE or APP_SHOW on
 * each window change. Background loads run inline, so idling the main looper completes them.
 */
package com.veltazo.wheellauncher.adapters;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.Fresh;
import com.veltazo.wheellauncher.WheelAccessibilityServiceFull;
import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncher.activity.RestrictedAppsActivity;
import com.veltazo.wheellauncher.activity.SettingsActivity;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncherfull.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The restricted apps list: reached from the settings hub, its ticks go to restricted_apps2.json
 * and the accessibility blacklist hides the handle over the ticked apps.
 */
@RunWith(RobolectricTestRunner.class)
public class RestrictedAppsTest {

    private Application app;

    @Before
    public void setUp() {
        Fresh.reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        // Each package gets a MAIN/LAUNCHER activity, which is what puts it in the app lists.
        for (String pkg : new String[]{"com.example.mail", "com.example.maps", "com.example.chat"}) {
            ComponentName cn = new ComponentName(pkg, pkg + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, filter);
        }
    }

    private static String rowPackage(RecyclerView list, int i) {
        // Works only for rows already laid out, which is why layOut runs before any row is read.
        return ((AppPickerViewHolder) list.findViewHolderForAdapterPosition(i)).packageName;
    }

    private static void layOut(RecyclerView list) {
        // A fixed, exact 1080x1920 size, so all three rows get view holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The action of the newest broadcast; fails if none was sent.
        return sent.get(sent.size() - 1).getAction();
    }

    private static AccessibilityEvent event(String pkg) {
        // A window change naming the foreground package, the event the service reacts to.
        AccessibilityEvent e = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        return e;
    }

    @Test
    public void aReloadLeavesTheShownListAsItIs() {
        AppPickerList picker = new AppPickerList(app);
        List<AppPickerAdapter> loaded = new ArrayList<>();
        // Each load hands a new adapter to the listener, and the adapters are collected in order.
        picker.setListener(loaded::add);
        picker.loadApps();
        shadowOf(Looper.getMainLooper()).idle();
        // A fourth app is installed between the two loads.
        com.veltazo.wheellauncher.pages.OnWheel.installApp(app, "com.example.notes", "Notes", 1);
        picker.loadApps();
        shadowOf(Looper.getMainLooper()).idle();
        // The first adapter still counts 3 after the reload, so the shown list is not changed in
        // place; only the second adapter sees 4.
        assertEquals(3, loaded.get(0).getItemCount());
        assertEquals(4, loaded.get(1).getItemCount());
    }

    @Test
    public void tickingTwoAppsRestrictsThem() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The hub button starts the restricted screen, and its intent is reused to build that
        // screen.
        settings.findViewById(R.id.button_restricted_apps).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        ActivityController<RestrictedAppsActivity> screen = Robolectric.buildActivity(RestrictedAppsActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        layOut(list);
        assertEquals(3, list.getAdapter().getItemCount());
        List<String> ticked = new ArrayList<>();
        // Ticks every row except maps and records the packages in row order.
        for (int i = 0; i < 3; i++) {
            if (!rowPackage(list, i).equals("com.example.maps")) {
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                ticked.add(rowPackage(list, i));
            }
        }
        // Pausing the screen is what writes the file.
        screen.pause();

        File json = new File(app.getFilesDir(), "restricted_apps2.json");
        // The file keeps the order in which the rows were ticked.
        assertEquals(ticked, PackageJson.readPackages(new FileInputStream(json)));
        assertEquals(new HashSet<>(Arrays.asList("com.example.mail", "com.example.chat")), new HashSet<>(ticked));

        // The service (its own process) still holds the old list until the setting reaches it.
        WheelData.getInstance(app).restrictedApps = new ArrayList<>();
        Intent rescan = null;
        // Keeps the last matching broadcast.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if ("reloadRestrictedApps".equals(i.getStringExtra("name"))) rescan = i;
        assertEquals("settings.action.RESCAN_DATA", rescan.getAction());
        // What AppService does with it (applySetting).
        WheelHelper.applyPreference(app, rescan.getStringExtra("name"), rescan.getStringExtra("class"), rescan.getBooleanExtra("value", false));
        assertEquals(ticked, WheelData.getInstance(app).restrictedApps);

        WheelAccessibilityServiceFull service = Robolectric.buildService(WheelAccessibilityServiceFull.class).create().get();
        // onServiceConnected is protected, so it is called through reflection to run the service's
        // setup.
        Method connected = AccessibilityService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(service);
        // AppService.updateBlacklist: a non-empty list turns the blacklist on.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("wheelLauncher.BLACKLIST"));
        // Local broadcasts are delivered through the main looper, so idling lets the service load
        // its blacklist before any events arrive.
        shadowOf(Looper.getMainLooper()).idle();
        // Ticked packages hide the handle; maps, which was not ticked, shows it.
        service.onAccessibilityEvent(event("com.example.mail"));
        assertEquals("APP_HIDE", lastBroadcast());
        service.onAccessibilityEvent(event("com.example.maps"));
        assertEquals("APP_SHOW", lastBroadcast());
        service.onAccessibilityEvent(event("com.example.chat"));
        assertEquals("APP_HIDE", lastBroadcast());

        // Opening the list again shows the two ticks.
        screen = Robolectric.buildActivity(RestrictedAppsActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        list = screen.get().findViewById(R.id.recycler);
        layOut(list);
        // Each row's check box matches whether its package was ticked.
        for (int i = 0; i < 3; i++) {
            assertEquals(ticked.contains(rowPackage(list, i)),
                    ((AppPickerViewHolder) list.findViewHolderForAdapterPosition(i)).checkBox.isChecked());
        }
    }
}
