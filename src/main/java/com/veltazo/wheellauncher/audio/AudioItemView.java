/*
 * Wheel item view for audio controls: it inflates the shared wheel item content and hides the name
 * label, so only the icon shows.
 */
package com.veltazo.wheellauncher.audio;

import android.content.Context;
import android.view.View;

import com.veltazo.wheellauncher.wrapper.WheelItemView;

public class AudioItemView extends WheelItemView {

    public AudioItemView(Context context) {
        super(context);
        inflateContent();
    }

    @Override
    protected void inflateContent() {
        super.inflateContent();
        nameView.setVisibility(View.GONE);
    }

}
