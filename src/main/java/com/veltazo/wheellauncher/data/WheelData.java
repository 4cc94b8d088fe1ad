/*
 * Keeps one shared, mutable object holding wheel, reminder, item-list and option values, which the
 * rest of the app reads and writes directly through public fields. getInstance creates it lazily:
 * the constructor resets a few flags and looks up the current home launcher package, then
 * WheelHelper.loadAllSettings fills in the saved settings, and AnalyticsTracker is initialized.
 * The item lists start as null and are populated elsewhere, while iconList starts as an empty map.
 * getPackageManager caches the PackageManager from the first context passed to it.
 */
package com.veltazo.wheellauncher.data;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;

import com.veltazo.wheellauncher.LabelPair;
import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncher.apps.AppEntry;
import com.veltazo.wheellauncher.audio.AudioItem;
import com.veltazo.wheellauncher.contacts.ContactApp;
import com.veltazo.wheellauncher.reporting.AnalyticsTracker;
import com.veltazo.wheellauncher.theme.model.ThemeColorData;
import com.veltazo.wheellauncher.toggles.ToggleBase;
import com.veltazo.wheellauncher.wrapper.WrapperInfo;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

public class WheelData {
    /**
     * The single shared instance, which stays null until the first getInstance call.
     */
    private static WheelData instance;

    //wheel
    public int itemCount;
    public int iconTextSize;
    public int wheelTextColor;
    public int wheelTextShadowColor;
    public int letterTextColor;
    public int letterTextShadowColor;

    //reminder
    public int reminderMinWidth;
    public int reminderMaxWidth;
    public int reminderWidth = 32;
    public int reminderMinHeight;
    public int reminderMaxHeight;
    public int reminderHeight = 96;
    public int reminderOffset;
    public int reminderOffsetOriginal;
    public int reminderTop;

    public int reminderShapeWidth;
    public int reminderShapeHitWidth;
    public int reminderShapeHeight;

    public String reminderType;
    public String reminderIcon;

    public int reminderVisibleMinWidth;
    public int reminderHandlerSize;

    public int reminderColor;
    public int alpha;

    //numbers
    public float density = 1.0f;
    public int launcherWidth;
    public int launcherHeight;

    //wheel
    public int wheelOffset;
    public int stickSide;
    public int STICK_LEFT = 0;
    public int STICK_RIGHT = 1;
    public float wheelScale = 1.0f;

    //items
    public List<ToggleBase> toggleList;
    /**
     * These lists start as null, so code that reads them must handle the case where they are not
     * loaded yet.
     */
    public List<AppEntry> shortcutAppList = null;
    public List<AppEntry> iconPackList = null;
    public List<AppEntry> appList = null;
    public List<WrapperInfo> wrapperList = null;
    public List<WrapperInfo> folderList = null;
    public List<WrapperInfo> gestureItemList = null;
    public List<ContactApp> contactAppsList = null;
    public List<ActivityManager.RunningTaskInfo> taskList = null;
    /**
     * Starts as an empty map, unlike the lists around it, so lookups work before anything is
     * loaded.
     */
    public Map<String,String> iconList = new HashMap<>();
    public List<LabelPair> themeList;
    public List<AudioItem> audioList;
    public List<String> restrictedApps;
    public int MAX_WRAPPERS = 12;

    //fields
    public boolean triggerHide;
    public boolean dimBehind;
    public float dimBehindAmount;
    public boolean hideLabels;

    //flags
    public boolean shouldScanLaunchers = false;
    public boolean shouldScanContactApps = false;
    public boolean shouldScanShortcuts = false;
    public boolean shakeTrigger;
    public boolean shouldScanIconPacks = false;
    public boolean closedByUser;
    public boolean changeWheelTheme = false;
    public boolean changeReminderTheme = false;

    //options
    public int launchGesture;
    public boolean showDots;
    public boolean alignCenter;
    public boolean shouldBlink = false;
    public boolean tapEnabled;
    public boolean infiniteScroll;
    public boolean showBadges;
    public int badgeColor;
    public long resumeID = -2;
    public boolean directDialNew;
    public boolean snapToLetter;
    public int addItem = 0;
    public boolean oneTouch = true;
    public String backupUri = "";
    public boolean autoBackup;
    public long lastBackupTime;
    public boolean hideInLandscape;
    public boolean iconCaching;
    public boolean resetIconCaching;
    public boolean clearCache;
    public float shakeSensitivity;
    public int appSort;
    public int haptic;
    public boolean hideAfterClick;
    public String[] launchers = null;
    public String launcher = null;
    public String iconPackApplied = "";
    public boolean movable = false;
    public boolean fastScroll = false;
    public float globalScale = 1.0f;
    public float itemScale = 1.0f;

    public int animationDuration;
    public int textLines = 2;

    /**
     * Evaluates to 37.5.
     */
    public float angle = 3.75f * 10.0f;

    private PackageManager packageManager;
    public int popupTextColor;

    public ThemeColorData themeColorData = null;

    public boolean resetFolder = false;
    public boolean locked = true;

    public int requestCode = -1;

    public List<String> removedContactApps = null;

    /**
     * Private, so instances come only from getInstance. Field initializers run before this body,
     * and these assignments repeat the declared defaults.
     */
    private WheelData(Context context) {
        themeColorData = null;
        globalScale = 1.0f;
        snapToLetter = false;
        closedByUser = false;
        movable = false;
        resetFolder = false;
        locked = true;

        requestCode = -1;
        removedContactApps = null;
        hideInLandscape = false;
        resetIconCaching = false;
        iconCaching = false;
        clearCache = false;

        // With MATCH_DEFAULT_ONLY, resolveActivity returns the handler for HOME, which can be the
        // system chooser when no default is set. If it returns null, the dereference throws, the
        // exception is printed and launcher stays null.
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            launcher = resolveInfo.activityInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the existing instance whenever there is one, so the context arguments of later calls
     * are ignored. The instance is assigned before loadAllSettings runs, so a getInstance call
     * made during that load gets the new object instead of building a second one.
     */
    public static WheelData getInstance(Context context) {
        if (instance == null) {
            instance = new WheelData(context);
            WheelHelper.loadAllSettings(context, true);
            AnalyticsTracker.getInstance(context);
        }
        return instance;
    }

    private final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

    private boolean isDebuggable(Context ctx) {
        boolean debuggable = false;

        try {
            Signature signatures[] = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES)
                    .signatures;
            for (Signature signature : signatures) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                ByteArrayInputStream stream = new ByteArrayInputStream(signature.toByteArray());
                X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
                debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
                if (debuggable)
                    break;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (CertificateException e) {
            return false;
        }
        return debuggable;
    }

    /**
     * Sets shouldBlink only when alpha is below 5: alpha 4 gives true, and alpha 5 or more gives
     * false. The flag is recomputed only when this method is called.
     */
    public void enableBlink(){
        if(alpha < 5) {
            shouldBlink = true;
        } else {
            shouldBlink = false;
        }
    }

    /**
     * Caches the PackageManager of the first context seen; later contexts do not replace it.
     */
    public PackageManager getPackageManager(Context context) {
        if(packageManager == null) {
            packageManager = context.getPackageManager();
        }
        return packageManager;
    }
}
