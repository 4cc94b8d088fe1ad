/*
 * Bridges two sources of wheel items: WrapperStore, opened read-only for each call and closed in a
 * finally block, and the in-memory tree WheelData.wrapperList, which init and reloadItems fill
 * from it. Searches of the tree hold the list's monitor, because it is a synchronized list, and
 * reach folder contents (type 7) recursively through getChildren. Helpers that scan the flat table
 * with getAllItems see every level without walking the tree. getParentId tries the tree first and
 * scans the table only when the item is not there.
 */
package com.veltazo.wheellauncher.wrapper;

import android.content.Context;

import com.veltazo.wheellauncher.data.WheelData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Static helpers over the tree of wheel items: loading it from items.db and searching the loaded
 * tree in WheelData.wrapperList. Parent id -2 is the top level.
 */
public class IconPackHelper {

    /**
     * Makes sure the top level tree is loaded into WheelData.wrapperList.
     */
    public static void init(Context context) {
        WheelData data = WheelData.getInstance(context);
        // Loaded only once. Later changes to the store are not seen here until reloadItems runs.
        if (data.wrapperList == null) {
            // Only the top list is wrapped. Locking it in findById covers the whole recursive walk
            // below it.
            data.wrapperList = Collections.synchronizedList(loadWrappers(context, -2, false));
        }
    }

    /**
     * The parent id of the item as stored, or -2 (top level) when the item is unknown.
     */
    public static long getParentId(Context context, long itemId) {
        WrapperInfo info = findById(context, itemId);
        // Fast path through the loaded tree; the table is scanned only when the item is not found
        // there.
        if (info != null)
            return info.getParentID();

        WrapperStore store = new WrapperStore(context);
        store.openReadDatabase();
        try {
            for (WrapperInfo item : store.getAllItems()) {
                if (item.getItemId() == itemId)
                    return item.getParentID();
            }
            // -2 is also what a top-level item stores, so callers cannot tell an unknown item from
            // a top-level one.
            return -2L;
        } finally {
            store.close();
        }
    }

    /**
     * Depth-first search of the loaded tree; null if absent or not loaded.
     */
    public static WrapperInfo findById(Context context, long itemId) {
        List<WrapperInfo> list = WheelData.getInstance(context).wrapperList;
        if (list == null)
            return null;
        // A synchronizedList has to be locked by hand while it is iterated. Holding that lock
        // keeps the whole recursive search consistent against other holders of the lock.
        synchronized (list) {
            return findById(list, itemId);
        }
    }

