/*
 * Queued work that opens the wheel activity with the extra action=reminder, launching it by
 * sending a PendingIntent from the worker thread.
 */
package com.veltazo.wheellauncher.job;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

public class StartWheelJobService extends JobIntentService {


    /**
     * All reminders share job id 1002, since JobIntentService needs one consistent id for this
     * service class.
     */
    public static void enqueueReminder(Context context, Intent i) {
        enqueueWork(context, StartWheelJobService.class, 1002, i);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Class<?> c = null;
        try {
            // The activity class is looked up by name; if it is not found, the work ends without
            // launching anything.
            c = Class.forName("com.veltazo.wheellauncher.WheelActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (c == null) return;
        Intent i = new Intent(this, c);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("action", "reminder");
        PendingIntent pIntent;
        try {
            // With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused and
            // its extras are refreshed; failures to create or send it are only logged.
            pIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            pIntent.send();
        } catch (Exception e) {
            Log.d("StartWheelJobService", "onHandleWork " + e.getMessage());
        }
    }
}
