/*
 * Shows the wheel app list from AppListLoader as rows with a label and a thumbnail icon. Each bind
 * loads the activity label through the package manager. It then looks up the icon file name in
 * WheelData's iconList by component and has Glide load that file from the .thumbs folder into the
 * row's icon view.
 */
package com.veltazo.wheellauncher.adapters;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.GlideApp;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncherfull.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.List;

/**
 * Binds launchable apps to label-and-icon rows. items is the list from AppListLoader itself, not a
 * copy; a reload there builds a new list and leaves this one as it is.
 */
@SuppressWarnings("deprecation")
public class WheelAppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * The list from the queryApps call that built this adapter.
     */
    private List<LoadedApp> items;
    private PackageManager packageManager = null;
    private final File thumbsDir;
    final AppListLoader appListLoader;

    /**
     * The list is a raw type; its elements are read as LoadedApp at bind time, so they must be
     * LoadedApp instances.
     */
    public WheelAppAdapter(AppListLoader appListLoader, PackageManager pm,  List items)
    {
        this.appListLoader = appListLoader;
        packageManager = pm;
        this.items = items;

        // Creates the same .thumbs folder under the files directory that the picker uses; if it
        // already exists, it is left alone.
        thumbsDir = new File(appListLoader.context.getFilesDir(), ".thumbs");
        thumbsDir.mkdir();

    }

    @Override
    public int getItemCount() {

        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
    {
        String label = "";

        // Any failure loading the label leaves it empty.
        try{
        // Any exception while loading the label leaves the row's text as the empty string.
        label = String.valueOf(items.get(position).resolveInfo.activityInfo.loadLabel(packageManager));
        }
        catch (Exception e){e.printStackTrace();}

        ((WheelAppViewHolder) holder).labelView.setText(label);

        // The package plus activity class forms the key for the icon lookup below.
        ComponentName cn = new ComponentName(items.get(position).resolveInfo.activityInfo.packageName,
                items.get(position).resolveInfo.activityInfo.name);

        // This follows the same naming rule as the picker, so both lists read the same thumbnail
        // file for an activity; with no iconList entry, the name becomes "null.png".
        String iconName = WheelData.getInstance(appListLoader.context).iconList.get(cn.toString()) + ".png";

        // Initialises the shared ImageLoader with default settings only when no one has done so
        // yet.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(appListLoader.context).build();
            ImageLoader.getInstance().init(config);
        }

        // Glide reads the file from local storage and binds the request to the application
        // context.
        GlideApp.with(appListLoader.context.getApplicationContext()).load("file://" + thumbsDir.getPath() + "/" + iconName).into(((WheelAppViewHolder) holder).iconView);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        return new WheelAppViewHolder(this, layoutInflater.inflate(R.layout.item_wheel_app, parent, false));
    }

    /**
     * Finds the name and icon views once for each inflated row, so that binds only change their
     * contents.
     */
    class WheelAppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public ImageView iconView;
        public TextView labelView;

        public WheelAppViewHolder(WheelAppAdapter adapter, View itemView)
        {
            super(itemView);
            itemView.setOnClickListener(this);
            labelView = itemView.findViewById(R.id.app_name);
            iconView = itemView.findViewById(R.id.app_icon);

        }

        @Override
        public void onClick(View v){

        }

    }
}
