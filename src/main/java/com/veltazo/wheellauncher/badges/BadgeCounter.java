/*
 * Keeps one process-wide list of held notifications, each a LauncherItem, and a per-package count
 * built from it that views read for badges. Changes to the list go through addNotification or
 * removeByKey, and both end by rebuilding the counts, so the getters reflect the list after each
 * change. It can also broadcast a request for badges or the list of keys it holds. List access
 * holds the list's own monitor, and the same thread re-enters that lock in the nested helpers.
 */
package com.veltazo.wheellauncher.badges;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BadgeCounter {


    /**
     * The single instance; getInstance keeps the Context from its first call and ignores the ones
     * passed later.
     */
    private static BadgeCounter instance;
    private final Context context;
    public final List<LauncherItem> notifications;
    /**
     * Package name to number of held notifications; null until the first rebuild, which the
     * getters treat as zero for every package.
     */
    public Map<String, Integer> badgeCounts;


    private BadgeCounter(Context context) {
        this.context = context;
        notifications = Collections.synchronizedList(new ArrayList<LauncherItem>());
    }

    public static BadgeCounter getInstance(Context context) {
        if (instance == null) {
            instance = new BadgeCounter(context);
        }
        return instance;
    }

    /**
     * putIfAbsent returns null the first time a package is seen and the old count after that, so
     * packages a, a, b end as {a=2, b=1}.
     */
    private void rebuildCounts() {
        // Filled aside and then swapped in, so readers never see a half-built map.
        Map<String, Integer> counts = new HashMap<>();
        synchronized (notifications) {
            for (LauncherItem n : notifications) {
                Integer i = counts.putIfAbsent(n.packageName, 1);
                if (i != null) {
                    counts.put(n.packageName, (i + 1));
                }
            }
            badgeCounts = counts;
        }
    }

    public void addNotification(LauncherItem l) {
        synchronized (notifications) {
            // Dropping any item with the same key first means a re-posted notification replaces
            // its old entry instead of counting twice.
            removeByKey(l.key);
            notifications.add(l);
            rebuildCounts();
        }
    }

    public void sendCheckKeysBroadcast() {
        ArrayList<String> keys = new ArrayList<>();
        synchronized (notifications) {
            for (LauncherItem n : notifications) {
                keys.add(n.key);
            }
        }
        // No broadcast goes out while nothing is held.
        if (keys.size() > 0) {
            Intent intent = new Intent();
            intent.setAction("com.veltazo.action.CHECK_KEYS");
            intent.putExtra("keys", keys.toArray(new String[keys.size()]));
            context.sendBroadcast(intent);
        }
    }

    public int getCount(String packageName) {
        int count = 0;

        Integer i = null;
        if (badgeCounts != null) {
            i = badgeCounts.get(packageName);
        }
        if (i != null) {
            count = i;
        }
        return count;
    }

    /**
     * Sums the counts of the given packages, skipping ones with no entry: with {a=2, b=1},
     * packages [a, b, c] give 3.
     */
    public int getTotalCount(String[] packages) {
        int count = 0;
        for (int i = 0; i < packages.length; i++) {
            Integer badgePackageCount = null;
            if (badgeCounts != null) {
                badgePackageCount = badgeCounts.get(packages[i]);
            }
            if (badgePackageCount != null) {
                count += badgePackageCount;
            }
        }
        return count;

    }

    public ArrayList<LauncherItem> getNotificationsFor(String packageName) {
        ArrayList<LauncherItem> items = new ArrayList<>();
        if (getCount(packageName) > 0) {
            synchronized (notifications) {
                for (int i = 0; i < notifications.size(); i++) {
                    LauncherItem item = getInstance(context).notifications.get(i);
                    if (item.packageName.equals(packageName)) {
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }

    public void requestBadges() {
        Intent intent = new Intent();
        intent.setAction("com.veltazo.action.GET_BADGES");
        context.sendBroadcast(intent);
    }

    public void removeByKey(String key) {
        synchronized (notifications) {
            for (int i = 0; i < notifications.size(); i++) {
                LauncherItem n = notifications.get(i);
                if (n.key.equals(key)) {
                    notifications.remove(n);
                    // Stepping back rechecks this index, which the next element has shifted into,
                    // so adjacent matches are both removed.
                    i--;
                }
            }
        }
        rebuildCounts();
    }

    public void removeKeys(ArrayList<String> keyIds) {
        for (String key : keyIds) {
            removeByKey(key);
        }
    }
}
