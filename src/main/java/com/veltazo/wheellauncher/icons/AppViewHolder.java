/*
 * Holds one row of the icon-pack chooser and acts on its click: a row without ActivityInfo resets
 * to no pack, any other row applies that package, and then the list is emptied and the manager
 * starts reloading icons.
 */
package com.veltazo.wheellauncher.icons;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncherfull.R;

public class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


    final AppListAdapter adapter;
    public TextView descriptionView;
    public ImageView iconView;
    public ActivityInfo activityInfo;

    public AppViewHolder(AppListAdapter appListAdapter, View view) {
        super(view);
        view.setOnClickListener(this);
        adapter = appListAdapter;
        descriptionView = view.findViewById(R.id.item_description);
        iconView = view.findViewById(R.id.item_icon);
        // The shared row layout has a checkbox that this picker does not use.
        view.findViewById(R.id.checkBox).setVisibility(View.GONE);
    }

    public void onClick(View v) {
        // Clicks do nothing until a listener has been set on the manager.
        if (adapter.manager.listener != null) {
            if (activityInfo == null){
                adapter.manager.resetIconPack();
            } else {
                String packageName = activityInfo.packageName;
                adapter.manager.applyIconPack(packageName);
            }
            adapter.resolveInfos.clear();
            adapter.manager.adapter.notifyDataSetChanged();
            adapter.manager.notifyIconPackChanged();
        }
    }
}
