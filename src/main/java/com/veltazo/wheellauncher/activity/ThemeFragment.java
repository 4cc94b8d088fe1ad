/*
 * Shows a grid of theme cards for one tab: installed themes, which can be applied, or bundled
 * catalog themes not yet installed, which open a store listing. onCreate reads the tab, and
 * onCreateView sizes the grid columns from the screen width before loading the matching list.
 * Installed themes are fetched on a background task into the shared WheelData.themeList.
 * markSelectedTheme then finds the current package's index before the adapter is built, so getView
 * can highlight it. Tapping an installed theme stores the package, reloads theme data through
 * WheelHelper, writes its color data to structure.json and may open ColorPreviewActivity.
 */
package com.veltazo.wheellauncher.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.veltazo.wheellauncher.AppPreferences;
import com.veltazo.wheellauncher.LabelPair;
import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.theme.ThemeJson;
import com.veltazo.wheellauncherfull.R;

import display.util.units.DisplayUnits;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ThemeFragment extends Fragment {

    //to track which tab we're in
    private String tabName;

    private GridView themeGridView;

    /**
     * Card image width in pixels, taken from the themeDpiWidth resource. onCreateView may shrink
     * it to fit the columns, and bindItem doubles it for the card's image height.
     */
    private int themeWidth;
    /**
     * 8dp in pixels, used both as the assumed gap in the column math and as the margin subtracted
     * from the screen width.
     */
    private int spacing;

    private int columnCount;

    /**
     * Preview images for the bundled tab, index-aligned with that tab's adapter list; only
     * loadBundledThemes fills it.
     */
    private ArrayList<Drawable> themeDrawables;

    private ThemeAdapter themeAdapter = null;
    /**
     * Index into WheelData.themeList of the applied theme; getView highlights it only on the
     * installed tab.
     */
    private int selectedIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments holding a "tab" string; it is compared with
        // tab_installed to choose the list and the click behaviour.
        tabName = getArguments().getString("tab");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        WheelHelper.loadAllSettings(getActivity(), true);
        View rootView = inflater.inflate(R.layout.theme_selector, null);

        themeGridView = rootView.findViewById(R.id.themeGridView);

        spacing = DisplayUnits.dpToPx(getResources().getDisplayMetrics(), 8);
        themeWidth = DisplayUnits.dpToPx(getResources().getDisplayMetrics(),
                getResources().getInteger(R.integer.themeDpiWidth));

        // Worked example: a 1080px screen at 3x density gives spacing 24; with themeWidth 300,
        // (1080-24)/(300-24) = 3 columns.
        columnCount = (getResources().getDisplayMetrics().widthPixels - spacing) / (themeWidth - spacing);
        // A single column is forced to two, which also keeps the divisor columnCount - 1 below
        // from being zero.
        if (columnCount == 1) {
            columnCount = 2;
        }
        // Continuing the example: 1056/3 - 24 = 328, which is wider than 300.
        int calculatedWidth = (getResources().getDisplayMetrics().widthPixels - spacing) / columnCount - spacing;
        if (calculatedWidth > themeWidth) {
            // The spare width per column times the column count is spread over the gaps between
            // columns: (328-300)*3/2 = 42px.
            int newSpacing = ((calculatedWidth - themeWidth) * columnCount) / (columnCount - 1);
            themeGridView.setHorizontalSpacing(newSpacing);
        } else {
            // Otherwise the cards shrink to the width that fits, and bindItem scales their height
            // from it.
            themeWidth = calculatedWidth;
        }
        themeGridView.setNumColumns(columnCount);

        if (tabName.equals(getActivity().getString(R.string.tab_installed))) {
            loadInstalledThemes();
        } else {
            loadBundledThemes();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter check skips the first resume of the installed tab, whose background task has
        // usually not built its adapter yet. Later resumes query the list again.
        if (themeAdapter != null && tabName != null) {
            if (tabName.equals(getActivity().getString(R.string.tab_installed))) {
                new LoadInstalledThemesTask().execute();
            } else {
                loadBundledThemes();
            }
        }
    }

    private class LoadInstalledThemesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // The fragment may already be detached when the background work runs, so there may be
            // no activity to query.
            Activity context = getActivity();
            if (context == null || context.isFinishing()) {
                return null;
            }

            WheelData mData = WheelData.getInstance(context);
            // The result goes into the shared WheelData singleton rather than being returned;
            // onPostExecute reads it back from there.
            mData.themeList = WheelHelper.getInstalledThemes(context);

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // Runs before the adapter is created so that getView already sees the right
                // selectedIndex when the grid first draws.
                markSelectedTheme();
                Activity context = getActivity();

                // load themes
                if (context != null && !context.isFinishing()
                        && WheelData.getInstance(getActivity()).themeList != null) {
                    themeAdapter = new ThemeAdapter(context,
                            R.layout.theme_item, WheelData.getInstance(getActivity()).themeList);
                    themeGridView.setAdapter(themeAdapter);
                }
            } catch (Exception e) {
                // Any failure is only printed, leaving the grid with whatever adapter it had
                // before.
                e.printStackTrace();
            }

            super.onPostExecute(aVoid);
        }
    }

    /**
     * Builds the catalog tab from the themes array, keeping only entries whose package is not
     * installed, and makes a tap open that package's store listing.
     */
    private void loadBundledThemes() {
        // Load compiled-in themes
        TypedArray themes = getResources().obtainTypedArray(R.array.themes);
        themeDrawables = new ArrayList<>();
        ArrayList<LabelPair> themeInfoArrayList = new ArrayList<>();

        // The array holds triples of name, package and preview drawable, so six entries give two
        // themes, at 0 and 3. Name and drawable are added together so positions stay aligned.
        for (int i = 0; i < themes.length(); i += 3) {
            LabelPair themeInfo = new LabelPair();
            try {
                themeInfo.key = themes.getText(i).toString(); // Name
                themeInfo.value = themes.getText(i + 1); // Package
                if (!isPackageInstalled(themeInfo.value.toString())) {
                    themeInfoArrayList.add(themeInfo);
                    themeDrawables.add(themes.getDrawable(i + 2)); // Drawable
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The drawables have already been pulled out, so the typed array can be released.
        themes.recycle();

        themeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {
                LabelPair themeInfo = (LabelPair) (parent.getAdapter())
                        .getItem(position);
                // If nothing can handle the market URI, startActivity throws and the catch shows a
                // toast instead.
                Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id="
                                + themeInfo.value.toString()));

                try {
                    startActivity(marketIntent);
                } catch (Exception e) {
                    Toast.makeText(getActivity(),
                                    R.string.toast_browser_error,
                                    Toast.LENGTH_SHORT).show();
                }
            }

        });

        themeAdapter = new ThemeAdapter(getActivity(),
                R.layout.theme_item, themeInfoArrayList);
        themeGridView.setAdapter(themeAdapter);
    }

    /**
     * Linear scan in which the last match wins. If nothing matches, or the list is null,
     * selectedIndex keeps its previous value.
     */
    private void markSelectedTheme() {
        if (WheelData.getInstance(getActivity()).themeList == null) return;
        for (int i = 0; i < WheelData.getInstance(getActivity()).themeList.size(); i++) {
            if (WheelData.getInstance(getActivity()).themeList.get(i).value.equals(WheelHelper.currentThemePackage)) {
                selectedIndex = i;
            }
        }
    }

    /**
     * Installs the click handler first, then starts the background load that builds the adapter.
     */
    private void loadInstalledThemes() {
        themeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                LabelPair themeInfo = (LabelPair) (parent.getAdapter())
                        .getItem(position);

                // Tapping the already applied theme does not reapply it; it only reopens the color
                // preview when the theme has a structure and asks for one.
                if (WheelHelper.currentThemePackage.equals(themeInfo.value.toString())) {
                    if (WheelHelper.hasThemeStructure(getActivity(), themeInfo.value.toString())) {
                        if (WheelData.getInstance(getActivity()).themeColorData != null && WheelData.getInstance(getActivity()).themeColorData.showPreview) {
                            Intent colorPreviewIntent = new Intent(getActivity(), ColorPreviewActivity.class);
                            startActivity(colorPreviewIntent);
                        }
                    }
                    return;
                }

                // The package is stored here before loadThemePackage runs, and stored again with
                // the flag set to true once the color data is settled.
                AppPreferences.getInstance(getActivity()).putString("themePackage", themeInfo.value.toString(), false);

                WheelHelper.loadThemePackage(getActivity());
                // Only the visible cards exist as child views, so all of them are cleared before
                // the tapped one is marked. Each call also notifies the adapter, and the rebind
                // reads the updated selectedIndex.
                for (int i = 0; i < themeGridView.getChildCount(); i++) {
                    setItemSelected((ViewGroup) themeGridView.getChildAt(i), false);
                }
                selectedIndex = position;
                setItemSelected((ViewGroup) v, true);

                if (WheelHelper.hasThemeStructure(getActivity(), themeInfo.value.toString())) {

                    WheelHelper.loadThemeColorsFromPackage(getActivity(), themeInfo.value.toString());

                    // save the color data of the selected theme
                    try {
                        // Any previous structure.json is removed before it is rewritten with the
                        // new theme's color data.
                        File structureJsonFile = new File(getActivity().getFilesDir(), "structure.json");
                        if (structureJsonFile.exists()) {
                            structureJsonFile.delete();
                        }
                        ThemeJson.write(new FileOutputStream(structureJsonFile), WheelData.getInstance(getActivity()).themeColorData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (WheelData.getInstance(getActivity()).themeColorData != null && WheelData.getInstance(getActivity()).themeColorData.showPreview) {
                        Intent colorPreviewIntent = new Intent(getActivity(), ColorPreviewActivity.class);
                        startActivity(colorPreviewIntent);
                    }



                } else {
                    // clear color data
                    WheelData.getInstance(getActivity()).themeColorData = null;
                }


                AppPreferences.getInstance(getActivity()).putString("themePackage", themeInfo.value.toString(), true);
            }
        });

        new LoadInstalledThemesTask().execute();
    }

    /**
     * Asking for package info throws NameNotFoundException for an absent package, which becomes
     * false.
     */
    public boolean isPackageInstalled(String packagename) {
        PackageManager pm = getActivity().getPackageManager();
        try {
            pm.getPackageInfo(packagename,
                    PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * One adapter class serves both tabs; tabName decides where images come from and whether
     * highlighting applies.
     */
    class ThemeAdapter extends ArrayAdapter<LabelPair> {
        private List<LabelPair> items;

        ThemeAdapter(Context context, int resourceId,
                     List<LabelPair> items) {
            super(context, resourceId, items);
            this.items = items;
        }

        private View createItemView(ViewGroup parent) {
            final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            final View itemView = inflater.inflate(R.layout.theme_item, parent,
                    false);

            return itemView;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView;

            if (convertView == null) {
                itemView = createItemView(parent);
            } else {
                itemView = convertView;
            }

            // The highlight applies only to the installed tab, since catalog themes are never
            // applied.
            if (position == selectedIndex && tabName.equals(getActivity().getString(R.string.tab_installed))) {
                bindItem(position, itemView, true);
            } else {
                bindItem(position, itemView, false);
            }

            return itemView;
        }

        public LabelPair getItem(int position) {
            if (items != null) {
                return items.get(position);
            } else {
                return null;
            }
        }


        /**
         * Only an initial value; bindItem replaces it with a new instance on every bind.
         */
        private AbsListView.LayoutParams itemLayoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);

        private void bindItem(int position, View itemView,
                              boolean isSelected) {

            RelativeLayout imageFrame = itemView.findViewById(R.id.imageFrame);
            FrameLayout textFrame = itemView.findViewById(R.id.textFrame);

            if (isSelected) {
                imageFrame.setBackgroundResource(R.drawable.selected_theme_frame);
                textFrame.setBackgroundResource(R.drawable.selected_theme_frame);
            } else {
                imageFrame.setBackgroundResource(R.drawable.theme_frame);
                textFrame.setBackgroundResource(R.drawable.theme_frame);
            }

            ImageView themeImageView = itemView.findViewById(R.id.imageViewTheme);

            // Installed themes supply a drawable named "theme" from their own package, while
            // catalog themes use the preloaded preview at the same position.
            if (tabName.equals(getActivity().getString(R.string.tab_installed))) {
                themeImageView.setImageDrawable(WheelHelper.getDrawableFromPackage(getActivity(),
                        "theme", getItem(position).value.toString()));
            } else {
                themeImageView.setImageDrawable(themeDrawables.get(position));
            }

            TextView nameView = itemView.findViewById(R.id.textViewName);
            nameView.setText(getItem(position).key);

            int imageWidth = themeWidth;
            // Cards are twice as tall as wide; a width of 300 gives 600, and the text frame's
            // height is added below.
            int imageHeight = (imageWidth * 2);

            // The text frame is measured against the whole screen size to get its natural height
            // before the card height is set.
            textFrame.measure(getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels);

            itemLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    imageHeight + textFrame.getMeasuredHeight());

            itemView.setLayoutParams(itemLayoutParams);
        }

    }

    /**
     * Uses the same frame backgrounds as bindItem, then asks the adapter to rebind so the grid
     * stays consistent with selectedIndex.
     */
    private void setItemSelected(ViewGroup v, boolean isSelected) {
        // A null card is ignored.
        if (v == null) return;
        RelativeLayout imageFrame = v.findViewById(R.id.imageFrame);
        FrameLayout textFrame = v.findViewById(R.id.textFrame);
        if (isSelected) {
            imageFrame.setBackgroundResource(R.drawable.selected_theme_frame);
            textFrame.setBackgroundResource(R.drawable.selected_theme_frame);
        } else {
            imageFrame.setBackgroundResource(R.drawable.theme_frame);
            textFrame.setBackgroundResource(R.drawable.theme_frame);
        }
        themeAdapter.notifyDataSetChanged();
    }
}
