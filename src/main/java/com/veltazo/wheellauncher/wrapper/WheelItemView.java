/*
 * Builds a wheel cell from the shared WheelData settings. inflateContent inflates item_wheel_app
 * into this view, scales the whole cell and fixes the label's line count. The public view fields
 * stay null until inflateContent runs, and both badges start hidden so that a later badge update
 * decides what shows.
 */
package com.veltazo.wheellauncher.wrapper;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.view.BadgeDotView;
import com.veltazo.wheellauncher.view.BadgeTextView;
import com.veltazo.wheellauncherfull.R;

/**
 * Base of every wheel cell: an icon, a label and two badges (count and dot). Subclasses call
 * inflateContent right after super(context).
 */
public class WheelItemView extends com.veltazo.widget.wheel.WheelItemView {

    public ImageView iconView;
    public TextView nameView;
    public BadgeTextView countBadge;
    public BadgeDotView dotBadge;

    public WheelItemView(Context context) {
        super(context);
    }

    protected void inflateContent() {
        inflate(getContext(), R.layout.item_wheel_app, this);
        // With wheelScale 1.2 and itemScale 0.5 the cell is drawn at 0.6. Scaling changes only
        // drawing, not the measured size used in layout.
        float scale = WheelData.getInstance(getContext()).wheelScale * WheelData.getInstance(getContext()).itemScale;
        setScaleX(scale);
        setScaleY(scale);
        iconView = findViewById(R.id.app_icon);
        nameView = findViewById(R.id.app_name);
        // setLines together with setMaxLines gives every label the same height, even for short
        // names.
        nameView.setLines(WheelData.getInstance(getContext()).textLines);
        nameView.setMaxLines(WheelData.getInstance(getContext()).textLines);
        countBadge = findViewById(R.id.badge_count);
        dotBadge = findViewById(R.id.badge_dot);
        countBadge.setVisibility(View.GONE);
        dotBadge.setVisibility(View.GONE);
    }
}
