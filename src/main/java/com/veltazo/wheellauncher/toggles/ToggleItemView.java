package com.veltazo.wheellauncher.toggles;

import android.content.Context;

import com.veltazo.wheellauncher.reporting.AnalyticsTracker;
import com.veltazo.wheellauncher.wrapper.WheelItemView;

public class ToggleItemView extends WheelItemView {

    public ToggleItemView(Context context) {
        super(context);
        inflateContent();
    }

    @Override
    protected void inflateContent() {
        super.inflateContent();

        nameView.setVisibility(GONE);
    }

    /**
     * Refreshes state after toggling. Any exception, such as a denied permission, is printed and
     * reported instead of reaching the caller.
     */
    public void applyToggle(ToggleBase toggle) {
        try {
            int before = toggle.getState();
            toggle.toggle();
            toggle.refreshState();
            // A switch the service reports at once (Wi-Fi ENABLING) leaves the state receivers
            // nothing to compare against, so the icon follows here.
            if (toggle.getState() != before && toggle.listener != null) {
                toggle.listener.notifyStateChanged();
            }
        }catch (Exception e){
            e.printStackTrace();
            AnalyticsTracker.getInstance(getContext()).logException(e);
        }
    }
}
