/*
 * Checks the rules that backup and restore rest on, reusing BackupRestoreTest's helpers and
 * FolderDocumentsProvider's folder. It covers when AutoBackupManager finds a backup due, how the
 * auto-backup switch schedules AutoBackupJobService, and how that job records a missing folder. It
 * also checks that restore maps every parent id to the new ids it hands out. setUp matches
 * BackupRestoreTest's and points backup at the file a backup would create.
 */
package com.veltazo.wheellauncher.backup;

import static com.veltazo.wheellauncher.backup.BackupRestoreTest.BACKUP_NAME;
import static com.veltazo.wheellauncher.backup.BackupRestoreTest.appIntent;
import static com.veltazo.wheellauncher.backup.BackupRestoreTest.idle;
import static com.veltazo.wheellauncher.backup.BackupRestoreTest.store;
import static com.veltazo.wheellauncher.backup.BackupRestoreTest.tree;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.view.View;

import com.veltazo.wheellauncher.AppPreferences;
import com.veltazo.wheellauncher.Fresh;
import com.veltazo.wheellauncher.activity.BackupActivity;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.helpers.FileUtils;
import com.veltazo.wheellauncher.job.AutoBackupJobService;
import com.veltazo.wheellauncher.wrapper.WrapperInfo;
import com.veltazo.wheellauncher.wrapper.WrapperStore;
import com.veltazo.wheellauncherfull.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/** The rules backup and restore rest on: when a backup is due, the job, and the remap of parent ids. */
@RunWith(RobolectricTestRunner.class)
public class BackupRulesTest {

    private Application app;
    private File folder;
    private File backup;

    @Before
    public void setUp() {
        Fresh.reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        folder = FolderDocumentsProvider.install();
        // The file whose existence shows whether a backup ran.
        backup = new File(folder, BACKUP_NAME);
    }

    @Test
    public void autoBackupRunsOnlyWhenOnWithAFolderAndFiveHoursOld() {
        // Written before WheelData.getInstance; the later cases change WheelData's fields
        // directly, and the test relies on backupIfDue reading those fields.
        AppPreferences.getInstance(app).putBoolean("autoBackup", true);
        AppPreferences.getInstance(app).putString("backupUri", FolderDocumentsProvider.treeUri().toString());
        WheelData data = WheelData.getInstance(app);
        AutoBackupManager manager = AutoBackupManager.getInstance(app);
        long start = System.currentTimeMillis();

        // 18000000 ms is five hours; one second past that makes the backup due.
        data.lastBackupTime = start - 18000000L - 1000L;
        manager.backupIfDue();
        idle();
        assertTrue(backup.exists());
        // A successful run moves lastBackupTime itself, to no earlier than start.
        assertTrue(data.lastBackupTime >= start);

        backup.delete();
        // One minute short of five hours: not due.
        data.lastBackupTime = System.currentTimeMillis() - 18000000L + 60000L;
        manager.backupIfDue();
        // Old enough, but auto backup is off.
        data.lastBackupTime = 0L;
        data.autoBackup = false;
        manager.backupIfDue();
        data.autoBackup = true;
        // On and old enough, but no folder.
        data.backupUri = "";
        manager.backupIfDue();
        // One idle after all three calls; a file after it would mean one of them backed up.
        idle();
        assertFalse(backup.exists());
    }

    @Test
    public void autoBackupSwitchSchedulesTheJobThatBacksUpOrRecordsTheFolderError() {
        BackupActivity screen = Robolectric.buildActivity(BackupActivity.class).setup().get();
        screen.findViewById(R.id.button_choose_folder).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Answering the picker sets backupUri before the switch is turned on.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(FolderDocumentsProvider.treeUri()));
        screen.findViewById(R.id.switch_auto_backup).performClick();
        assertTrue(AppPreferences.getInstance(app).getBoolean("autoBackup", false));

        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // 1004 is the id the scheduled job is looked up by; its interval matches the five hours
        // backupIfDue uses.
        JobInfo job = scheduler.getPendingJob(1004);
        assertEquals(AutoBackupJobService.class.getName(), job.getService().getClassName());
        assertEquals(18000000L, job.getIntervalMillis());

        AutoBackupJobService service = Robolectric.buildService(AutoBackupJobService.class).create().get();
        // The job is started directly with null parameters.
        service.onStartJob(null);
        idle();
        assertTrue(backup.exists());
        // Default true in the lookup, so a pass shows the flag was actually written false.
        assertFalse(AppPreferences.getInstance(app).getBoolean("errorAutoBackupAccessFolder", true));

        // The folder was removed: the job records it, and the backup screen tells it.
        FileUtils.deleteRecursively(folder);
        service.onStartJob(null);
        idle();
        // Default false here, so a pass shows the job wrote true.
        assertTrue(AppPreferences.getInstance(app).getBoolean("errorAutoBackupAccessFolder", false));
        screen = Robolectric.buildActivity(BackupActivity.class).setup().get();
        // A newly built screen reads the recorded flag and shows the error.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.backup_error).getVisibility());

        // Turning the switch off cancels the pending job.
        screen.findViewById(R.id.switch_auto_backup).performClick();
        assertNull(scheduler.getPendingJob(1004));
    }

    @Test
    public void restoreGivesEveryItemItsNewParent() {
        WrapperStore store = store(app);
        // The app was put on the wheel before the folder it was later moved into.
        long mail = store.insertItem(6, 0, appIntent(app, "com.example.mail"), "mail", -2L, null, "");
        long outer = store.insertItem(7, 1, null, "ic_folder_bg", -2L, null, "");
        long inner = store.insertItem(7, 1, null, "ic_folder_bg", outer, null, "");
        store.insertItem(6, 0, appIntent(app, "com.example.chat"), "chat", inner, null, "");
        // Now mail was stored before the folder that is its parent, and restore has to give it
        // that folder's new id all the same.
        store.setParentAndPosition(mail, outer, 0);
        store.insertItem(6, 0, appIntent(app, "com.example.maps"), "maps", -2L, null, "");
        String before = tree(app, -2L);
        // maps sits at position 0 and the outer folder at 1; inside it, mail is at 0 and the inner
        // folder, holding chat, at 1.
        assertEquals("6:maps:com.example.maps 7:ic_folder_bg:[6:mail:com.example.mail 7:ic_folder_bg:[6:chat:com.example.chat ] ] ", before);
        Set<Long> oldIds = new HashSet<>();
        // Records every old id so the check below can tell none was reused.
        for (WrapperInfo w : store.getAllItems()) oldIds.add(w.getItemId());

        new BackupTask(app, FolderDocumentsProvider.treeUri()).execute();
        idle();
        store.clearItems();
        new RestoreTask(app, FolderDocumentsProvider.documentUri(BACKUP_NAME)).execute();
        idle();

        assertEquals(before, tree(app, -2L));
        // Every restored item has a fresh id. With the tree text unchanged, every parent must have
        // been mapped to the new ids.
        for (WrapperInfo w : store.getAllItems()) assertFalse(oldIds.contains(w.getItemId()));
    }
}
