/*
 * Builds the settings screen: buttons that open the other settings screens or the icon pack
 * dialog, and controls bound to stored values. Each control is first set from its stored value and
 * only then given its listener, so opening the screen writes nothing. onResume and onPause
 * broadcast settings.action.RESUMED and settings.action.PAUSED with the package name, marking the
 * span while the screen is in front.
 */
package com.veltazo.wheellauncher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.veltazo.wheellauncher.AppPreferences;
import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncher.theme.ColorPickerDialog;
import com.veltazo.wheellauncher.theme.PickerListener;
import com.veltazo.wheellauncherfull.R;

/**
 * Settings hub. It opens the trigger, position and theme screens and holds a plain control for
 * each remaining preference that WheelHelper.loadAllSettings and applyPreference read. Every
 * change is written with AppPreferences.put*(key, value, true), so the running service picks it
 * up through the RESCAN_DATA broadcast.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * The shake sensitivity is stored as 0..1. The seek bar has ten steps of 0.1.
     */
    private static final int SENSITIVITY_STEPS = 10;

    private View badgeColorSwatch;
    /**
     * One picker instance is reused for every tap. Its listener is set once in onCreate.
     */
    private final ColorPickerDialog badgeColorPicker = new ColorPickerDialog();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Another process may have changed the settings, so the controls start from fresh values.
        WheelHelper.loadAllSettings(this, true);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.settings_title);

        findViewById(R.id.button_trigger).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, TriggerActivity.class));
            }
        });
        findViewById(R.id.button_position).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, PositionActivity.class));
            }
        });
        findViewById(R.id.button_themes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, ThemeBrowserActivity.class));
            }
        });
        // Each tap creates a new dialog, which queries the installed icon packs again.
        findViewById(R.id.button_icon_pack).setOnClickListener(v -> new IconPackDialog(SettingsActivity.this).show());
        findViewById(R.id.button_restricted_apps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, RestrictedAppsActivity.class));
            }
        });
        findViewById(R.id.button_backup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, BackupActivity.class));
            }
        });

        // stickSide is a string: "0" left, "1" right (the default).
        RadioGroup stickSide = findViewById(R.id.stick_side_group);
        // Any stored value other than "0", including an unknown one, checks the right button.
        String side = AppPreferences.getInstance(this).getString("stickSide", "1");
        ((RadioButton) findViewById("0".equals(side) ? R.id.stick_left : R.id.stick_right)).setChecked(true);
        stickSide.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // There are only two buttons, so any checked id other than left is stored as "1".
                AppPreferences.getInstance(SettingsActivity.this).putString("stickSide", checkedId == R.id.stick_left ? "0" : "1", true);
            }
        });

        // The third argument is the value shown while the key has never been written.
        bindSwitch(R.id.switch_hide_after_click, "hideAfterClick", false);
        bindSwitch(R.id.switch_hide_in_landscape, "hideInLandscape", false);
        bindSwitch(R.id.switch_snap_to_letter, "snapToLetter", true);
        bindSwitch(R.id.switch_icon_caching, "iconCaching", false);
        bindSwitch(R.id.switch_show_badges, "showBadges", true);
        bindSwitch(R.id.switch_show_dots, "showDots", false);

        // The sensitivity only matters while shaking opens the wheel.
        final SeekBar sensitivity = findViewById(R.id.seek_shake_sensitivity);
        sensitivity.setMax(SENSITIVITY_STEPS);
        // Example: a stored 0.47 gives 4.7, which rounds to 5. The bar then shows 0.5, and moving
        // it stores a multiple of 0.1.
        sensitivity.setProgress(Math.round(AppPreferences.getInstance(this).getFloat("shakeSensitivity", 0.5f) * SENSITIVITY_STEPS));
        sensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Written only when the finger lifts, so a drag stores one value instead of every
                // step. Example: progress 3 stores 0.3.
                AppPreferences.getInstance(SettingsActivity.this).putFloat("shakeSensitivity", seekBar.getProgress() / (float) SENSITIVITY_STEPS, true);
            }
        });
        // bindSwitch attaches its own listener, and setting one below replaces it. That is why the
        // replacement also writes shakeTrigger itself.
        SwitchCompat shake = bindSwitch(R.id.switch_shake_trigger, "shakeTrigger", false);
        // Follows the stored state when the screen opens.
        sensitivity.setEnabled(shake.isChecked());
        shake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.getInstance(SettingsActivity.this).putBoolean("shakeTrigger", isChecked, true);
                sensitivity.setEnabled(isChecked);
            }
        });

        // BootReceiver and NotificationService read bootStart from the default shared
        // preferences, not from AppPreferences.
        SwitchCompat bootStart = findViewById(R.id.switch_boot_start);
        // The default is true, so boot start is on until the user turns it off.
        bootStart.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("bootStart", true));
        bootStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The write is applied asynchronously and goes through no AppPreferences
                // broadcast.
                PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit().putBoolean("bootStart", isChecked).apply();
            }
        });

        // Badge colour: the default is the first entry of badge_colors, as in loadAllSettings.
        badgeColorSwatch = findViewById(R.id.badge_color_swatch);
        // Shows the stored colour, or the first badge_colors entry when none is stored.
        badgeColorSwatch.setBackgroundColor(currentBadgeColor());
        badgeColorPicker.setListener(new PickerListener() {
            @Override
            public void onColorSelected(int color) {
                AppPreferences.getInstance(SettingsActivity.this).putInt("badgeColor", color, true);
                badgeColorSwatch.setBackgroundColor(color);
            }

            @Override
            public void onCancel() {
            }
        });
        findViewById(R.id.button_badge_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored colour is read again at each tap, so the picker opens on the latest
                // choice.
                badgeColorPicker.show(SettingsActivity.this, currentBadgeColor());
            }
        });
    }

    private int currentBadgeColor() {
        return AppPreferences.getInstance(this).getInt("badgeColor", getResources().getIntArray(R.array.badge_colors)[0]);
    }

    /**
     * Shows the stored boolean and writes every change back under the same key.
     */
    private SwitchCompat bindSwitch(int id, final String key, boolean defaultValue) {
        // Returns the switch so a caller can read its state or replace its listener, as the shake
        // switch does.
        SwitchCompat switchView = findViewById(id);
        switchView.setChecked(AppPreferences.getInstance(this).getBoolean(key, defaultValue));
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.getInstance(SettingsActivity.this).putBoolean(key, isChecked, true);
            }
        });
        return switchView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An implicit broadcast sent from the application context, naming this app in the
        // "package" extra.
        Intent intent = new Intent();
        intent.setAction("settings.action.RESUMED");
        intent.putExtra("package", getPackageName());
        getApplicationContext().sendBroadcast(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The counterpart of onResume. It is sent each time the screen leaves the foreground,
        // including when one of the screens it opens comes to the front.
        Intent intent = new Intent();
        intent.setAction("settings.action.PAUSED");
        intent.putExtra("package", getPackageName());
        getApplicationContext().sendBroadcast(intent);
    }
}
