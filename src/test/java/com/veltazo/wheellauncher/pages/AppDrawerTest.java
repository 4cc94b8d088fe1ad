package com.veltazo.wheellauncher.pages;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.veltazo.wheellauncher.Fresh;
import com.veltazo.wheellauncher.WheelWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppDrawerTest {

    Application app;
    OnWheel user;

    @Before
    public void setUp() {
        Fresh.reset();
        app = RuntimeEnvironment.getApplication();
        user = new OnWheel(app);
        OnWheel.installApp(app, "org.example.zebra", "Zebra", 1000);
        OnWheel.installApp(app, "org.example.mail", "Mail", 3000);
        OnWheel.installApp(app, "org.example.calc", "Calculator", 2000);
        OnWheel.addItem(app, 4, null, "ic_apps", "");
    }

    @Test
    public void drawerListsTheAppsInOrderAndATapLaunchesOne() {
        user.start();
        WheelWindow wheel = user.openWheel();
                user.tap("Apps");
        assertEquals("apps", wheel.currentPage);
        // By label, as appSort 0 says; the launcher's own entry is an installed app too.
        assertEquals(Arrays.asList("Search", "Calculator", "Mail", "Wheel Launcher", "Zebra"), user.shown());

        user.tap("Search");
        android.widget.EditText search = OnWheel.find(user.controller.get().getWindow(9999), android.widget.EditText.class);
        search.setText("ma");
        assertEquals(Arrays.asList("Mail"), user.shown());

        // A long press opens the drawer's menu for the app, launching nothing.
        user.longPress("Mail");
        assertTrue(user.windowTexts().toString(), user.windowTexts().contains("MAIL"));
        assertNull(shadowOf(app).getNextStartedActivity());
        user.pressBackKey();

        user.tap("Mail");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("org.example.mail", started.getComponent().getPackageName());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void anAppWithAStyledLabelIsListed() {
        OnWheel.installApp(app, "org.example.notes", "Notes", 4000);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new android.content.ComponentName("org.example.notes",
                "org.example.notes.Main")).nonLocalizedLabel = new android.text.SpannedString("Notes");
        user.start();
        user.openWheel();
        user.tap("Apps");
        assertTrue(user.shown().toString(), user.shown().contains("Notes"));
    }

    @Test
    public void installTimeSortPutsTheNewestAppFirst() {
        com.veltazo.wheellauncher.AppPreferences.getInstance(app).putInt("appSort", 1);
        user.start();
        WheelWindow wheel = user.openWheel();
        user.tap("Apps");
        assertEquals("apps", wheel.currentPage);
        assertEquals(Arrays.asList("Search", "Mail", "Calculator", "Zebra"), user.shown().subList(0, 4));
    }
}
