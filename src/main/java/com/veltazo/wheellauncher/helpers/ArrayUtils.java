/*
 * String helpers for matching against an array and for building accent-free text for comparison;
 * both accept null without throwing.
 */
package com.veltazo.wheellauncher.helpers;

import java.text.Normalizer;

public class ArrayUtils {

    /**
     * Case-insensitive membership test; a null array or value never matches.
     */
    public static boolean contains(String[] array, String value) {
        if (array == null || value == null) {
            return false;
        }
        for (String s : array) {
            if (value.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strips accents, so "É" becomes "E". Null gives "".
     */
    public static String normalize(String text) {
        if (text == null) {
            return "";
        }
        // NFD splits an accented letter into its base letter plus combining marks, and \p{M}
        // removes those marks.
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
