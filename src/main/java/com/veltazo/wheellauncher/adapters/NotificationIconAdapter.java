/*
 * Shows the icons of LauncherItem entries and passes a tapped entry to a NotificationIconListener.
 * Rows are inflated under the app theme, icons without their own colors are tinted, and every row
 * is rebound after each setItems call.
 */
package com.veltazo.wheellauncher.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.badges.LauncherItem;
import com.veltazo.wheellauncherfull.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationIconAdapter extends BaseAdapter<BaseViewHolder> {
    private final Context context;
    private List<LauncherItem> items;
    private NotificationIconListener listener;

    public NotificationIconAdapter(Context context, List<LauncherItem> items) {
        this.context = context;
        this.items = items;
        // Declaring stable ids lets RecyclerView keep a row tied to its item across changes, which
        // depends on getItemId giving one id per item.
        setHasStableIds(true);
    }

    @Override
    public NotificationIconHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Wrapping the parent's context in AppTheme makes theme attributes in the layout resolve
        // the same whatever screen hosts the list.
        View view = LayoutInflater.from(new ContextThemeWrapper(parent.getContext(), R.style.AppTheme)).inflate(R.layout.item_notification_icon, parent, false);
        return new NotificationIconHolder(view);
    }

    public void setListener(NotificationIconListener listener) {
        this.listener = listener;
    }

    /**
     * A new list carries no per-row change information, so every row is rebound.
     */
    public void setItems(ArrayList<LauncherItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final BaseViewHolder holder, int position) {
        LauncherItem item = items.get(position);

        Drawable icon = item.getIcon();
        // A null icon clears what the recycled ImageView showed before.
        ((NotificationIconHolder) holder).iconView.setImageDrawable(icon);
        if (icon != null) {
            // Icons without their own colors are tinted with the popup text color
            if (!item.isLargeIconUsed()) {
                icon.setColorFilter(WheelData.getInstance(context).popupTextColor, PorterDuff.Mode.SRC_IN);
            }
        }
        ((NotificationIconHolder) holder).iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row being removed or rebound has no position (-1) and is ignored.
                if (listener != null && holder.getAdapterPosition() >= 0) {
                    // The item is looked up by the holder's current position, not the one it was
                    // bound with.
                    listener.onItemSelected(items.get(holder.getAdapterPosition()));
                }
            }
        });
    }

    class NotificationIconHolder extends BaseViewHolder {

        ImageView iconView;

        public NotificationIconHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.icon);
        }
    }
}
