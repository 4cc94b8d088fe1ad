/*
 * Process-wide holder for the file browser's root entries. loadRootEntries replaces the list with
 * one folder entry for each persisted document-tree grant, followed by three fixed media
 * collections. The public index and order fields are neither read nor written in this class.
 */
package com.veltazo.wheellauncher.files;

import android.content.Context;
import android.content.UriPermission;

import androidx.documentfile.provider.DocumentFile;

import com.veltazo.wheellauncher.helpers.UriPathResolver;
import com.veltazo.wheellauncherfull.R;

import common.util.tools.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class FileSourceRegistry {

    private static FileSourceRegistry instance;
    /**
     * Null until loadRootEntries first runs; each call assigns a new list, so a reference taken
     * earlier keeps the old entries.
     */
    public List<FileItem> entries;
    public int storageIndex = 0;
    public int documentIndex = 0;
    public int externalIndex = 0;
    public int mediaIndex = 0;
    public int documentOrder = 0;

    /**
     * Lazily creates the single instance on first call and returns that same instance to every
     * caller.
     */
    public static FileSourceRegistry getInstance() {
        if (instance == null) {
            instance = new FileSourceRegistry();
        }
        return instance;
    }

    /**
     * Adds one category-1 folder entry per persisted URI grant, skipping any grant whose folder
     * cannot be opened or no longer exists. The "primary:" path is labelled Primary. entries must already exist.
     */
    public void addPersistedUriEntries(Context context) {
        // Every persisted grant is tried, read-only or writable alike; the path comes from the
        // grant's uri and the name from the opened tree.
        List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission perm : permissions) {
            String path = UriPathResolver.getPath(perm.getUri());
            DocumentFile folder = DocumentFile.fromTreeUri(context, perm.getUri());
            if (folder != null && folder.exists()) {
                String name = folder.getName();
                if ("primary:".equals(path)) {
                    name = "Primary";
                }
                DebugLog.log("DirectorySelectionFragment", "checkPermission", perm.getUri(), path);
                FileItem item = new FileItem(1, name, null, path, perm.getUri());
                item.iconInfo.iconName = "ic_file_folder";
                entries.add(item);
            }
        }
    }

    /**
     * Order is fixed: persisted folders first, then the image, video and audio collections with
     * categories 2, 4 and 6. All are below 30, so FileManager.onFileClick browses them as folders
     * instead of opening them.
     */
    public void loadRootEntries(Context context) {
        entries = new ArrayList<>();
        addPersistedUriEntries(context);
        FileItem collImages = new FileItem(2, null, context.getString(R.string.collection_images), null);
        collImages.iconInfo.iconName = "ic_file_collection_image";
        entries.add(collImages);
        FileItem collVideos = new FileItem(4, null, context.getString(R.string.collection_video), null);
        collVideos.iconInfo.iconName = "ic_file_collection_video";
        entries.add(collVideos);
        FileItem collAudios = new FileItem(6, null, context.getString(R.string.collection_audio), null);
        collAudios.iconInfo.iconName = "ic_file_collection_audio";
        entries.add(collAudios);
    }

}
