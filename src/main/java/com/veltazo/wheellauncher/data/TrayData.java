/*
 * Builds a full set of default tray settings in one constructor and holds them as public mutable
 * fields. Most values are fixed literals, but themePackage takes the app's own package name, and
 * the reminder and wheel offsets and the badge color come from resources. The offsets are read
 * from resources only on devices that DeviceUtils does not report as tablets, so on tablets both
 * stay 0.
 */
package com.veltazo.wheellauncher.data;

import android.content.Context;

import com.veltazo.wheellauncher.helpers.DeviceUtils;
import com.veltazo.wheellauncherfull.R;

public class TrayData {
    public float wheelSize;
    public float itemScale;
    public int itemCount;
    public boolean triggerHide;
    public boolean dimBehind;
    public float dimBehindAmount;
    public String themePackage;
    public int reminderOffset;
    public int wheelOffset;
    public boolean snapToLetter;
    public boolean locked;
    public boolean preferencesCopied;
    public boolean hideInLandscape;
    public boolean iconCaching;
    public boolean justBooted;
    public boolean firstTime;
    public boolean hideAfterClick;
    public boolean infiniteScroll;
    public boolean alignCenter;
    public boolean fastScroll;
    public boolean shakeTrigger;
    public int shapeWidth;
    public int shapeHitWidth;
    public int shapeHeight;
    public int iconTextSize;
    public int alpha;
    public int reminderTop;
    public int haptic;
    public boolean hideLabels;
    public int reminderColor;
    public boolean movable;
    public int orientation;
    public int appSort;
    public boolean reloadIconList;
    public boolean reloadRestrictedApps;
    public int launchGesture;
    public boolean tapEnabled;
    public boolean showBadges;
    public boolean showDots;
    public int badgeColor;
    public boolean directDialNew;
    public String iconPackApplied;
    public String reminderType;
    public int day;
    public String removedContactApps;
    public String reminderIcon;
    public int textLines;
    public int animationDuration;
    public String stickSide;
    public float shakeSensitivity;
    public int shakeSensitivityInt;

    /**
     * Requires a non-null Context, because it is used for the package name, the tablet check and
     * the resource lookups.
     */
    public TrayData(Context context) {
        triggerHide = true;
        dimBehind = true;
        dimBehindAmount = 0.5f;
        snapToLetter = true;
        locked = true;
        preferencesCopied = true;
        hideInLandscape = false;
        // Defaults the theme to the app's own package name, so this field is set from the start
        // rather than left null.
        themePackage = context.getPackageName();
        iconCaching = false;
        justBooted = false;
        firstTime = false;
        hideAfterClick = false;
        infiniteScroll = false;
        alignCenter = false;
        fastScroll = false;
        shakeTrigger = false;
        shakeSensitivityInt = 50;
        shakeSensitivity = 0.5f;
        shapeWidth = 24;
        shapeHitWidth = 20;
        shapeHeight = 100;
        iconTextSize = 14;
        alpha = 128;
        hideLabels = false;
        movable = false;
        orientation = 1;
        reloadIconList = true;
        appSort = 0;
        reloadRestrictedApps = true;
        tapEnabled = false;
        showBadges = false;
        showDots = false;
        directDialNew = false;
        day = 1;
        iconPackApplied = "";
        textLines = 2;

        reminderType = "Shape";
        reminderIcon = "Dark";
        itemCount = 5;
        wheelSize = 1.0f;
        itemScale = 1.0f;
        reminderOffset = 0;
        wheelOffset = 0;
        reminderColor = 0xFF7EEDFE;
        reminderTop = 0;
        badgeColor = 0xF44336;
        removedContactApps = "";
        wheelOffset = 0;
        stickSide = "1";

        // On tablets both offsets keep the 0 assigned above; elsewhere both take the same
        // launcher_offset dimension, converted to whole pixels by getDimensionPixelSize.
        if(!DeviceUtils.isTablet(context)) {
            reminderOffset = context.getResources().
                    getDimensionPixelSize(R.dimen.launcher_offset);
            wheelOffset = context.getResources().
                    getDimensionPixelSize(R.dimen.launcher_offset);
        }
        // Replaces the literal badgeColor assigned earlier with the first entry of badge_colors,
        // so that array must hold at least one value or construction throws
        // ArrayIndexOutOfBoundsException.
        badgeColor = context.getResources().
                getIntArray(R.array.badge_colors)[0];

        haptic = 10;

        animationDuration = 300;
    }
}