    private static WrapperInfo findById(List<WrapperInfo> list, long itemId) {
        for (WrapperInfo info : list) {
            if (info.getItemId() == itemId)
                return info;
            // Only folders are descended into. The first match in list order wins, and a folder is
            // checked before its own children.
            if (info.getType() == 7) {
                WrapperInfo found = findById(info.getChildren(), itemId);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Sets the changed mark on every folder on the path to the item (the item too when it is a
     * folder). Returns whether the item was found in the list.
     */
    public static boolean markChanged(Context context, List<WrapperInfo> list, long itemId, boolean changed) {
        if (list == null)
            return false;
        for (WrapperInfo info : list) {
            if (info.getItemId() == itemId) {
                // The item itself is marked only when it is a folder; any other item keeps its
                // changed flag.
                if (info.getType() == 7)
                    info.setChanged(changed);
                return true;
            }
            // Ancestors are marked as the recursion unwinds. An item in folder B inside folder A
            // marks B and then A. This walk takes no lock on the list.
            if (info.getType() == 7 && markChanged(context, info.getChildren(), itemId, changed)) {
                info.setChanged(changed);
                return true;
            }
        }
        return false;
    }

    /**
     * The items under parentId from the store, with the contents of folders filled in, each level
     * sorted by position.
     */
    public static List<WrapperInfo> loadWrappers(Context context, long parentId, boolean loadIcons) {
        WrapperStore store = new WrapperStore(context);
        store.openReadDatabase();
        try {
            return loadLevel(store, parentId, loadIcons);
        } finally {
            store.close();
        }
    }

    public static List<WrapperInfo> loadWrappers(Context context, long parentId) {
        return loadWrappers(context, parentId, false);
    }

    private static List<WrapperInfo> loadLevel(WrapperStore store, long parentId, boolean loadIcons) {
        List<WrapperInfo> list = store.getChildren(parentId, loadIcons);
        // Each level is sorted before its folders are filled in. The sort is stable, so equal
        // positions keep the store's order.
        Collections.sort(list, new WrapperInfo.WrapperPositionComparator());
        for (WrapperInfo info : list) {
            // Skipping a folder whose id equals parentId stops a folder stored as its own parent
            // from recursing forever. Only this direct self-reference is checked.
            if (info.getType() == 7 && info.getItemId() != parentId) {
                // Cleared first so that the folder ends up holding exactly the stored children.
                info.getChildren().clear();
                info.getChildren().addAll(loadLevel(store, info.getItemId(), loadIcons));
            }
        }
        return list;
    }

    /**
     * Every stored item that has a gesture set, folders and folder contents included.
     */
    public static List<WrapperInfo> getGestureItems(Context context) {
        WrapperStore store = new WrapperStore(context);
        store.openReadDatabase();
        List<WrapperInfo> result = new ArrayList<>();
        try {
            for (WrapperInfo info : store.getAllItems()) {
                // A gestureIndex of 0 or less means the item has no gesture.
                if (info.getGestureIndex() > 0)
                    result.add(info);
            }
        } finally {
            store.close();
        }
        return result;
    }

    public static List<WrapperInfo> loadGestureItems(Context context) {
        // Same result as getGestureItems; the store is read on every call, with nothing cached.
        return getGestureItems(context);
    }

    /**
     * A new, mutable list of the direct children of parentId, sorted by position.
     */
    public static List<WrapperInfo> getItemsByParent(Context context, long parentId) {
        WrapperStore store = new WrapperStore(context);
        store.openReadDatabase();
        try {
            // Copied into a new ArrayList, so the sort and any later changes by the caller touch
            // only the copy.
            List<WrapperInfo> list = new ArrayList<>(store.getChildren(parentId, false));
            Collections.sort(list, new WrapperInfo.WrapperPositionComparator());
            return list;
        } finally {
            store.close();
        }
    }

    /**
     * Reloads the item tree after the store was replaced (restore) and drops the lists derived
     * from the old one.
     */
    public static void reloadItems(Context context) {
        WheelData data = WheelData.getInstance(context);
        // Unlike init, this always reloads. It replaces the list reference rather than its
        // contents, so code still holding the old list keeps seeing the old tree.
        data.wrapperList = Collections.synchronizedList(loadWrappers(context, -2, false));
        data.folderList = null;
        data.gestureItemList = null;
    }

    /**
     * Run before a backup: makes sure the item tree is loaded.
     */
    public static void loadIconPacks(Context context) {
        init(context);
    }

    /**
     * Marks every folder of the tree changed, so that the next icon update rebuilds its icon.
     */
    public static void buildIcons(List<WrapperInfo> list) {
        if (list == null)
            return;
        // Locks only the list passed in; each nested children list is then locked in turn while
        // its parent's lock is still held.
        synchronized (list) {
            for (WrapperInfo info : list) {
                if (info.getType() == 7) {
                    info.setChanged(true);
                    buildIcons(info.getChildren());
                }
            }
        }
    }

    /**
     * The packages of the apps already on the wheel (any level).
     */
    public static List<String> getHiddenPackages(Context context) {
        List<String> packages = new ArrayList<>();
        WrapperStore store = new WrapperStore(context);
        store.openReadDatabase();
        try {
            for (WrapperInfo info : store.getAllItems()) {
                // Non-shortcut items of type 6 count as apps. contains keeps each package once, at
                // the cost of a linear check per item.
                if (info.getType() == 6 && !info.isShortcut()) {
                    String pkg = info.getPackageName();
                    if (pkg != null && !packages.contains(pkg))
                        packages.add(pkg);
                }
            }
        } finally {
            store.close();
        }
        return packages;
    }
}
