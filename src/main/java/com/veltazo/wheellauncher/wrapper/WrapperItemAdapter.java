/*
 * Binds wheel items to WrapperItemView rows: getView reuses or creates the view, sets its label
 * and title text, then loadIcon turns the item into an image URI for the loader from
 * initImageLoader, and updateBadges finishes the row. The constructor creates every icon folder
 * and calls initIconOptions before any row can be bound, since loadIcon passes iconOptions on each
 * display call. Which folder and file name an icon comes from depends only on the item's icon name
 * and type. clearCache drops the decoded bitmaps the loader holds in memory.
 */
package com.veltazo.wheellauncher.wrapper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.veltazo.wheellauncher.data.WheelData;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veltazo.wheellauncherfull.R;

import java.io.File;
import java.util.List;

/**
 * Adapter for wheel items. Each icon is read from a PNG under the app files directory, and the
 * item type decides which subfolder and file name are used.
 */
public class WrapperItemAdapter extends WheelAppAdapter<WrapperInfo> {

    private Context context;
    private final File folderDir;
    private final File databaseDir;
    private final File otherDir;
    private final File accessibilityDir;

    private final File systemShortcutsDir;
    private final File thumbsDir;

    /**
     * Creates the icon subfolders up front so every path built in loadIcon points into an existing
     * folder. Items take the caller's list as given.
     */
    public WrapperItemAdapter(Context context, int resource, List<WrapperInfo> objects) {
        super(context, resource, objects);
        this.context = context;
        items = objects;
        // mkdirs and mkdir return false when the folder already exists, and that result is ignored
        // on purpose.
        folderDir = new File(context.getFilesDir(), ".folder");
        // Every folder is a direct child of getFilesDir, which already exists, so mkdirs and mkdir
        // do the same work here.
        folderDir.mkdirs();
        databaseDir = new File(context.getFilesDir(), ".database");
        databaseDir.mkdirs();
        otherDir = new File(context.getFilesDir(), ".other");
        otherDir.mkdirs();
        accessibilityDir = new File(context.getFilesDir(), ".accessibility");
        accessibilityDir.mkdir();
        systemShortcutsDir = new File(context.getFilesDir(), ".systemShortcuts");
        systemShortcutsDir.mkdir();
        thumbsDir = new File(context.getFilesDir(), ".thumbs");
        thumbsDir.mkdir();

        initIconOptions(context);
    }

    private void loadIcon(WrapperInfo item, ImageView imageView) {

        ImageLoader imageLoader = initImageLoader(context);
        // Every branch below assigns path, so the empty start value never reaches the loader.
        String path = "";

        // Custom icons and types 9 and 14 are stored under the item id in the database folder
        if (item.getIconName().equals("final_icon") || item.getType() == 9 || item.getType() == 14) {
            path = "file://" + databaseDir.getPath() + "/" + item.getItemId() + ".png";
        } else if (item.getType() == 7) {
            path = "file://" + folderDir.getPath() + "/" + item.getItemId() + ".png";
        } else if (item.getType() == 4) {
            // Types 4, 8, 15, 12 and 10 all resolve to the same .other folder, keyed by icon name
            // rather than item id.
            path = "file://" + otherDir.getPath() + "/" + item.getIconName() + ".png";
        } else if (item.getType() == 8) {
            path = "file://" + otherDir.getPath() + "/" + item.getIconName() + ".png";
        } else if (item.getType() == 15) {
            path = "file://" + otherDir.getPath() + "/" + item.getIconName() + ".png";
        } else if (item.getType() == 12) {
            path = "file://" + otherDir.getPath() + "/" + item.getIconName() + ".png";
        } else if (item.getType() == 10) {
            path = "file://" + otherDir.getPath() + "/" + item.getIconName() + ".png";
        } else if (item.getType() == 11) {
            path = "file://" + systemShortcutsDir.getPath() + "/" + item.getIconName() + ".png";
        } else if (item.getType() == 13) {
            path = "file://" + accessibilityDir.getPath() + "/" + item.getIconName() + ".png";
        } else if (item.getType() == 16) {
            // No icon file is written for the file manager item; the app's own drawable is shown.
            path = "drawable://" + R.drawable.ic_file_folder;
        } else {
            // Here the icon name is first mapped through WheelData's iconList, and the mapped
            // value names the thumbnail file.
            String icon = WheelData.getInstance(context).iconList.get(item.getIconName());
            // Every type not matched above ends here; a lookup that yields null gives a file named
            // null.png.
            path = "file://" + thumbsDir.getPath() + "/" + icon + ".png";

        }
        imageLoader.displayImage(path, imageView, iconOptions);
    }

    public void clearCache() {
        initImageLoader(context).clearMemoryCache();
    }

    @Override
    public long getItemId(int position) {
        // Row ids are list positions, not item.getItemId(), so they change whenever the list is
        // reordered.
        return position;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled view must be a WrapperItemView, or the cast throws.
        WrapperItemView view = (WrapperItemView) convertView;
        // Only a missing view is created; a recycled one keeps its objects and has each field
        // overwritten below.
        if (convertView == null)
            view = new WrapperItemView(context);

        WrapperInfo item = getItem(position);

        // The label is stored even when labels are hidden.
        view.label = item.getTitle(context);

        // Text is only set when labels show; otherwise inflateContent has already hidden nameView.
        if (!WheelData.getInstance(getContext()).hideLabels) {
            view.nameView.setText(item.getTitle(context));
        }

        loadIcon(item, view.iconView);

        updateBadges(view, item, context);

        return view;
    }

}
