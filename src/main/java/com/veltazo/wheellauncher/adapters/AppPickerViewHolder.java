/*
 * Holds one picker row's views and the row's item position, so that taps and checkbox changes
 * update the selected flag of the matching PickerItem.
 */
package com.veltazo.wheellauncher.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncherfull.R;

public class AppPickerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{
    final AppPickerAdapter appPickerAdapter;
    public ImageView iconView;
    public TextView labelView;
    public AppCompatCheckBox checkBox;
    /**
     * Set by the adapter on every bind; it stays 0 until the first one.
     */
    public int position = 0;
    public String packageName;

    public AppPickerViewHolder(AppPickerAdapter appPickerAdapter, View itemView)
    {
        super(itemView);
        this.appPickerAdapter = appPickerAdapter;
        itemView.setOnClickListener(this);
        labelView = itemView.findViewById(R.id.item_description);
        iconView = itemView.findViewById(R.id.item_icon);
        checkBox = itemView.findViewById(R.id.checkBox);

        // Every checkbox change, including those made by setChecked during bind or in onClick, is
        // written to the item at position.
        checkBox.setOnCheckedChangeListener(new CheckChangeListener(this, appPickerAdapter));
    }

    @Override
    public void onClick(View v){

        // A tap anywhere on the row toggles the box; the listener already stores the new state,
        // and the next line stores the same value again.
        checkBox.setChecked(!checkBox.isChecked());
        appPickerAdapter.items.get(position).selected = checkBox.isChecked();

    }

}
