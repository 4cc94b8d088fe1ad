package com.veltazo.wheellauncher.popup;

import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one row, kept in the row's tag so a reused row needs no findViewById. App rows
 * (wrapper_popup_app_item, AppListAdapter) use container, icon, description, checkBox and
 * iconTask, the pending icon load that getView cancels before rebinding. Menu rows
 * (wrapper_popup_item, PopupItemAdapter) use container, iconFrame, title, icon and divider.
 */
class ViewHolder {
    ViewGroup container;
    FrameLayout iconFrame;
    TextView title;
    View divider;
    protected ImageView icon;
    protected TextView description;
    protected CheckBox checkBox;
    public AsyncTask<ResolveInfo, Void, Void> iconTask = null;
}
