/*
 * Scheduled job that starts a backup to the stored uri when automatic backup is on and a uri is
 * set. Otherwise it cancels its own schedule.
 */
package com.veltazo.wheellauncher.job;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.net.Uri;

import com.veltazo.wheellauncher.backup.BackupTask;
import com.veltazo.wheellauncher.data.WheelData;

public class AutoBackupJobService extends JobService {


    /**
     * Cancels job id 1004, which has to match the id used when this job was scheduled.
     */
    public static void cancelBackupJob(Context context) {
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js != null) {
            js.cancel(1004);
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if (WheelData.getInstance(this).autoBackup && !WheelData.getInstance(this).backupUri.equals("")) {
            Uri uri = Uri.parse(WheelData.getInstance(this).backupUri);
            new BackupTask(this, uri).execute();
        } else {
            cancelBackupJob(this);
        }
        // Returning false tells the scheduler this job holds no more work; BackupTask carries on
        // by itself after this returns.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
