/*
 * Copies a checkbox's new state into the selected flag of the PickerItem at the holder's current
 * position, which the adapter sets on each bind.
 */
package com.veltazo.wheellauncher.adapters;

import android.widget.CompoundButton;

@SuppressWarnings("ALL")
class CheckChangeListener implements CompoundButton.OnCheckedChangeListener
{

    final AppPickerViewHolder viewHolder;

    CheckChangeListener(AppPickerViewHolder v, AppPickerAdapter appPickerAdapter){

        viewHolder = v;

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        viewHolder.appPickerAdapter.items.get(viewHolder.position).selected = isChecked;
    }
}
