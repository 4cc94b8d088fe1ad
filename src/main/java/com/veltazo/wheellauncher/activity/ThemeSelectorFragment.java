/*
 * Shows a grid of theme cards for one of two tabs, chosen by the "tab" argument. The installed tab
 * loads its list through ThemeLoadTask, marks the current theme and applies a theme on tap. The
 * other tab lists the themes from a resource array whose packages are not installed, and opens a
 * market page on tap. onCreateView sizes the columns and items before either list loads. onResume
 * reloads whichever list the tab uses, once an adapter exists.
 */
package com.veltazo.wheellauncher.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.veltazo.wheellauncher.LabelPair;
import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.reporting.AnalyticsTracker;
import com.veltazo.wheellauncherfull.R;

import display.util.units.DisplayUnits;

import java.util.ArrayList;

public class ThemeSelectorFragment extends Fragment {
    private int spacing;
    private int columns;
    ArrayList<Drawable> drawables;
    GridView gridView;
    int themeWidth;

    String tabName;

    /**
     * Null until a list is first loaded; onResume reloads only once this is set, and
     * updateFrameSelection needs it non-null.
     */
    ThemeAdapter adapter  = null;
    /**
     * Position of the current theme in the installed list, set by findSelectedTheme and by taps; 0
     * is also the fallback when the theme is not found.
     */
    int selectedIndex = 0;

    /**
     * Restyles one card as selected or not. A null card is ignored.
     */
    final void updateFrameSelection(ViewGroup viewGroup, boolean selected) {
        if (viewGroup == null) {
            return;
        }
        RelativeLayout relativeLayout = viewGroup.findViewById(R.id.imageFrame);
        FrameLayout frameLayout = viewGroup.findViewById(R.id.textFrame);
        if (selected) {
            relativeLayout.setBackgroundResource(R.drawable.selected_theme_frame);
            frameLayout.setBackgroundResource(R.drawable.selected_theme_frame);
        } else {
            relativeLayout.setBackgroundResource(R.drawable.theme_frame);
            frameLayout.setBackgroundResource(R.drawable.theme_frame);
        }
        // Makes the grid rebind its cards, so getView reapplies frames from selectedIndex,
        // including cards this call did not touch.
        this.adapter.notifyDataSetChanged();
    }

    private void loadInstalledThemes() {
        // The tap listener is set at once, but the adapter only arrives when the task's
        // onPostExecute runs.
        this.gridView.setOnItemClickListener(new ThemeItemClickListener(this));
        new ThemeLoadTask(this).execute();
    }

    private void loadThemeList() {
        TypedArray typedArray = getResources().obtainTypedArray(R.array.themes);
        this.drawables = new ArrayList();
        ArrayList arrayList = new ArrayList();
        int i = 0;
        // The themes array holds triples: name, package, preview drawable
        while (true) {
            if (i >= typedArray.length()) {
                break;
            }
            LabelPair labelPair = new LabelPair();
            try {
                labelPair.key = typedArray.getText(i).toString();
                labelPair.value = typedArray.getText(i + 1);
                // Installed themes are left out, and a preview is added right after its pair. E.g.
                // with triples A, B, C where B is installed, the list holds A and C, and drawables
                // holds their two previews.
                if (!isPackageInstalled(labelPair.value.toString())) {
                    arrayList.add(labelPair);
                    this.drawables.add(typedArray.getDrawable(i + 2));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Always steps to the next triple, so an exception in one triple skips only that
            // theme.
            i += 3;
        }
        typedArray.recycle();

        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                LabelPair labelPair = (LabelPair) adapterView.getAdapter().getItem(position);
                // Opens the theme's store page by package name; if starting the activity throws, a
                // toast is shown instead.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + labelPair.value.toString()));
                try {
                    ThemeSelectorFragment.this.startActivity(intent);
                } catch (Exception unused) {
                    Toast.makeText(ThemeSelectorFragment.this.getActivity(), R.string.toast_browser_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        this.adapter = new ThemeAdapter(this, getActivity(), R.layout.theme_item, arrayList);
        this.gridView.setAdapter(this.adapter);
    }

    final void findSelectedTheme() {
        if (WheelData.getInstance(getActivity()).themeList != null) {
            for (int i = 0; i < WheelData.getInstance(getActivity()).themeList.size(); i++) {
                // The first entry whose package equals the current one wins.
                if (WheelData.getInstance(getActivity()).themeList.get(i).value.equals(WheelHelper.currentThemePackage)) {
                    this.selectedIndex = i;
                    return;
                }
            }
        }
        this.selectedIndex = 0;
    }

    final void uninstallTheme(LabelPair labelPair) {
        try {
            Intent intent = new Intent("android.intent.action.UNINSTALL_PACKAGE");
            // The package URI is built from the pair's value, and the uninstall activity is
            // started in a new task; a failure to start is logged, not thrown.
            intent.setData(Uri.parse("package:" + labelPair.value));
            intent.putExtra("android.intent.extra.RETURN_RESULT", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            AnalyticsTracker.getInstance(getActivity()).logException(e);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The arguments must hold a "tab" string; tabName is compared with tab_installed
        // throughout to pick the mode.
        this.tabName = getArguments().getString("tab");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        WheelHelper.loadAllSettings(getActivity(), true);
        View inflate = layoutInflater.inflate(R.layout.theme_selector, null);
        this.gridView = inflate.findViewById(R.id.themeGridView);
        this.spacing = DisplayUnits.dpToPx(getResources().getDisplayMetrics(), 8);
        this.themeWidth = DisplayUnits.dpToPx(getResources().getDisplayMetrics(), getResources().getInteger(R.integer.themeDpiWidth));
        // Worked example: width 1080, spacing 24 and themeWidth 360 give 1056 / 336 = 3 columns,
        // and a single column is raised to two. The next step gives 1056 / 3 - 24 - 360 = -32, so
        // themeWidth shrinks to 352 - 24 = 328.
        this.columns = (getResources().getDisplayMetrics().widthPixels - this.spacing) / (this.themeWidth - this.spacing);
        if (this.columns == 1) {
            this.columns = 2;
        }
        // Spread the leftover width between columns, or shrink the items when they don't fit
        int i = (((getResources().getDisplayMetrics().widthPixels - this.spacing) / this.columns) - this.spacing) - this.themeWidth;
        if (i > 0) {
            // The positive leftover per column, times the column count, is shared over the gaps
            // between columns; e.g. 20 px over 3 columns gives 60 / 2 = 30 px spacing.
            this.gridView.setHorizontalSpacing((this.columns * i) / (this.columns - 1));
        } else {
            this.themeWidth = ((getResources().getDisplayMetrics().widthPixels - this.spacing) / this.columns) - this.spacing;
        }
        this.gridView.setNumColumns(this.columns);
        if (this.tabName.equals(getActivity().getString(R.string.tab_installed))) {
            loadInstalledThemes();
        } else {
            loadThemeList();
        }
        return inflate;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A resume that comes before the first load has produced an adapter starts no reload. The
        // other tab rebuilds its list and adapter from scratch, checking again which packages are
        // installed.
        if (this.adapter != null && this.tabName != null) {
            if (this.tabName.equals(getActivity().getString(R.string.tab_installed))) {
                new ThemeLoadTask(this).execute();
            } else {
                loadThemeList();
            }
        }
    }

    public boolean isPackageInstalled(String packageName) {
        try {
            // Only whether NameNotFoundException is thrown matters here.
            getActivity().getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException unused) {
            return false;
        }
    }
}
