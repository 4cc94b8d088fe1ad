/*
 * Two callbacks, each given the row position and its WrapperInfo; which one fires depends on
 * whether the row was already selected.
 */
package com.veltazo.wheellauncher.adapters;

import com.veltazo.wheellauncher.wrapper.WrapperInfo;

/**
 * Row events of IconBrowserAdapter: the first tap selects an item, a tap on the already selected
 * folder, toggles or audio item opens it.
 */
public interface WrapperClickListener {
    void onItemSelected(int position, WrapperInfo wrapperInfo);

    void onSelectedItemClicked(int position, WrapperInfo wrapperInfo);
}
