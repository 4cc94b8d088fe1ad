/*
 * Hosts the icon pack choice in an AlertDialog driven by IconPackManager callbacks. show builds
 * the views, registers this object as the listener and starts the query. onIconPacksLoaded fills
 * the list, or onNoIconPacksFound shows a message instead. onIconPackChanging switches to a
 * progress state that cannot be cancelled and registers progressReceiver once. onIconsUpdated, or
 * any dismissal, unregisters it through stopProgress.
 */
package com.veltazo.wheellauncher.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.icons.AppListAdapter;
import com.veltazo.wheellauncher.icons.IconPackListener;
import com.veltazo.wheellauncher.icons.IconPackManager;
import com.veltazo.wheellauncherfull.R;

/**
 * The icon pack choice for the whole wheel, opened from the settings hub. It lists the installed
 * icon packs under a first "default icons" row (IconPackManager.queryAllActivities); a tap applies
 * that pack, or goes back to the default icons, through the rows' own click handler. While the
 * icons are rebuilt the list gives way to the progress IconSaveTask broadcasts, and the dialog
 * closes once they are written.
 */
public class IconPackDialog implements IconPackListener {

    private final Activity activity;
    private final IconPackManager manager;
    private AlertDialog dialog;
    private RecyclerView list;
    private TextView message;
    private ProgressBar progress;
    /**
     * Records whether progressReceiver is registered. It keeps register and unregister paired,
     * because unregistering a receiver that is not registered throws.
     */
    private boolean receiving;

    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Progress broadcasts naming another package in "package" are ignored.
            if (context.getPackageName().equals(intent.getStringExtra("package"))) {
                // Progress arrives as a fraction from 0 to 1 and is scaled to the bar. Example:
                // 0.42 with a max of 100 gives 42.
                progress.setProgress(Math.round(intent.getFloatExtra("progress", 0f) * progress.getMax()));
            }
        }
    };

    public IconPackDialog(Activity activity) {
        this.activity = activity;
        this.manager = new IconPackManager(activity.getApplicationContext());
    }

    public void show() {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_icon_pack, null);
        list = view.findViewById(R.id.icon_pack_list);
        list.setLayoutManager(new LinearLayoutManager(activity));
        message = view.findViewById(R.id.icon_pack_message);
        progress = view.findViewById(R.id.icon_pack_progress);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.settings_icon_pack)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Dismissal by any path, including the one in onIconsUpdated, releases the receiver.
        dialog.setOnDismissListener(d -> stopProgress());
        dialog.show();
        // The listener is attached after show, so callbacks can use the dialog's buttons.
        // getButton returns nothing useful before the dialog is shown.
        manager.setListener(this);
        manager.queryAllActivities();
    }

    private void stopProgress() {
        if (receiving) {
            receiving = false;
            activity.getApplicationContext().unregisterReceiver(progressReceiver);
        }
    }

    @Override
    public void onIconPacksLoaded(AppListAdapter adapter) {
        list.setAdapter(adapter);
    }

    @Override
    public void onNoIconPacksFound() {
        message.setText(R.string.icon_pack_none_installed);
        message.setVisibility(View.VISIBLE);
    }

    @Override
    public void onIconPackChanging() {
        list.setVisibility(View.GONE);
        message.setText(R.string.icon_pack_applying);
        message.setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
        // Back and the cancel button are blocked, so the dialog stays up until onIconsUpdated
        // closes it.
        dialog.setCancelable(false);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
        if (!receiving) {
            receiving = true;
            // Registered on the application context, which matches the unregister in stopProgress.
            // Because it is not exported, only broadcasts from this app arrive.
            ContextCompat.registerReceiver(activity.getApplicationContext(), progressReceiver,
                    new IntentFilter("veltazo.wheelLauncher.action.ICON_SAVE_PROGRESS"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    public void onIconsUpdated() {
        stopProgress();
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
