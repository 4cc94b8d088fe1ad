/*
 * Runs a full restore on AsyncTask's background thread. loadPreferences keeps two settings,
 * extractZip writes the zip entries into app storage and applies backup and tray data as they
 * appear, restoreItems rebuilds the item store from the extracted JSON, and savePreferences puts
 * the two settings back. The failed flag set by extractZip is shared with restoreItems and
 * onPostExecute, which then skip reading the items and the finished callback. The saved icon pack
 * is applied again through IconPackManager, whose onIconsUpdated callback reports onIconsApplied.
 * On the main thread, onPostExecute broadcasts the restore action and calls onTaskFinished.
 */
package com.veltazo.wheellauncher.backup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import androidx.documentfile.provider.DocumentFile;

import com.veltazo.wheellauncher.AppPreferences;
import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncher.data.BackupData;
import com.veltazo.wheellauncher.data.TrayData;
import com.veltazo.wheellauncher.helpers.FileUtils;
import com.veltazo.wheellauncher.helpers.BitmapDecoder;
import com.veltazo.wheellauncher.icons.AppListAdapter;
import com.veltazo.wheellauncher.icons.IconPackListener;
import com.veltazo.wheellauncher.icons.IconPackManager;
import com.veltazo.wheellauncher.reporting.AnalyticsTracker;
import com.veltazo.wheellauncher.wrapper.IconPackHelper;
import com.veltazo.wheellauncher.wrapper.WrapperInfo;
import com.veltazo.wheellauncher.wrapper.WrapperStore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Restores a backup zip from sourceUri. It extracts known entries into app storage, rebuilds the
 * item store from items_table.json, reapplies the saved icon pack, and then reports to the
 * listener.
 */
public class RestoreTask extends AsyncTask<Void, Void, Void> {

    /**
     * Both autoBackup and backupUri hold what loadPreferences read before extraction. They live in
     * fields so that savePreferences, called later in doInBackground, can write them back.
     */
    private boolean autoBackup;

    /**
     * Held weakly so the task does not keep the context alive. doInBackground does nothing if the
     * context is already gone when it starts.
     */
    private WeakReference<Context> contextRef;

    private String backupUri;

    /**
     * The zip to restore. extractZip opens it through the content resolver, so a content URI from
     * a document picker works.
     */
    private final Uri sourceUri;

    /**
     * May be null; every call on it is null-checked. Set it before execute so that both
     * onIconsApplied and onTaskFinished reach it.
     */
    private TaskCallback listener;

    // Set when the zip cannot be read to its end: the items are then left as they are, and the
    // listener is not told the task finished.
    private boolean failed;

    public RestoreTask(Context context, Uri sourceUri) {
        contextRef = new WeakReference<>(context);
        this.sourceUri = sourceUri;
    }


