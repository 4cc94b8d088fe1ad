/*
 * Callback contract for icon pack events; only the loaded event carries data, the adapter that
 * lists the packs.
 */
package com.veltazo.wheellauncher.icons;

/**
 * Events of IconPackManager: the pack list is ready (or holds only the default row), a new pack
 * starts to be applied, and the icon caches have been rebuilt.
 */
public interface IconPackListener {
    void onIconPacksLoaded(AppListAdapter adapter);

    void onNoIconPacksFound();

    void onIconPackChanging();

    void onIconsUpdated();
}
