/*
 * Builds WHERE clauses and matching argument arrays for MediaStore queries. Each builder pairs
 * with an argument method that yields one value per "?" placeholder, in the same order, so the two
 * have to be used together for the arguments to bind correctly.
 */
package com.veltazo.wheellauncher.files;

import android.webkit.MimeTypeMap;

import common.util.tools.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class FileQueryHelper {
    /**
     * Gives one "_display_name=?" per item, joined with " or ". Two items give "_display_name=? or
     * _display_name=?", and an empty list gives "".
     */
    public static String buildDisplayNameSelection(List<FileItem> list){
        String sel = "";
        for(int i=0;i<list.size();i++){
            if (i==list.size()-1) {
                sel = sel + "_display_name=?";
            } else {
                sel = sel + "_display_name=? or ";
            }
        }
        return sel;
    };

    /**
     * Gives one argument per item, in list order. A null name is replaced rather than skipped, so
     * the count still matches the placeholders.
     */
    public static String[] getDisplayNameSelectionArgs(List<FileItem> list){
        ArrayList<String> selectArgs = new ArrayList<>();
        for(FileItem item:list){
            DebugLog.log("FileListHelper","getDisplayNameSelectionArgs", item.displayName, item.documentId);
            if (item.displayName!=null) {
                selectArgs.add(item.displayName);
            } else {
                selectArgs.add("thereisnosuchnameforsure");
            }
        }
        String[] storage = new String[selectArgs.size()];
        return selectArgs.toArray(storage);
    };

    /**
     * Matches xml and apk by path suffix with no placeholder, and other extensions by
     * "mime_type=?". For {"pdf","apk"} the result is "mime_type=? or _data LIKE '%.apk' ".
     */
    public static String buildMimeSelection(String[] extensions) {
        String selection = "";
        for(int i=0;i<extensions.length;i++) {
            if (i==extensions.length-1) {
                if (extensions[i].equalsIgnoreCase("xml")){
                    selection = selection + "_data LIKE '%.xml' ";
                } else if (extensions[i].equalsIgnoreCase("apk")){
                    selection = selection + "_data LIKE '%.apk' ";
                } else {
                    selection = selection + "mime_type=?";
                }
            } else {
                if (extensions[i].equalsIgnoreCase("xml")){
                    selection = selection + "_data LIKE '%.xml'  or ";
                } else if (extensions[i].equalsIgnoreCase("apk")){
                    selection = selection + "_data LIKE '%.apk'  or ";
                } else {
                    selection = selection + "mime_type=? or ";
                }
            }
        }
        return selection;
    }

    /**
     * Skips xml and apk, so there is one MIME type per "mime_type=?"; for {"pdf","apk"} only the
     * pdf type is returned.
     */
    public static String[] getMimeTypesFromExtensions(String[] extensions) {
        List<String> resultList = new ArrayList<>();
        for(int i=0;i<extensions.length;i++) {
            if (!extensions[i].equalsIgnoreCase("apk") && !extensions[i].equalsIgnoreCase("xml")) {
                resultList.add(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensions[i]));
            }
        }
        String[] storage = new String[resultList.size()];
        return resultList.toArray(storage);
    }
}
