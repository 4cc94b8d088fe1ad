/*
 * String-only path helpers, plus quiet closing and recursive deletion. getExtension works on
 * getFileName's result, so dots in folder names are ignored. deleteContents and deleteRecursively
 * call each other to walk a tree depth first, emptying each folder before deleting it.
 */
package com.veltazo.wheellauncher.helpers;

import android.webkit.MimeTypeMap;

import java.io.Closeable;
import java.io.File;
import java.util.Locale;

/**
 * Path, MIME type and file tree helpers.
 */
public class FileUtils {

    /**
     * Text after the last dot of the last path segment, or "" when there is none: "/a/b.JPG" gives
     * "JPG", "/a.b/c" gives "".
     */
    public static String getExtension(String path) {
        if (path == null) {
            return "";
        }
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        // A trailing dot, as in "a.", gives ""; a leading dot, as in ".nomedia", gives "nomedia".
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    /**
     * Accepts an extension ("pdf") or a whole file name ("report.pdf"). Unknown types give the
     * wildcard type, so a viewer can still be chosen.
     */
    public static String getMimeType(String extOrName) {
        String ext = extOrName == null ? "" : extOrName;
        // Using the last dot means "archive.tar.gz" looks up only "gz".
        int dot = ext.lastIndexOf('.');
        if (dot >= 0) {
            ext = ext.substring(dot + 1);
        }
        // MimeTypeMap keys are lower case, so "PDF" is lowered first; Locale.US avoids locale case
        // rules such as the Turkish dotless i.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
        return type != null ? type : "*/*";
    }

    /**
     * Path up to the last separator: "/a/b/c.jpg" gives "/a/b", "/c.jpg" gives "/". Null when the
     * path has no separator.
     */
    public static String getParentPath(String path) {
        if (path == null) {
            return null;
        }
        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            return null;
        }
        // A file at the root has its slash at index 0, and without this case the result would be
        // an empty string.
        return slash == 0 ? "/" : path.substring(0, slash);
    }

    /**
     * Last path segment: "/a/b" gives "b".
     */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        // With no slash lastIndexOf gives -1 and the whole path is returned; a trailing slash
        // gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Closes a stream or cursor, ignoring null and any failure.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes everything inside the folder and keeps the folder itself.
     */
    public static void deleteContents(File dir) {
        // listFiles returns null for a plain file or on an I/O error, and both cases end here
        // without deleting anything.
        File[] children = dir != null ? dir.listFiles() : null;
        if (children == null) {
            return;
        }
        for (File child : children) {
            deleteRecursively(child);
        }
    }

    /**
     * Deletes the file, or the folder with everything inside it.
     */
    public static void deleteRecursively(File file) {
        if (file == null) {
            return;
        }
        if (file.isDirectory()) {
            deleteContents(file);
        }
        // The result of delete is ignored, so a child that cannot be removed stays silently, and a
        // folder still holding it is not removed either.
        file.delete();
    }
}
