/*
 * Loads a list of FileItem entries for one parent node on a worker thread and passes it to a
 * callback on the UI thread. doInBackground picks the source by the parent's category: the
 * FileSourceRegistry entries when there is no parent, the children of a document tree, or
 * MediaStore rows for images, video, audio, documents or APK files. MediaStore rows are listed
 * flat for one folder or collapsed into one entry per folder by groupIntoFolders. The loaders
 * write the shared items field, which onPostExecute hands to the listener. APK documents found in
 * a tree are collected in apkFiles and given real paths by a second query afterwards.
 */
package com.veltazo.wheellauncher.files;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.veltazo.wheellauncher.helpers.FileUtils;

import common.util.tools.DebugLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The result travels through the items field, not through the Void return value.
 */
public class FileListTask extends AsyncTask<Void, Void, Void> {
    /**
     * Held weakly so a pending task does not keep the Context alive; the loading and grouping
     * methods read it and return early once it has been cleared.
     */
    private final WeakReference<Context> contextRef;

    /**
     * Columns for image and video queries before Android Q; from Q on, RELATIVE_PATH_PROJECTION is
     * used, since the RELATIVE_PATH column only exists from that API level.
     */
    private final String[] PROJECTION = new String[]{
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.DISPLAY_NAME
    };

    /**
     * Audio columns before Q; ALBUM_ID is read for each row to build the album art thumbnail URI.
     */
    private final String[] AUDIO_PROJECTION = new String[]{
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.Audio.Media.ALBUM_ID
    };

    /**
     * Image and video columns from Q on; the relative path is only read for logging.
     */
    private final String[] RELATIVE_PATH_PROJECTION = new String[]{
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.RELATIVE_PATH
    };

    private final String[] RELATIVE_AUDIO_PROJECTION = new String[]{
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.RELATIVE_PATH,
            MediaStore.Audio.Media.ALBUM_ID
    };

    /**
     * Its category selects the source in doInBackground, its filePath narrows MediaStore queries
     * to one folder, and it becomes the parent of each created item; null lists the registry
     * entries.
     */
    private final FileItem parent;
    private boolean recursive;
    /**
     * Document-tree items with the APK MIME type, collected by setPreviewUri and completed by
     * loadApkPaths.
     */
    private List<FileItem> apkFiles;
    /**
     * Stays null when no branch assigns it, for example an unknown category or a document tree
     * whose provider returns no cursor.
     */
    private List<FileItem> items;
    private FileListCallback listener;

    public FileListTask(Context context, FileItem parent, boolean recursive) {
        this(context, parent, recursive, 0);
    }

    public FileListTask(Context context, FileItem parent, boolean recursive, int sort) {
        this.contextRef = new WeakReference<>(context);
        this.parent = parent;
        this.recursive = recursive;
        // Starts empty so setPreviewUri can add to it and loadDocumentTree can test its size
        // without a null check.
        this.apkFiles = new ArrayList<>();
        DebugLog.log("FileListTask", "FileListTask", this.recursive);
    }

    /**
     * Appends the album id to the album art base URI; album id 42 gives a URI ending in
     * "/albumart/42".
     */
    private Uri getAlbumArtUri(Context context, long albumId) {
        Uri sArtworkUri = Uri
                .parse("content://media/external/audio/albumart");
        return ContentUris.withAppendedId(sArtworkUri, albumId);
    }

    /**
     * Queries the external audio table for rows with this display name and returns album art for
     * the first match's album id. Returns null when nothing matches or no cursor comes back. The
     * cursor is closed on both paths. Tracks that share a name resolve to whichever row the
     * provider returns first.
     */
    private Uri getAudioAlbumImageUri(Context context, String displayName) {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] statusImageProjection = {MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ALBUM_ID};
        DebugLog.log("FileListTask", "getAudioAlbumImageUriFromLabel", displayName);

        Cursor cursor = context.getContentResolver().query(uri,
                statusImageProjection, MediaStore.Audio.Media.DISPLAY_NAME + "=? ",
                new String[]{displayName}, null);

