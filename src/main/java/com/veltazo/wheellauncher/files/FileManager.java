/*
 * Drives the wheel's file browser. showRoot checks the storage permission, rebuilds the list of
 * sources and starts an asynchronous listing; clicks and up-navigation start further listings
 * through loadFolder. Each listing returns through onListLoaded, which puts the items into one
 * shared FileAdapter on the wheel list and rebuilds the breadcrumb labels from the folder's parent
 * chain. The loading flag blocks navigateUpLevels while a listing is pending. Each path ends by
 * turning wheelWindow.clickEnabled back on so the wheel accepts the next tap, and a null
 * currentFolder means the root source list is showing.
 */
package com.veltazo.wheellauncher.files;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.veltazo.wheellauncher.WheelWindow;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncherfull.R;

import common.util.tools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileManager {

    /**
     * Breadcrumb labels for the folder on screen, rebuilt by updatePathLabels and showRoot;
     * static, so all FileManager instances share the same list.
     */
    public static List<String> pathLabels = new ArrayList<>();

    private WheelWindow wheelWindow;
    /**
     * Folder whose listing is on screen; null while the root source list is shown, and assigned
     * only in updatePathLabels.
     */
    private FileItem currentFolder;
    private FileAdapter adapter = null;
    /**
     * True from loadFolder until onListLoaded runs; navigateUpLevels ignores calls while it is
     * set.
     */
    private boolean loading = false;

    public FileManager(WheelWindow wheelWindow) {
        this.wheelWindow = wheelWindow;
    }

    public void release() {

    }

    /**
     * currentFolder and the labels change only when a listing arrives. A null list keeps the
     * current view but still clears loading and re-enables clicks.
     */
    private void onListLoaded(FileItem folder, List<FileItem> items) {
        if (items != null) {
            updateAdapter(items);
            updatePathLabels(folder);
        } else {
            wheelWindow.clickEnabled = true;
        }
        loading = false;
    }

    /**
     * Walks the given number of parents up from currentFolder and loads that folder; if the chain
     * ends first, target becomes null and the root list loads. For example, 2 levels from folder c
     * in a/b/c loads a, and 0 or a negative count reloads the current folder.
     */
    public void navigateUpLevels(int levels) {
        FileItem current = currentFolder;
        if (current == null || loading) return;

        FileItem target = current;
        for (int i = 0; i < levels && target != null; i++) {
            target = target.parent;
        }
        loadFolder(target, -1);
    }

    /**
     * Unlike navigateUpLevels this does not check loading; with the root list showing it closes
     * the file manager, and from a top-level folder whose parent is null it loads the root list.
     */
    public void navigateUp() {
        if (currentFolder == null) {
            wheelWindow.closeFileManager();
        } else {
            loadFolder(currentFolder.parent, -1);
        }
    }

    /**
     * An out-of-range position or a null item re-enables clicks at once. A folder load
     * re-enables them in updateAdapter when its listing arrives.
     */
    public void onFileClick(int position) {

        DebugLog.log("FileManager","onFileClick 1", adapter, adapter != null ? adapter.getCount() : 0, position);
        if (adapter == null || adapter.getCount() <= position) {
            wheelWindow.clickEnabled = true;
            return;
        }
        FileItem item = adapter.getItem(position);
        DebugLog.log("FileManager","onFileClick 2", item);

        if (item != null) {
            DebugLog.log("FileManager","onFileClick 3", item.category);
            // categories below 30 are browsed, the rest are opened as files
            if (item.category < 30) {
                loadFolder(item, item.category);
            } else {
                openFile(item);
            }
        } else {
            wheelWindow.clickEnabled = true;
        }
    }

    /**
     * Any exception while building the uri or launching is shown as a toast. Clicks are re-enabled
     * on every path because opening a file starts no listing that would re-enable them later.
     */
    private void openFile(FileItem item) {
        try {
            Uri uri = item.uri;
            // Rows known only by path are shared through the app's file provider.
            if (uri == null && item.filePath != null && !item.filePath.isEmpty()) {
                uri = WheelLauncherFileProvider.getUriForFile(wheelWindow.context, wheelWindow.context.getPackageName() + ".fileprovider", new File(item.filePath));
            }
            if (uri != null) {
                Intent i = item.createOpenIntent(wheelWindow.context, uri);
                wheelWindow.grantAndLaunch(i, uri);
            }
        } catch (Exception e) {
            DebugLog.log("FileManager", "openFile2", e.getMessage());
            Toast.makeText(wheelWindow.context, e.getMessage(), Toast.LENGTH_LONG).show();
            wheelWindow.clickEnabled = true;
        }
        wheelWindow.clickEnabled = true;
    }

    /**
     * Starts an asynchronous listing, with a null folder meaning the root sources. The lambda
     * captures folder, so onListLoaded receives the folder this call asked for even if another
     * load was started afterwards.
     */
    private void loadFolder(FileItem folder, int filterCategory) {
        loading = true;
        FileListTask task = new FileListTask(wheelWindow.context, folder, false);
        task.setCallback(items -> onListLoaded(folder, items));
        task.execute();
    }

    /**
     * Creates the adapter on first use and reuses it afterwards. If the wheel list currently holds
     * a different adapter, this one is attached; otherwise it is refreshed in place. Both branches
     * refresh the wheel and re-enable clicks.
     */
    private void updateAdapter(List<FileItem> fileItems) {

        if (adapter == null) {
            adapter = new FileAdapter(wheelWindow.context, R.layout.item_wheel_file, fileItems);
        }

        if (wheelWindow.getWheelList().getAdapter() != adapter) {
            adapter.setItems(fileItems);
            wheelWindow.getWheelList().setAdapter(adapter);
            wheelWindow.refreshList();
        } else {
            adapter.setItems(fileItems);
            adapter.notifyDataSetChanged();
            wheelWindow.refreshList();
        }
        wheelWindow.clickEnabled = true;
    }

    /**
     * Records folder as current and rebuilds pathLabels by walking up the parent chain, ending
     * with the file manager's root label R. The current folder's name is upper-cased and carries
     * no separator. With the wheel stuck right, labels are prepended with " > ", so folder b under
     * a gives [R > , a > , B]. Otherwise they are appended with " < ", giving [B,  < a,  < R].
     */
    private void updatePathLabels(FileItem folder) {
        currentFolder = folder;

        if (currentFolder == null) {
            pathLabels.clear();
            pathLabels.add(wheelWindow.context.getString(R.string.item_file_manager).toUpperCase());
        } else {
            FileItem levelPtr = folder;
            pathLabels.clear();
            do {
                if (WheelData.getInstance(wheelWindow.context).stickSide == WheelData.getInstance(wheelWindow.context).STICK_RIGHT) {
                    String text = levelPtr.displayName + (levelPtr == folder ? "" : " > ");
                    if (levelPtr == folder) {
                        text = text.toUpperCase();
                    }
                    pathLabels.add(0, text);
                } else {
                    String text = (levelPtr == folder ? "" : " < ") + levelPtr.displayName;
                    if (levelPtr == folder) {
                        text = text.toUpperCase();
                    }
                    pathLabels.add(text);
                }
                levelPtr = levelPtr.parent;
            } while (levelPtr != null);
            if (WheelData.getInstance(wheelWindow.context).stickSide == WheelData.getInstance(wheelWindow.context).STICK_RIGHT) {
                pathLabels.add(0, wheelWindow.context.getString(R.string.item_file_manager) + " > ");
            } else {
                pathLabels.add(" < " + wheelWindow.context.getString(R.string.item_file_manager));
            }

        }
        wheelWindow.showFileText();
    }

    /**
     * Resets the wheel list, scales its radius to 0.75 and applies the window's wheel
     * configuration; the minimum angle of 25 is set last, after that call.
     */
    private void configureWheel() {
        wheelWindow.getWheelList().reset();
        wheelWindow.getWheelList().setRadiusScale(0.75f);
        wheelWindow.configureWheel();
        wheelWindow.getWheelList().setMinimumAngle(25);
    }

    /**
     * On API 23 to 32 this needs WRITE_EXTERNAL_STORAGE, from API 33 READ_MEDIA_IMAGES (storage
     * write access is never granted there). Without it, the method requests the
     * permission, re-enables clicks and returns without showing anything.
     */
    public void showRoot() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!(wheelWindow.context.checkSelfPermission(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                wheelWindow.clickEnabled = true;
                wheelWindow.requestPermission("STORAGE");
                return;
            }
        }


        // Clears any leftover loading flag and shows only the upper-cased root label until the
        // root listing arrives.
        loading = false;
        pathLabels.clear();
        pathLabels.add(wheelWindow.context.getString(R.string.item_file_manager).toUpperCase());

        // Source entries are rebuilt before loadFolder(null) starts the root listing.
        FileSourceRegistry reg = FileSourceRegistry.getInstance();
        reg.loadRootEntries(wheelWindow.context);

        loadFolder(null, -1);
        // The label text and the wheel layout are applied at once, while the listing is still
        // running.
        wheelWindow.showFileText();
        configureWheel();
    }

}
