/*
 * Handles one permission request or one system settings screen, chosen by the "action" extra, then
 * finishes and reports back through broadcasts. onCreate sends each action to either
 * requestPermissions or startActivityForResult, each with its own request code. The answer comes
 * back in onRequestPermissionsResult or onActivityResult. These may broadcast SET_ADD_ITEM or open
 * ContactListActivity before finishing. Settings screens also start OverlayService with a "window"
 * mode. The broadcastOnPause flag is cleared in onCreate and set again by each result callback,
 * and it decides whether onPause sends the paused broadcast.
 */
package com.veltazo.wheellauncher.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.veltazo.wheellauncher.OverlayService;
import com.veltazo.wheellauncher.helpers.DeviceUtils;
import com.veltazo.wheellauncherfull.R;

public class PermissionActivity extends Activity {

    /**
     * resumeId and position are read from the extras only for the "CONTACT" action. They are
     * passed on to ContactListActivity once the contacts permission is granted.
     */
    private long resumeId;
    private int position = 0;
    /**
     * Cleared in onCreate, so the pause caused by the permission dialog or settings screen sends
     * no paused broadcast. Every result path sets it back to true before finishing.
     */
    boolean broadcastOnPause = true;

    /**
     * Cancel calls onRequestPermissionsResult with code 123 and empty arrays. That skips the
     * contact branch, sends the zero-delay broadcast and finishes the activity.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.button_ok), listener)
                .setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onRequestPermissionsResult(123, new String[0], new int[0]);
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * forResult picks request code 134 or 130. On return, 134 only finishes. 130 also broadcasts
     * an add-item when notification listener access is enabled. A launch exception is only
     * printed.
     */
    private void openNotificationListenerSettings(boolean forResult) {
        try {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            startActivityForResult(intent, forResult ? 134 : 130);
            // The overlay starts only after the settings screen launched. If
            // startActivityForResult throws, the overlay is skipped.
            startOverlayService(2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The mode travels as the "window" extra. The callers here pass 1 for usage access, 2 for
     * notification listener, 4 for notification policy and 5 for accessibility settings.
     */
    public void startOverlayService(int mode) {
        Intent serviceIntent = new Intent(this, OverlayService.class);
        serviceIntent.putExtra("window", mode);
        startService(serviceIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Set again so the pause that comes with finish sends the paused broadcast.
        broadcastOnPause = true;
        // Every listed code finishes the activity. Only 124 and 130 also check whether access was
        // granted. Any other code leaves the activity open.
        if (requestCode == 134 || requestCode == 131 || requestCode == 130
                || requestCode == 135 || requestCode == 124 || requestCode == 126
                || requestCode == 129) {
            if (requestCode == 124) {
                // resultCode is ignored. Access is checked directly through DeviceUtils, so
                // returning from settings without granting adds nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && DeviceUtils.hasUsageStatsPermission(this)) {
                    // Asks the receiver of SET_ADD_ITEM to add item type 8, tagged with this
                    // package.
                    Intent i = new Intent("settings.action.SET_ADD_ITEM");
                    i.putExtra("addItem", 8);
                    i.putExtra("package", getPackageName());
                    this.getApplicationContext().sendBroadcast(i);
                }
            }
            else if (requestCode == 130){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && DeviceUtils.isNotificationListenerEnabled(this)) {
                    Intent i = new Intent("settings.action.SET_ADD_ITEM");
                    i.putExtra("addItem", 12);
                    i.putExtra("package", getPackageName());
                    this.getApplicationContext().sendBroadcast(i);
                }
            }

            finish();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to an empty string, so when there are no extras the equals chain below matches
        // nothing and the activity only finishes.
        String action = "";

        Bundle b = getIntent().getExtras();
        if (b != null) {
            action = b.getString("action");
            if ("CONTACT".equals(action)) {
                position = b.getInt("pos");
                resumeId = b.getLong("resumeID");
            } else if (action == null) {
                finish();
                action = "";
            }
        } else {
            finish();
        }

        broadcastOnPause = false;


        // Each branch uses its own request code so the callbacks can tell requests apart. Contacts
        // use 125 or 133, storage 132, camera 127 and location 128. Of these, only 125 gets
        // special handling.
        if (action.equals(Intent.ACTION_CALL)) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                // OK makes the CALL_PHONE request with code 123, and Cancel ends as a denial does.
                // Code 123 reaches the generic branch of onRequestPermissionsResult.
                showConfirmDialog("You need to allow access to " + action, new DialogInterface.OnClickListener() {
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                                123);
                    }
                });
            } else {
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                        123);
            }
        } else if (action.equals("TASK_PERMISSION_ONLY")){
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            startActivityForResult(intent, 135);
            startOverlayService(1);
        } else if (action.equals("TASK")) {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            startActivityForResult(intent, 124);
            startOverlayService(1);
        } else if (action.equals("ACCESSIBILITY")) {
            try {
                Intent i = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
                startActivityForResult(i, 131);
                startOverlayService(5);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else if (action.equals("CONTACT")) {
            // Code 125 opens ContactListActivity on a grant. The permission-only variant below
            // uses 133, which just finishes.
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                    125);
        } else if (action.equals("CONTACT_PERMISSION_ONLY")) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                    133);
        } else if (action.equals("VOLUME")) {
            try {
                Intent i = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                startActivityForResult(i, 126);
                startOverlayService(4);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else if (action.equals("STORAGE")) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    132);
        }else if (action.equals("FLASH")) {
            requestPermissions(new String[]{Manifest.permission.CAMERA},
                    127);
        }else if (action.equals("LOCATION")) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    128);
        }else if (action.equals("ROTATION")) {
            // The package URI opens the write-settings page for this app directly. Code 129 only
            // finishes on return.
            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(permissionIntent, 129);
        }else if (action.equals("NOTIFICATION")) {
            openNotificationListenerSettings(false);
        } else if (action.equals("NOTIFICATION_PERMISSION_ONLY")) {
            openNotificationListenerSettings(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sent only after a result callback has run, since onCreate cleared the flag.
        if (broadcastOnPause) {
            Intent i = new Intent();
            i.setAction("settings.action.PAUSED");
            i.putExtra("package", getPackageName());
            this.getApplicationContext().sendBroadcast(i);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        broadcastOnPause = true;
        // Only a granted contacts request hands over to ContactListActivity. Clearing the flag
        // there suppresses both the zero-delay broadcast and the paused broadcast.
        if (requestCode == 125) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent i = new Intent(this, ContactListActivity.class);
                Bundle b = new Bundle();
                b.putInt("pos", position);
                b.putLong("resumeID", resumeId);
                i.putExtras(b);
                startActivity(i);
                broadcastOnPause = false;
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Denials and all other request codes send zero-delay before finishing.
        if (broadcastOnPause){
            Intent i = new Intent();
            i.setAction("settings.action.ZERO_DELAY");
            i.putExtra("package", getPackageName());
            this.getApplicationContext().sendBroadcast(i);
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
