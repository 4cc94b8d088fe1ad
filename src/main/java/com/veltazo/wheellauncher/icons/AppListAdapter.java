/*
 * Shows the icon-pack chooser list: each row binds one ResolveInfo from the list it was given, and
 * a null entry stands for the default (no pack) choice with its own label and placeholder icon.
 * Rows are AppViewHolder instances, which keep the bound ActivityInfo so a click can tell which
 * pack was picked.
 */
package com.veltazo.wheellauncher.icons;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncherfull.R;

import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    final IconPackManager manager;
    private PackageManager packageManager = null;
    /**
     * Shared with IconPackManager, which clears and refills this same list in place, so the
     * adapter shows each new query without being rebuilt.
     */
    List<ResolveInfo> resolveInfos;

    public AppListAdapter(IconPackManager manager, PackageManager packageManager, List resolveInfos) {
        this.manager = manager;
        this.packageManager = packageManager;
        this.resolveInfos = resolveInfos;
    }

    @Override
    public int getItemCount() {
        return resolveInfos.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String packageName;
        if (resolveInfos.get(position) != null){
            try {
                // Any failure here, including a label that is not a String, leaves the row text
                // empty instead of aborting the bind.
                packageName = (String) resolveInfos.get(position).activityInfo.
                        loadLabel(packageManager);
            } catch (Exception e) {
                e.printStackTrace();
                packageName = "";
            }
        } else {
            packageName = manager.context.getResources().getString(R.string.default_pack);
        }

        AppViewHolder viewHolder = ((AppViewHolder)holder);
        viewHolder.descriptionView.setText(packageName);
        if (resolveInfos.get(position) != null){
            viewHolder.iconView.setImageDrawable(resolveInfos.get(position).activityInfo.
                    loadIcon(packageManager));
            // Stored on the holder so its click handler knows which package to apply; null marks
            // the default row.
            viewHolder.activityInfo = resolveInfos.get(position).activityInfo;
        } else {
            viewHolder.iconView.setImageResource(R.drawable.ic_none);
            viewHolder.activityInfo = null;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        return new AppViewHolder(this, inflater.inflate(R.layout.item_app_select, viewGroup, false));
    }
}
