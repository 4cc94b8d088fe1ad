/*
 * Holds one wheel item. The persisted fields mirror a table row, and the transient fields carry
 * the folder's children, the packages used for folder badges, a rebuild flag and the resolved
 * package name. Several getters are aliases that return the same field or result. getTitle and
 * resolvePackageName derive text or a package from the intent, and fall back to PackageManager
 * resolution when nothing more direct is set. Folders are type 7, and their children are filled by
 * IconPackHelper.loadWrappers.
 */
package com.veltazo.wheellauncher.wrapper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncherfull.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One row of the items table, i.e. one wheel item. The plain fields are what the backup writes to
 * items_table.json with Gson; the transient ones are runtime state only.
 */
public class WrapperInfo extends WrapperBase {

    /**
     * Row key, matched against the parentID of other rows to build folders.
     */
    private long itemId;
    private int position;
    private Intent intent;
    /**
     * Empty by default, so it is null only if set to null.
     */
    private String iconName = "";
    private int type;
    /**
     * -2 means top level, so a new item is top-level until a parent is set.
     */
    private long parentID = -2L;
    private String label;
    private int gestureIndex;

    private transient List<WrapperInfo> children;
    private transient List<String> childrenPackages;
    /**
     * Starts true, so every new or reloaded item counts as changed until it is cleared.
     */
    private transient boolean changed = true;
    /**
     * Cache filled by resolvePackageName; null also means that it has not been resolved yet.
     */
    private transient String packageName;
    /**
     * Public runtime selection mark; it is transient, so Gson does not save it.
     */
    public transient boolean selected;

    public WrapperInfo() {
    }

    public long getItemId() {
        return itemId;
    }

    public long getId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public String getIconName() {
        return iconName;
    }

    public String getIconType() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getParentID() {
        return parentID;
    }

    public void setParentID(long parentID) {
        this.parentID = parentID;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getGestureIndex() {
        return gestureIndex;
    }

    public int getGesture() {
        return gestureIndex;
    }

    public void setGestureIndex(int gestureIndex) {
        this.gestureIndex = gestureIndex;
    }

    public void setGesture(int gesture) {
        this.gestureIndex = gesture;
    }

    /**
     * The user label when set, otherwise a default by type.
     */
    public String getTitle(Context context) {
        // An empty label counts as unset, so clearing a label brings back the default title.
        if (label != null && label.length() > 0)
            return label;

        // Types with a fixed title return at once. Types 9 and 11 read their title from intent
        // extras and break to the PackageManager lookup below when the extra is missing. Type 13
        // with an intent always returns. Other types go straight to the lookup.
        switch (type) {
            case 4:
                return context.getString(R.string.item_drawer_title);
            case 7:
                return context.getString(R.string.item_folder_title);
            case 8:
                return context.getString(R.string.item_switcher_title);
            case 10:
                return context.getString(R.string.item_toggle_title);
            case 12:
                return context.getString(R.string.item_music_controls);
            case 15:
                return context.getString(R.string.contacts_title);
            case 16:
                return context.getString(R.string.item_file_manager);
            case 9:
                if (intent != null && intent.getStringExtra("name") != null)
                    return intent.getStringExtra("name");
                break;
            case 11:
                if (intent != null && intent.getStringExtra("systemShortcutType") != null)
                    return WheelHelper.getSettingsShortcutLabel(context, intent.getStringExtra("systemShortcutType"));
                break;
            case 13:
                if (intent != null)
                    return WheelHelper.getPopupLabel(context, intent.getIntExtra("accessibilityType", 0));
                break;
        }

        if (intent != null) {
            try {
                PackageManager pm = context.getPackageManager();
                // resolveActivity with flags 0 finds the activity the intent would start, and
                // loadLabel gives that activity's label.
                ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
                if (resolveInfo != null) {
                    CharSequence text = resolveInfo.loadLabel(pm);
                    if (text != null)
                        return text.toString();
                }
            } catch (Exception e) {
                // Failures are only logged, and the result then falls through to the empty string.
                e.printStackTrace();
            }
        }
        return "";
    }

    public String getLabel(Context context) {
        return getTitle(context);
    }

    /**
     * The package of the intent's component, else the intent's package, else the package of the
     * activity it resolves to.
     */
    public void resolvePackageName(Context context) {
        // Reset first, so a failed resolution leaves null rather than a package from an earlier
        // call.
        packageName = null;
        if (intent == null)
            return;
        ComponentName component = intent.getComponent();
        if (component != null) {
            packageName = component.getPackageName();
        } else if (intent.getPackage() != null) {
            packageName = intent.getPackage();
        } else if (context != null) {
            try {
                ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
                if (resolveInfo != null && resolveInfo.activityInfo != null)
                    packageName = resolveInfo.activityInfo.packageName;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getPackageName() {
        // Resolves lazily but without a context, so an intent with neither component nor package
        // returns null here until resolvePackageName(context) has run. A null result is not
        // cached, so the attempt is repeated on every call.
        if (packageName == null && intent != null)
            resolvePackageName(null);
        return packageName;
    }

    /**
     * The folder's contents (type 7); never null.
     */
    public List<WrapperInfo> getChildren() {
        // Created on demand, so a folder loaded without children still returns an empty, mutable
        // list.
        if (children == null)
            children = new ArrayList<>();
        return children;
    }

    public void setChildren(List<WrapperInfo> children) {
        this.children = children;
    }

    /**
     * Packages of the folder's apps, for its badge; a synchronized list.
     */
    public List<String> getChildrenPackages() {
        if (childrenPackages == null)
            childrenPackages = Collections.synchronizedList(new ArrayList<String>());
        return childrenPackages;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean isShortcut() {
        // Reads the boolean extra "shortcut"; a missing extra or a null intent gives false.
        return intent != null && intent.getBooleanExtra("shortcut", false);
    }

    public boolean isDirectDial() {
        return intent != null && intent.getBooleanExtra("directDial", false);
    }

    public static class WrapperPositionComparator implements Comparator<WrapperInfo> {
        @Override
        public int compare(WrapperInfo a, WrapperInfo b) {
            // Integer.compare avoids the overflow that subtracting very large or very small
            // positions could cause.
            return Integer.compare(a.getPosition(), b.getPosition());
        }
    }
}
