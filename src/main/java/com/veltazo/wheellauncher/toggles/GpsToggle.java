/*
 * Location toggle that reads whether the GPS provider is enabled, mapping enabled to state 0 and
 * disabled to state 1, so iconNames[0] is shown when on.
 */
package com.veltazo.wheellauncher.toggles;

import android.content.Context;
import android.location.LocationManager;

public class GpsToggle extends ToggleBase {
    public GpsToggle(Context context, String[] iconNames) {
        super(context, iconNames);
    }

    @Override
    public void refreshState() {
        if (isGpsEnabled()) {
            state = 0;
        } else {
            state = 1;
        }
    }

    public boolean isGpsEnabled() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