    /**
     * Deletes all wrappers contained in a folder, including those of nested folders
     *
     * @param context context used to access the store
     * @param w       the folder whose contents are deleted
     */
    private static void deleteWrapper(Context context, WrapperInfo w) {
        // Deletes the direct children of w and recurses into child items of type 7. The item w
        // itself is left for the caller to delete. A null result from findFolderContents deletes
        // nothing.
        final List<WrapperInfo> children = WheelHelper.findFolderContents(context, w.getChildren(), w.getItemId());

        // All nested folders are emptied depth-first before deleteChildren removes every direct
        // child of w by its parent id in one call. Each level opens and closes its own store.
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                WrapperInfo item = children.get(i);
                if (item.getType() == 7) {
                    deleteWrapper(context, item);
                }
            }
            WrapperStore store = new WrapperStore(context);
            store.openWritableDatabase();
            store.deleteChildren(w.getItemId());
            store.close();
        }
    }

    /**
     * Inserts every item from items_table.json with a fresh id, then rewrites parent ids through
     * the old-to-new id mappings. It must run after extractZip, and it reads nothing when
     * extraction failed.
     */
    private void restoreItems(Context context) {

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Intent values in the JSON are read through IntentJsonAdapter instead of Gson's default
        // reflection.
        gsonBuilder.registerTypeAdapter(Intent.class, new IntentJsonAdapter());
        Gson gson = gsonBuilder.create();


        // The icons come from the zip's .blobs folder, which the catch-all branch of extractZip
        // writes under the files dir.
        final File iconDir = new File(context.getFilesDir(), ".blobs");
        iconDir.mkdirs();

        try {
            File file = new File(context.getFilesDir(), "items_table.json");

            // After a failed extraction the JSON is neither read nor deleted, but the icon folder
            // below is still cleared.
            if (!failed && file.exists()) {
                byte[] buffer;
                try (FileInputStream is = new FileInputStream(file)) {
                    int size = is.available();

                    buffer = new byte[size];

                    is.read(buffer);
                }


                String s = new String(buffer, "UTF-8");

                Type listType = new TypeToken<ArrayList<WrapperInfo>>() {
                }.getType();
                ArrayList<WrapperInfo> allItems = gson.fromJson(s, listType);

                // A null or empty list leaves the store untouched. The JSON file is still deleted
                // below.
                if (allItems != null && allItems.size() > 0) {
                    WrapperStore store = new WrapperStore(context);
                    store.openWritableDatabase();

                    // The store is emptied first, so the backup replaces every existing item
                    // rather than merging with them.
                    store.clearItems();
                    List<IdMapping> idMappings = new ArrayList<>();
                    for (WrapperInfo info : allItems) {
                        Bitmap icon = null;
                        String intent = null;
                        if (info.getIntent() != null) {
                            // The intent is stored as a URI string made with flags 0; an item
                            // without an intent stores null.
                            intent = info.getIntent().toUri(0);
                        }

                        //get the icon
                        if (info.getIconName().equals("final_icon") || info.getType() == 9) {
                            // Icon files are named by the item id from the backup, not the id the
                            // store assigns on insert.
                            File iconFile = new File(iconDir, info.getItemId() + ".png");
                            if (iconFile.exists()) {
                                // 48 dp in pixels; for example, a density of 3.0 gives 144.
                                int iconWidth = (int) (48 * context.getResources().getDisplayMetrics().density);
                                icon = BitmapDecoder.decodeSampledFile(iconFile, iconWidth, iconWidth);
                            }
                        }

                        // The parent id from the backup is written unchanged here. A parent may be
                        // inserted after its children, so its new id is not known yet and is
                        // remapped below.
                        long id = store.insertItem(info.getType(), info.getPosition(), intent, info.getIconName(), info.getParentID(), icon, info.getTitle(context));
                        // Each mapping pairs the id in the backup with the id just assigned. For
                        // example, an item saved as 5 and inserted as 12 gives (5, 12).
                        idMappings.add(new IdMapping(info.getItemId(), id));
                    }

                    // point each parent id from the backup to the id the parent got on insert
                    List<WrapperInfo> newAllItems = store.getAllItems();
                    for (WrapperInfo g : newAllItems) {
                        // A parent id of -2 is kept as is.
                        if (g.getParentID() != -2L) {
                            long id = g.getParentID();
                            // There is no break, so the last matching mapping wins. If nothing
                            // matches, the old parent id stays.
                            for (IdMapping mapping : idMappings) {
                                if (mapping.oldId == g.getParentID()) {
                                    id = mapping.newId;
                                }
                            }
                            // Called for every item with a parent other than -2, even when the id
                            // did not change.
                            store.setParentId(g.getItemId(), id);
                        }
                    }
                    store.close();
                }
                file.delete();
            }
            // The extracted icons are removed whether or not any items were restored.
            FileUtils.deleteContents(iconDir);
            iconDir.delete();
        } catch (IOException e) {
            AnalyticsTracker.getInstance(context).logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Deletes every top-level folder (parent -2, type 7) together with all its contents.
     * doInBackground calls it only under one package name.
     */
    private void removeFolders(Context context) {
        final List<WrapperInfo> wrappers = IconPackHelper.getItemsByParent(context, -2L);
        for (int i = 0; i < wrappers.size(); i++) {
            WrapperInfo w = wrappers.get(i);
            if (w.getType() == 7) {
                deleteWrapper(context, w);
                WrapperStore store = new WrapperStore(context);
                store.openWritableDatabase();
                store.deleteItem(w);
                store.close();

                // The item is removed from the list and i is stepped back, so the next element,
                // now at index i, is not skipped.
                wrappers.remove(w);
                i--;
            }
        }
    }

    private void savePreferences(Context context) {
        // Writes back the values read before the restore, so preferences restored from the zip
        // cannot replace them.
        AppPreferences.getInstance(context).putString("backupUri", backupUri, true);
        AppPreferences.getInstance(context).putBoolean("autoBackup", autoBackup, true);
    }

    /**
     * Returns "" and false when a key is unset; the values are kept only for savePreferences.
     */
    private void loadPreferences(Context context) {

        backupUri = AppPreferences.getInstance(context).getString("backupUri", "");
        autoBackup = AppPreferences.getInstance(context).getBoolean("autoBackup", false);
    }

    /**
     * Parses the cached backup.json into BackupData. The nested try blocks close the reader on
     * success and on failure, as try-with-resources would. Any error is logged, and the cache file
     * is left in place.
     */
    private void restoreBackup(Context context, File file) {

        try {
            FileReader fileReader = new FileReader(file);
            try {
                JsonReader reader = new JsonReader(fileReader);
                try {
                    Gson gson = new Gson();
                    // Only hue and bootStart are taken from the backup data. Any failure is logged
                    // and not rethrown, so extraction goes on with the next entry.
                    BackupData backupData = gson.fromJson(reader, BackupData.class);

                    // These two values go to the default SharedPreferences, not to AppPreferences
                    // like the tray data. apply() writes them asynchronously.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("hue", backupData.hue);
                    editor.putBoolean("bootStart", backupData.bootStart);
                    editor.apply();

                    reader.close();
                } catch (Throwable throwable) {
                    try {
                        // Closing the JsonReader also closes the FileReader under it.
                        reader.close();
                    } catch (Throwable throwable1) {
                        throwable.addSuppressed(throwable1);
                    }
                    throw throwable;
                }

            } catch (Exception e) {
                AnalyticsTracker.getInstance(context).logException(e);
                e.printStackTrace();
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance(context).logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Parses the cached tray.json and copies its fields into AppPreferences. Failures are logged
     * and not rethrown, just as in restoreBackup.
     */
    private void restoreTray(Context context, File file) {

        try {
            FileReader fileReader = new FileReader(file);
            try {
                JsonReader reader = new JsonReader(fileReader);
                try {
                    Gson gson = new Gson();
                    TrayData tempTrayData = new TrayData(context);
                    // The TrayData built on the line above is replaced by Gson's result. If
                    // themePackage is missing, the equals call throws, the error is logged below,
                    // and no tray field is stored.
                    tempTrayData = gson.fromJson(reader, TrayData.class);
                    // A theme set to either launcher package name is pointed at the running app's
                    // package.
                    if (tempTrayData.themePackage.equals("com.veltazo.wheellauncher") || tempTrayData.themePackage.equals("com.veltazo.wheellauncherfull")) {
                        tempTrayData.themePackage = context.getPackageName();
                    }

                    // Each declared float, boolean, int or String field of TrayData is stored
                    // under the field's own name, so renaming a field changes its preference key.
                    // Fields of other types are skipped.
                    Field[] fields = TrayData.class.getDeclaredFields();
                    for (Field f : fields) {
                        if (f.getType() == float.class) {
                            AppPreferences.getInstance(context).putFloat(f.getName(), (float) f.get(tempTrayData));
                        } else if (f.getType() == boolean.class) {
                            AppPreferences.getInstance(context).putBoolean(f.getName(), (boolean) f.get(tempTrayData));
                        } else if (f.getType() == int.class) {
                            AppPreferences.getInstance(context).putInt(f.getName(), (int) f.get(tempTrayData));
                        } else if (f.getType() == String.class) {
                            AppPreferences.getInstance(context).putString(f.getName(), (String) f.get(tempTrayData));
                        }
                    }
                    reader.close();
                } catch (Throwable throwable) {
                    try {
                        reader.close();
                    } catch (Throwable throwable1) {
                        throwable.addSuppressed(throwable1);
                    }
                    throw throwable;
                }

            } catch (Exception e) {
                AnalyticsTracker.getInstance(context).logException(e);
                e.printStackTrace();
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance(context).logException(e);
            e.printStackTrace();
        }
    }

    /**
     * A path that cannot be made canonical throws IOException. extractZip catches it, which ends
     * extraction and marks the restore failed.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        // The trailing separator stops a sibling such as ".../files2" from counting as inside
        // ".../files".
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        // Canonical paths resolve ".." and symlinks, so a name like "/../x" ends up outside and is
        // rejected.
        return file.getCanonicalPath().startsWith(base);
    }

    private void copyStream(File file, ZipInputStream zis) throws IOException {
        // The output file is closed by try-with-resources even if writing fails. The zip stream
        // stays open for the next entry.
        byte[] buffer = new byte[1024];
        int len;
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Reads only up to the end of the current zip entry. An existing file is overwritten.
            while ((len = zis.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Held for the whole run, so the context cannot be collected halfway through.
        final Context context = contextRef.get();
        if (context != null) {

            // Read before extraction so these values survive the restore; savePreferences writes
            // them back.
            loadPreferences(context);

            try {
                // Must run before restoreItems, which reads items_table.json and the .blobs icons
                // that extraction writes.
                extractZip(context);

                restoreItems(context);

                // Runs only after restoreItems has rebuilt the store, so the reload reads the
                // restored items.
                IconPackHelper.reloadItems(context);

            } catch (Exception e) {
                AnalyticsTracker.getInstance(context).logException(e);
                e.printStackTrace();
                // Rethrown as an Error, so saving preferences and reapplying icons are skipped
                // after a failure here.
                throw new Error(e);
            }

            savePreferences(context);

            // Only under this package name are top-level folders removed after the restore; under
            // any other package they are kept.
            if (context.getPackageName().equals("com.veltazo.wheellauncher")) {
                removeFolders(context);
            }

            // Takes the application context rather than the task's context.
            IconPackManager ipm = new IconPackManager(context.getApplicationContext());
            ipm.setListener(new IconPackListener() {

                // Only onIconsUpdated acts; the other three callbacks are deliberately empty.
                @Override
                public void onNoIconPacksFound() {

                }

                @Override
                public void onIconPacksLoaded(AppListAdapter iconList) {

                }

                @Override
                public void onIconPackChanging() {

                }

                @Override
                public void onIconsUpdated() {
                    // The callback clears itself so onIconsApplied is delivered only once per
                    // task.
                    ipm.setListener(null);
                    if (listener != null) {
                        listener.onIconsApplied();
                    }
                }
            });

            final String pack = AppPreferences.getInstance(context).getString("iconPackApplied", "");
            String iconPack = "";
            // A null pack name is passed on as "".
            if (pack != null) {
                iconPack = pack;
            }


            // The task learns of the result only through the onIconsUpdated callback set above,
            // which forwards onIconsApplied.
            ipm.onIconPackSelected(context, iconPack);

        }
        return null;
    }

    /**
     * Reads the zip entry by entry and routes each one by its exact name. Every failure sets
     * failed, which is later read by restoreItems and onPostExecute.
     */
    public void extractZip(Context context) {
        ZipInputStream zipstream = null;
        try {
            final DocumentFile documentFile = DocumentFile.fromSingleUri(context, sourceUri);
            // An unreadable or missing URI throws FileNotFoundException here, which lands in the
            // first catch.
            zipstream = new ZipInputStream(context.getContentResolver().openInputStream(documentFile.getUri()));

            ZipEntry entry;
            // getNextEntry returns null after the last entry, which ends the loop.
            while ((entry = zipstream.getNextEntry()) != null) {

                // Known entries go to fixed paths whatever their folder in the zip. items.db
                // directly overwrites the database file.
                if ("items.db".equals(entry.getName())) {
                    copyStream(context.getDatabasePath("items.db"), zipstream);
                } else if ("items_table.json".equals(entry.getName())) {
                    copyStream(new File(context.getFilesDir(), "items_table.json"), zipstream);
                } else if ("structure.json".equals(entry.getName())) {
                    copyStream(new File(context.getFilesDir(), "structure.json"), zipstream);
                } else if ("restricted_apps2.json".equals(entry.getName())) {
                    copyStream(new File(context.getFilesDir(), "restricted_apps2.json"), zipstream);
                } else if ("backupData.json".equals(entry.getName())) {
                    // Backup and tray data are extracted to the cache and applied at once, while
                    // the zip is still being read.
                    final File outputDir = context.getCacheDir();
                    // The same cache file name is used on every run, so an earlier copy is
                    // overwritten.
                    File file = new File(outputDir, "backup.json");
                    copyStream(file, zipstream);
                    restoreBackup(context, file);
                } else if ("trayData.json".equals(entry.getName())) {
                    final File outputDir = context.getCacheDir();
                    File file = new File(outputDir, "tray.json");
                    copyStream(file, zipstream);
                    restoreTray(context, file);
                } else {
                    // The name is resolved below the files dir, with or without a leading
                    // separator. A folder entry, or a name that leads outside it (isInsideDir), is
                    // skipped; a file's folders are made as it is written.
                    File file = new File(context.getFilesDir(), entry.getName());
                    if (!entry.isDirectory() && isInsideDir(context.getFilesDir(), file)) {
                        if (file.getParentFile() != null) {
                            file.getParentFile().mkdirs();
                        }
                        copyStream(file, zipstream);
                    }
                }
                // Any exception below is logged, ends extraction early and marks the restore
                // failed. Files already written are kept.
                zipstream.closeEntry();

            }
            // The explicit close covers the success path. The finally block closes the stream
            // again quietly when an exception skipped this line.
            zipstream.close();


        } catch (final FileNotFoundException e) {
            // FileNotFoundException is caught before IOException because it is a subclass. All
            // three handlers do the same work.
            failed = true;
            AnalyticsTracker.getInstance(context).logException(e);
            e.printStackTrace();
        } catch (final IOException e) {
            failed = true;
            AnalyticsTracker.getInstance(context).logException(e);
            e.printStackTrace();
        } catch (Exception e) {
            failed = true;
            AnalyticsTracker.getInstance(context).logException(e);
            e.printStackTrace();
        } finally {
            FileUtils.closeQuietly(zipstream);
        }
    }

    /**
     * Runs on the main thread after doInBackground returns. The broadcast goes out even after a
     * failed extraction, and it carries the running package name. Only onTaskFinished depends on
     * failed.
     */
    @Override
    protected void onPostExecute(Void result) {
        // The wheel service reloads the restored items and settings on this broadcast.
        if (contextRef.get() != null) {
            Intent restore = new Intent("settings.action.RESTORE");
            restore.putExtra("package", contextRef.get().getPackageName());
            contextRef.get().sendBroadcast(restore);
        }
        try {
            // A failing listener is only printed, so it cannot break the task's completion.
            if (listener != null && !failed) {
                listener.onTaskFinished();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    /**
     * Set it before execute, because doInBackground and onPostExecute read the field when they
     * run.
     */
    public void setListener(TaskCallback taskCallback) {
        listener = taskCallback;
    }

    /**
     * AsyncTask does not call onPostExecute for a cancelled task, so cancellation sends no
     * broadcast and no onTaskFinished.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

}
