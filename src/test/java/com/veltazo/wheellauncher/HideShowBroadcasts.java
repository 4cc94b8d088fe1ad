/*
 * Filters the broadcasts Robolectric has recorded down to the two actions, checks each one's
 * package extra, then clears the whole record, other broadcasts included, so the next call sees
 * only later ones.
 */
package com.veltazo.wheellauncher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** The APP_HIDE / APP_SHOW broadcasts sent since the last call, in order; each must carry the app's package. */
public final class HideShowBroadcasts {

    private HideShowBroadcasts() {
    }

    public static List<String> sent(Application app) {
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("APP_HIDE".equals(i.getAction()) || "APP_SHOW".equals(i.getAction())) {
                // A missing or different package extra fails the calling test here.
                assertEquals(app.getPackageName(), i.getStringExtra("package"));
                actions.add(i.getAction());
            }
        }
        shadowOf(app).clearBroadcastIntents();
        return actions;
    }
}
