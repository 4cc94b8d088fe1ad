/*
 * Adapter for a list of ContactApp items that shows each app's cached icon with the item's note as
 * label. At construction buildIconNames works out one icon file name per position from the icon
 * list in WheelData; getView loads that file from the .thumbs directory with Universal Image
 * Loader. When that load fails, a LoadInfoTask fetches icon and label from the PackageManager and
 * fills the view when done.
 */
package com.veltazo.wheellauncher.contacts;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.wrapper.WheelAppAdapter;
import com.veltazo.wheellauncher.wrapper.WrapperAdapter;
import com.veltazo.wheellauncherfull.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends WrapperAdapter {
    private final File thumbsDir;
    /**
     * Package-private so LoadInfoTask can load icons and labels through it.
     */
    PackageManager packageManager;
    private Context context;
    private List<ContactApp> contactApps = null;
    private List<String> iconNames = null;
    private boolean iconsLoaded = false;

    public AppListAdapter(Context c, int textViewResourceId, List<ContactApp> objects) {
        super(c, textViewResourceId, objects);

        this.context = c;
        this.contactApps = objects;
        this.packageManager = c.getPackageManager();
        thumbsDir = new File(c.getFilesDir(), ".thumbs");
        thumbsDir.mkdir();

        buildIconNames();
    }

    /**
     * Returns the class of the first activity the package offers for MAIN with the LAUNCHER
     * category, or an empty string when it has none.
     */
    private String findLauncherActivity(PackageManager pm, String pkgname) {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.setPackage(pkgname);
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);

        if (resolveInfoList.size() > 0) {
            return resolveInfoList.get(0).activityInfo.name;
        } else {
            return "";
        }
    }

    @Override
    public ContactApp getItem(int position) {
        // Returns null at or past the end instead of throwing.
        return this.contactApps == null || (position >= getCount()) ? null : this.contactApps.get(position);
    }

    /**
     * Fills iconNames in step with contactApps, one entry per position, so getView can look names
     * up by the same index.
     */
    public void buildIconNames() {
        iconNames = new ArrayList<>();
        for (ContactApp app : contactApps) {

            // A null name keeps the later items' names at their own positions.
            if (app.resolveInfo == null) {
                iconNames.add(null);
                continue;
            }

            ComponentName componentName = new ComponentName(app.resolveInfo.activityInfo.packageName, app.resolveInfo.activityInfo.name);

            // Email items use the package's launcher activity rather than the resolved one, so
            // their icon is keyed by the app's home-screen entry.
            if (app.getType() == 6) {
                componentName = new ComponentName(app.resolveInfo.activityInfo.packageName,
                        findLauncherActivity(packageManager, app.resolveInfo.activityInfo.packageName));
            }

            // The key is the ComponentName's toString form; when the lookup yields null, string
            // concatenation gives the name "null.png".
            String iconName = WheelData.getInstance(context).iconList.get(componentName.toString()) + ".png";
            iconNames.add(iconName);
        }

        iconsLoaded = true;
    }

    @Override
    public int getCount() {
        return this.contactApps != null ? this.contactApps.size() : 0;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AppItemView itemView;
        if (convertView == null) {
            itemView = new AppItemView(this.context);
        } else {
            itemView = (AppItemView) convertView;
        }

        // A recycled view may still show badges from an earlier item, so both are hidden first.
        if (itemView.countBadge != null) {
            itemView.countBadge.setVisibility(View.GONE);
            itemView.dotBadge.setVisibility(View.GONE);
        }

        // Cancels a load still pending for the item this view showed before, so its result is not
        // applied to the new item.
        if (itemView.loadTask != null) {
            itemView.loadTask.cancel(true);
        }

        // With no icon name for this position, only email items (type 6) get a built-in icon;
        // others show none.
        if (iconsLoaded && iconNames != null && iconNames.size() > position && iconNames.get(position) != null) {
            ImageLoader imageLoader = WheelAppAdapter.initImageLoader(this.context);
            imageLoader.displayImage("file://" + thumbsDir.getPath() + "/" + iconNames.get(position), itemView.iconView, WheelAppAdapter.iconOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingCancelled(String paramString, View paramView) {
                }

                @Override
                public void onLoadingComplete(String paramString, View paramView, Bitmap paramBitmap) {
                }

                @Override
                public void onLoadingFailed(String paramString, View paramView, FailReason paramFailReason) {
                    // The fallback needs a ResolveInfo; items without one keep whatever image the
                    // loader left.
                    try {
                        if (contactApps.get(position).resolveInfo != null) {
                            itemView.loadTask = new LoadInfoTask(AppListAdapter.this, itemView).execute(new ResolveInfo[]{contactApps.get(position).resolveInfo});
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onLoadingStarted(String paramString, View paramView) {
                }
            });
        } else {
            if (contactApps.get(position).getType() == 6) {
                itemView.iconView.setImageResource(R.drawable.ic_email);
            } else {
                itemView.iconView.setImageDrawable(null);
            }
        }

        // The note is shown as the label; a finished LoadInfoTask replaces it with the app's
        // label.
        itemView.nameView.setText(contactApps.get(position).note);

        return itemView;
    }
}
