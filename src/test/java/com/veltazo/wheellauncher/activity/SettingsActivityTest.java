/*
 * Robolectric tests for SettingsActivity, the hub that opens the trigger, position and theme
 * screens. It sends RESUMED when it resumes and PAUSED when it pauses, both with the package
 * extra. Its switches and radio buttons write preferences and send RESCAN_DATA with name, class
 * and value. The tests then pass those values to WheelHelper.applyPreference or loadAllSettings to
 * check that WheelData reads back what the hub wrote. Each control is checked in the store its
 * reader uses: AppPreferences for the wheel, and the default shared preferences for the boot
 * setting.
 */
package com.veltazo.wheellauncher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.appcompat.widget.SwitchCompat;

import com.veltazo.wheellauncher.AppPreferences;
import com.veltazo.wheellauncher.Fresh;
import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncherfull.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The settings hub: its screens, its RESUMED/PAUSED pair and a preference the wheel applies. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;

    @Before
    public void setUp() {
        Fresh.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Scans from the newest broadcast back and returns the first match, so the latest one wins;
     * null if none was sent.
     */
    static Intent lastBroadcast(Application app, String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    @Test
    public void hubOpensTheSettingsScreensAndTellsTheServiceItIsInFront() {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity hub = c.get();
        // setup() resumes the hub, so RESUMED has already been sent with this app's package.
        Intent resumed = lastBroadcast(app, "settings.action.RESUMED");
        assertNotNull(resumed);
        assertEquals(app.getPackageName(), resumed.getStringExtra("package"));

        // buttons[i] must open screens[i]; the started activities are read from the application's
        // shadow.
        int[] buttons = {R.id.button_trigger, R.id.button_position, R.id.button_themes};
        Class<?>[] screens = {TriggerActivity.class, PositionActivity.class, ThemeBrowserActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            hub.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }

        c.pause();
        assertEquals(app.getPackageName(), lastBroadcast(app, "settings.action.PAUSED").getStringExtra("package"));
    }

    @Test
    public void showBadgesOffIsSavedAndTheWheelTurnsBadgesOff() {
        SettingsActivity hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Badges default to on, both in WheelData and in the switch.
        assertTrue(WheelData.getInstance(app).showBadges);
        SwitchCompat badges = hub.findViewById(R.id.switch_show_badges);
        assertTrue(badges.isChecked());

        badges.performClick();

        // The default of true is returned only if nothing was written, so false proves the click
        // stored the change.
        assertFalse(AppPreferences.getInstance(app).getBoolean("showBadges", true));
        // The rescan carries the preference name, its type as "boolean" and this app's package.
        Intent rescan = lastBroadcast(app, "settings.action.RESCAN_DATA");
        assertEquals("showBadges", rescan.getStringExtra("name"));
        assertEquals("boolean", rescan.getStringExtra("class"));
        assertEquals(app.getPackageName(), rescan.getStringExtra("package"));
        // What the wheel's service does with it (AppService.applySetting, class "boolean").
        WheelHelper.applyPreference(app, rescan.getStringExtra("name"), "boolean", rescan.getBooleanExtra("value", true));
        assertFalse(WheelData.getInstance(app).showBadges);
        // A fresh start of the wheel reads the same.
        WheelHelper.loadAllSettings(app, true);
        assertFalse(WheelData.getInstance(app).showBadges);
    }

    @Test
    public void sideShakeAndBootControlsWriteWhereTheirReadersLook() {
        SettingsActivity hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The side is a string preference; the wheel parses it and redraws both themes.
        ((android.widget.RadioButton) hub.findViewById(R.id.stick_left)).performClick();
        Intent side = TriggerActivityTest.rescan(app, "stickSide");
        // The left side is sent as the string "0".
        assertEquals("0", side.getStringExtra("value"));
        WheelHelper.applyPreference(app, "stickSide", "String", side.getStringExtra("value"));
        assertEquals(WheelData.getInstance(app).STICK_LEFT, WheelData.getInstance(app).stickSide);
        assertTrue(WheelData.getInstance(app).changeWheelTheme);

        // The sensitivity bar only works while shaking opens the wheel.
        android.widget.SeekBar sensitivity = hub.findViewById(R.id.seek_shake_sensitivity);
        // The bar starts disabled because shaking is off by default.
        assertFalse(sensitivity.isEnabled());
        ((SwitchCompat) hub.findViewById(R.id.switch_shake_trigger)).performClick();
        assertTrue(sensitivity.isEnabled());
        assertTrue(AppPreferences.getInstance(app).getBoolean("shakeTrigger", false));

        // Start at boot is read by BootReceiver from the default shared preferences.
        ((SwitchCompat) hub.findViewById(R.id.switch_boot_start)).performClick();
        // The default of true would mask a missing write, so false shows the click stored
        // bootStart in the default shared preferences rather than in AppPreferences.
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("bootStart", true));
    }
}
