/*
 * Fills checkbox rows in the app picker from the PickerItem list that AppPickerList builds. Each
 * bind sets the label, the checked state and a cached icon thumbnail. It also records the row's
 * position in its AppPickerViewHolder, so that taps and checkbox changes write back to the
 * matching item.
 */
package com.veltazo.wheellauncher.adapters;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.GlideApp;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncherfull.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.List;

/**
 * Binds picker rows to checkbox items. items is the list from AppPickerList itself, not a copy; a
 * reload there builds a new list and leaves this one as it is.
 */
@SuppressWarnings("deprecation")
public class AppPickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    List<PickerItem> items;
    private PackageManager packageManager = null;
    private final File thumbsDir;
    final AppPickerList appPickerList;

    public AppPickerAdapter(AppPickerList appPickerList, PackageManager pm,  List items)
    {
        this.appPickerList = appPickerList;
        packageManager = pm;
        this.items = items;

        // Thumbnails live in a .thumbs folder under the app's files directory; mkdir leaves an
        // existing folder as it is.
        thumbsDir = new File(appPickerList.context.getFilesDir(), ".thumbs");
        thumbsDir.mkdir();

    }

    @Override
    public int getItemCount() {

        return items.size();
    }

    /**
     * The holder's position is stored before setChecked because setChecked fires
     * CheckChangeListener, which writes to the item at that position; with a stale position, a
     * recycled row would copy this item's selection onto another item.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
    {
        String label = "";

        // Any failure loading the label leaves it empty.
        try{
            label = String.valueOf(items.get(position).resolveInfo.activityInfo.loadLabel(packageManager));
        }
        catch (Exception e){e.printStackTrace();}

        ((AppPickerViewHolder) holder).labelView.setText(label);

        ((AppPickerViewHolder) holder).packageName = items.get(position).resolveInfo.activityInfo.packageName;

        ComponentName cn = new ComponentName(items.get(position).resolveInfo.activityInfo.packageName,
                items.get(position).resolveInfo.activityInfo.name);

        // iconList is keyed by ComponentName.toString() of package and activity class; when there
        // is no entry, the concatenation gives the name "null.png".
        String iconName = WheelData.getInstance(appPickerList.context).iconList.get(cn.toString()) + ".png";

        // Sets up the shared ImageLoader with default settings on the first bind that finds it
        // uninitialised.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(appPickerList.context).build();
            ImageLoader.getInstance().init(config);
        }

        ((AppPickerViewHolder) holder).position = position;

        ((AppPickerViewHolder) holder).checkBox.setChecked(items.get(position).selected);

        // Glide loads the thumbnail from the local file, with the request tied to the application
        // context rather than to the row.
        GlideApp.with(appPickerList.context.getApplicationContext()).load("file://" + thumbsDir.getPath() + "/" + iconName).into(((AppPickerViewHolder) holder).iconView);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        return new AppPickerViewHolder(this, layoutInflater.inflate(R.layout.item_app_select, parent, false));
    }
}
