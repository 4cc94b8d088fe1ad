package com.veltazo.wheellauncher.popup;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Holds the child views of one inflated popup row, so a reused row does not need findViewById
 * again.
 */
class ViewHolder {

    LinearLayout container;
    FrameLayout iconFrame;
    TextView title;
    ImageView icon;
    View divider;

}
