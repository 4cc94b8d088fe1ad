/*
 * Describes one entry in a file list, either a path-based file or a document addressed by id and
 * Uri, linked to its parent entry. Static tables of extensions and MIME types feed resolveIcon,
 * which maps an extension to a tinted vector icon and a color. IconInfo records which thumbnail
 * source FileAdapter should try, and createOpenIntent builds a view intent for opening the entry
 * in another app.
 */
package com.veltazo.wheellauncher.files;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.veltazo.wheellauncher.helpers.ArrayUtils;
import com.veltazo.wheellauncher.helpers.FileUtils;
import com.veltazo.wheellauncherfull.R;

import common.util.tools.DebugLog;

public class FileItem {
    public String mimeType = "";
    public String filePath = "";
    public String displayName = "";
    public long lastModified = 0;
    public long size = 0;
    public String extension = "";
    /**
     * FileComparator sorts category 1 ahead of category 30, whatever the sort field.
     */
    public int category = 0;
    public String documentId = "";
    public Uri uri = null;
    /**
     * Each item gets its own IconInfo with the ic_file icon name and no thumbnail source, so
     * FileAdapter shows the default drawable until these fields are set.
     */
    public IconInfo iconInfo = new IconInfo();
    public FileItem parent = null;

    private final static String emulatedSource = System.getenv("EMULATED_STORAGE_SOURCE");
    private final static String emulatedTarget = System.getenv("EMULATED_STORAGE_TARGET");
    private final static String externalStorage = System.getenv("EXTERNAL_STORAGE");

    public final static String[] archiveExtensions = {
            "rar", "zip", "7z", "zipx", "gz"
    };

    public final static String[] codeExtensions = {
            "ASP", "ASPX", "CER", "CFM",
            "CSR", "CSS", "DCR", "HTM", "HTML",
            "JS", "JSP", "PHP", "XML",
            "RSS", "XHTML",
            "C", "CPP", "CS", "H", "JAVA", "LUA", "PL", "PY", "SH", "SWIFT",
            "JSON"
    };

    public final static String[] documentExtensions = {
            "txt", "pdf", "doc", "docx",
            "xls", "xlsx", "ppt", "pptx",
            "xml"
    };

    public final static String[] apkExtensions = {
            "apk"
    };

    public final static String[] archiveMimeTypes = {
            "application/mac-binhex40",
            "application/rar",
            "application/zip",
            "application/java-archive",
            "application/x-apple-diskimage",
            "application/x-debian-package",
            "application/x-gtar",
            "application/x-iso9660-image",
            "application/x-lha",
            "application/x-lzh",
            "application/x-lzx",
            "application/x-stuffit",
            "application/x-tar",
            "application/x-webarchive",
            "application/x-webarchive-xml",
            "application/x-gzip",
            "application/x-7z-compressed",
            "application/x-deb",
            "application/x-rar-compressed"
    };

    public final static String[] contactMimeTypes = {
            "text/x-vcard",
            "text/vcard"
    };

    public final static String[] calendarMimeTypes = {
            "text/calendar",
            "text/x-vcalendar"
    };

    public final static String[] fontMimeTypes = {
            "application/x-font",
            "application/font-woff",
            "application/x-font-woff",
            "application/x-font-ttf"
    };

    public final static String[] fontExtensions = {
            "ttf", "woff", "WOFF2", "otf", "TTC"
    };

    /**
     * Read by FileAdapter.loadThumbnail to choose a thumbnail source.
     */
    public static class IconInfo {
        public String iconName = "ic_file";
        public boolean hasFileThumb = false;
        public boolean hasAppIcon = false;
        public Uri thumbnailUri = null;
    }

    /**
     * Path-based constructor; documentId stays "" and uri stays null.
     */
    public FileItem(int category, String filePath, String displayName, FileItem parent) {
        this.filePath = filePath;
        this.displayName = displayName;
        this.category = category;
        this.parent = parent;
    }

    /**
     * filePath stays "" here, so FileComparator's fallback sort by filePath extension sees an empty
     * extension for these items. Neither constructor sets mimeType.
     */
    public FileItem(int category, String displayName, FileItem parent, String documentId, Uri uri) {
        this.displayName = displayName;
        this.category = category;
        this.parent = parent;
        this.documentId = documentId;
        this.uri = uri;
    }

    public static class IconResult {
        public Drawable drawable = null;
        /**
         * This gray is kept when no type or extension matches.
         */
        public int color = 0XFF919191;
    }

    /**
     * Gets the MIME type for the extension and lowercases it, then tests the branches in order and
     * stops at the first match. Because of this order, the image, video and audio prefix checks
     * win over the extension lists below: an extension in codeExtensions whose type starts with
     * image still gets the image icon. Any exception during the lookup or drawable creation is
     * printed, and the result comes back with a null drawable, so callers must handle a missing
     * drawable.
     */
    public static IconResult resolveIcon(Resources resources, String extension){
        String type = FileUtils.getMimeType(extension).toLowerCase();
        IconResult iconResult = new IconResult();
        try {
            int iconRes = 0;
            if (type.startsWith("image")) {
                iconRes = R.drawable.ic_file_image;
                iconResult.color = 0XFF81C784;
            } else if (type.startsWith("video")) {
                iconRes = R.drawable.ic_file_video;
                iconResult.color = 0XFFF06292;
            } else if (type.startsWith("audio")) {
                iconRes = R.drawable.ic_file_audio;
                iconResult.color = 0XFF64B5F6;
            } else if (type.startsWith("application/vnd.android.package-archive") ) {
                iconRes = R.drawable.ic_file_apk;
                iconResult.color = 0XFF81C784;
            } else if (extension.equals("PDF")) {
                iconRes = R.drawable.ic_file_pdf;
                iconResult.color = 0XFFE57373;
            } else if (ArrayUtils.contains(archiveExtensions, extension) || ArrayUtils.contains(archiveMimeTypes, type)) {
                iconRes = R.drawable.ic_file_zip;
                iconResult.color = 0XFFFFB74D;
            } else if (ArrayUtils.contains(calendarMimeTypes, type)) {
                iconRes = R.drawable.ic_file_calendar;
                iconResult.color = 0XFF9575CD;
            } else if (ArrayUtils.contains(codeExtensions, extension)) {
                iconRes = R.drawable.ic_file_code;
                iconResult.color = 0XFF7986CB;
            } else if (ArrayUtils.contains(contactMimeTypes, type)) {
                iconRes = R.drawable.ic_file_contact;
                iconResult.color = 0XFF9575CD;
            } else if (ArrayUtils.contains(fontExtensions, extension) || ArrayUtils.contains(fontMimeTypes, type)) {
                iconRes = R.drawable.ic_file_font;
                iconResult.color = 0XFFBA68C8;
            } else if (ArrayUtils.contains(documentExtensions, extension)) {
                iconRes = R.drawable.ic_file_document;
                iconResult.color = 0XFF4DB6AC;
            }
            DebugLog.log("FileInfo", "is font", type, extension);
            // VectorDrawableCompat loads the vector resource, and wrapping it with DrawableCompat
            // lets setTint recolor it with the chosen color.
            iconResult.drawable = DrawableCompat.wrap(VectorDrawableCompat.create(resources, iconRes, null));
            DrawableCompat.setTint(iconResult.drawable, iconResult.color);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iconResult;
    }

    /**
     * Uses the uri argument, not the item's uri field; when it is null, the intent carries no data
     * and no type. FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-Activity context, and
     * the grant flags give the receiving app read and write access to the uri.
     */
    public Intent createOpenIntent(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (uri != null)
            intent.setDataAndType(uri, mimeType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }
}
