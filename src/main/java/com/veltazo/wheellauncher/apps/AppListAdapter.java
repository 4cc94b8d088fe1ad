/*
 * Feeds the wheel with app entries, optionally led by a quick-search entry, and binds each entry's
 * icon, badge and label. Icons are first loaded through ImageLoader from PNG thumbnails in the
 * app's files directory, named via WheelData.iconList. If that load fails, an IconLoadTask loads
 * the package icon instead. The full list comes from WheelData.appList: notifyDataSetChanged
 * rebuilds items from it, while filter narrows items and notifies through the base class so the
 * narrowed list survives.
 */
package com.veltazo.wheellauncher.apps;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.veltazo.wheellauncher.badges.BadgeCounter;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.wrapper.WheelAppAdapter;
import com.veltazo.wheellauncherfull.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppListAdapter extends WheelAppAdapter<AppEntry> {
    /**
     * This directory (.thumbs under the app's files directory) holds the per-app icon PNGs looked
     * up in getView.
     */
    private final File thumbsDir;
    private Context context;
    PackageManager packageManager;
    /**
     * Holds the last non-null filter text; it is read only inside filter.
     */
    private String filterText = "";
    private boolean showQuickSearch;
    private final File otherDir;

    private DisplayImageOptions displayOptions;

    public AppListAdapter(final Context context, int textViewResourceId, List<AppEntry> appEntries, boolean showQuickSearch) {
        super(context, textViewResourceId, appEntries);
        this.context = context;
        this.showQuickSearch = showQuickSearch;

        // items is given a fresh synchronized list, so the list passed in is never the one that
        // later gets cleared and refilled.
        items = Collections.synchronizedList(new ArrayList<AppEntry>());
        if (showQuickSearch) {
            items.add(new AppEntry(null, context.getString(R.string.item_quick_search), 0, 0, null, true));
        }
        items.addAll(appEntries);

        packageManager = context.getPackageManager();

        thumbsDir = new File(context.getFilesDir(), ".thumbs");
        // When the directory already exists, mkdir simply returns false without error.
        thumbsDir.mkdir();

        otherDir = new File(context.getFilesDir(), ".other");
        otherDir.mkdirs();

        // With memory caching off, each bind decodes the thumbnail from its file, so a rewritten
        // PNG shows up on the next bind.
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .build();
    }

    public void clearImageCache() {
        // clear image loader cache
        ImageLoader.getInstance().clearMemoryCache();
    }


    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay stable when filter changes the list.
        return position;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final AppItemView itemView;

        // A recycled view is assumed to be an AppItemView created by this adapter.
        if (convertView != null) {
            itemView = (AppItemView) convertView;
        } else {
            itemView = new AppItemView(context);
        }

        // Cancels any icon load left over from the view's previous entry, so that an old icon
        // cannot land on this entry.
        if (itemView.iconTask != null) {
            itemView.iconTask.cancel(true);
        }

        final AppEntry entry = items.get(position);

        String path = null;

        ImageLoader imageLoader = initImageLoader(context);

        if (entry.isQuickSearch) {
            // The quick-search entry has no ResolveInfo, so it uses a fixed icon under .other; if
            // that fails, no fallback load starts.
            path = "file://" + otherDir.getPath() + "/" + "ic_quick_app.png";
        } else {
            ComponentName cn = new ComponentName(entry.resolveInfo.activityInfo.packageName, entry.resolveInfo.activityInfo.name);
            // The thumbnail name comes from iconList, keyed by the component's string form, for
            // example "ComponentInfo{pkg/cls}", plus ".png".
            String iconName = WheelData.getInstance(context).iconList.get(cn.toString()) + ".png";
            path = "file://" + thumbsDir.getPath() + "/" + iconName;
        }

        imageLoader.displayImage(path, itemView.iconView, displayOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String path, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // no cached thumbnail: load the icon from the package manager instead
                if (!entry.isQuickSearch)
                    itemView.iconTask = new IconLoadTask(AppListAdapter.this, itemView, false).execute(entry.resolveInfo);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });

        // Badges appear only on API 26 and up, only when enabled, and never on the quick-search
        // entry; every other case hides both badges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && WheelData.getInstance(getContext()).showBadges && !entry.isQuickSearch) {
            // With no packageName, badge visibility stays whatever the view's previous binding
            // left.
            if (entry.packageName != null) {
                int count = BadgeCounter.getInstance(context).getCount(entry.packageName);
                // For example, a count of 3 with showDots shows only the dot; without showDots,
                // the count badge is set to 3 and the dot is hidden.
                if (count > 0) {
                    if (WheelData.getInstance(getContext()).showDots) {
                        itemView.dotBadge.setVisibility(View.VISIBLE);
                        itemView.countBadge.setVisibility(View.GONE);
                    } else {
                        itemView.countBadge.setVisibility(View.VISIBLE);
                        itemView.countBadge.setCount(count);
                        itemView.dotBadge.setVisibility(View.GONE);
                    }
                } else {
                    if (itemView.countBadge != null) {
                        itemView.countBadge.setVisibility(View.GONE);
                        itemView.dotBadge.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            if (itemView.countBadge != null) {
                itemView.countBadge.setVisibility(View.GONE);
                itemView.dotBadge.setVisibility(View.GONE);
            }
        }

        itemView.nameView.setText(items.get(position).label);

        return itemView;
    }

    @Override
    public AppEntry getItem(int i) {
        // Only the upper bound is checked, so i must be non-negative.
        if (items != null && i < getCount()) {
            return items.get(i);
        } else {
            return null;
        }
    }

    public void filter(CharSequence charSequence) {
        // A null argument leaves both the list and filterText unchanged.
        if (charSequence == null) {
            return;
        }

        ArrayList<AppEntry> filteredAppList = new ArrayList<>();

        filterText = String.valueOf(charSequence);

        // Empty text restores the full list through the override below.
        if (charSequence.length() == 0) {
            notifyDataSetChanged();
        } else {
            // keep apps with any word of the label starting with the filter text
            for (int i = 0; i < WheelData.getInstance(context).appList.size(); i++) {
                AppEntry appEntry = WheelData.getInstance(context).appList.get(i);
                // \w+ splits the lowercased label into runs of word characters, so "Photo Editor"
                // gives "photo" and "editor", and the filter "ed" matches; "Wi-Fi" splits into
                // "wi" and "fi".
                Pattern p = Pattern.compile("\\w+");
                Matcher m = p.matcher(appEntry.label.toLowerCase());
                while (m.find()) {
                    if (m.group().startsWith(filterText.toLowerCase())) {
                        filteredAppList.add(appEntry);
                        // break keeps each app in the list at most once, even when several of its
                        // words match.
                        break;
                    }
                }
            }
            // items is refilled in place rather than replaced, so the list object stays the same
            // one.
            items.clear();
            items.addAll(filteredAppList);
            // The override below would rebuild the full list, so the base class tells observers.
            super.notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetChanged() {

        // items is recreated if null so the rebuild below can run.
        if (items == null) {
            items = Collections.synchronizedList(new ArrayList<AppEntry>());
        }

        // Rebuilding from scratch discards any active filter, so calling this while a filter is
        // set brings back the full list.
        items.clear();

        if (showQuickSearch) {
            items.add(new AppEntry(null, context.getString(R.string.item_quick_search), 0, 0, null, true));
        }
        items.addAll(WheelData.getInstance(context).appList);

        super.notifyDataSetChanged();
    }
}
