/*
 * Keeps the item list for subclasses and the process-wide image options. iconOptions starts as
 * default options without a memory cache until initIconOptions replaces it, and initImageLoader
 * must run before the shared ImageLoader is used. updateBadges reads the badge settings from
 * WheelData and the counts from BadgeCounter on every call, so each call reflects the current
 * state.
 */
package com.veltazo.wheellauncher.wrapper;

import android.content.Context;
import android.os.Build;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.veltazo.wheellauncher.badges.BadgeCounter;
import com.veltazo.wheellauncher.data.WheelData;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel adapter base with icon loading from the files the app writes, and badges.
 */
public class WheelAppAdapter<T> extends WrapperAdapter<T> {

    /**
     * Static and shared by every adapter; initIconOptions replaces the object rather than changing
     * it.
     */
    public static DisplayImageOptions iconOptions = new DisplayImageOptions.Builder().build();

    protected List<T> items;

    public WheelAppAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
        // With a null objects argument, items becomes an empty list while the ArrayAdapter still
        // receives null, so the two lists differ in that case.
        items = objects != null ? objects : new ArrayList<T>();
    }

    /**
     * The shared image loader, initialised on first use.
     */
    public static ImageLoader initImageLoader(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            // The application context keeps the loader singleton from holding on to an Activity. A
            // loader that is already initialised is left unchanged.
            imageLoader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext()).build());
        }
        return imageLoader;
    }

    /**
     * Icons are kept in memory (clearCaches empties it when icons change) and read from disk.
     */
    public static void initIconOptions(Context context) {
        iconOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .build();
    }

    /**
     * Shows the item's notification count (or a dot) on API 26+ when badges are on. A folder
     * counts the notifications of the apps it holds.
     */
    public void updateBadges(WrapperItemView view, WrapperInfo item, Context context) {
        // A view that lacks either badge view is left as it is.
        if (view.countBadge == null || view.dotBadge == null)
            return;
        int count = 0;
        if (Build.VERSION.SDK_INT >= 26 && WheelData.getInstance(context).showBadges) {
            if (item.getType() == 7) {
                // A folder's count comes from its cached list of packages, not from walking its
                // children.
                count = BadgeCounter.getInstance(context).getTotalCount(item.getChildrenPackages().toArray(new String[0]));
            } else if (item.getPackageName() != null) {
                count = BadgeCounter.getInstance(context).getCount(item.getPackageName());
            }
        }
        // Dot mode hides the number. A count of 0, badges turned off or an API level below 26 hide
        // both badges, so a recycled view never keeps a stale badge.
        if (count > 0) {
            if (WheelData.getInstance(context).showDots) {
                view.dotBadge.setVisibility(View.VISIBLE);
                view.countBadge.setVisibility(View.GONE);
            } else {
                view.countBadge.setCount(count);
                view.countBadge.setVisibility(View.VISIBLE);
                view.dotBadge.setVisibility(View.GONE);
            }
        } else {
            view.countBadge.setVisibility(View.GONE);
            view.dotBadge.setVisibility(View.GONE);
        }
    }
}
