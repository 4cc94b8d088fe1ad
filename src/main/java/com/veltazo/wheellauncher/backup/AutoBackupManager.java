/*
 * Starts a background archive of launcher data when automatic backup is on, a backup folder string
 * is stored and the last attempt is old enough. The single instance reads those settings from
 * WheelData and hands the folder URI to a BackupTask. It then records the attempt time when the
 * task reports back.
 */
package com.veltazo.wheellauncher.backup;

import android.content.Context;
import android.net.Uri;

import com.veltazo.wheellauncher.data.WheelData;

public class AutoBackupManager {
    private static AutoBackupManager sInstance;
    private final Context appContext;

    private AutoBackupManager(Context context) {
        appContext = context;
    }

    /**
     * Not synchronized, and the context from the first call is kept; context arguments on later
     * calls are ignored.
     */
    public static AutoBackupManager getInstance(Context context){
        if(sInstance == null){
            sInstance = new AutoBackupManager(context);
        }
        return sInstance;
    }

    /**
     * Does nothing unless all three checks pass: the flag is set, the stored URI string is
     * non-empty, and now is later than the last attempt plus 18000000 ms (5 × 3600 × 1000).
     */
    public void backupIfDue() {
        // back up at most once every five hours
        if (WheelData.getInstance(appContext).autoBackup &&
                !WheelData.getInstance(appContext).backupUri.equals("") &&
                System.currentTimeMillis() > WheelData.getInstance(appContext).lastBackupTime + 18000000L) {

            Uri uri = Uri.parse(WheelData.getInstance(appContext).backupUri);
            BackupTask backupTask = new BackupTask(appContext, uri);
            // Both callbacks stamp lastBackupTime, so a failed attempt also waits out the full
            // interval before the next try.
            backupTask.setListener(new BackupListener() {
                    @Override
                    public void onBackupSuccess() {
                        WheelData.getInstance(appContext).lastBackupTime = System.currentTimeMillis();
                    }

                    @Override
                    public void onBackupError(String error) {
                        WheelData.getInstance(appContext).lastBackupTime = System.currentTimeMillis();
                    }
                });
            // AsyncTask requires execute on the main thread, and the listener is called back there
            // from onPostExecute.
            backupTask.execute();
        }
    }
}
