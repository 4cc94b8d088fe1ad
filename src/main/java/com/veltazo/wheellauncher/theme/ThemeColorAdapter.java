/*
 * Binds a caller-owned list of mutable colour holders to rows and sends taps on each row back to a
 * host listener by row position. The constructor copies every holder's value into originalColors.
 * The reset button is enabled only while a slot differs from that copy, and reset writes the copy
 * back. The listener callbacks for the swatch and the wallpaper button change nothing themselves,
 * so the host shows the new colour by calling setItemColor, which writes the shared holder and
 * rebinds that row.
 */
package com.veltazo.wheellauncher.theme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncherfull.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per palette slot of a theme: a swatch that opens the colour dialog, a button that picks
 * the colour from the wallpaper, and a button that puts back the colour the slot had when the
 * list was built. Row positions are the palette indices.
 */
public class ThemeColorAdapter extends RecyclerView.Adapter<ThemeColorAdapter.ColorViewHolder> {

    /**
     * What a row asks the host to do with its slot.
     */
    public interface OnColorListener {
        /**
         * The swatch was tapped: edit the colour, starting from the current one.
         */
        void onColorClicked(int index, int color);

        /**
         * Use this colour for the slot as it is.
         */
        void onColorSet(int index, int color);

        /**
         * Pick the slot's colour from the wallpaper.
         */
        void onPickFromWallpaper(int index);
    }

    private final Context context;
    /**
     * The caller's list itself, not a copy, so value changes show on both sides. originalColors is
     * indexed in parallel, so a row added here without a matching snapshot would fail at
     * originalColors.get.
     */
    private final List<IntHolder> colors;
    /**
     * Filled once in the constructor in the same order as colors. Reset always returns to these
     * values, never to a colour saved later.
     */
    private final List<Integer> originalColors = new ArrayList<>();
    /**
     * Null until set; while it is null, every tap is dropped in onClick.
     */
    private OnColorListener listener;

    public ThemeColorAdapter(Context context, List<IntHolder> colors) {
        this.context = context;
        this.colors = colors;
        for (IntHolder holder : colors) {
            originalColors.add(holder.value);
        }
    }

    public void setOnColorListener(OnColorListener listener) {
        this.listener = listener;
    }

    /**
     * Shows a new colour in the slot's row. An index outside the list is ignored.
     */
    public void setItemColor(int index, int color) {
        if (index < 0 || index >= colors.size()) {
            return;
        }
        colors.get(index).value = color;
        // Rebinding also re-evaluates the reset button, so setting a slot back to its original
        // colour disables reset again.
        notifyItemChanged(index);
    }

    /**
     * Separates the rows with the platform divider along the list's orientation.
     */
    public void attachToRecyclerView(RecyclerView recyclerView) {
        int orientation = DividerItemDecoration.VERTICAL;
        // A layout manager that cannot scroll vertically is taken as horizontal; with no layout
        // manager set yet, vertical is assumed.
        if (recyclerView.getLayoutManager() != null && !recyclerView.getLayoutManager().canScrollVertically()) {
            orientation = DividerItemDecoration.HORIZONTAL;
        }
        recyclerView.addItemDecoration(new DividerItemDecoration(context, orientation));
    }

    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_theme_color, parent, false);
        return new ColorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position) {
        int color = colors.get(position).value;
        holder.swatch.setBackgroundColor(color);
        // Slot numbers shown are 1-based, and the mask drops alpha, so 0x80FF8800 is labelled
        // #FF8800.
        holder.label.setText(context.getString(R.string.theme_color_slot, position + 1, String.format("#%06X", 0xFFFFFF & color)));
        // The comparison includes alpha, so a colour that differs only in alpha still enables
        // reset.
        holder.resetButton.setEnabled(color != originalColors.get(position));
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    class ColorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final View swatch;
        final TextView label;
        final Button pickButton;
        final Button resetButton;

        ColorViewHolder(View itemView) {
            super(itemView);
            swatch = itemView.findViewById(R.id.color_swatch);
            label = itemView.findViewById(R.id.color_label);
            pickButton = itemView.findViewById(R.id.button_pick);
            resetButton = itemView.findViewById(R.id.button_reset);
            swatch.setOnClickListener(this);
            // The swatch and the label both reach the last branch of onClick and open the colour
            // editor.
            label.setOnClickListener(this);
            pickButton.setOnClickListener(this);
            resetButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION means the row no longer maps to an item, so nothing is reported for it.
            if (listener == null || position == RecyclerView.NO_POSITION) {
                return;
            }
            if (v == pickButton) {
                listener.onPickFromWallpaper(position);
            } else if (v == resetButton) {
                int original = originalColors.get(position);
                // The row is updated first so its reset button turns off, and then the host is
                // told so it can keep the colour.
                setItemColor(position, original);
                listener.onColorSet(position, original);
            } else {
                listener.onColorClicked(position, colors.get(position).value);
            }
        }
    }
}
