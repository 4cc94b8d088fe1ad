/*
 * Adds an app shortcut as a list item. It launches the shortcut-creation activity described by the
 * "intentUri" extra, turns the returned icon, name and intent into a row through WrapperStore, and
 * broadcasts UPDATE_CURRENT_LIST with the new row id. position and resumeId come from the starting
 * intent and are stored with the row. finish sends the zero-delay and paused broadcasts unless a
 * shortcut was saved, so exits that add nothing still report back.
 */
package com.veltazo.wheellauncher.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.widget.Toast;

import com.veltazo.wheellauncher.wrapper.WrapperStore;
import com.veltazo.wheellauncherfull.R;

import graphics.util.bitmap.BitmapUtils;

import java.util.List;

public class ShortcutActivity extends Activity {

    private int position = 0;
    /**
     * Set only after the row is inserted and the update broadcast is sent. finish reads it to
     * decide whether to report a cancel.
     */
    private boolean shortcutAdded = false;
    private long resumeId;

    @Override
    public void finish() {
        if (!shortcutAdded) {
            Intent i = new Intent();
            i.setAction("settings.action.ZERO_DELAY");
            i.putExtra("package", getPackageName());
            this.getApplicationContext().sendBroadcast(i);

            Intent i2 = new Intent();
            i2.setAction("settings.action.PAUSED");
            i2.putExtra("package", getPackageName());
            this.getApplicationContext().sendBroadcast(i2);
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code or a cancelled result falls through to finish, which then sends
        // the zero-delay and paused broadcasts.
        if (requestCode == 1133 && resultCode == RESULT_OK) {
            float density = getResources().getDisplayMetrics().density;
            Bitmap bitmap;

            Parcelable iconResource = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);

            // The icon resource is preferred. It is looked up by name in the other app's resources
            // and drawn at 48dp, for example 96 by 96 pixels at density 2.0. Any failure falls
            // back to the bitmap extra.
            if (iconResource != null && iconResource instanceof Intent.ShortcutIconResource) {

                try {
                    Intent.ShortcutIconResource icon = (Intent.ShortcutIconResource) iconResource;
                    Resources resources = getPackageManager()
                            .getResourcesForApplication(icon.packageName);
                    int id = resources.getIdentifier(icon.resourceName, null, null);
                    Drawable d = resources.getDrawable(id);
                    bitmap = BitmapUtils.drawableToBitmap(d, (int) (48 * density), (int) (48 * density));
                } catch (Exception e1) {
                    bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
                }
            } else {
                bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
            }

            // Without any icon nothing is stored, and finish reports the same way as for a cancel.
            if (bitmap == null) {
                Toast.makeText(this, R.string.toast_shortcuticon_error, Toast.LENGTH_SHORT)
                        .show();
                finish();
                return;
            }

            WrapperStore db = new WrapperStore(this);
            db.openWritableDatabase();

            Intent shortcutIntent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            // The resolving activities are used only for the name fallback below.
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(shortcutIntent, 0);
            String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
            // A missing name falls back to the label of the first resolving activity. It is stored
            // as an empty label if none resolve.
            if (name == null) {
                if (list != null && list.size() > 0) {
                    name = String.valueOf(list.get(0).loadLabel(getPackageManager()));
                }
            }

            // The stored intent gets NEW_TASK and a "shortcut" extra before being serialized with
            // toUri(0).
            Intent i = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("shortcut", true);

            // The row uses type 6 and icon key "final_icon". The returned row id and the position
            // are broadcast so the current list can show the new item.
            long rowId = db.insertItem(6, position, i.toUri(0), "final_icon", resumeId, bitmap, name == null ? "" : name);
            db.close();
            Intent i2 = new Intent("settings.action.UPDATE_CURRENT_LIST");
            i2.putExtra("rowID", rowId);
            i2.putExtra("pos", position);
            i2.putExtra("package", getPackageName());
            this.getApplicationContext().sendBroadcast(i2);
            shortcutAdded = true;
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            position = b.getInt("pos");
            resumeId = b.getLong("resumeID");
        } else {
            finish();
        }

        // The creation activity is launched only on a fresh create. A recreated activity keeps
        // waiting for the pending result instead of launching it again.
        if (savedInstanceState == null && b != null) {
            String intentUri = getIntent().getExtras().getString("intentUri");
            try {
                // A malformed URI or a failed launch shows a toast and finishes.
                Intent createIntent = Intent.parseUri(intentUri, 0);
                startActivityForResult(createIntent, 1133);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.shortcut_add_failed), Toast.LENGTH_SHORT)
                        .show();
                finish();
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back goes through finish, so the zero-delay and paused broadcasts are still sent.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The resumed broadcast is sent on every resume and pairs with the paused broadcast that
        // finish sends.
        Intent i = new Intent();
        i.setAction("settings.action.RESUMED");
        i.putExtra("package", getPackageName());
        this.getApplicationContext().sendBroadcast(i);
    }
}
