/*
 * Small helpers for the contacts code: closeQuietly forwards to FileUtils, and isEmpty treats null
 * the same as an empty string.
 */
package com.veltazo.wheellauncher.contacts;

import com.veltazo.wheellauncher.helpers.FileUtils;

import java.io.Closeable;

public class IoUtils {

    public static void closeQuietly(Closeable closeable) {
        FileUtils.closeQuietly(closeable);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
