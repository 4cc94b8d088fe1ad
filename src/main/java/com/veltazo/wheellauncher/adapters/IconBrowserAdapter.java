/*
 * Shows a list of WrapperInfo entries as selectable icon tiles and tracks the selection through
 * each entry's own selected flag. The constructor creates the icon folders under the app's files
 * directory, clears old flags, preselects an entry by id and builds the image options. Binding
 * then picks a PNG path from the entry's type and hands it to Universal Image Loader. A tap on an
 * unselected tile moves the highlight there and reports it through WrapperClickListener. A second
 * tap on an already selected tile of type 7, 10 or 12 is reported as onSelectedItemClicked.
 */
package com.veltazo.wheellauncher.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.wrapper.WrapperInfo;
import com.veltazo.wheellauncherfull.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.List;

public class IconBrowserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private List<WrapperInfo> items;


    private final File folderDir;
    private final File databaseDir;
    private final File otherDir;
    private final File systemShortcutsDir;
    private final File accessibilityDir;
    private final File thumbsDir;
    private DisplayImageOptions displayOptions;
    private WrapperClickListener listener;
    private int selectedPosition;


    public IconBrowserAdapter(final Context context, List<WrapperInfo> items, final Long itemId, WrapperClickListener listener) {
        this.context = context;
        this.items = items;
        // Each icon folder is created up front so later file paths point into an existing
        // directory; mkdirs also builds missing parents, mkdir only the last level.
        folderDir = new File(context.getFilesDir(), ".folder");
        if (!folderDir.exists()) folderDir.mkdirs();
        databaseDir = new File(context.getFilesDir(), ".database");
        if (!databaseDir.exists()) databaseDir.mkdirs();
        otherDir = new File(context.getFilesDir(), ".other");
        if (!otherDir.exists()) otherDir.mkdirs();
        accessibilityDir = new File(context.getFilesDir(), ".accessibility");
        accessibilityDir.mkdir();
        systemShortcutsDir = new File(context.getFilesDir(), ".systemShortcuts");
        systemShortcutsDir.mkdir();
        thumbsDir = new File(context.getFilesDir(), ".thumbs");
        thumbsDir.mkdir();

        this.listener = listener;
        // Flags left on the WrapperInfo objects are reset before the preselection, since
        // selectItemById adds a selection without removing others.
        clearSelections();
        // The Long is unboxed for this comparison, so a null id throws; -1 skips preselection and
        // leaves selectedPosition at 0.
        if (itemId != -1) {
            selectItemById(itemId);
        }
        initOptions(context);
    }

    /**
     * Resets every set flag and asks the list to rebind that row so its highlight is redrawn;
     * selectedPosition is left as it was.
     */
    private void clearSelections() {
        for (int i = 0; i < items.size(); i++) {
            WrapperInfo info = items.get(i);
            if (info.selected) {
                info.selected = false;
                notifyItemChanged(i);
            }
        }
    }

    private void loadIcon(WrapperInfo wInfo, ImageView imageView) {
        // The loader is a process-wide singleton; if nothing has initialised it yet, the first
        // call sets it up with a default configuration.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).build();

            // Initialize ImageLoader with configuration
            ImageLoader.getInstance().init(config);
        }


        ImageLoader imageLoader = ImageLoader.getInstance();
        String url;
        // The icon name final_icon wins over the type checks below and, like types 9 and 14, uses
        // the item id as the file name.
        if (wInfo.getIconName().equals("final_icon") || wInfo.getType() == 9 || wInfo.getType() == 14) {
            url = "file://" + databaseDir.getPath() + "/" + wInfo.getItemId() + ".png";
        } else if (wInfo.getType() == 7) {
            url = "file://" + folderDir.getPath() + "/" + wInfo.getItemId() + ".png";
        } else if (wInfo.getType() == 4) {
            url = "file://" + otherDir.getPath() + "/" + wInfo.getIconName() + ".png";
        } else if (wInfo.getType() == 8) {
            url = "file://" + otherDir.getPath() + "/" + wInfo.getIconName() + ".png";
        } else if (wInfo.getType() == 12) {
            url = "file://" + otherDir.getPath() + "/" + wInfo.getIconName() + ".png";
        } else if (wInfo.getType() == 15) {
            url = "file://" + otherDir.getPath() + "/" + wInfo.getIconName() + ".png";
        } else if (wInfo.getType() == 10) {
            url = "file://" + otherDir.getPath() + "/" + wInfo.getIconName() + ".png";
        } else if (wInfo.getType() == 11) {
            url = "file://" + systemShortcutsDir.getPath() + "/" + wInfo.getIconName() + ".png";
        } else if (wInfo.getType() == 13) {
            url = "file://" + accessibilityDir.getPath() + "/" + wInfo.getIconName() + ".png";
        } else {
            // Remaining types map the icon name through WheelData's iconList to a thumbnail file
            // name.
            String iconName = WheelData.getInstance(context).iconList.get(wInfo.getIconName());
            url = "file://" + thumbsDir.getPath() + "/" + iconName + ".png";
        }
        imageLoader.displayImage(url, imageView, displayOptions);
    }

    /**
     * Set only by selectItemById; taps on tiles do not change it.
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_icon_browser,
                parent, false);
        return new IconViewHolder(view);
    }

    /**
     * Replaces the list and clears any flags in it; only rows for entries that were selected get a
     * change notice.
     */
    public void setItems(List<WrapperInfo> items) {
        this.items = items;
        clearSelections();
    }

    public void initOptions(Context context) {
        displayOptions = new DisplayImageOptions.Builder()
                .build();
    }

    /**
     * Marks the first entry with the given id, records its index and reports it to the listener;
     * other entries keep their flags.
     */
    public void selectItemById(long itemId) {
        for (int i = 0; i < items.size(); i++) {
            WrapperInfo info = items.get(i);
            if (info.getItemId() == itemId) {
                info.selected = true;
                selectedPosition = i;
                if (listener != null) {
                    listener.onItemSelected(i, info);
                }
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The highlight is drawn entirely from the flag: selected rows get a white background with
     * black text, others a transparent background with white text. The entry is kept on the holder
     * for the click handler.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final WrapperInfo wInfo = items.get(position);
        final IconViewHolder iconHolder = (IconViewHolder) holder;
        loadIcon(wInfo, iconHolder.icon);
        iconHolder.label.setText(wInfo.getTitle(context));
        iconHolder.info = wInfo;
        if (wInfo.selected) {
            iconHolder.root.setBackgroundColor(Color.WHITE);
            iconHolder.label.setTextColor(Color.BLACK);
        } else {
            iconHolder.root.setBackgroundColor(Color.TRANSPARENT);
            iconHolder.label.setTextColor(Color.WHITE);
        }
    }

    /**
     * Inner class, so click handling can reach the adapter's list, listener and notify methods.
     * The inflated root must be a CoordinatorLayout or the cast throws.
     */
    class IconViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public TextView label;
        public WrapperInfo info;
        public CoordinatorLayout root;

        public IconViewHolder(View itemView) {
            super(itemView);
            root = (CoordinatorLayout) itemView;
            icon = itemView.findViewById(R.id.app_icon);
            label = itemView.findViewById(R.id.app_name);
            root.setOnClickListener(v -> onItemClick(v));
        }

        /**
         * The position is read at click time, so it follows moves in the list.
         */
        private void onItemClick(View v) {
            if (!info.selected) {
                // Clearing first rebinds the previously highlighted row; the tapped row is then
                // flagged and rebound.
                clearSelections();
                info.selected = true;
                notifyItemChanged(getAdapterPosition());
                if (listener != null) {
                    listener.onItemSelected(getAdapterPosition(), info);
                }
            } else {
                // Only these three types react to a repeat tap; for any other selected tile the
                // tap does nothing.
                if (info.getType() == 7
                        || info.getType() == 10
                        || info.getType() == 12) {

                    if (listener != null) {
                        listener.onSelectedItemClicked(getAdapterPosition(), info);
                    }
                }
            }
        }
    }
}
