/*
 * One picker row: an activity's ResolveInfo and whether it is selected, starting from the value
 * given at construction.
 */
package com.veltazo.wheellauncher.adapters;

import android.content.pm.ResolveInfo;

class PickerItem {

    public boolean selected = false;
    public ResolveInfo resolveInfo;

    public PickerItem(AppPickerList appPickerList, ResolveInfo ri, boolean selected)
    {
        resolveInfo = ri;
        this.selected = selected;
    }
}
