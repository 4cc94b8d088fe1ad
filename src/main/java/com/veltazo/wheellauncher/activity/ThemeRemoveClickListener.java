/*
 * Remembers an adapter position and, on click, asks the fragment to uninstall the theme found at
 * that position in the adapter's list.
 */
package com.veltazo.wheellauncher.activity;

import android.view.View;

class ThemeRemoveClickListener implements View.OnClickListener {
    final ThemeAdapter adapter;
    final int position;

    ThemeRemoveClickListener(ThemeAdapter themeAdapter, int i) {
        this.adapter = themeAdapter;
        this.position = i;
    }

    @Override
    public void onClick(View view) {
        this.adapter.fragment.uninstallTheme(this.adapter.themes.get(this.position));
    }
}
