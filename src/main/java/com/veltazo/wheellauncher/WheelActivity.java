package com.veltazo.wheellauncher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.veltazo.wheellauncher.data.WheelData;

/**
 * Entry point without a layout. A launcher tap opens the settings through the service; a start
 * with extra action "reminder" (boot, restart, screen on) only brings the trigger handle back.
 * Both clear the closed-by-user state. Without overlay permission, the system page that grants it
 * is opened instead.
 */
public class WheelActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
            return;
        }

        // The singletons keep the first context they get, so they are given the application's.
        Context context = getApplicationContext();
        WheelHelper.migratePreferences(context);

        AppPreferences.getInstance(context).setClosedByUser(false, true);
        WheelData.getInstance(context).closedByUser = false;
        AppPreferences.getInstance(context).setJustBooted(false);
        startService(new Intent(this, RestartService.class));

        if ("reminder".equals(getIntent().getStringExtra("action"))) {
            AppService.showReminder(context);
        } else {
            AppService.showSettings(context);
        }
        finish();
    }
}
