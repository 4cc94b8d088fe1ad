/*
 * Builds a file-entry view by inflating item_wheel_file and styling it from the shared WheelData
 * settings.
 */
package com.veltazo.wheellauncher.files;

import android.content.Context;
import android.util.TypedValue;

import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.wrapper.WheelItemView;
import com.veltazo.wheellauncherfull.R;

public class FileItemView extends WheelItemView {

    public FileItemView(Context context) {
        super(context);
        inflateContent();
    }

    @Override
    protected void inflateContent() {
        inflate(getContext(), R.layout.item_wheel_file, this);
        // The same scale goes on both axes: wheelScale times itemScale, so 1.0 × 1.2 gives 1.2.
        setScaleX(WheelData.getInstance(getContext()).wheelScale * WheelData.getInstance(getContext()).itemScale);
        setScaleY(WheelData.getInstance(getContext()).wheelScale * WheelData.getInstance(getContext()).itemScale);
        iconView = findViewById(R.id.app_icon);
        nameView = findViewById(R.id.app_name);
        // Text size is applied in dp; the shadow radius is density times 2, so density 2.0 gives 4
        // px, with no offset.
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, WheelData.getInstance(getContext()).iconTextSize);
        nameView.setTextColor(WheelData.getInstance(getContext()).wheelTextColor);
        nameView.setShadowLayer(WheelData.getInstance(getContext()).density * 2, 0,0, WheelData.getInstance(getContext()).wheelTextShadowColor);
    }
}
