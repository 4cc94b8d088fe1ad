/*
 * Lets the user pick a backup folder, back up at once, restore from a chosen file and switch
 * automatic backups on or off. The folder and restore pickers report back through
 * onActivityResult, which tells them apart by REQUEST_FOLDER and REQUEST_RESTORE. A chosen folder
 * is stored in the preferences and in WheelData. showFolder then refreshes the folder label, the
 * backup button and the error line. The auto backup switch writes its preference, copies it into
 * WheelData and schedules or cancels the periodic job. Backups and restores run as tasks whose
 * listeners report the outcome as toasts.
 */
package com.veltazo.wheellauncher.activity;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.documentfile.provider.DocumentFile;

import com.veltazo.wheellauncher.AppPreferences;
import com.veltazo.wheellauncher.backup.BackupListener;
import com.veltazo.wheellauncher.backup.BackupTask;
import com.veltazo.wheellauncher.backup.RestoreTask;
import com.veltazo.wheellauncher.backup.TaskCallback;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.job.AutoBackupJobService;
import com.veltazo.wheellauncherfull.R;

/**
 * Backup and restore, opened from the settings hub: the folder backups go to (a document tree,
 * kept in "backupUri"), a backup now, a restore from a chosen file and automatic backups
 * ("autoBackup": AppService backs up on screen-off when one is due; AutoBackupJobService runs as
 * job 1004 every five hours).
 */
public class BackupActivity extends AppCompatActivity {

    /**
     * Request codes that onActivityResult uses to tell the folder pick from the restore pick.
     */
    static final int REQUEST_FOLDER = 1;
    static final int REQUEST_RESTORE = 2;

    /**
     * The auto backup interval, the same as AutoBackupManager's.
     */
    private static final long BACKUP_INTERVAL = 18000000L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        setTitle(R.string.settings_backup);

        // The tree picker's result comes back as REQUEST_FOLDER, where the grant is made
        // persistent before the Uri is stored.
        findViewById(R.id.button_choose_folder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_FOLDER);
            }
        });
        // The button is enabled only while a folder is stored, because showFolder runs at the end
        // of onCreate and after every folder pick. So backUp is never reached from here with an
        // empty backupUri.
        findViewById(R.id.button_backup_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backUp();
            }
        });
        findViewById(R.id.button_restore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                open.addCategory(Intent.CATEGORY_OPENABLE);
                // BackupTask writes the file with the MIME type "inner/bkp", which pickers do not
                // know, so any file can be chosen.
                open.setType("*/*");
                startActivityForResult(open, REQUEST_RESTORE);
            }
        });

        // The checked state is set before the listener is attached, so opening the screen does not
        // write the preference or reschedule the job.
        SwitchCompat auto = findViewById(R.id.switch_auto_backup);
        auto.setChecked(AppPreferences.getInstance(this).getBoolean("autoBackup", false));
        auto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The broadcast updates the service's process; AutoBackupJobService reads this one.
                AppPreferences.getInstance(BackupActivity.this).putBoolean("autoBackup", isChecked, true);
                WheelData.getInstance(BackupActivity.this).autoBackup = isChecked;
                JobScheduler js = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
                if (isChecked && js != null) {
                    // The period is 18000000 ms, which is 5 × 60 × 60 × 1000, or five hours.
                    // Scheduling again under the same id 1004 replaces the earlier job, so turning
                    // the switch on repeatedly leaves one job.
                    js.schedule(new JobInfo.Builder(1004, new ComponentName(BackupActivity.this, AutoBackupJobService.class))
                            .setPeriodic(BACKUP_INTERVAL).build());
                } else {
                    AutoBackupJobService.cancelBackupJob(BackupActivity.this);
                }
            }
        });
        showFolder();
    }

    /**
     * Returns the empty string when no folder has been chosen. showFolder and the backup button's
     * enabled state test for exactly that value.
     */
    private String backupUri() {
        return AppPreferences.getInstance(this).getString("backupUri", "");
    }

    /**
     * Shows the chosen folder, and the error a backup without listener (the job) recorded when it
     * could not write there.
     */
    private void showFolder() {
        // The label falls back in order: the not_set text when nothing is stored, then the raw Uri
        // string, then the tree's display name when DocumentFile can resolve it.
        String uri = backupUri();
        String name = getString(R.string.not_set);
        if (!uri.equals("")) {
            name = uri;
            // If fromTreeUri or getName throws, the label stays the raw Uri string and the rest of
            // the screen still updates.
            try {
                DocumentFile folder = DocumentFile.fromTreeUri(this, Uri.parse(uri));
                if (folder != null && folder.getName() != null) {
                    name = folder.getName();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ((TextView) findViewById(R.id.backup_folder)).setText(name);
        findViewById(R.id.button_backup_now).setEnabled(!uri.equals(""));
        findViewById(R.id.backup_error).setVisibility(
                AppPreferences.getInstance(this).getBoolean("errorAutoBackupAccessFolder", false) ? View.VISIBLE : View.GONE);
    }

    private void backUp() {
        // The stored Uri is non-empty here, because the only caller is the backup button and it is
        // disabled while no folder is set.
        BackupTask task = new BackupTask(this, Uri.parse(backupUri()));
        task.setListener(new BackupListener() {
            // BackupTask reports either success or the error, never both.
            boolean failed;

            @Override
            public void onBackupSuccess() {
                if (!failed) {
                    Toast.makeText(BackupActivity.this, R.string.backup_done, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onBackupError(String error) {
                failed = true;
                Toast.makeText(BackupActivity.this, R.string.errorAutoBackupAccessFolder, Toast.LENGTH_LONG).show();
            }
        });
        task.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or one that returns no Uri, changes nothing for either request.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        if (requestCode == REQUEST_FOLDER) {
            // The folder must stay writable after a restart, for the automatic backups.
            try {
                // If the grant cannot be persisted, the failure is only logged. The Uri is still
                // saved and shown.
                getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppPreferences.getInstance(this).putString("backupUri", uri.toString(), true);
            WheelData.getInstance(this).backupUri = uri.toString();
            // Clears the flag that a listener-less backup sets when it could not write, so the
            // error line hides for the new folder.
            AppPreferences.getInstance(this).putBoolean("errorAutoBackupAccessFolder", false);
            showFolder();
        } else if (requestCode == REQUEST_RESTORE) {
            // The chosen document is handed straight to RestoreTask. Of its callbacks, only
            // onTaskFinished does anything, and it shows the confirmation.
            RestoreTask task = new RestoreTask(this, uri);
            task.setListener(new TaskCallback() {
                @Override
                public void onIconsApplied() {
                }

                @Override
                public void onTaskFinished() {
                    Toast.makeText(BackupActivity.this, R.string.restore_done, Toast.LENGTH_SHORT).show();
                }
            });
            task.execute();
        }
    }
}
