/*
 * Single-method callback through which a finished file listing is handed back to its requester.
 */
package com.veltazo.wheellauncher.files;

import java.util.List;

/**
 * Receives a FileListTask listing on the main thread; items is null when the load stopped early.
 */
public interface FileListCallback {
    void onFilesLoaded(List<FileItem> items);
}
