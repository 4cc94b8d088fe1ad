/*
 * Drives backup and restore end to end under Robolectric. Wheel items go into a WrapperStore and
 * side files into the app's files folder, and the settings hub opens BackupActivity. That screen's
 * picker buttons are answered with URIs from FolderDocumentsProvider, so each backup lands as a
 * real file that tests can inspect, cut short or replace before restoring. The static helpers and
 * BACKUP_NAME are shared with BackupRulesTest. Every test needs setUp to run first. Because
 * AsyncTask work runs inline but delivers its results through the main looper, nothing shows until
 * idle has run.
 */
package com.veltazo.wheellauncher.backup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.TextView;

import com.veltazo.wheellauncher.AppPreferences;
import com.veltazo.wheellauncher.Fresh;
import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.activity.BackupActivity;
import com.veltazo.wheellauncher.activity.SettingsActivity;
import com.veltazo.wheellauncher.adapters.PackageJson;
import com.veltazo.wheellauncher.helpers.FileUtils;
import com.veltazo.wheellauncher.wrapper.WrapperInfo;
import com.veltazo.wheellauncher.wrapper.WrapperStore;
import com.veltazo.wheellauncherfull.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Backup to a chosen folder and restore from a chosen file, through the settings hub and the
 * backup screen. The folder is a document tree served by {@link FolderDocumentsProvider}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackupRestoreTest {

    /**
     * The name the backup task gives its file inside the chosen folder; tests find it there and
     * pass the same name back to restore.
     */
    static final String BACKUP_NAME = "Wheel Launcher Full Backup.bkp";

    private Application app;
    private File folder;

    @Before
    public void setUp() {
        Fresh.reset();
        // AsyncTasks run at once on the calling thread; their results are posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        // Registers the documents provider again and returns its folder, the real directory where
        // backups appear as files.
        folder = FolderDocumentsProvider.install();
    }

    /**
     * Makes the package resolve by registering pkg + ".Main" as a launcher activity with the
     * package manager shadow. It returns the launch intent as an intent URI string, the form
     * insertItem takes; for "com.example.mail" the component is
     * com.example.mail/com.example.mail.Main.
     */
    static String appIntent(Application app, String pkg) {
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, filter);
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(cn).toUri(0);
    }

    /**
     * Each call builds a new WrapperStore with a writable database. Items inserted through one
     * instance are seen through another, which tree relies on.
     */
    static WrapperStore store(Application app) {
        WrapperStore store = new WrapperStore(app);
        store.openWritableDatabase();
        return store;
    }

    /** The wheel's tree as text: "type:icon:component" per item, children in brackets, by position. */
    static String tree(Application app, long parent) {
        // Copied into a new list so sorting leaves the list getChildren returned untouched.
        List<WrapperInfo> items = new ArrayList<>(store(app).getChildren(parent, false));
        // Sorting by position makes the text follow wheel order rather than insertion order; maps,
        // inserted last at position 0, prints first in BackupRulesTest.
        items.sort(new WrapperInfo.WrapperPositionComparator());
        StringBuilder out = new StringBuilder();
        for (WrapperInfo w : items) {
            // Items without an intent, such as the folder items here, print an empty third field,
            // e.g. "7:ic_folder_bg:".
            out.append(w.getType()).append(':').append(w.getIconName()).append(':')
                    .append(w.getIntent() == null ? "" : w.getIntent().getComponent().getPackageName());
            // Only type 7 items have their children walked, recursively with their own id as the
            // parent, so nesting shows as nested brackets.
            if (w.getType() == 7) out.append('[').append(tree(app, w.getItemId())).append(']');
            out.append(' ');
        }
        return out.toString();
    }

    static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // UTF-8 here and in read, so a written text reads back unchanged.
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Runs everything posted to the main looper. With AsyncTasks running inline, this is where
     * their results reach listeners and toasts.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the hub and from it the backup screen, as the user does. */
    private BackupActivity openBackupScreen() {
        // Set up first, so the hub's views exist before the click.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.button_backup).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(BackupActivity.class.getName(), started.getComponent().getClassName());
        // Built with the very intent the hub started, so whatever the hub put in it reaches the
        // screen.
        return Robolectric.buildActivity(BackupActivity.class, started).setup().get();
    }

    /** Taps a button that opens the system picker, and answers it with the given uri. */
    private static Intent pick(Activity activity, int button, Uri answer) {
        activity.findViewById(button).performClick();
        // The click must have started an activity for a result; the recorded request is answered
        // with RESULT_OK and the uri as data, as the picker would answer.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(answer));
        // Idles so the work the result starts, such as saving the folder or running a restore, has
        // finished before the caller checks.
        idle();
        // Returned so tests can check which picker action was asked for.
        return request.intent;
    }

    @Test
    public void backUpToAFolderClearAndRestore() throws Exception {
        WrapperStore store = store(app);
        // Parent -2 is the level tree reads as the wheel's top. The second argument is the
        // position: mail 0, the folder 1, maps 2.
        long mail = store.insertItem(6, 0, appIntent(app, "com.example.mail"), "mail", -2L, null, "");
        Bitmap red = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // With a custom icon the item's icon name reads "final_icon" in the tree text, and the
        // bitmap itself has to come back from the backup.
        store.setCustomIcon(mail, red);
        long folderId = store.insertItem(7, 1, null, "ic_folder_bg", -2L, null, "");
        store.insertItem(6, 0, appIntent(app, "com.example.chat"), "chat", folderId, null, "");
        store.insertItem(6, 2, appIntent(app, "com.example.maps"), "maps", -2L, null, "");
        String before = tree(app, -2L);
        // The folder holds chat, and maps, at position 2, prints last.
        assertEquals("6:final_icon:com.example.mail 7:ic_folder_bg:[6:chat:com.example.chat ] 6:maps:com.example.maps ", before);
        // Restricted apps, the theme's structure and a custom toggle icon live in files.
        File restricted = new File(app.getFilesDir(), "restricted_apps2.json");
        PackageJson.writePackages(new FileOutputStream(restricted), Arrays.asList("com.example.maps"));
        File structure = new File(app.getFilesDir(), "structure.json");
        write(structure, "{\"wheelTextColor\":\"#ffffff\"}");
        File toggle = new File(app.getFilesDir(), ".togglesCustom/ic_wifi_on.png");
        toggle.getParentFile().mkdirs();
        write(toggle, "png bytes");

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Turns badges off through the UI, so the saved value differs from its default of true and
        // its restore can be seen.
        settings.findViewById(R.id.switch_show_badges).performClick();
        assertFalse(AppPreferences.getInstance(app).getBoolean("showBadges", true));

        BackupActivity screen = openBackupScreen();
        // The tree uri is stored as backupUri. The screen shows "backups", the display name the
        // provider's query gives the tree root.
        Intent asked = pick(screen, R.id.button_choose_folder, FolderDocumentsProvider.treeUri());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.getAction());
        assertEquals(FolderDocumentsProvider.treeUri().toString(), AppPreferences.getInstance(app).getString("backupUri", ""));
        assertEquals("backups", ((TextView) screen.findViewById(R.id.backup_folder)).getText().toString());

        // The backup runs inline; idling then delivers the result toast.
        screen.findViewById(R.id.button_backup_now).performClick();
        idle();
        assertTrue(new File(folder, BACKUP_NAME).length() > 0);
        assertEquals(app.getString(R.string.backup_done), ShadowToast.getTextOfLatestToast());

        // Wipes the items and files the backup holds and flips badges back on, so the restore has
        // to bring back each one.
        store.clearItems();
        FileUtils.deleteRecursively(restricted);
        FileUtils.deleteRecursively(structure);
        FileUtils.deleteRecursively(toggle);
        settings.findViewById(R.id.switch_show_badges).performClick();
        assertEquals("", tree(app, -2L));

        // Restore asks for a single document, not a tree.
        asked = pick(screen, R.id.button_restore, FolderDocumentsProvider.documentUri(BACKUP_NAME));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        assertEquals(before, tree(app, -2L));
        WrapperInfo restoredMail = store.getChildren(-2L, false).get(0);
        // Restored items get new ids, so the icon is looked up by the new id. Pixel 24,24 is the
        // middle of the 48x48 bitmap.
        assertNotEquals(mail, restoredMail.getItemId());
        assertEquals(Color.RED, store.getCustomIcon(restoredMail.getItemId()).getPixel(24, 24));
        assertFalse(AppPreferences.getInstance(app).getBoolean("showBadges", true));
        assertEquals(Arrays.asList("com.example.maps"), PackageJson.readPackages(new FileInputStream(restricted)));
        assertEquals("{\"wheelTextColor\":\"#ffffff\"}", read(structure));
        assertEquals("png bytes", read(toggle));
        Intent restore = null;
        // Keeps the last RESTORE broadcast. If none was sent, restore stays null and the next line
        // throws, failing the test.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) if ("settings.action.RESTORE".equals(sent.getAction())) restore = sent;
        assertEquals(app.getPackageName(), restore.getStringExtra("package"));
        // What AppService does on it: the wheel reloads every setting.
        WheelHelper.resetAndReload(app);
        assertFalse(WheelData.getInstance(app).showBadges);
        assertEquals(Arrays.asList("com.example.maps"), WheelData.getInstance(app).restrictedApps);
        assertEquals(app.getString(R.string.restore_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoringAFileThatIsNotABackupLeavesTheWheel() throws Exception {
        WrapperStore store = store(app);
        long folderId = store.insertItem(7, 0, null, "ic_folder_bg", -2L, null, "");
        store.insertItem(6, 0, appIntent(app, "com.example.chat"), "chat", folderId, null, "");
        String before = tree(app, -2L);
        // A plain text file, not a zip, placed in the backup folder.
        write(new File(folder, "notes.txt"), "shopping list: milk, bread, a new phone case");

        BackupActivity screen = openBackupScreen();
        pick(screen, R.id.button_restore, FolderDocumentsProvider.documentUri("notes.txt"));

        // The task cannot tell a foreign file: it finds no entry, changes nothing and reports done.
        assertEquals(before, tree(app, -2L));
        // The folder keeps its old id, so it was neither deleted nor inserted again.
        assertEquals(folderId, store.getChildren(-2L, false).get(0).getItemId());
        assertEquals(app.getString(R.string.restore_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBackupThatIsNotWrittenIsNotReportedAsSaved() throws Exception {
        // Sets the folder in the preferences directly instead of through the picker.
        AppPreferences.getInstance(app).putString("backupUri", FolderDocumentsProvider.treeUri().toString());
        BackupActivity screen = openBackupScreen();
        // The folder's storage is full: writing the backup file fails.
        Uri file = DocumentsContract.buildDocumentUriUsingTree(FolderDocumentsProvider.treeUri(), FolderDocumentsProvider.TREE + "/" + BACKUP_NAME);
        // The shadow resolver hands out this stream for that uri, so the first byte written
        // throws.
        shadowOf(app.getContentResolver()).registerOutputStream(file, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        });
        screen.findViewById(R.id.button_backup_now).performClick();
        idle();
        // The write failure shows the folder-access error text instead of backup_done.
        assertEquals(app.getString(R.string.errorAutoBackupAccessFolder), ShadowToast.getTextOfLatestToast());

        // The folder was removed: the error alone is reported.
        FileUtils.deleteRecursively(folder);
        List<String> heard = new ArrayList<>();
        // Driven directly with a listener, to see that only onBackupError fires and not success as
        // well.
        BackupTask task = new BackupTask(app, FolderDocumentsProvider.treeUri());
        task.setListener(new BackupListener() {
            @Override
            public void onBackupSuccess() {
                heard.add("saved");
            }

            @Override
            public void onBackupError(String error) {
                heard.add("error");
            }
        });
        task.execute();
        idle();
        assertEquals(Arrays.asList("error"), heard);
    }

    @Test
    public void restoreTakesAZipWhoseNamesHaveNoLeadingSlash() throws Exception {
        // The backup as an archiver writes it again: names without the leading slash, and folder entries.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, BACKUP_NAME)))) {
            // A directory entry comes before the file, and restore must still write the file below
            // it.
            zip.putNextEntry(new ZipEntry(".togglesCustom/"));
            zip.putNextEntry(new ZipEntry(".togglesCustom/ic_wifi_on.png"));
            zip.write("png bytes".getBytes(StandardCharsets.UTF_8));
        }
        // Runs without the screen; the file must land under getFilesDir at the entry's relative
        // path.
        new RestoreTask(app, FolderDocumentsProvider.documentUri(BACKUP_NAME)).execute();
        idle();
        assertEquals("png bytes", read(new File(app.getFilesDir(), ".togglesCustom/ic_wifi_on.png")));
    }

    @Test
    public void restoringACutOffBackupLeavesTheWheelAndDoesNotReportDone() throws Exception {
        WrapperStore store = store(app);
        long mail = store.insertItem(6, 0, appIntent(app, "com.example.mail"), "mail", -2L, null, "");
        // The custom icon adds a "/.blobs/" entry to the backup.
        store.setCustomIcon(mail, Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
        new BackupTask(app, FolderDocumentsProvider.treeUri()).execute();
        idle();
        // Added after the backup, so the expected tree includes an item the backup lacks.
        store.insertItem(6, 1, appIntent(app, "com.example.maps"), "maps", -2L, null, "");
        String before = tree(app, -2L);
        // The copy of the backup broke off inside the icon, the last entry.
        File backup = new File(folder, BACKUP_NAME);
        byte[] bytes = Files.readAllBytes(backup.toPath());
        // ISO-8859-1 turns each byte into one char, so the string index equals the byte offset
        // where the first "/.blobs/" name starts.
        int icon = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("/.blobs/");
        // Keeps only 20 bytes past that offset, leaving the icon entry and anything after it
        // incomplete.
        Files.write(backup.toPath(), Arrays.copyOf(bytes, icon + 20));

        BackupActivity screen = openBackupScreen();
        pick(screen, R.id.button_restore, FolderDocumentsProvider.documentUri(BACKUP_NAME));
        assertEquals(before, tree(app, -2L));
        // Checks only that restore_done was not shown, not which message replaced it.
        assertNotEquals(app.getString(R.string.restore_done), ShadowToast.getTextOfLatestToast());
    }
}
