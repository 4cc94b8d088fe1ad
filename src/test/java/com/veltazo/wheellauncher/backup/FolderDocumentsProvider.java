/*
 * Plays the document tree provider in tests. install registers it with Robolectric under
 * AUTHORITY, while treeUri and documentUri build the URIs the pickers are answered with. Every
 * request turns a document id into a real file below Download through file. query serves single
 * documents and folder listings, call creates or deletes files, and openFile hands out a
 * descriptor on the file, so the code under test reads and writes real bytes that tests can check.
 */
package com.veltazo.wheellauncher.backup;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * What the system's storage provider does for a folder the user picks with ACTION_OPEN_DOCUMENT_TREE,
 * which Robolectric does not ship: serves the real folder Download/backups of the emulated external
 * storage as the document tree "backups" (document ids are paths below Download, "backups/name").
 * It speaks the documents protocol (DocumentsContract URIs, columns and the create/delete calls)
 * as a plain ContentProvider, because Robolectric's ContentResolver queries a provider through the
 * old query form that DocumentsProvider refuses.
 */
public class FolderDocumentsProvider extends com.veltazo.wheellauncher.ReadOnlyProvider {

    static final String AUTHORITY = "test.documents";
    /**
     * Both the root document id of the tree and the folder's name under Download.
     */
    static final String TREE = "backups";

    /** Registers the provider under its authority and returns the (empty) folder. */
    static File install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
        File folder = file(TREE);
        folder.mkdirs();
        return folder;
    }

    /** What ACTION_OPEN_DOCUMENT_TREE returns for the folder. */
    static Uri treeUri() {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, TREE);
    }

    /** What ACTION_OPEN_DOCUMENT returns for a file in the folder. */
    static Uri documentUri(String name) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, TREE + "/" + name);
    }

    /**
     * Document ids are relative paths: "backups/x.bkp" maps to Download/backups/x.bkp.
     */
    static File file(String documentId) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), documentId);
    }

    /**
     * Used when the caller asks for no projection.
     */
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

    /**
     * Values are added by column name, which MatrixCursor skips for columns the projection left
     * out. Directories get the directory MIME type and the create flag, which lets callers treat
     * the root as a folder they can create the backup in.
     */
    private static void addRow(MatrixCursor cursor, String id) {
        File f = file(id);
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, id)
                .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                        | (f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0))
                .add(Document.COLUMN_SIZE, f.length())
                .add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
    }

    /** Documents ("…/document/id") and the children of a folder ("…/document/id/children"). */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The same id parse serves a document uri and its "children" form.
        String id = DocumentsContract.getDocumentId(uri);
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        if ("children".equals(uri.getLastPathSegment())) {
            // list returns null once the folder is deleted, which leaves an empty cursor instead
            // of failing.
            String[] names = file(id).list();
            if (names != null) for (String name : names) addRow(cursor, id + "/" + name);
        } else if (file(id).exists()) {
            addRow(cursor, id);
        }
        return cursor;
    }

    /** DocumentsContract.createDocument and deleteDocument come here ("android:createDocument"). */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The uri of the parent (create) or of the document itself (delete) arrives in the extras
        // under "uri".
        Uri uri = extras.getParcelable("uri");
        String id = DocumentsContract.getDocumentId(uri);
        Bundle out = new Bundle();
        if ("android:createDocument".equals(method)) {
            // Child id is the parent id, a slash and the display name, e.g. "backups/Wheel
            // Launcher Full Backup.bkp".
            String child = id + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
            try {
                // A file that already exists makes createNewFile return false, and this returns
                // null, as does an I/O error.
                if (!file(child).createNewFile()) return null;
            } catch (IOException e) {
                return null;
            }
            // Built with the tree uri, so it matches the uri the storage-full test registers its
            // failing stream for.
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, child));
        } else if ("android:deleteDocument".equals(method)) {
            // The delete result is not checked; an empty bundle comes back either way.
            file(id).delete();
        }
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opening a missing file for reading throws FileNotFoundException.
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

}
