/*
 * Wheel adapter that shows one icon per toggle and keeps it in step with the toggle's state.
 * getView binds a state listener to each toggle that refreshes its state and reloads the icon, and
 * icons are looked up as PNG files in a custom directory, then a default directory, then a bundled
 * vector drawable on a background. refreshAll opens every toggle and rereads its state, and
 * closeAll closes them.
 */
package com.veltazo.wheellauncher.toggles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.veltazo.wheellauncher.helpers.IconRenderer;
import com.veltazo.wheellauncher.wrapper.WheelAppAdapter;
import com.veltazo.wheellauncher.wrapper.WrapperAdapter;
import com.veltazo.wheellauncherfull.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.List;

public class ToggleAdapter extends WrapperAdapter {

    private Context context;

    private List<ToggleBase> toggles = null;

    private final File iconsDir;
    private final File customIconsDir;

    public ToggleAdapter(Context context, int itemLayoutId, List<ToggleBase> toggles) {
        super(context, itemLayoutId, toggles);
        this.context = context;
        this.toggles = toggles;

        // Icon files live under the app files directory in .toggles and .togglesCustom, named
        // after the toggle's current icon name.
        this.iconsDir = new File(context.getFilesDir(), ".toggles");
        iconsDir.mkdir();
        customIconsDir = new File(context.getFilesDir(), ".togglesCustom");
        customIconsDir.mkdirs();
    }

    // Tries the custom icon first, then the default icon file, then the bundled drawable.
    private void loadIcon(final File dir, final String resName, final ImageView imageView) {
        ImageLoader imageLoader = WheelAppAdapter.initImageLoader(context);
        imageLoader.displayImage("file://" + dir.getPath() + "/" + resName + ".png", imageView, WheelAppAdapter.iconOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // The recursion goes at most one level: only a failure in customIconsDir retries,
                // and a failure in iconsDir ends in the resource drawable.
                if (dir.equals(customIconsDir)) {
                    loadIcon(iconsDir, resName, imageView);
                } else {
                    VectorDrawableCompat icon = VectorDrawableCompat.create(context.getResources(), context.getResources()
                            .getIdentifier(resName, "drawable", context.getPackageName()), null);
                    Drawable drawable = context.getResources().getDrawable(R.drawable.ic_toggle_bg);
                    imageView.setImageDrawable(IconRenderer.createLayeredInsetIcon(context, icon, drawable));
                }
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {

            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
    }

    @Override
    public int getCount() {
        return (toggles != null ? toggles.size() : 0);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ToggleItemView holder;
        if (convertView == null) {
            holder = new ToggleItemView(context);
        } else {
            // Recycled views are cast to ToggleItemView, the type this adapter creates.
            holder = (ToggleItemView) convertView;
        }

        // Toggle items show no badges, so both are hidden whenever the badge views exist.
        if (holder.countBadge != null) {
            holder.countBadge.setVisibility(View.GONE);
            holder.dotBadge.setVisibility(View.GONE);
        }

        ToggleItemView finalHolder = holder;
        // Each bind replaces the toggle's listener, so state changes redraw the view bound last
        // for that position.
        toggles.get(position).setStateListener(new StateListener() {
            @Override
            public void notifyStateChanged() {
                // Refreshing first makes getIconName return the name for the new state before the
                // icon reloads.
                toggles.get(position).refreshState();
                loadIcon(customIconsDir, toggles.get(position).getIconName(), finalHolder.iconView);
            }
        });

        loadIcon(customIconsDir, toggles.get(position).getIconName(), holder.iconView);

        return holder;
    }

    @Override
    public ToggleBase getItem(int i) {
        // Returns null past the end or when there is no list.
        if (toggles != null && i < getCount()) {
            return toggles.get(i);
        } else {
            return null;
        }
    }

    public void closeAll() {
        if (toggles != null) {
            for (int i = 0; i < toggles.size(); i++) {
                toggles.get(i).close();
            }
        }
    }

    public void refreshAll() {
        if (toggles != null) {
            for (int i = 0; i < toggles.size(); i++) {
                ToggleBase toggleBase = toggles.get(i);
                // open runs on every refresh, before the state is reread.
                toggleBase.open();
                int previousState = toggleBase.getState();
                toggleBase.refreshState();
                // Only a changed state triggers notifyDataSetChanged, which rebinds the views and
                // reloads their icons.
                if (previousState != toggleBase.getState()) {
                    notifyDataSetChanged();
                }
            }
        }
    }
}
