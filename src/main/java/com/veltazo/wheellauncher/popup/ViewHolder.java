package com.veltazo.wheellauncher.popup;

import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Views of one row. iconTask is the pending icon load that getView cancels before rebinding.
 */
class ViewHolder {
    RelativeLayout container;
    protected ImageView icon;
    protected TextView description;
    protected CheckBox checkBox;
    public AsyncTask<ResolveInfo, Void, Void> iconTask = null;
}
