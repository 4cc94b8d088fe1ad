/*
 * Orders FileItem objects for sorting file lists: it puts category 1 entries ahead of category 30
 * entries and otherwise compares by the field chosen with sortBy. Text keys are lowercased before
 * comparing, so case does not change the order.
 */
package com.veltazo.wheellauncher.files;

import com.veltazo.wheellauncher.helpers.FileUtils;

import java.util.Comparator;

public class FileComparator implements Comparator {

    private int sortBy = 0;
    private int descending = 0;
    public FileComparator(int sortBy, int descending) {
        this.sortBy = sortBy;
        this.descending = descending;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Both arguments must be FileItem; any other type fails the cast with ClassCastException.
        return compareItems((FileItem) o1, (FileItem) o2);
    }

    /**
     * Category 1 always sorts before 30, in either direction; other category pairs fall through.
     * sortBy means 0 name, 1 modified time, 2 size, 3 extension; any other value sorts by filePath
     * extension. A nonzero descending swaps the operands.
     */
    public int compareItems(FileItem lhs, FileItem rhs) {
        if (lhs.category == 1 && rhs.category == 30)
            return -1;
        if (lhs.category == 30 && rhs.category == 1)
            return 1;

        // The descending branch repeats each comparison with rhs and lhs swapped. For sizes 10 and
        // 20, ascending returns a negative value and descending returns a positive one.
        if (descending == 0) {
            if (sortBy == 0) {
                // The string fields default to "", so these calls fail on null only if a caller
                // has assigned null.
                return lhs.displayName.toLowerCase().compareTo(rhs.displayName.toLowerCase());
            } else if (sortBy == 1) {
                return Long.compare(lhs.lastModified, rhs.lastModified);
            } else if (sortBy == 2) {
                return Long.compare(lhs.size, rhs.size);
            } else if (sortBy == 3) {
                return lhs.extension.toLowerCase().compareTo(rhs.extension.toLowerCase());
            }
            return FileUtils.getExtension(lhs.filePath).toLowerCase().compareTo(FileUtils.getExtension(rhs.filePath).toLowerCase());
        } else {

            if (sortBy == 0) {
                return rhs.displayName.toLowerCase().compareTo(lhs.displayName.toLowerCase());
            } else if (sortBy == 1) {
                return Long.compare(rhs.lastModified, lhs.lastModified);
            } else if (sortBy == 2) {
                return Long.compare(rhs.size, lhs.size);
            } else if (sortBy == 3) {
                return rhs.extension.toLowerCase().compareTo(lhs.extension.toLowerCase());
            }
            return FileUtils.getExtension(rhs.filePath).toLowerCase().compareTo(FileUtils.getExtension(lhs.filePath).toLowerCase());

        }
    }
}
