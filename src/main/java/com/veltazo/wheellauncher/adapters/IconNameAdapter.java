/*
 * Builds one row per icon name. The constructor picks the pair of icon folders from selectedType,
 * and each bind decodes the matching PNG. A tap goes through NameViewHolder.onClick, which moves
 * the single selectedPosition and redraws the old and new rows so onBindViewHolder repaints their
 * highlight. It then hands the name to the IconClickListener, if one was set. The adapter only
 * reads the names list, so the list's order fixes the row positions that the listener receives.
 */
package com.veltazo.wheellauncher.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncherfull.R;

import java.io.File;
import java.util.List;

/**
 * Lists the built-in icon names of the toggles (type 10) or audio (type 12) item. Each row shows
 * the user's override from .togglesCustom / .audioCustom when one exists, else the generated icon
 * from .toggles / .audio. A tap selects the row and reports its name.
 */
public class IconNameAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the row position and the icon name, which is also the file name without ".png".
     */
    public interface IconClickListener {
        void onIconClick(int position, String name);
    }

    private final Context context;
    private final List<String> names;
    private final File iconDir;
    private final File customDir;
    private IconClickListener iconClickListener;
    /**
     * A value of -1 means no row is highlighted. Only onClick changes it, so at most one row is
     * highlighted at a time, and the adapter's own code never clears a selection once made.
     */
    private int selectedPosition = -1;

    public IconNameAdapter(Context context, int selectedType, List<String> names) {
        this.context = context;
        this.names = names;
        // Any other value, 10 or not, falls through to the toggles folders.
        if (selectedType == 12) {
            iconDir = new File(context.getFilesDir(), ".audio");
            customDir = new File(context.getFilesDir(), ".audioCustom");
        } else {
            iconDir = new File(context.getFilesDir(), ".toggles");
            customDir = new File(context.getFilesDir(), ".togglesCustom");
        }
    }

    public void setIconClickListener(IconClickListener listener) {
        this.iconClickListener = listener;
    }

    /**
     * "ic_audio_volume_up" is shown as "audio volume up".
     */
    private static String labelOf(String name) {
        // Only a leading "ic_" is stripped, and every underscore becomes a space, so "night_mode"
        // gives "night mode".
        String label = name.startsWith("ic_") ? name.substring(3) : name;
        return label.replace('_', ' ');
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_icon_browser,
                parent, false);
        return new NameViewHolder(view);
    }

    /**
     * The file is decoded again on every bind, so a row redrawn after a save or a reset shows the
     * current file.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        NameViewHolder nameHolder = (NameViewHolder) holder;
        String name = names.get(position);
        // The custom folder is tried first. If neither file exists, the image is set to null, so a
        // recycled row never keeps the previous row's bitmap.
        File file = new File(customDir, name + ".png");
        if (!file.exists()) {
            file = new File(iconDir, name + ".png");
        }
        nameHolder.icon.setImageBitmap(file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null);
        nameHolder.label.setText(labelOf(name));
        // Both branches set the background and the text colour because holders are reused; without
        // the else branch a recycled row could keep the highlight.
        if (position == selectedPosition) {
            nameHolder.itemView.setBackgroundColor(Color.WHITE);
            nameHolder.label.setTextColor(Color.BLACK);
        } else {
            nameHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
            nameHolder.label.setTextColor(Color.WHITE);
        }
    }

    class NameViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label;

        NameViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.app_icon);
            label = itemView.findViewById(R.id.app_name);
            itemView.setOnClickListener(v -> onClick());
        }

        private void onClick() {
            // NO_POSITION comes back while the row is being removed or a layout is pending; such a
            // tap is ignored.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            int previous = selectedPosition;
            selectedPosition = position;
            // The old row is redrawn so it loses its highlight. Tapping the same row again
            // notifies it twice and reports it to the listener again.
            if (previous != -1) {
                notifyItemChanged(previous);
            }
            notifyItemChanged(position);
            if (iconClickListener != null) {
                iconClickListener.onIconClick(position, names.get(position));
            }
        }
    }
}