        if (cursor != null && cursor.moveToFirst()) {
            int column_index = (cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
            long albumId = cursor.getLong(column_index);
            DebugLog.log("FileListTask", "getAudioAlbumImageUriFromLabel", albumId);
            Uri sArtworkUri = Uri
                    .parse("content://media/external/audio/albumart");

            cursor.close();
            return ContentUris.withAppendedId(sArtworkUri, albumId);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
    }

    /**
     * A null mimeType gives false, because the constant is the receiver of equals.
     */
    private static boolean isDirectoryMime(String mimeType) {
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
    }

    /**
     * Appends one FileItem per row with a non-null name and path to the given list and returns
     * that same list, sorted. Returns null when the context is gone or no cursor comes back, so
     * callers that ignore the return value still see what was appended.
     */
    private List<FileItem> loadMediaStoreItems(List<FileItem> items, Uri uri) {
        DebugLog.log("FileListTask", "loadAlbum", items.size());
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        DebugLog.log("FileListTask", "loadAlbum", Build.VERSION.SDK_INT);
        String[] PROJECTIONS = PROJECTION;
        // The projection has to contain every column read below: audio rows need ALBUM_ID, and
        // RELATIVE_PATH is read on Q and later.
        if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                PROJECTIONS = RELATIVE_AUDIO_PROJECTION;
            } else {
                PROJECTIONS = AUDIO_PROJECTION;
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                PROJECTIONS = RELATIVE_PATH_PROJECTION;
            }
        }
        String selection0 = null;
        String selection = null;
        String[] selectionArgs0 = null;
        String[] selectionArgs = null;
        // Keeps only direct children of the folder. For "/sdcard/DCIM", the first pattern matches
        // both "/sdcard/DCIM/a.jpg" and "/sdcard/DCIM/Camera/b.jpg", and the second drops the
        // latter because another slash follows the folder.
        if (parent.filePath != null) {
            selection0 = MediaStore.Files.FileColumns.DATA + " like ? AND " +
                    MediaStore.Files.FileColumns.DATA + " not like ? ";
            selectionArgs0 = new String[]{"%" + parent.filePath + "/%", "%" + parent.filePath + "/%/%"};
        }

        // The folder conditions come first so their two arguments precede the hidden-path argument
        // that concatArrays appends, in placeholder order.
        if (selection0!=null) {
            selection = "(" + selection0 + ") AND " +
                    MediaStore.Files.FileColumns.DATA + " not like ? ";
        } else {
            selection = MediaStore.Files.FileColumns.DATA + " not like ? ";
        }
        // Drops any path with a segment that starts with a dot, such as "/sdcard/.thumbs/x.jpg".
        // Without a folder path, selectionArgs0 is null and concatArrays returns only this array.
        String[] selectionArgs1 = new String[]{"%" + File.separator + ".%"};
        selectionArgs = concatArrays(selectionArgs0, selectionArgs1);

