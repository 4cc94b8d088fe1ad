/*
 * Writes a zip archive of launcher settings, the item table, custom icons and custom audio and
 * toggle files into a user-chosen document tree, as an AsyncTask. On the worker thread,
 * doInBackground loads icon packs and calls performBackup. performBackup gathers two JSON strings
 * and a list of file and folder paths, gets a fresh backup document from createBackupFile, and
 * streams everything into it with writeZip. The written and errorFolder fields carry the outcome
 * to onPostExecute, which notifies the listener, so setListener belongs before execute.
 */
package com.veltazo.wheellauncher.backup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import androidx.collection.LongSparseArray;
import androidx.documentfile.provider.DocumentFile;

import com.veltazo.wheellauncher.AppPreferences;
import com.veltazo.wheellauncher.data.BackupData;
import com.veltazo.wheellauncher.data.TrayData;
import com.veltazo.wheellauncher.helpers.FileUtils;
import com.veltazo.wheellauncher.icons.IconSaveTask;
import com.veltazo.wheellauncher.reporting.AnalyticsTracker;
import com.veltazo.wheellauncher.wrapper.IconPackHelper;
import com.veltazo.wheellauncher.wrapper.WrapperInfo;
import com.veltazo.wheellauncher.wrapper.WrapperStore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackupTask extends AsyncTask<Void, Void, Void> {

    /**
     * Weak reference, so the task alone does not keep the context reachable; helpers re-read it
     * with get() during the run.
     */
    private WeakReference<Context> contextRef;
    private final Uri backupUri;
    private BackupListener listener;

    // Set once the archive is written in full; onPostExecute reports success only then, and
    // otherwise the error, with the name of the folder that could not be written if it was found.
    private boolean written;
    private String errorFolder;

    public BackupTask(Context context, Uri backupUri) {
        this.contextRef = new WeakReference<>(context);
        this.backupUri = backupUri;
    }

    /**
     * Builds the list in a fixed order that writeZip relies on: entries 0 and 1 are JSON text, not
     * paths, and only from entry 2 on are there real file or folder paths. If the tree URI does
     * not resolve, it returns at once with written still false, so the listener gets
     * onBackupError(null).
     */
    private void performBackup(Context context) {
        DocumentFile backupRootFolder = DocumentFile.fromTreeUri(context, backupUri);
        if (backupRootFolder == null) {
            return;
        }

        List<String> backupFilePaths = new ArrayList<>();

        File structureFile = new File(context.getFilesDir(), "structure.json");
        File customCloseBehaviorFile = new File(context.getFilesDir(), "restricted_apps2.json");

        // The three folders are created even when unused, so they exist as directories when
        // listed; an empty folder adds no entries to the archive.
        File customIconsFolder = new File(context.getFilesDir(), ".blobs");
        customIconsFolder.mkdirs();

        File customAudioFolder = new File(context.getFilesDir(), ".audioCustom");
        customAudioFolder.mkdirs();

        File customToggleIconFolder = new File(context.getFilesDir(), ".togglesCustom");
        customToggleIconFolder.mkdirs();

        backupFilePaths.add(serializeBackupData(context));
        backupFilePaths.add(serializeTrayData(context));
        // writeItemsTable returns the File even when writing failed, so it is listed only if it
        // exists afterwards.
        File itemsTableFile = writeItemsTable(context);
        if (itemsTableFile.exists()) {
            backupFilePaths.add(itemsTableFile.getAbsolutePath());
        }

        if (structureFile.exists()) {
            backupFilePaths.add(structureFile.getAbsolutePath());
        }

        if (customCloseBehaviorFile.exists()) {
            backupFilePaths.add(customCloseBehaviorFile.getAbsolutePath());
        }

        backupFilePaths.add(customAudioFolder.getAbsolutePath());
        backupFilePaths.add(customToggleIconFolder.getAbsolutePath());

        // Icons are exported into .blobs before its path is zipped; the folder is emptied and
        // removed again at the end.
        exportIcons(customIconsFolder);
        backupFilePaths.add(customIconsFolder.getAbsolutePath());

        String[] backupFiles = backupFilePaths.toArray(new String[0]);
        DocumentFile zipFile = createBackupFile(context);
        // Null covers an unusable root, a failed createFile and any exception inside
        // createBackupFile; the run then ends with written false.
        if (zipFile == null || !zipFile.canWrite()) {
            return;
        }

        writeZip(context, backupFiles, zipFile);

        // This cleanup of the temporary exports runs only after a writable document was obtained;
        // the early returns above leave items_table.json and the .blobs contents in place.
        if (itemsTableFile.exists()) {
            itemsTableFile.delete();
        }

        FileUtils.deleteRecursively(customIconsFolder);
        customIconsFolder.delete();
    }

    /**
     * Returns a new, empty document for the archive in the backup tree, or null. With a listener
     * set, an unusable root is reported through errorFolder; without one, it is reported through
     * the preference flag.
     */
    private DocumentFile createBackupFile(Context context) {
        try {
            DocumentFile rootFolder = DocumentFile.fromTreeUri(context, backupUri);

            // If the root lookup itself yields null, the error carries no folder name.
            // Otherwise, with no listener, the failure is kept in the
            // "errorAutoBackupAccessFolder" preference, which line 179 clears again.
            if (rootFolder == null || !rootFolder.exists() || !rootFolder.canWrite()){
                if(rootFolder != null){
                    if(listener != null) {
                        errorFolder = rootFolder.getName();
                    } else {
                        AppPreferences.getInstance(context).putBooleanAsync("errorAutoBackupAccessFolder", true);
                    }
                }
                return null;
            }
            // Exactly the two package names checked below get the Full file name; every other
            // package gets the Lite name.
            String filename = "Wheel Launcher Lite Backup.bkp";
            if(context.getPackageName().equals("com.veltazo.wheellauncherfull")
            || context.getPackageName().equals("com.mobiroo.n.c2inc.wheellauncherfull")){
                filename = "Wheel Launcher Full Backup.bkp";
            }

            // remove old backup before trying to write new one
            DocumentFile oldBackup = rootFolder.findFile(filename);
            if(oldBackup != null && oldBackup.exists()){
                oldBackup.delete();
            }

            DocumentFile backupFile = rootFolder.createFile("inner/bkp", filename);
            // The access-error flag is cleared once the root passed its checks, whether or not
            // createFile returned a document.
            AppPreferences.getInstance(context).putBooleanAsync("errorAutoBackupAccessFolder", false);
            return backupFile;

        } catch (Exception e) {
            // Any exception is printed, sent to analytics (a failure of that report is swallowed
            // too) and turns into a null result.
            e.printStackTrace();
            try {
                AnalyticsTracker.getInstance(context).logException(e);
            } catch (Exception ex2){
                ex2.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Copies only hue and bootStart from the default SharedPreferences, falling back to 0 and true
     * when a key is absent; the JSON becomes backupData.json.
     */
    private String serializeBackupData(Context context) {
        BackupData backupData = new BackupData();

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        backupData.hue = sharedPreferences.getInt("hue", 0);
        backupData.bootStart = sharedPreferences.getBoolean("bootStart", true);

        Gson gson = new Gson();
        return gson.toJson(backupData);
    }

    /**
     * Each declared field name doubles as the AppPreferences key, and the value set by the
     * TrayData constructor serves as the default. For example, a float field x initialised to 1.5
     * stays 1.5 unless a preference x is stored. Fields of other types keep their constructor
     * value, and a field whose read or write throws is logged and skipped without stopping the
     * loop.
     */
    private String serializeTrayData(Context context) {
        TrayData trayData = new TrayData(context);

        Field[] fields = TrayData.class.getDeclaredFields();

        // replace each field's default with the stored preference value
        for (Field field : fields) {
            try {
                if (field.getType() == float.class) {
                    field.set(trayData, AppPreferences.getInstance(context)
                            .getFloat(field.getName(), (Float) field.get(trayData)));
                } else if (field.getType() == boolean.class) {
                    field.set(trayData, AppPreferences.getInstance(context)
                            .getBoolean(field.getName(), (Boolean) field.get(trayData)));
                } else if (field.getType() == int.class) {
                    field.set(trayData, AppPreferences.getInstance(context)
                            .getInt(field.getName(), (Integer) field.get(trayData)));
                } else if (field.getType() == String.class) {
                    field.set(trayData, AppPreferences.getInstance(context)
                            .getString(field.getName(), (String) field.get(trayData)));
                }
            } catch (Exception e) {
                AnalyticsTracker.getInstance(context).logException(e);
                e.printStackTrace();
            }
        }

        Gson gson = new Gson();
        return gson.toJson(trayData);
    }

    /**
     * Dumps all WrapperStore items to items_table.json in the files directory, using
     * IntentJsonAdapter for Intent values. The database is closed before serialising, and the File
     * is returned even if writing failed.
     */
    private File writeItemsTable(Context context) {
        File file = new File(context.getFilesDir(), "items_table.json");

        WrapperStore wrapperStore = new WrapperStore(contextRef.get());
        wrapperStore.openReadDatabase();

        List<WrapperInfo> list = wrapperStore.getAllItems();
        wrapperStore.close();

        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Intent.class, new IntentJsonAdapter());
        final Gson gson = builder.create();

        try (FileWriter writer = new FileWriter(file)) {
            gson.toJson(list, writer);
        } catch (IOException e) {
            AnalyticsTracker.getInstance(context).logException(e);
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Saves each non-null bitmap into the folder, named after its LongSparseArray key through
     * IconSaveTask.saveBitmap; null entries are skipped.
     */
    private void saveIcons(File customIconsFolder, LongSparseArray<Bitmap> icons) {
        Intent progress = new Intent();
        progress.setAction("veltazo.wheelLauncher.action.ICON_SAVE_PROGRESS");
        progress.putExtra("package", contextRef.get().getPackageName());
        for (int i = 0; i < icons.size(); i++) {

            Bitmap icon = icons.valueAt(i);
            long id = icons.keyAt(i);
            if (icon != null) {
                IconSaveTask.saveBitmap(customIconsFolder, icon, String.valueOf(id));
            }
        }
    }

    /**
     * Loads the stored custom icons and closes the database before saving them; with no icons the
     * folder stays empty.
     */
    private void exportIcons(File customIconsFolder) {
        WrapperStore wrapperStore = new WrapperStore(contextRef.get());
        wrapperStore.openReadDatabase();
        LongSparseArray<Bitmap> customIcons = wrapperStore.loadCustomIcons();
        wrapperStore.close();

        if (customIcons.size() > 0) {
            saveIcons(customIconsFolder, customIcons);
        }
    }

    /**
     * Adds each regular file below folderToZip, recursing into subfolders. Each entry name is the
     * file path with its first relativePathStart characters cut off. For a parent "/f" (length 2),
     * "/f/.blobs/7" becomes "/.blobs/7", leading slash included.
     */
    private void addFolderToZip(ZipOutputStream zipOut, File folderToZip, int relativePathStart) throws IOException {
        File filesToZip[] = folderToZip.listFiles();

        for(File file : filesToZip) {
            if(!file.isDirectory()) {  // if its a file add it to zip
                byte[] data = new byte[16384];

                String unmodifiedPath = file.getPath();
                String relativePath = unmodifiedPath.substring(relativePathStart);

                FileInputStream fpathToZip = new FileInputStream(unmodifiedPath);
                // Closing the buffered stream also closes fpathToZip.
                try (BufferedInputStream fileToZip = new BufferedInputStream(fpathToZip, 16384)) {

                    ZipEntry zipEntry = new ZipEntry(relativePath);
                    zipEntry.setTime(file.lastModified());
                    // putNextEntry closes the previous entry, so no closeEntry is needed between
                    // files.
                    zipOut.putNextEntry(zipEntry);

                    int count;
                    while((count = fileToZip.read(data, 0, 16384)) != -1) {
                        zipOut.write(data, 0, count);
                    }
                }

            } else {
                addFolderToZip(zipOut, file, relativePathStart);
            }
        }
    }

    /**
     * If loading icon packs or the backup throws, the exception is reported and rethrown as Error,
     * so neither onPostExecute nor the listener runs. A null context skips the work and ends in
     * onBackupError(null).
     */
    @Override
    protected Void doInBackground(Void... voids) {
        // Held for the whole run, so the context cannot be collected halfway through.
        final Context context = contextRef.get();
        try {
            if (context != null) {
                IconPackHelper.loadIconPacks(context);

                performBackup(context);
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance(context).logException(e);
            throw new Error(e);
        }

        return null;
    }

    /**
     * This runs whenever doInBackground returns normally, even after the early returns in
     * performBackup that write nothing. The listener then gets onBackupError instead of
     * onBackupSuccess.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        try {
            // Runs on the main thread. errorFolder is null unless createBackupFile found an
            // unusable root while a listener was set. Exceptions from the listener are printed and
            // swallowed.
            if (listener != null && written) {
                listener.onBackupSuccess();
            } else if (listener != null) {
                listener.onBackupError(errorFolder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPostExecute(aVoid);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * createBackupFile reads this on the worker thread, so setting it after execute may change
     * where an access failure is reported.
     */
    public void setListener(BackupListener listener) {
        this.listener = listener;
    }

    /**
     * Expects the array in performBackup's order. files[0] and files[1] are written as text into
     * backupData.json and trayData.json, each in its own try so that one failure does not stop the
     * rest; the later elements are paths.
     */
    public void writeZip(Context context, String[] files, DocumentFile backupFile) {
        // On a failure the document is closed too, but the zip is not finished.
        try (OutputStream stream = context.getContentResolver().openOutputStream(backupFile.getUri())) {
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(stream));

            byte[] data = new byte[16384];
            File file;
            int count;

            try {
                ZipEntry zipEntry = new ZipEntry("backupData.json");
                out.putNextEntry(zipEntry);
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                byte[] backupData = files[0].getBytes();
                out.write(backupData);
                out.closeEntry();
            } catch (Exception e) {
                e.printStackTrace();
                AnalyticsTracker.getInstance(context).logException(e);
            }

            try {
                ZipEntry zipEntry = new ZipEntry("trayData.json");
                out.putNextEntry(zipEntry);
                byte[] trayData = files[1].getBytes();
                out.write(trayData);
                out.closeEntry();
            } catch (Exception e) {
                e.printStackTrace();
                AnalyticsTracker.getInstance(context).logException(e);
            }

            for (int i = 2; i < files.length; i++) {
                file = new File(files[i]);
                if (!file.isDirectory()) {
                    FileInputStream stream2 = new FileInputStream(files[i]);
                    try (BufferedInputStream entry = new BufferedInputStream(stream2, 16384)) {

                        // Plain files go to the archive root under their last path segment; for
                        // example, ".../files/structure.json" becomes "structure.json".
                        ZipEntry zipEntry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));

                        out.putNextEntry(zipEntry);
                        while ((count = entry.read(data, 0, 16384)) != -1) {
                            out.write(data, 0, count);
                        }
                    }
                } else {
                    // Cutting off the parent path length keeps the folder's own name as the entry
                    // prefix, as in "/.audioCustom/…".
                    addFolderToZip(out, file, file.getParent().length());
                }
            }

            // Closing the zip stream finishes the archive; written is set only after that
            // succeeds, so any earlier exception leaves it false.
            out.close();
            written = true;
        } catch (Exception e) {
            AnalyticsTracker.getInstance(context).logException(e);
            e.printStackTrace();
        }
    }

}
