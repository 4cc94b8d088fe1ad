/*
 * Applies a tapped installed theme. Tapping the current theme changes nothing and only opens the
 * color preview when the theme has a structure and its color data asks for a preview. Tapping
 * another theme stores its package, reloads it and moves the selection frame. It then either loads
 * the theme's colors and saves them to structure.json or clears the color data. The themePackage
 * preference is written twice around that work, first with false and last with true.
 */
package com.veltazo.wheellauncher.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.veltazo.wheellauncher.AppPreferences;
import com.veltazo.wheellauncher.LabelPair;
import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.theme.ThemeJson;

import java.io.File;
import java.io.FileOutputStream;

class ThemeItemClickListener implements AdapterView.OnItemClickListener {
    final ThemeSelectorFragment fragment;

    ThemeItemClickListener(ThemeSelectorFragment themeSelectorFragment) {
        this.fragment = themeSelectorFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        LabelPair labelPair = (LabelPair) adapterView.getAdapter().getItem(position);
        if (WheelHelper.currentThemePackage.equals(labelPair.value.toString())) {
            if (WheelHelper.hasThemeStructure(this.fragment.getActivity(), labelPair.value.toString()) && WheelData.getInstance(this.fragment.getActivity()).themeColorData != null && WheelData.getInstance(this.fragment.getActivity()).themeColorData.showPreview) {
                this.fragment.startActivity(new Intent(this.fragment.getActivity(), ColorPreviewActivity.class));
                return;
            }
            return;
        }
        // Stored before loadThemePackage is called; the same key is written again with true once
        // the colors are settled.
        AppPreferences.getInstance(this.fragment.getActivity()).putString("themePackage", labelPair.value.toString(), false);
        WheelHelper.loadThemePackage(this.fragment.getActivity());
        // Only cards currently laid out in the grid are restyled here; the rest pick up the change
        // through selectedIndex when getView binds them.
        for (int i = 0; i < this.fragment.gridView.getChildCount(); i++) {
            this.fragment.updateFrameSelection((ViewGroup) this.fragment.gridView.getChildAt(i), false);
        }
        this.fragment.selectedIndex = position;
        this.fragment.updateFrameSelection((ViewGroup) view, true);
        if (WheelHelper.hasThemeStructure(this.fragment.getActivity(), labelPair.value.toString())) {
            WheelHelper.loadThemeColorsFromPackage(this.fragment.getActivity(), labelPair.value.toString());
            try {
                // Any old structure.json is replaced with the freshly loaded color data; a write
                // failure is only printed, so the selection still continues.
                File file = new File(this.fragment.getActivity().getFilesDir(), "structure.json");
                if (file.exists()) {
                    file.delete();
                }
                ThemeJson.write(new FileOutputStream(file), WheelData.getInstance(this.fragment.getActivity()).themeColorData);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!(WheelData.getInstance(this.fragment.getActivity()).themeColorData == null || !WheelData.getInstance(this.fragment.getActivity()).themeColorData.showPreview)) {
                this.fragment.startActivity(new Intent(this.fragment.getActivity(), ColorPreviewActivity.class));
            }
        } else {
            // Clearing here means a theme without a structure keeps no colors from the previous
            // theme.
            WheelData.getInstance(this.fragment.getActivity()).themeColorData = null;
        }
        AppPreferences.getInstance(this.fragment.getActivity()).putString("themePackage", labelPair.value.toString(), true);
    }
}
