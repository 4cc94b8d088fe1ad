/*
 * Queued background work that rebuilds icon wrappers through WheelHelper.updateWrappers on the
 * JobIntentService worker thread.
 */
package com.veltazo.wheellauncher.job;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.veltazo.wheellauncher.WheelHelper;

public class BuildIconsJobService extends JobIntentService {
    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        WheelHelper.updateWrappers(this);
    }
}