        // Empty files are dropped; this condition has no placeholder, so the arguments stay as
        // built.
        selection = "(" + selection + ") AND " +
                MediaStore.Files.FileColumns.SIZE + " >0 ";
        DebugLog.log("FileListTask", "loadAlbum",parent.filePath, PROJECTIONS,selection, selectionArgs[0]);
        Cursor cursor = context.getContentResolver().query(
                uri,
                PROJECTIONS,
                selection, // where
                selectionArgs, // where args
                null); // sort order
        if (cursor == null) {
            return null;
        }
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME));
                    String data = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    DebugLog.log("FileListTask", "DATA", displayName, data);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        String relativePath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.RELATIVE_PATH));
                        DebugLog.log("FileListTask", "RELATIVE_PATH", relativePath);
                    }
                    if (displayName != null && data != null) {
                        FileItem item = new FileItem(31, data, displayName, parent);
                        item.size = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE));
                        item.lastModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED));
                        // The extension is kept in lower case: "Photo.JPG" gives "jpg".
                        // A name with no dot returns the whole name lowercased, so for "notes" it
                        // equals displayName and is cleared below.
                        item.extension = item.displayName.substring(item.displayName.lastIndexOf(".") + 1).toLowerCase();
                        item.mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
                        // The row id is appended to the table URI to form the item's content URI;
                        // id 17 in the image table gives the image URI ending in "/17".
                        int mediaIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
                        // This runs before the clearing below, so for a name with no dot the whole
                        // lowercased name is passed as the extension.
                        if (item.mimeType == null) {
                            item.mimeType = FileUtils.getMimeType(item.extension);
                        }
                        if (item.extension.equals(item.displayName)) {
                            item.extension = "";
                        }
                        // Only extensions of one to five characters set hasAppIcon: "jpg" does,
                        // while "backup" from "x.backup" does not.
                        if (!item.extension.equals("")
                                && item.extension.length() < 6) {
                            item.iconInfo.hasAppIcon = true;
                        }
                        // Audio items take album art as thumbnail; images and video use their own
                        // content URI. Rows from any other table get no content URI.
                        if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
                            int column_index = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                            long albumId = cursor.getLong(column_index);
                            item.iconInfo.thumbnailUri = getAlbumArtUri(context, albumId);
                            item.iconInfo.iconName = "ic_file";
                            Uri imageUri = Uri.withAppendedPath( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                    cursor.getString(mediaIdColumn));
                            item.uri = imageUri;

                        } else if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                            Uri imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    cursor.getString(mediaIdColumn));
                            item.uri = imageUri;
                            item.iconInfo.thumbnailUri = imageUri;
                            item.iconInfo.iconName = "ic_file";
                        } else if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
                            Uri videoUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    cursor.getString(mediaIdColumn));
                            item.uri = videoUri;
                            item.iconInfo.thumbnailUri = videoUri;
                            item.iconInfo.iconName = "ic_file";
                        }
                        items.add(item);
                    }

                } while (cursor.moveToNext());
            }
        }
        cursor.close();

        // Without a folder path the items are ordered by folder, so groupIntoFolders sees each
        // folder's items together. Otherwise the registry's current external and media settings
        // decide the order.
        if (parent.filePath == null) {
            // If getParentPath returns null, String.valueOf turns it into "null", so the
            // comparison does not throw.
            Collections.sort(items, (l, r) -> String.valueOf(FileUtils.getParentPath(l.filePath)).compareTo(String.valueOf(FileUtils.getParentPath(r.filePath))));
        } else {
            Collections.sort(items, new FileComparator(
                    FileSourceRegistry.getInstance().externalIndex,
                    FileSourceRegistry.getInstance().mediaIndex));
        }
        DebugLog.log("FileListTask", "loadAlbum 2", items.size());
        return items;
    }

    /**
     * Same flow as loadMediaStoreItems, against the general Files table, selecting rows by MIME
     * type or, for xml and apk, by path suffix. The placeholders run in the order MIME types,
     * folder patterns, hidden-path pattern, and the argument arrays are joined in that order.
     */
    private List<FileItem> loadFileItems(List<FileItem> items, String[] extensions) {
        DebugLog.log("FileListTask", "loadAlbum start");
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }

        Uri uri = MediaStore.Files.getContentUri("external");
        String[] PROJECTIONS = new String[]{
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.DISPLAY_NAME
        };
        // Selection and arguments have to stay paired: each "mime_type=?" gets exactly one entry
        // from getMimeTypesFromExtensions.
        String selection0 = FileQueryHelper.buildMimeSelection(extensions);
        String[] selectionArgs0 = FileQueryHelper.getMimeTypesFromExtensions(extensions);
        String selection = null;
        String[] selectionArgs = null;
        // For {"pdf"} and folder "/sdcard/Docs", the arguments become the pdf MIME type,
        // "%/sdcard/Docs/%", "%/sdcard/Docs/%/%" and then "%/.%".
        if (parent.filePath != null) {
            selection = "(" + selection0 + ") AND " +
                    MediaStore.Files.FileColumns.DATA + " like ? AND " +
                    MediaStore.Files.FileColumns.DATA + " not like ? ";
            String[] selectionArgs1 = new String[]{"%" + parent.filePath + "/%", "%" + parent.filePath + "/%/%"};

            selectionArgs = concatArrays(selectionArgs0, selectionArgs1);
        } else {
            selection = selection0;
            selectionArgs = selectionArgs0;
        }

        selection = "(" + selection + ") AND " +
                MediaStore.Files.FileColumns.DATA + " not like ? ";
        selectionArgs = concatArrays(selectionArgs, new String[]{"%" + File.separator + ".%"});

        selection = "(" + selection + ") AND " +
                MediaStore.Files.FileColumns.SIZE + " >0 ";
        DebugLog.log("FileListTask", "selection", selection);
        for (String arg:selectionArgs){
            DebugLog.log("FileListTask", "selectionArgs", arg);
        }

        Cursor cursor = context.getContentResolver().query(
                uri,
                PROJECTIONS,
                selection, // where
                selectionArgs, // where args
                null); // sort order
        if (cursor == null) {
            return null;
        }
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME));
                    String data = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    if (displayName != null && data != null) {
                        FileItem item = new FileItem(31, data, displayName, parent);
                        item.size = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE));
                        item.mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
                        item.extension = item.displayName.substring(item.displayName.lastIndexOf(".") + 1).toLowerCase();
                        DebugLog.log("FileListTask", "label", item.displayName);
                        if (item.mimeType == null) {
                                item.mimeType = FileUtils.getMimeType(item.extension);
                        }

                        item.lastModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED));
                        item.iconInfo.iconName = "ic_file";
                        // "apk" also passes the length test below, so APK files get both
                        // hasFileThumb and hasAppIcon.
                        if (item.extension.equals("apk")) {
                            item.iconInfo.hasFileThumb = true;
                        } else if (item.extension.equals(item.displayName)) {
                            item.extension = "";
                        }

                        if (!item.extension.equals("")
                                && item.extension.length() < 6) {
                            item.iconInfo.hasAppIcon = true;
                        }
                        items.add(item);
                    }

                } while (cursor.moveToNext());
            }
        }
        cursor.close();

        if (parent.filePath == null) {
            Collections.sort(items, (l, r) -> String.valueOf(FileUtils.getParentPath(l.filePath)).compareTo(String.valueOf(FileUtils.getParentPath(r.filePath))));
        } else {
            Collections.sort(items, new FileComparator(
                    FileSourceRegistry.getInstance().externalIndex,
                    FileSourceRegistry.getInstance().mediaIndex));
        }
        DebugLog.log("FileListTask", "loadAlbum end");

        return items;
    }

    /**
     * Document-tree APKs carry only a document URI. This queries the Files table for rows whose
     * display name equals any collected name, and copies the row's path into each collected item
     * with the same name and size. The selection has one placeholder per item, and
     * loadDocumentTree calls this only when apkFiles is non-empty.
     */
    private void loadApkPaths() {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }

        Uri uri = MediaStore.Files.getContentUri("external");
        String[] PROJECTIONS = {MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.SIZE};

        String selection0 = FileQueryHelper.buildDisplayNameSelection(apkFiles);
        String[] selectionArgs0 = FileQueryHelper.getDisplayNameSelectionArgs(apkFiles);

        Cursor cursor = context.getContentResolver().query(
                uri,
                PROJECTIONS,
                selection0, // where
                selectionArgs0, // where args
                null); // sort order
        if (cursor == null) {
            return;
        }
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME));
                    String data = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE));
                    if (displayName != null && data != null) {
                        DebugLog.log("FileListTask", "loadPathsForApkFiles",displayName,data,size);
                        for (FileItem item : apkFiles) {
                            // Requiring the same byte size keeps a same-named APK of a different
                            // size from matching; when several rows match, the last one read wins.
                            if (item.displayName.equals(displayName) && item.size == size) {
                                item.filePath = data;
                                item.iconInfo.hasFileThumb = true;
                            }
                        }
                    }

                } while (cursor.moveToNext());
            }
        }
        cursor.close();
    }


    /**
     * Builds a new list holding the registry's current entries, so the listener's list is separate
     * from the registry's list while the FileItem objects are shared.
     */
    private void loadFromSettings() {
        this.items = new ArrayList<>();
        this.items.addAll(FileSourceRegistry.getInstance().entries);
        return;
    }

    /**
     * Collapses runs of consecutive items that share a parent path into one folder entry each,
     * with the given category, and stores them in the items field. The input must be grouped by
     * folder for each folder to appear once; non-adjacent items of the same folder give several
     * entries. Null input leaves items unchanged.
     */
    private void groupIntoFolders(List<FileItem> items, int category) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        if (items == null) {
            return;
        }
        this.items = new ArrayList<>();
        List<List<FileItem>> folderList = new ArrayList<>();
        String lastFolder = "";
        for (FileItem item:items) {
            String parentPath = null;
            // Items whose parent path throws or is null are left out of every bucket.
            try {
                parentPath = FileUtils.getParentPath(item.filePath);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (parentPath != null) {
                if (lastFolder.equals(parentPath)) {
                    folderList.get(folderList.size()-1).add(item);
                } else {
                    List<FileItem> bucket = new ArrayList<>();
                    bucket.add(item);
                    folderList.add(bucket);
                    lastFolder = parentPath;
                }
            }
        }
        DebugLog.log("FileListTask", "------------------------------------------------");

        // Each bucket is sorted before its first item is read, so the folder's path and thumbnail
        // come from the first item in comparator order. For example, "/sdcard/DCIM/Camera/a.jpg"
        // and "/sdcard/DCIM/Camera/b.jpg" give one entry for "/sdcard/DCIM/Camera".
        for (List<FileItem> bucket: folderList) {
            Collections.sort(bucket, new FileComparator(
                    FileSourceRegistry.getInstance().externalIndex,
                    FileSourceRegistry.getInstance().mediaIndex));

            for (FileItem item:bucket) {
                DebugLog.log("FileListTask", "setAlbumFolders", item.displayName, item.filePath);
            }
            DebugLog.log("FileListTask", "------------------------------------------------");
            String folderPath = FileUtils.getParentPath(bucket.get(0).filePath);
            FileItem folderItem = new FileItem(category,
                    folderPath,
                    FileUtils.getFileName(folderPath),
                    parent);

            folderItem.iconInfo.iconName = "ic_file_folder";
            folderItem.iconInfo.thumbnailUri = bucket.get(0).iconInfo.thumbnailUri;
            this.items.add(folderItem);
        }
    }

    /**
     * MIME prefixes are compared in lower case. Images and video preview their own document URI,
     * audio uses album art found by display name, and APKs are queued for loadApkPaths; other
     * types are left as they are.
     */
    private void setPreviewUri(Context context, FileItem item) {
        if (item.mimeType.toLowerCase().startsWith("image")) {
            item.iconInfo.thumbnailUri = item.uri;
            DebugLog.log("FileListTask", "setImageUriFromDocument", item.iconInfo.thumbnailUri);

        } else if (item.mimeType.toLowerCase().startsWith("video")) {
            item.iconInfo.thumbnailUri = item.uri;

        } else if (item.mimeType.toLowerCase().startsWith("audio")) {
            item.iconInfo.thumbnailUri = getAudioAlbumImageUri(context, item.displayName);

        } else if(item.mimeType.toLowerCase().startsWith("application/vnd.android.package-archive")) {
            apkFiles.add(item);
        }
    }

    /**
     * Lists the direct children of a document tree. Directories get category 1 and other documents
     * category 30. Without a cursor from the provider, items stays null.
     */
    private void loadDocumentTree(Uri uri) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        ContentResolver contentResolver = context.getContentResolver();

        final String[] DOCUMENT_COLUMN_PROJECTIONS = new String[]{
                DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE
        };
        // getDocumentId throws for a bare tree URI; the tree's root document id is then used, so
        // both tree and document URIs list their children.
        Uri childrenUri = null;
        try {
            String initial = DocumentsContract.getDocumentId(uri);
            childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, initial);
        } catch (Exception ex) {
            String initial = DocumentsContract.getTreeDocumentId(uri);
            childrenUri =
                    DocumentsContract.buildChildDocumentsUriUsingTree(
                            uri, initial);

        }
        DebugLog.log("DirectorySelectionFragment", "uri", uri);
        DebugLog.log("DirectorySelectionFragment", "childrenUri", childrenUri);

        Cursor cursor = contentResolver.query(
                childrenUri,
                DOCUMENT_COLUMN_PROJECTIONS, null, null, null);
        if (cursor == null) {
            return;
        }

        try {
            // The list is created only after a cursor exists, and the finally block closes the
            // cursor even if reading a row throws.
            this.items = new ArrayList<>();
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                String mimeType = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE));
                String docId = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID));
                Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(uri, docId);
                    // 1: directory inside the document tree, 30: document file
                    int category;
                    if (isDirectoryMime(mimeType)) {
                        category = 1;
                    } else {
                        category = 30;
                    }
                    FileItem item = new FileItem(category, name, parent, docId, documentUri);
                    item.mimeType = mimeType;
                    if (category == 1) {
                        item.iconInfo.iconName = "ic_file_folder";
                    } else {
                        item.iconInfo.iconName = "ic_file";
                    }
                    item.lastModified = cursor.getLong(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED));
                    item.size = cursor.getLong(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE));
                    if (category != 1) {
                        item.extension = item.displayName.substring(item.displayName.lastIndexOf(".") + 1).toLowerCase();
                        if (item.extension.equals(item.displayName)) {
                            item.extension = "";
                        }
                        if (!item.extension.equals("")
                                && item.extension.length() < 6) {
                            item.iconInfo.hasAppIcon = true;
                        }
                    }
                    DebugLog.log("FileListTask", "updateDirectoryEntries", documentUri, docId, name, item.size);

                    // Must follow the mimeType assignment, since setPreviewUri branches on it; it
                    // may add the item to apkFiles.
                    setPreviewUri(context, item);

                    this.items.add(item);
            }
        } finally {
            FileUtils.closeQuietly(cursor);
        }

        // Tree listings are ordered by the registry's document settings rather than the external
        // and media ones.
        Collections.sort(this.items, new FileComparator(
                FileSourceRegistry.getInstance().documentIndex,
                FileSourceRegistry.getInstance().documentOrder));
        // Runs after the whole listing, so a single query resolves every collected APK.
        if (apkFiles.size()>0)loadApkPaths();
    }
    /**
     * Joins two argument arrays, A first, to follow placeholder order; {"a"} and {"b","c"} give
     * {"a","b","c"}. If either array is null, the other is returned itself, not copied.
     */
    protected String[] concatArrays(String[] A, String[] B) {
        if (A == null) return B;
        if (B == null) return A;

        List<String> listA = new ArrayList<String>();
        Collections.addAll(listA, A);
        Collections.addAll(listA, B);
        String[] storage = new String[listA.size()];
        return listA.toArray(storage);
    }

    /**
     * In the folder branches, a local items shadows the field, and groupIntoFolders writes the
     * field. In the single-folder branches, the field is created first and filled in place, so the
     * loaders' return values go unused. Unhandled categories leave items null.
     */
    @Override
    protected Void doInBackground(Void... voids) {
        // even categories list folders, the following odd ones list the files inside a folder
        if (parent == null) {
            loadFromSettings();
        } else if (parent.category == 1){
            loadDocumentTree(parent.uri);
        } else if (parent.category == 2) {
            List<FileItem> items = new ArrayList<>();
            // Null when the context is gone or no cursor came back; groupIntoFolders then returns
            // without setting items.
            items = loadMediaStoreItems(items, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            groupIntoFolders(items, 3);
        } else if (parent.category == 3) {
            // Filled by reference, so a failed query leaves an empty list rather than null.
            items = new ArrayList<>();
            loadMediaStoreItems(items, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        } else if (parent.category == 4) {
            List<FileItem> items = new ArrayList<>();
            items = loadMediaStoreItems(items, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            groupIntoFolders(items, 5);
        } else if (parent.category == 5) {
            items = new ArrayList<>();
            loadMediaStoreItems(items, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        } else if (parent.category == 6) {
            List<FileItem> items = new ArrayList<>();
            items = loadMediaStoreItems(items, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            groupIntoFolders(items, 7);
        } else if (parent.category == 7) {
            items = new ArrayList<>();
            loadMediaStoreItems(items, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        } else if (parent.category == 8) {
            List<FileItem> items = new ArrayList<>();
            items = loadFileItems(items, FileItem.documentExtensions);
            groupIntoFolders(items, 9);
        } else if (parent.category == 9) {
            items = new ArrayList<>();
            loadFileItems(items, FileItem.documentExtensions);
        } else if (parent.category == 10) {
            List<FileItem> items = new ArrayList<>();
            items = loadFileItems(items, FileItem.apkExtensions);
            groupIntoFolders(items, 11);
        } else if (parent.category == 11) {
            items = new ArrayList<>();
            loadFileItems(items, FileItem.apkExtensions);
        }

        return null;
    }

    /**
     * Runs on the UI thread with whatever items holds, possibly null or empty; without a callback
     * the result is dropped.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        if (listener != null) {
            listener.onFilesLoaded(items);
        }
        super.onPostExecute(aVoid);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    /**
     * Must be set before the task finishes, since onPostExecute reads it only once.
     */
    public void setCallback(FileListCallback listener) {
        this.listener = listener;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
