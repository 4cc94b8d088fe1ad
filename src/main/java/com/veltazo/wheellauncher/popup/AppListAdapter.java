/*
 * Binds popup rows for PopupController: each row shows a label, an icon and an optional checkbox
 * whose state is kept on the AppInfo. The constructor copies the given list into items, and
 * getItem, getView and the check helpers read that copy. The row count comes from the list handed
 * to ArrayAdapter, which is the controller's shared list. loadIconNames builds iconNames in step
 * with items. getView uses each name to take the icon from a bundled drawable, from a thumbs file
 * through ImageLoader, or, when no name maps, from the package through IconLoadTask.
 */
package com.veltazo.wheellauncher.popup;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncherfull.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class AppListAdapter extends ArrayAdapter<AppInfo> {
    final PopupController controller;
    /**
     * Copy of the constructor list, indexed by row position. It stays separate from the list
     * passed to super, which the controller clears and refills on its next load.
     */
    List<AppInfo> items;
    /**
     * Set by the controller after each load; getView shows or hides every checkbox from it.
     */
    private boolean checkboxVisible;
    /**
     * Icon file names parallel to items by index; null until loadIconNames runs on a non-empty
     * list.
     */
    private List<String> iconNames = null;
    private final File thumbsDir;
    private final DisplayImageOptions displayOptions;

    AppListAdapter(PopupController controller, PackageManager packageManager, List<AppInfo> apps) {
        super(controller.service, R.layout.wrapper_popup_app_item, apps);
        this.controller = controller;
        items = new ArrayList<>();
        items.addAll(apps);
        // Thumbnail folder under the app's files dir. mkdir creates it on first use and changes
        // nothing when it already exists.
        thumbsDir = new File(controller.service.getFilesDir(), ".thumbs");
        thumbsDir.mkdir();
        displayOptions = new DisplayImageOptions.Builder().build();
        // Builds names with the default rule. Controllers that need another rule call
        // loadIconNames again with their type, which replaces this list.
        loadIconNames(0);
    }

    final boolean hasCheckedItems() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isChecked()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the class name of the package's first launcher activity, or an empty string when it
     * has none. loadIconNames uses it to form the ComponentName key into WheelData.iconList.
     */
    private String getLauncherActivityName(PackageManager packageManager, String packageName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(packageName);
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        if (activities.size() > 0) {
            return activities.get(0).activityInfo.name;
        } else {
            return "";
        }
    }

    /**
     * CheckChangeListener adds this count to the saved wrapper count to enforce its cap.
     */
    final int countCheckedItems() {
        int checked = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isChecked()) {
                checked++;
            }
        }
        return checked;
    }

    @Override
    public AppInfo getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public int getItemViewType(int position) {
        // Types 1 to 3 mark the placeholder rows that loadIconPacks adds by title; every other row
        // is type 0, an app row. Types must stay within 0 to getViewTypeCount() - 1 so that
        // ListView can recycle views per type.
        if (items.get(position).title.equals("default")) {
            return 1;
        } else if (items.get(position).title.equals("gallery")) {
            return 2;
        } else if (items.get(position).title.equals("market")) {
            return 3;
        }
        return 0;
    }

    @Override
    public View getView(int position, View mView, ViewGroup parent) {


        ViewHolder holder;
        // Inflates a row once and keeps its views in a ViewHolder tag, so recycled rows skip the
        // lookups, styling and listener setup.
        if (mView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) controller.service
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = layoutInflater.inflate(R.layout.wrapper_popup_app_item, parent, false);
            holder = new ViewHolder();
            holder.container = mView.findViewById(R.id.container);
            holder.icon = mView.findViewById(R.id.item_icon);
            holder.description = mView.findViewById(R.id.item_description);
            holder.checkBox = mView.findViewById(R.id.item_cbox);

            holder.checkBox.setButtonDrawable(WheelHelper.getDefaultDrawable(controller.service, "btn_check"));

            holder.container.setBackground(WheelHelper.getDefaultDrawable(controller.service, "list_selector"));

            holder.checkBox.setOnCheckedChangeListener(new CheckChangeListener(this));

            mView.setTag(holder);
            mView.setTag(R.id.item_description, holder.description);
            mView.setTag(R.id.item_cbox, holder.checkBox);
            mView.setTag(R.id.item_icon, holder.icon);

            holder.description.setTextColor(WheelData.getInstance(controller.service).popupTextColor);
        } else {
            holder = (ViewHolder) mView.getTag();
        }

        // Set before setChecked below, because that call can fire CheckChangeListener, which reads
        // this tag to know which item to update. Without it, a recycled row would update its old
        // position.
        holder.checkBox.setTag(position);

        if (!checkboxVisible) {
            holder.checkBox.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
        }

        // A recycled row may still have an icon load running for its old position. Cancelling it
        // keeps that result from replacing the icon set for this position.
        if (holder.iconTask != null) {
            holder.iconTask.cancel(true);
        }
        AppInfo info = getItem(position);
        if (this.getItemViewType(position) == 0) {
            // loadIconNames yields "null.png" when the iconList lookup returns null, since
            // concatenating null gives "null". Such rows, and all rows when there are no names,
            // load the package icon through IconLoadTask.
            if (iconNames != null && !iconNames.get(position).equals("null.png")) {
                String uri = new StringBuilder().append("file://")
                        .append(thumbsDir.getPath())
                        .append("/")
                        .append(iconNames.get(position))
                        .toString();

                // Local or selected items name a drawable bundled in this app, found by name and
                // tinted to the popup text color. Other items read the thumbnail file through
                // ImageLoader, and ImageLoadListener falls back to IconLoadTask if that fails.
                if (info.local || info.selected) {
                    Drawable icon = null;
                    // getDrawable with a theme argument needs API 21; older devices load the same
                    // resource through VectorDrawableCompat.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = controller.service.getResources().getDrawable(
                                controller.service.getResources().getIdentifier(iconNames.get(position), "drawable",
                                        controller.service.getPackageName()), null);
                    } else {
                        icon = VectorDrawableCompat.create(controller.service.getResources(),
                                controller.service.getResources().getIdentifier(iconNames.get(position), "drawable",
                                        controller.service.getPackageName()), null);
                    }
                    if (icon != null) {
                        holder.icon.setImageDrawable(icon);
                        PopupController.tintDrawable(controller.service, icon);
                    }
                } else {
                    // ImageLoader is a process-wide singleton that must be initialized before
                    // displayImage. It is set up here with default settings on first use.
                    if (!ImageLoader.getInstance().isInited()) {
                        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(controller.service)
                                .build();
                        ImageLoader.getInstance().init(configuration);
                    }
                    ImageLoader.getInstance().displayImage(uri, holder.icon, displayOptions,
                            new ImageLoadListener(this, holder, position));
                }
            } else {
                holder.iconTask = new IconLoadTask(controller, holder).execute(items.get(position).getResolveInfo());
            }

            // Only the code 0 load clears showAllItems. Rows of packages in hiddenPackages are
            // then dimmed (label alpha 0.4, icon alpha 0.5), and other rows are shown at full
            // opacity.
            if (!controller.showAllItems) {
                if (info.getResolveInfo().activityInfo != null) {
                    boolean hidden = false;
                    if (controller.hiddenPackages.contains(info.getResolveInfo().activityInfo.packageName)) {
                        hidden = true;
                    }
                    if (hidden) {
                        holder.description.setAlpha(0.4f);
                        holder.icon.setAlpha(0.5f);
                    } else {
                        holder.description.setAlpha(1.0f);
                        holder.icon.setAlpha(1.0f);
                    }
                }
            }
            holder.description.setText(getItem(position).label);
            holder.checkBox.setChecked(items.get(position).isChecked());
        } else if (this.getItemViewType(position) == 1) {
            holder.description.setText(getItem(position).label);
            holder.icon.setImageResource(R.drawable.ic_none);
        } else if (this.getItemViewType(position) == 2) {
            holder.description.setText(getItem(position).label);
            Drawable icon = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                icon = controller.service.getResources().getDrawable(R.drawable.ic_gallery, null);
            } else {
                icon = VectorDrawableCompat.create(controller.service.getResources(), R.drawable.ic_gallery, null);
            }
            if (icon != null) {
                holder.icon.setImageDrawable(icon);
                PopupController.tintDrawable(controller.service, icon);
            }
        } else if (this.getItemViewType(position) == 3) {
            holder.description.setText(getItem(position).label);
            Drawable icon = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                icon = controller.service.getResources().getDrawable(R.drawable.ic_play_store, null);
            } else {
                icon = VectorDrawableCompat.create(controller.service.getResources(), R.drawable.ic_play_store, null);
            }
            if (icon != null) {
                holder.icon.setImageDrawable(icon);
                PopupController.tintDrawable(controller.service, icon);
            }
        }
        return mView;
    }

    @Override
    public int getViewTypeCount() {
        // Four types, 0 to 3, matching getItemViewType.
        return 4;
    }

    public void setCheckboxVisible(boolean checkboxVisible) {
        this.checkboxVisible = checkboxVisible;
    }

    /**
     * preferencesType picks the naming rule. Rule 6 and the default both use the
     * WheelData.iconList entry for the package's launcher component plus ".png". Rule 7 uses the
     * settings icon name, rule 8 the popup icon name for the item's position, and a row without a
     * ResolveInfo or activity gets "null.png". For example, a package whose launcher component has
     * no iconList entry gets "null.png". With no items, iconNames is left unchanged.
     */
    public void loadIconNames(int preferencesType) {
        if (items.size() > 0) {
            iconNames = new ArrayList<>();
            for (AppInfo app : items) {
                if (app != null) {
                    if (preferencesType == 6) {
                        String name = new ComponentName(app.getResolveInfo().activityInfo.packageName,
                                getLauncherActivityName(controller.packageManager,
                                        app.getResolveInfo().activityInfo.packageName)).toString();
                        iconNames.add(WheelData.getInstance(controller.service).iconList.get(name) + ".png");
                    } else if (preferencesType == 7) {
                        iconNames.add(WheelHelper.getSettingsIconName(app.packageName));
                    } else if (preferencesType == 8) {
                        iconNames.add(WheelHelper.getPopupIconName(app.position));
                    } else if (app.getResolveInfo() != null && app.getResolveInfo().activityInfo != null) {
                        String name = new ComponentName(app.getResolveInfo().activityInfo.packageName,
                                getLauncherActivityName(controller.packageManager,
                                        app.getResolveInfo().activityInfo.packageName)).toString();
                        iconNames.add(WheelData.getInstance(controller.service).iconList.get(name) + ".png");
                    } else {
                        iconNames.add("null.png");
                    }
                } else {
                    iconNames.add("null.png");
                }
            }
        }

    }
}
