/*
 * Receives the end of an IconSaveTask, detaches itself from that task, broadcasts
 * settings.action.UPDATE_ICONS with this app's package name, and then tells the manager's listener
 * if one is set.
 */
package com.veltazo.wheellauncher.icons;

import android.content.Intent;

class IconUpdateListener implements IconSaveCallback {

    final IconPackManager manager;
    final IconSaveTask saveTask;

    IconUpdateListener(IconPackManager iconPackManager, IconSaveTask task) {
        manager = iconPackManager;
        saveTask = task;
    }

    @Override
    public void onFinished() {
        saveTask.setCallback(null);
        Intent intent = new Intent();
        intent.setAction("settings.action.UPDATE_ICONS");
        intent.putExtra("package", manager.context.getPackageName());
        manager.context.sendBroadcast(intent);

        if (manager.listener != null) {
            manager.listener.onIconsUpdated();
        }
    }
}
