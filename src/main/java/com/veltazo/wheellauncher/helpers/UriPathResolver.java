/*
 * Extracts the tree document id from a Storage Access Framework folder grant, turning any
 * exception from a URI of the wrong kind into null.
 */
package com.veltazo.wheellauncher.helpers;

import android.net.Uri;
import android.provider.DocumentsContract;

public class UriPathResolver {

    /**
     * The tree document id of a folder grant, such as "primary:" for the whole primary storage
     * or "primary:Download" for one folder. Null when the URI is not a tree URI.
     */
    public static String getPath(Uri treeUri) {
        try {
            return DocumentsContract.getTreeDocumentId(treeUri);
        } catch (Exception e) {
            return null;
        }
    }
}
