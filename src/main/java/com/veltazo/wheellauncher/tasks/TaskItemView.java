/*
 * Wheel item view for a running task; moveToFront brings that task forward through the system
 * activity service.
 */
package com.veltazo.wheellauncher.tasks;

import android.app.ActivityManager;
import android.content.Context;

import com.veltazo.wheellauncher.wrapper.WheelItemView;

public class TaskItemView extends WheelItemView{


    /**
     * Builds a view with a null context and skips inflateContent.
     */
    protected TaskItemView() {
        super(null);
    }

    public TaskItemView(Context context) {
        super(context);
        inflateContent();
    }

    public void moveToFront(ActivityManager.RunningTaskInfo task) {
        ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);

        activityManager.moveTaskToFront(task.id, 0);
    }

}
