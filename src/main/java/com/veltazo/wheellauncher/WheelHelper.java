/*
 * Loads the launcher's settings from AppPreferences into the shared WheelData singleton and
 * resolves the active theme package into Resources, colours and drawables. loadAllSettings is the
 * main entry: it fills WheelData field by field, then calls loadReminderSizes, loadThemePackage
 * and updateWheelScale in that order, each of which reads values set before it. Drawables come
 * from getDefaultDrawable and getDrawableFromPackage, which choose between the app's own
 * resources, a JSON-described theme built by the buildTheme* methods and a tinted pack built by
 * getPackDrawable. Folder icons are composed from saved child bitmaps by saveFolderIcon, and
 * launcher apps are queried and sorted by loadSortedLauncherApps. The static fields below are
 * shared state: defaultResources is set lazily by many methods, and themeScales must exist before
 * getPackDrawable runs.
 */
package com.veltazo.wheellauncher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veltazo.wheellauncher.adapters.PackageJson;
import com.veltazo.wheellauncher.reporting.AnalyticsTracker;
import com.veltazo.wheellauncher.apps.AppEntry;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.files.FileItem;
import com.veltazo.wheellauncher.icons.IconJsonIo;
import com.veltazo.wheellauncher.icons.IconLoader;
import com.veltazo.wheellauncher.icons.IconPackLoader;
import com.veltazo.wheellauncher.icons.IconPackManager;
import com.veltazo.wheellauncher.icons.IconSaveTask;
import com.veltazo.wheellauncher.theme.model.BitmapDrawableItem;
import com.veltazo.wheellauncher.theme.model.ButtonTheme;
import com.veltazo.wheellauncher.theme.model.DrawableItem;
import com.veltazo.wheellauncher.theme.model.LayerDrawableItem;
import com.veltazo.wheellauncher.theme.model.ThemeColorData;
import com.veltazo.wheellauncher.helpers.DeviceUtils;
import com.veltazo.wheellauncher.helpers.IconRenderer;
import com.veltazo.wheellauncher.wrapper.IconPackHelper;
import com.veltazo.wheellauncher.wrapper.WrapperInfo;
import com.veltazo.wheellauncher.wrapper.WrapperStore;
import com.veltazo.wheellauncherfull.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import display.util.units.DisplayUnits;

/**
 * A static-only helper: every member is static and all state lives either in the fields below or
 * in the WheelData instance returned for the given context.
 */
public class WheelHelper {

    /**
     * The application's own Resources. Many methods set it lazily when it is null, and
     * resetAndReload nulls it so the next full load fetches it again.
     */
    public static Resources defaultResources;
    /**
     * Resources of the active theme package, or defaultResources when that package is missing or
     * cannot be opened. loadThemePackage sets it, and getThemeColor reads colours from it first.
     */
    public static Resources themeResources;

    public static boolean wheelLoaded;
    public static boolean settingsLoaded;
    /**
     * Rebuilt on every full settings load. getPackDrawable reads its firstColor, secondColor and
     * thirdColor to tint pack drawables, so it must be non-null before any pack drawable is built.
     */
    public static com.veltazo.wheellauncher.theme.ThemeColors themeScales;
    /**
     * Package name of the active theme. loadThemePackage and setThemePackage overwrite it, and
     * getThemeColor and getDefaultDrawable resolve names against it.
     */
    public static String currentThemePackage = "com.veltazo.wheellauncher";

    /**
     * Resolves a drawable by name in a theme package that has no raw "structure" resource. The
     * four left-side names are not read from the package. Instead, the matching right-side
     * drawable is loaded and mirrored, so "bg_left" becomes a flipped "bg_right". Any other name
     * is looked up directly in the package.
     */
    private static Drawable getThemeDrawableByName(Context context, Resources res, String packageName, String name) {
        switch (name) {
            case "bg_left": {
                Drawable d = res.getDrawable(res.getIdentifier("bg_right", "drawable", packageName));
                return new BitmapDrawable(res, flipDrawableHorizontally(d));
            }

            case "scrollbg_left": {
                Drawable d = res.getDrawable(res.getIdentifier("scrollbg_right", "drawable", packageName));
                return new BitmapDrawable(res, flipDrawableHorizontally(d));
            }

            case "scrollfg_left": {
                Drawable d = res.getDrawable(res.getIdentifier("scrollfg_right", "drawable", packageName));
                return new BitmapDrawable(res, flipDrawableHorizontally(d));
            }

            case "reminder_static_left": {
                Drawable d = res.getDrawable(res.getIdentifier("reminder_static_right", "drawable", packageName));
                return new BitmapDrawable(res, flipDrawableHorizontally(d));
            }

            default: {
                return res.getDrawable(res.getIdentifier(name, "drawable", packageName));
            }
        }
    }

    /**
     * Called by settings screens before setContentView: reloads the settings (another process
     * may have changed them) so the screen is built from the current values and theme.
     */
    public static void prepareActivity(android.app.Activity activity, boolean fullLoad) {
        // When fullLoad is false, loadAllSettings returns at once, so this call changes nothing.
        loadAllSettings(activity, fullLoad);
    }

    /**
     * Copies every stored preference into WheelData, then derives the values that depend on them.
     * The order matters: defaultResources is needed for density, badge colours and offset
     * defaults, and reminderType must be set before loadReminderSizes calls equals on it.
     * loadThemePackage needs the theme preference and runs before the final scale computation.
     */
    public static void loadAllSettings(Context context, boolean fullLoad) {
        // A partial load does nothing at all. Callers that only need some values must use the
        // narrower loaders such as loadWheelOffset or applyPreference.
        if (!fullLoad) {
            return;
        }

        if (defaultResources == null)
            defaultResources = context.getApplicationContext().getResources();

        WheelData.getInstance(context).density = defaultResources.getDisplayMetrics().density;

        // A new ThemeColors object is built on each full load, so pack drawables created
        // afterwards use the colours current at this moment.
        themeScales = new com.veltazo.wheellauncher.theme.ThemeColors(context);

        WheelData.getInstance(context).iconPackApplied = AppPreferences.getInstance(context).getString("iconPackApplied", "");
        WheelData.getInstance(context).closedByUser = AppPreferences.getInstance(context).isClosedByUser();

        // The list is read only when it is absent, so an in-memory list already changed by
        // addRemovedContactApp is kept. resetAndReload nulls it to force a fresh read.
        if (WheelData.getInstance(context).removedContactApps == null) {
            String removedPackages = AppPreferences.getInstance(context).getString("removedContactApps", "");
            WheelHelper.loadRemovedContactApps(context, removedPackages);
        }

        // reloadIconList clears the map and reads it from disk again on every full load, not only
        // when it is empty.
        WheelHelper.reloadIconList(context);

        // Restricted apps are reread when they were never loaded or when another component set the
        // reloadRestrictedApps flag. loadRestrictedApps clears that flag again.
        if (WheelData.getInstance(context).restrictedApps == null || AppPreferences.getInstance(context).getBoolean("reloadRestrictedApps", false)) {
            WheelHelper.loadRestrictedApps(context);
        }

        WheelData.getInstance(context).reminderType = AppPreferences.getInstance(context).getString("reminderType", "Shape");

        // The stored value "Static icon" is normalised to "Icon". loadReminderSizes treats any
        // value other than "Shape" as the static-icon layout.
        if (WheelData.getInstance(context).reminderType.equals("Static icon")) {
            WheelData.getInstance(context).reminderType = "Icon";
        }

        // These settings are stored as strings and parsed here. There is no catch in this method,
        // so a non-numeric stored string makes parseInt throw out of loadAllSettings and leaves
        // the remaining fields unset.
        WheelData.getInstance(context).iconTextSize = Integer.parseInt(AppPreferences.getInstance(context).getString("iconTextSize", "14"));
        WheelData.getInstance(context).haptic = Integer.parseInt(AppPreferences.getInstance(context).getString("haptic", "-1"));
        WheelData.getInstance(context).hideAfterClick = AppPreferences.getInstance(context).getBoolean("hideAfterClick", false);
        WheelData.getInstance(context).hideLabels = AppPreferences.getInstance(context).getBoolean("hideLabels", false);
        WheelData.getInstance(context).dimBehind = AppPreferences.getInstance(context).getBoolean("dimBehind", true);
        WheelData.getInstance(context).hideInLandscape = AppPreferences.getInstance(context).getBoolean("hideInLandscape", false);
        WheelData.getInstance(context).iconCaching = AppPreferences.getInstance(context).getBoolean("iconCaching", false);
        WheelData.getInstance(context).infiniteScroll = AppPreferences.getInstance(context).getBoolean("infiniteScroll", false);
        WheelData.getInstance(context).alignCenter = AppPreferences.getInstance(context).getBoolean("alignCenter", false);
        WheelData.getInstance(context).fastScroll = AppPreferences.getInstance(context).getBoolean("fastScroll", false);
        WheelData.getInstance(context).tapEnabled = AppPreferences.getInstance(context).getBoolean("tapEnabled", false);
        WheelData.getInstance(context).badgeColor = AppPreferences.getInstance(context).getInt("badgeColor", defaultResources.getIntArray(R.array.badge_colors)[0]);
        WheelData.getInstance(context).textLines = AppPreferences.getInstance(context).getInt("textLines", 2);
        WheelData.getInstance(context).reminderColor = AppPreferences.getInstance(context).getInt("reminderColor", 0xFF7EEDFE);
        WheelData.getInstance(context).alpha = AppPreferences.getInstance(context).getInt("alpha", 200);
        WheelData.getInstance(context).stickSide = Integer.parseInt(AppPreferences.getInstance(context).getString("stickSide", "1"));
        WheelData.getInstance(context).reminderIcon = AppPreferences.getInstance(context).getString("reminderIcon", "Dark");
        WheelData.getInstance(context).triggerHide = AppPreferences.getInstance(context).getBoolean("triggerHide", true);
        WheelData.getInstance(context).directDialNew = AppPreferences.getInstance(context).getBoolean("directDialNew", false);
        WheelData.getInstance(context).shakeTrigger = AppPreferences.getInstance(context).getBoolean("shakeTrigger", false);
        WheelData.getInstance(context).snapToLetter = AppPreferences.getInstance(context).getBoolean("snapToLetter", true);
        WheelData.getInstance(context).movable = AppPreferences.getInstance(context).getBoolean("movable", false);
        // Maps the stored fraction s to 18 - 12s, so a higher stored value gives a lower
        // threshold: the default 0.5 gives 12, 0 gives 18, and 1 gives 6. applyPreference uses the
        // same formula.
        WheelData.getInstance(context).shakeSensitivity = 18.0f - AppPreferences.getInstance(context).getFloat("shakeSensitivity", 0.5f) * 12.0f;
        WheelData.getInstance(context).dimBehindAmount = AppPreferences.getInstance(context).getFloat("dimBehindAmount", 0.5f);

        WheelData.getInstance(context).appSort = AppPreferences.getInstance(context).getInt("appSort", 0);
        WheelData.getInstance(context).launchGesture = AppPreferences.getInstance(context).getInt("launchGesture", 0);
        WheelData.getInstance(context).itemScale = AppPreferences.getInstance(context).getFloat("itemScale", 1.0f);
        WheelData.getInstance(context).itemCount = AppPreferences.getInstance(context).getInt("itemCount", 5);
        // Spreads 150 degrees over the gaps between items. Five items give 150 / 4 = 37.5 degrees,
        // and three give 75. The division is in float, so an itemCount of 1 yields Infinity
        // instead of throwing.
        WheelData.getInstance(context).angle = 150.0f / (WheelData.getInstance(context).itemCount - 1);
        WheelData.getInstance(context).locked = AppPreferences.getInstance(context).getBoolean("locked", true);

        // When no offset is stored, the default is the launcher_offset dimension, or 0 if
        // DeviceUtils reports offsets disabled for this device. The same default expression
        // appears in loadWheelOffset and migratePreferences.
        WheelData.getInstance(context).wheelOffset = AppPreferences.getInstance(context).getInt("wheelOffset", !DeviceUtils.isOffsetDisabled(context) ? defaultResources.getDimensionPixelSize(R.dimen.launcher_offset) : 0);

        WheelData.getInstance(context).animationDuration = AppPreferences.getInstance(context).getInt("animationDuration", 300);
        WheelData.getInstance(context).autoBackup = AppPreferences.getInstance(context).getBoolean("autoBackup", false);
        WheelData.getInstance(context).backupUri = AppPreferences.getInstance(context).getString("backupUri", "");

        // Badges and dots are read only on API 21 and later. On older versions both fields keep
        // whatever value WheelData already held.
        if (Build.VERSION.SDK_INT >= 21) {
            WheelData.getInstance(context).showBadges = AppPreferences.getInstance(context).getBoolean("showBadges", true) && DeviceUtils.canShowBadges(context);
            WheelData.getInstance(context).showDots = AppPreferences.getInstance(context).getBoolean("showDots", false) && DeviceUtils.canShowBadges(context);
        }

        // A locked reminder follows the wheel offset. Otherwise it has its own stored offset.
        // reminderOffsetOriginal keeps the loaded value so loadWheelOffset(context, false) can
        // restore reminderOffset later.
        if (WheelData.getInstance(context).locked) {
            WheelData.getInstance(context).reminderOffset = WheelData.getInstance(context).wheelOffset;
            WheelData.getInstance(context).reminderOffsetOriginal = WheelData.getInstance(context).reminderOffset;
        } else {
            WheelData.getInstance(context).reminderOffset = AppPreferences.getInstance(context).getInt("reminderOffset", !DeviceUtils.isOffsetDisabled(context) ? defaultResources.getDimensionPixelSize(R.dimen.launcher_offset) : 0);
            WheelData.getInstance(context).reminderOffsetOriginal = WheelData.getInstance(context).reminderOffset;
        }

        // Reminder sizes depend on reminderType set above. The theme load and the wheel scale
        // follow, with true so that the stored wheelSize is read again.
        loadReminderSizes(context);
        loadThemePackage(context);

        WheelHelper.updateWheelScale(context, true);
    }

    /**
     * Returns true only when the installed package has a raw resource named "structure";
     * getIdentifier returns 0 when it is absent. An uninstalled package prints the exception and
     * returns false.
     */
    public static boolean hasThemeStructure(Context context, String packageName) {
        boolean hasThemeStructure = false;

        try {
            PackageManager packageManager = WheelData.getInstance(context).getPackageManager(context);
            Resources res = packageManager.getResourcesForApplication(packageName);

            if (res.getIdentifier("structure", "raw", packageName) != 0) {
                hasThemeStructure = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return hasThemeStructure;
    }

    /**
     * Returns false only when getPackageInfo throws NameNotFoundException. Any package the
     * PackageManager can describe counts as installed.
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        final PackageManager pm = WheelData.getInstance(context).getPackageManager(context);

        try {
            pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        return true;
    }

    /**
     * Decodes "<cacheDir>/<fileName>.png" as ARGB_8888, creating the directory first if it is
     * missing. BitmapFactory.decodeFile returns null for a missing or undecodable file, so callers
     * may receive null bitmaps.
     */
    private static Bitmap loadSavedIcon(Context context, String fileName, File cacheDir) {
        BitmapFactory.Options options;

        cacheDir.mkdir();
        File file = new File(cacheDir, fileName + ".png");

        options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Returns the smaller of the two values. For example, (300, 255) gives 255 and (120, 255)
     * gives 120.
     */
    public static int minValue(int rgb, int max) {
        return rgb >= max ? max : rgb;
    }

    /**
     * Blends one 0..255 channel with the overlay formula: b is the base (pixel) value and a is the
     * tint. Below 128 it multiplies, so a=200, b=64 gives 12800>>7 = 100. From 128 up it screens,
     * so a=200, b=192 gives 255 - (63*55>>7) = 255 - 27 = 228. Both branches stay within 0..255.
     */
    public static int blendChannel(int a, int b) {
        if (b < 128)
            return a * b >> 7;

        return 0xff - ((0xff - b) * (0xff - a) >> 7);
    }

    /**
     * Builds a tinted bitmap from a JSON theme item. If mirrorName is set, that drawable is
     * flipped; otherwise item.name is loaded and must be a BitmapDrawable, or the cast throws. The
     * tint is the palette entry at item.colorIndex in themeColorData.colors.
     */
    private static Drawable buildThemeBitmapDrawable(Resources res, BitmapDrawableItem item, ThemeColorData themeColorData) {
        Bitmap bitmap;

        if (item.mirrorName != null && !item.mirrorName.equals(""))
            bitmap = WheelHelper.flipDrawableHorizontally(res.getDrawable(res.getIdentifier(item.mirrorName, "drawable", themeColorData.packageName)));
        else
            bitmap = ((BitmapDrawable) res.getDrawable(res.getIdentifier(item.name, "drawable", themeColorData.packageName))).getBitmap();

        Bitmap coloredBitmap = WheelHelper.tintBitmap(bitmap, themeColorData.colors.get(item.colorIndex));

        return new BitmapDrawable(res, coloredBitmap);
    }

    /**
     * Builds a button drawable from a JSON ButtonTheme. On API 21 and later, a v21Drawable, if
     * present, replaces the state list entirely. Otherwise states[0] is the pressed look and
     * states[1] the normal look, and both must be LayerDrawableItems.
     */
    private static Drawable buildThemeStateDrawable(Resources res, ButtonTheme item, ThemeColorData themeColorData) {
        StateListDrawable sld;

        if (Build.VERSION.SDK_INT >= 21) {
            if (item.v21Drawable != null) {
                // LayerDrawableItem is tested before DrawableItem because a layer item is also a
                // DrawableItem. Reversing the tests would send layer items down the plain path.
                if (item.v21Drawable instanceof LayerDrawableItem) {
                    return buildThemeLayerDrawable(res, (LayerDrawableItem) item.v21Drawable, themeColorData);
                } else if (item.v21Drawable instanceof DrawableItem) {
                    return buildThemeElementDrawable(res, item.v21Drawable, themeColorData);
                }
            }
        }

        LayerDrawable pressedLD = buildThemeLayerDrawable(res, (LayerDrawableItem) item.states.get(0), themeColorData);
        LayerDrawable defaultLD = buildThemeLayerDrawable(res, (LayerDrawableItem) item.states.get(1), themeColorData);

        sld = new StateListDrawable();
        // StateListDrawable uses the first state set that matches, so pressed and focused come
        // first and the empty set goes last as the catch-all. The pressed drawable also serves the
        // focused state.
        sld.addState(new int[] {android.R.attr.state_pressed}, pressedLD);
        sld.addState(new int[] {android.R.attr.state_focused}, pressedLD);
        sld.addState(new int[] {}, defaultLD);

        return sld;
    }

    /**
     * Reads the theme structure straight from the package's raw resource and never checks the
     * local structure.json. Any exception is printed; whatever themeColorData held before the
     * failing step stays in place.
     */
    public static void loadThemeColorsFromPackage(Context context, String packageName) {
        Resources res;
        InputStream stream;

        try {
            PackageManager packageManager = WheelData.getInstance(context).getPackageManager(context);
            res = packageManager.getResourcesForApplication(packageName);
            stream = res.openRawResource(res.getIdentifier("structure", "raw", packageName));

            // packageName is stamped after reading so getDrawableFromPackage can tell whether the
            // loaded structure belongs to the theme it is asked about.
            WheelData.getInstance(context).themeColorData = com.veltazo.wheellauncher.theme.ThemeJson.read(stream);
            WheelData.getInstance(context).themeColorData.packageName = packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an untinted drawable for a JSON item: the mirrorName drawable flipped horizontally
     * if that name is non-empty, otherwise the drawable named item.name as is.
     */
    private static Drawable buildThemeElementDrawable(Resources res, DrawableItem item, ThemeColorData themeColorData) {
        Drawable drawable;

        if (item.mirrorName != null && !item.mirrorName.equals("")) {
            Drawable b = res.getDrawable(res.getIdentifier(item.mirrorName, "drawable", themeColorData.packageName));
            drawable = new BitmapDrawable(res, WheelHelper.flipDrawableHorizontally(b));
        } else {
            drawable = res.getDrawable(res.getIdentifier(item.name, "drawable", themeColorData.packageName));
        }

        return drawable;
    }

    /**
     * Builds one layer per entry of item.layers, in list order, so index 0 is drawn first at the
     * bottom. BitmapDrawableItems are tinted from the palette; every other entry, including a
     * nested LayerDrawableItem, is loaded by name without tint.
     */
    private static LayerDrawable buildThemeLayerDrawable(Resources res, LayerDrawableItem item, ThemeColorData themeColorData) {
        Drawable[] layers = new Drawable[item.layers.size()];
        int count = 0;

        for (DrawableItem subitem : item.layers) {
            if (subitem instanceof BitmapDrawableItem) {
                layers[count++] = buildThemeBitmapDrawable(res, (BitmapDrawableItem) subitem, themeColorData);
            } else {
                layers[count++] = buildThemeElementDrawable(res, subitem, themeColorData);
            }
        }

        return new LayerDrawable(layers);
    }

    /**
     * Unlike loadThemeColorsFromPackage, a structure.json in the app's files directory wins over
     * the package's raw resource. It is used whatever package is passed, and packageName is then
     * set to that package in either case.
     */
    public static void loadThemeColorData(Context context, String packageName) {
        Resources res;
        InputStream stream;

        try {
            File jsonFile = new File(context.getFilesDir(), "structure.json");
            if (!jsonFile.exists()) {
                PackageManager packageManager = WheelData.getInstance(context).getPackageManager(context);
                res = packageManager.getResourcesForApplication(packageName);
                stream = res.openRawResource(res.getIdentifier("structure", "raw", packageName));
                WheelData.getInstance(context).themeColorData = com.veltazo.wheellauncher.theme.ThemeJson.read(stream);
            } else {
                WheelData.getInstance(context).themeColorData = com.veltazo.wheellauncher.theme.ThemeJson.read(new FileInputStream(jsonFile));
            }

            WheelData.getInstance(context).themeColorData.packageName = packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always replaces the list with a new one, which is empty for null or "". Java's split drops
     * trailing empty strings, so the "a,b," written by addRemovedContactApp reads back as ["a",
     * "b"].
     */
    public static void loadRemovedContactApps(Context context, String removedContactPackages) {
        WheelData.getInstance(context).removedContactApps = new ArrayList<>();

        if (removedContactPackages != null && !removedContactPackages.equals("")) {
            String[] packages = removedContactPackages.split(",");
            Collections.addAll(WheelData.getInstance(context).removedContactApps, packages);
        }
    }

    /**
     * Reads restricted_apps2.json when it exists. If the file is missing, restrictedApps is left
     * as it was, possibly null. The reload flag is cleared in every case, including after an
     * IOException.
     */
    public static void loadRestrictedApps(Context context) {
        File jsonFile = new File(context.getFilesDir(), "restricted_apps2.json");
        InputStream stream;

        try {
            if (jsonFile.exists()) {
                stream = new FileInputStream(jsonFile);
                WheelData.getInstance(context).restrictedApps = PackageJson.readPackages(stream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        AppPreferences.getInstance(context).putBoolean("reloadRestrictedApps", false);
    }

    /**
     * Reads .thumbs/saved_icons.json only when the in-memory icon map is null or empty. Otherwise,
     * or when the file is missing or unreadable, it returns a new empty map. The .thumbs directory
     * is created as a side effect.
     */
    public static Map<String, String> loadSavedIconMap(Context context) {
        if (WheelData.getInstance(context).iconList == null || WheelData.getInstance(context).iconList.size() == 0) {
            File dir = new File(context.getFilesDir(), ".thumbs");
            dir.mkdir();

            File jsonFile = new File(dir, "saved_icons.json");
            InputStream stream;

            try {
                if (jsonFile.exists()) {
                    stream = new FileInputStream(jsonFile);
                    return IconJsonIo.readIconMap(stream);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return new HashMap<>();
    }

    /**
     * Clears the map first so that loadSavedIconMap's emptiness check passes and the disk copy is
     * read. The cleared map is then replaced by a new object, so code still holding the old
     * reference sees an empty map.
     */
    public static void reloadIconList(Context context) {
        AppPreferences.getInstance(context).putBooleanAsync("reloadIconList", false);

        if (WheelData.getInstance(context).iconList != null) {
            WheelData.getInstance(context).iconList.clear();
        }

        if (WheelData.getInstance(context).iconList == null || WheelData.getInstance(context).iconList.size() == 0) {
            WheelData.getInstance(context).iconList = loadSavedIconMap(context);
        }
    }

    /**
     * Requires removedContactApps to be loaded already. Duplicates are not checked. The list is
     * saved with a trailing comma, for example ["a", "b"] becomes "a,b,".
     */
    public static void addRemovedContactApp(Context context, String packageName) {
        WheelData.getInstance(context).removedContactApps.add(packageName);

        StringBuilder removedPackages = new StringBuilder();
        for (int i = 0; i < WheelData.getInstance(context).removedContactApps.size(); i++) {
            removedPackages.append(WheelData.getInstance(context).removedContactApps.get(i)).append(",");
        }

        AppPreferences.getInstance(context).putString("removedContactApps", removedPackages.toString());
    }

    /**
     * Nulling these fields makes the guarded loads in loadAllSettings run again: resources,
     * removed contact apps and restricted apps. It also resets reminderType before it is reread.
     * wrapperList, folderList and gestureItemList are only cleared here and are not rebuilt by
     * loadAllSettings.
     */
    public static void resetAndReload(Context context) {
        WheelHelper.defaultResources = null;

        WheelData.getInstance(context).removedContactApps = null;
        WheelData.getInstance(context).iconList = null;
        WheelData.getInstance(context).restrictedApps = null;
        WheelData.getInstance(context).reminderType = null;
        WheelData.getInstance(context).wrapperList = null;
        WheelData.getInstance(context).folderList = null;
        WheelData.getInstance(context).gestureItemList = null;

        WheelHelper.loadAllSettings(context, true);
    }

    /**
     * Empties the in-memory list and the stored string together, so both stay in step.
     */
    public static void clearRemovedContactApps(Context context) {
        WheelData.getInstance(context).removedContactApps.clear();

        AppPreferences.getInstance(context).putString("removedContactApps", "");
    }

    /**
     * Rebuilds the launcher app list. A refresh happens when the day of the month differs from the
     * stored "day" value (default 1) or the list differs from the one in WheelData. Only the day
     * number is compared, not the month. A refresh raises the four rescan flags, replaces the
     * list, notifies listeners and migrates old icons.
     */
    public static void refreshAppList(Context context) {
        List<AppEntry> appList = getLauncherApps(context, WheelData.getInstance(context).getPackageManager(context));

        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_MONTH);

        if (appList != null) {
            int lastSavedDate = AppPreferences.getInstance(context).getInt("day", 1);

            if (day != lastSavedDate ||
                    WheelHelper.hasAppListChanged(appList, WheelData.getInstance(context).appList)) {
                WheelData.getInstance(context).shouldScanLaunchers = true;
                WheelData.getInstance(context).shouldScanShortcuts = true;
                WheelData.getInstance(context).shouldScanIconPacks = true;
                WheelData.getInstance(context).shouldScanContactApps = true;

                // On first use the list is wrapped as a synchronized list. Later refreshes clear
                // and refill that same object under its lock, so holders of the reference see new
                // contents, and hasAppListChanged can lock on the same object.
                if (WheelData.getInstance(context).appList == null) {
                    WheelData.getInstance(context).appList = Collections.synchronizedList(appList);
                } else {
                    synchronized (WheelData.getInstance(context).appList) {
                        WheelData.getInstance(context).appList.clear();
                        WheelData.getInstance(context).appList.addAll(appList);
                    }
                }

                // The broadcast is sent only after the list has been replaced, so receivers read
                // the new contents.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("action.update.appList"));

                IconPackManager mIconPackManager = new IconPackManager(context.getApplicationContext());
                mIconPackManager.migrateOldIcons();
            }
        }

        // Whether or not the app list changed, an empty or missing icon map sets reloadIconList
        // and reloads the map straight away.
        if (WheelData.getInstance(context).iconList == null || WheelData.getInstance(context).iconList.size() == 0) {
            AppPreferences.getInstance(context).putBoolean("reloadIconList", true, false);
            WheelHelper.reloadIconList(context);
        }
    }

    /**
     * Lists theme packages: activities that answer the "com.veltazo.wheellauncher.THEME" action in
     * the default category, sorted by display name. A leading "WL " is stripped from labels, so
     * "WL Dark" becomes "Dark". A "Default" entry for this app's own package is always placed at
     * index 0.
     */
    public static List<LabelPair> getInstalledThemes(Context context) {
        List<LabelPair> themeList = new ArrayList<>();

        Intent mainIntent = new Intent("com.veltazo.wheellauncher.THEME");
        mainIntent.addCategory(Intent.CATEGORY_DEFAULT);

        PackageManager packageManager = WheelData.getInstance(context).getPackageManager(context);
        List<ResolveInfo> mApps = packageManager.queryIntentActivities(mainIntent, 0);

        Collections.sort(mApps, new ResolveInfo.DisplayNameComparator(packageManager));

        for (int i = 0; i < mApps.size(); i++) {
            LabelPair theme = new LabelPair();

            String label = mApps.get(i).loadLabel(packageManager).toString();
            if (label.startsWith("WL ")) {
                label = label.substring(3);
            }

            theme.key = label;
            theme.value = mApps.get(i).activityInfo.applicationInfo.packageName;

            themeList.add(theme);
        }

        LabelPair theme = new LabelPair();
        theme.key = "Default";
        theme.value = context.getPackageName();

        themeList.add(0, theme);

        return themeList;
    }

    /**
     * Saves the sort mode and updates it in memory. The new order applies the next time
     * loadSortedLauncherApps runs.
     */
    public static void setAppSort(Context context, int sort) {
        AppPreferences.getInstance(context).putInt("appSort", sort);

        WheelData.getInstance(context).appSort = sort;
    }

    /**
     * The string is read back by getEmailIntent through Intent.parseUri, so it must be an intent
     * URI.
     */
    public static void setEmailIntent(Context context, String intentString) {
        AppPreferences.getInstance(context).putString("emailIntent", intentString);
    }

    /**
     * Besides saving the choice, this marks both the reminder and the wheel themes to be rebuilt
     * and refreshes every wrapper icon. loadThemePackage calls it on every load, so each theme
     * load also opens the wrapper store.
     */
    public static void setThemePackage(Context context, String packageName) {
        AppPreferences.getInstance(context).putString("themePackage", packageName, false);

        WheelHelper.currentThemePackage = packageName;

        WheelData.getInstance(context).changeReminderTheme = true;
        WheelData.getInstance(context).changeWheelTheme = true;

        WheelHelper.updateWrappers(context);
    }

    /**
     * With fullReload, both offsets are reread from preferences. Without it, an unlocked reminder
     * returns to reminderOffsetOriginal. When locked, reminderOffset is set to wheelOffset and
     * reminderOffsetOriginal is left unchanged.
     */
    public static void loadWheelOffset(Context context, boolean fullReload) {
        if (defaultResources == null)
            defaultResources = context.getApplicationContext().getResources();

        if (fullReload) {
            WheelData.getInstance(context).wheelOffset = AppPreferences.getInstance(context).getInt("wheelOffset", !DeviceUtils.isOffsetDisabled(context) ? defaultResources.getDimensionPixelSize(R.dimen.launcher_offset) : 0);
        }

        if (WheelData.getInstance(context).locked) {
            WheelData.getInstance(context).reminderOffset = WheelData.getInstance(context).wheelOffset;
        } else {
            if (fullReload) {
                WheelData.getInstance(context).reminderOffset = AppPreferences.getInstance(context).getInt("reminderOffset", !DeviceUtils.isOffsetDisabled(context) ? defaultResources.getDimensionPixelSize(R.dimen.launcher_offset) : 0);
                WheelData.getInstance(context).reminderOffsetOriginal = WheelData.getInstance(context).reminderOffset;
            } else {
                WheelData.getInstance(context).reminderOffset = WheelData.getInstance(context).reminderOffsetOriginal;
            }
        }
    }

    /**
     * Reports a change when either list is null or their sizes differ. Otherwise it compares
     * entries position by position on install time, update time and label, so a reordering also
     * counts as a change. It locks b because b is the shared synchronized list.
     */
    private static boolean hasAppListChanged(List<AppEntry> a, List<AppEntry> b) {
        if (a == null || b == null) {
            return true;
        }

        synchronized (b) {
            if (a.size() != b.size()) {
                return true;
            }

            for (int i = 0; i < a.size(); i++) {
                if (a.get(i).firstInstallTime != b.get(i).firstInstallTime ||
                        a.get(i).lastUpdateTime != b.get(i).lastUpdateTime ||
                        !a.get(i).label.equals(b.get(i).label)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Applies one changed preference to WheelData without a full reload. Listed keys run their own
     * loaders. Any other key is written by reflection to the public WheelData field of the same
     * name: "hideLabels" with a Boolean sets the hideLabels field. Missing fields, type mismatches
     * and parse errors are all logged through AnalyticsTracker instead of thrown.
     */
    public static void applyPreference(Context context, String key, String type, Object value) {
        try {
            switch (key) {
                case "themePackage":
                    WheelHelper.loadThemePackage(context);
                    break;

                case "iconPackApplied":
                    // An empty name means no icon pack. Otherwise the pack is loaded on a new
                    // background thread, and this method returns before loading finishes.
                    WheelData.getInstance(context).iconPackApplied = AppPreferences.getInstance(context).getString("iconPackApplied", "");
                    if (!WheelData.getInstance(context).iconPackApplied.equals("")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                IconPackLoader.getPackOrReload(context, WheelData.getInstance(context).iconPackApplied, true);
                            }
                        }).start();
                    }
                    break;

                case "wheelOffset":
                    WheelHelper.loadWheelOffset(context, true);
                    break;

                case "closedByUser":
                    WheelData.getInstance(context).closedByUser = AppPreferences.getInstance(context).isClosedByUser();
                    break;

                case "shakeSensitivity":
                    WheelData.getInstance(context).shakeSensitivity = 18.0f - AppPreferences.getInstance(context).getFloat("shakeSensitivity", 0.5f) * 12.0f;
                    break;

                case "reloadRestrictedApps":
                    WheelHelper.loadRestrictedApps(context);
                    break;

                case "reloadIconList":
                    WheelHelper.reloadIconList(context);
                    break;

                case "iconTextSize":
                    // String.valueOf lets the value arrive as either an Integer or a String: both
                    // 16 and "16" give 16.
                    WheelData.getInstance(context).iconTextSize = Integer.parseInt(String.valueOf(value));
                    break;

                case "haptic":
                    WheelData.getInstance(context).haptic = Integer.parseInt(String.valueOf(value));
                    break;

                case "reminderOffset":
                    // A directly set reminder offset also becomes the value that
                    // loadWheelOffset(context, false) restores.
                    WheelData.getInstance(context).reminderOffsetOriginal = WheelData.getInstance(context).reminderOffset = Integer.parseInt(String.valueOf(value));
                    break;

                // Each of these keys is an input of loadReminderSizes, so any one of them
                // recomputes every reminder dimension.
                case "orientation":
                case "shapeHitWidth":
                case "shapeWidth":
                case "shapeHeight":
                case "reminderTop":
                    WheelHelper.loadReminderSizes(context);
                    break;

                // Changing sides marks both themes for rebuilding, since left and right drawables
                // differ.
                case "stickSide":
                    WheelData.getInstance(context).stickSide = Integer.parseInt(String.valueOf(value));
                    WheelData.getInstance(context).changeReminderTheme = true;
                    WheelData.getInstance(context).changeWheelTheme = true;
                    break;

                case "showBadges":
                    WheelData.getInstance(context).showBadges = AppPreferences.getInstance(context).getBoolean("showBadges", true) && DeviceUtils.canShowBadges(context);
                    break;

                case "showDots":
                    WheelData.getInstance(context).showDots = AppPreferences.getInstance(context).getBoolean("showDots", false) && DeviceUtils.canShowBadges(context);
                    break;

                // Recomputes the per-item angle with the same 150-degree rule as loadAllSettings.
                case "itemCount":
                    WheelData.getInstance(context).itemCount = AppPreferences.getInstance(context).getInt("itemCount", 5);
                    WheelData.getInstance(context).angle = 150.0f / (WheelData.getInstance(context).itemCount - 1);
                    break;

                // resetIconCaching tells WheelData's consumers that cached icons must be rebuilt
                // under the new setting.
                case "iconCaching":
                    WheelData.getInstance(context).iconCaching = AppPreferences.getInstance(context).getBoolean("iconCaching", false);
                    WheelData.getInstance(context).resetIconCaching = true;
                    break;

                case "wheelSize":
                    WheelHelper.updateWheelScale(context, true);
                    break;

                default:
                    WheelData.getInstance(context).getClass().getField(key).set(WheelData.getInstance(context), value);
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance(context).logException(e);
        }
    }

    /**
     * Tints one ARGB pixel in place. The pixel's alpha is kept, and each colour channel is
     * overlay-blended with the tint's channel, with the pixel as base. For example, pixel
     * 0x80FF4000 and tint 0xFF6699CC give red 255, green 153*64>>7 = 76 (0x4C) and blue 0, so the
     * result is 0x80FF4C00.
     */
    public static void blendPixel(int[] colors, int index, int color2) {
        int r;
        int g;
        int b;
        int a;

        int color1 = colors[index];

        a = minValue(0xff, (color1 >>> 24) + 0x00);
        r = blendChannel((color2 & 0xff0000) >>> 16, (color1 & 0xff0000) >>> 16);
        g = blendChannel((color2 & 0xff00) >>> 8, (color1 & 0xff00) >>> 8);
        b = blendChannel(color2 & 0xff, color1 & 0xff);

        int color3 = a << 24 | r << 16 | g << 8 | b;
        colors[index] = color3;
    }

    /**
     * Converts the dp values held in integer resources and string preferences to pixels and stores
     * the reminder geometry in WheelData. The shape width is never below reminderMinWidth.
     */
    private static void loadReminderSizes(Context context) {
        // Generating reminder sizes
        if (defaultResources == null)
            defaultResources = context.getApplicationContext().getResources();

        DisplayMetrics displayMetrics = defaultResources.getDisplayMetrics();

        Point size = WheelHelper.getScreenSize(context);
        int screenWidth = size.x;
        int screenHeight = size.y;

        //Generate sizes
        WheelData.getInstance(context).reminderHandlerSize = DisplayUnits.dpToPx(displayMetrics, defaultResources.getInteger(R.integer.reminderHandlerSize));

        WheelData.getInstance(context).reminderMinWidth = DisplayUnits.dpToPx(displayMetrics, defaultResources.getInteger(R.integer.reminderShapeMinimumWidth));
        WheelData.getInstance(context).reminderVisibleMinWidth = DisplayUnits.dpToPx(displayMetrics, defaultResources.getInteger(R.integer.reminderShapeMinimumVisibleWidth));
        WheelData.getInstance(context).reminderMinHeight = DisplayUnits.dpToPx(displayMetrics, defaultResources.getInteger(R.integer.reminderShapeMinimumHeight));
        WheelData.getInstance(context).reminderMaxWidth = DisplayUnits.dpToPx(displayMetrics, defaultResources.getInteger(R.integer.reminderShapeMaximumWidth));
        WheelData.getInstance(context).reminderMaxHeight = DisplayUnits.dpToPx(displayMetrics, defaultResources.getInteger(R.integer.reminderShapeMaximumHeight));

        // Shape sizes are stored as strings such as "22" and converted with parseInt, so a
        // non-numeric stored value throws here.
        WheelData.getInstance(context).reminderShapeWidth = Math.max(DisplayUnits.dpToPx(displayMetrics, Integer.parseInt(AppPreferences.getInstance(context).getString("shapeWidth", "22"))), WheelData.getInstance(context).reminderMinWidth);
        WheelData.getInstance(context).reminderShapeHitWidth = DisplayUnits.dpToPx(displayMetrics, Integer.parseInt(AppPreferences.getInstance(context).getString("shapeHitWidth", "20")));
        WheelData.getInstance(context).reminderShapeHeight = DisplayUnits.dpToPx(displayMetrics, Integer.parseInt(AppPreferences.getInstance(context).getString("shapeHeight", "100")));

        WheelData.getInstance(context).reminderTop = AppPreferences.getInstance(context).getInt("reminderTop", 0);
        // A stored top of 0 is used as is. Any other value was saved in the "orientation"
        // preference's orientation. If the current orientation differs, the shape's centre is
        // rescaled by screenHeight / screenWidth. For example, top 950 with height 100 on a
        // 2340x1080 screen gives (1000 / 2340 * 1080) - 50 = 461 - 50 = 411.
        if (WheelData.getInstance(context).reminderTop != 0) {
            if (context.getResources().getConfiguration().orientation != AppPreferences.getInstance(context).getInt("orientation", Configuration.ORIENTATION_PORTRAIT)) {
                WheelData.getInstance(context).reminderTop = (int) ((float) (WheelData.getInstance(context).reminderTop + WheelData.getInstance(context).reminderShapeHeight / 2) / (float) screenWidth * screenHeight) - WheelData.getInstance(context).reminderShapeHeight / 2;
            }
        }

        // reminderType must be non-null here, which loadAllSettings guarantees. "Shape" uses the
        // configured shape size, and every other type uses the fixed static-icon size from
        // resources.
        if (WheelData.getInstance(context).reminderType.equals("Shape")) {
            WheelData.getInstance(context).reminderWidth = WheelData.getInstance(context).reminderShapeWidth;
            WheelData.getInstance(context).reminderHeight = WheelData.getInstance(context).reminderShapeHeight;
        } else {
            WheelData.getInstance(context).reminderWidth =  DisplayUnits.dpToPx(displayMetrics, defaultResources.getInteger(R.integer.reminderStaticWidth));
            WheelData.getInstance(context).reminderHeight = DisplayUnits.dpToPx(displayMetrics, defaultResources.getInteger(R.integer.reminderStaticHeight));
        }

        WheelData.getInstance(context).reminderColor = AppPreferences.getInstance(context).getInt("reminderColor", 0xFF7EEDFE);
    }

    /**
     * Sorted by the current appSort setting, because defaultSort is false.
     */
    public static List<AppEntry> getLauncherApps(Context context, PackageManager packageManager) {
        return loadSortedLauncherApps(context, packageManager, false);
    }

    /**
     * Resolves the stored theme package, falling back to this app's own package when the stored
     * one is missing or its resources cannot be opened. It then loads colours: from the JSON
     * structure when the package has one that loads, otherwise from colour resources with the
     * app's own values as fallback.
     */
    public static void loadThemePackage(Context context) {
        if (defaultResources == null)
            defaultResources = context.getApplicationContext().getResources();

        WheelHelper.currentThemePackage = AppPreferences.getInstance(context).getString("themePackage", context.getPackageName());

        // An uninstalled theme is replaced by the app's own package, and setThemePackage saves
        // that choice so later loads do not try the missing package again.
        if (!WheelHelper.isPackageInstalled(context, WheelHelper.currentThemePackage)) {
            WheelHelper.themeResources = WheelHelper.defaultResources;
            WheelHelper.currentThemePackage = context.getPackageName();

            WheelHelper.setThemePackage(context, currentThemePackage);
        } else {
            PackageManager packageManager = WheelData.getInstance(context).getPackageManager(context);

            try {
                WheelHelper.themeResources = packageManager.getResourcesForApplication(WheelHelper.currentThemePackage);

                WheelHelper.setThemePackage(context, currentThemePackage);
            } catch (PackageManager.NameNotFoundException e) {
                WheelHelper.themeResources = WheelHelper.defaultResources;
                WheelHelper.currentThemePackage = context.getPackageName();

                e.printStackTrace();
            }
        }

        WheelData.getInstance(context).popupTextColor = getThemeColor(context, WheelHelper.themeResources, defaultResources, "popupTextColor");

        boolean loadedJsonTheme = false;

        if (hasThemeStructure(context, WheelHelper.currentThemePackage)) {
            loadThemeColorData(context, WheelHelper.currentThemePackage);

            // Text colours come from the palette entry at textColorIndex, with the same colour for
            // letters and wheel text. Shadows are set fully transparent.
            if (WheelData.getInstance(context).themeColorData != null) {
                loadedJsonTheme = true;

                WheelData.getInstance(context).letterTextColor = WheelData.getInstance(context).themeColorData.colors.get(WheelData.getInstance(context).themeColorData.textColorIndex);
                WheelData.getInstance(context).wheelTextColor = WheelData.getInstance(context).themeColorData.colors.get(WheelData.getInstance(context).themeColorData.textColorIndex);
                WheelData.getInstance(context).wheelTextShadowColor = 0x00000000;
                WheelData.getInstance(context).letterTextShadowColor = 0x00000000;
            }
        }

        if (!loadedJsonTheme) {
            // Clearing the structure makes getDrawableFromPackage use the tinted-pack or by-name
            // paths, and makes isColorInTheme treat every colour as present.
            WheelData.getInstance(context).themeColorData = null;

            // Set necessary theme values.
            WheelData.getInstance(context).letterTextColor = getThemeColor(context, WheelHelper.themeResources, defaultResources, "letterTextColor");
            WheelData.getInstance(context).wheelTextColor = getThemeColor(context, WheelHelper.themeResources, defaultResources, "wheelTextColor");
            WheelData.getInstance(context).wheelTextShadowColor = getThemeColor(context, WheelHelper.themeResources, defaultResources, "wheelTextShadowColor");
            WheelData.getInstance(context).letterTextShadowColor = getThemeColor(context, WheelHelper.themeResources, defaultResources, "letterTextShadowColor");
        }
    }

    /**
     * Queries all MAIN/LAUNCHER activities and sorts them. appSort 1 puts the newest install
     * first, appSort 2 the most recent update first, and anything else sorts by label ignoring
     * case. defaultSort true forces the label order. On an exception the method returns null if
     * the list was never built, or the list as it stood when the exception occurred.
     */
    public static List<AppEntry> loadSortedLauncherApps(Context context, PackageManager packageManager, boolean defaultSort) {
        List<AppEntry> appList = null;

        try {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            List<ResolveInfo> mApps = packageManager.queryIntentActivities(mainIntent, 0);

            appList = AppEntry.buildAppList(packageManager, mApps);

            if (WheelData.getInstance(context).appSort == 1 && !defaultSort) {
                Collections.sort(appList, new Comparator<AppEntry>() {
                    @Override
                    public int compare(AppEntry a, AppEntry b) {
                        // Explicit comparisons order the long timestamps descending: an entry
                        // installed at 200 comes before one installed at 100, and equal times
                        // compare as 0.
                        return a.firstInstallTime > b.firstInstallTime ? -1 : (b.firstInstallTime == a.firstInstallTime ? 0 : 1);
                    }
                });
            } else if (WheelData.getInstance(context).appSort == 2 && !defaultSort) {
                Collections.sort(appList, new Comparator<AppEntry>() {
                    @Override
                    public int compare(AppEntry a, AppEntry b) {
                        return a.lastUpdateTime > b.lastUpdateTime ? -1 : (b.lastUpdateTime == a.lastUpdateTime ? 0 : 1);
                    }
                });
            } else {
                Collections.sort(appList, new Comparator<AppEntry>() {
                    @Override
                    public int compare(AppEntry a, AppEntry b) {
                        return a.label.compareToIgnoreCase(b.label);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return appList;
    }

    /**
     * Sizes the wheel from the wheel_width and wheel_height dimensions multiplied by the stored
     * wheelSize, which is held as globalScale = 1 / wheelSize. If the scaled size exceeds the
     * screen, it shrinks to fit while keeping its aspect ratio. With updateScale false, the
     * previous globalScale is reused and only the fit to the current screen is redone.
     */
    public static void updateWheelScale(Context context, boolean updateScale) {
        if (defaultResources == null)
            defaultResources = context.getApplicationContext().getResources();

        DisplayMetrics metrics = defaultResources.getDisplayMetrics();

        Point size = WheelHelper.getScreenSize(context);
        int screenWidth = size.x;
        int screenHeight = size.y;

        if (updateScale)
            WheelData.getInstance(context).globalScale = 1.0f / AppPreferences.getInstance(context).getFloat("wheelSize", 1.0f);

        int scaledWheelWidth = (int) (defaultResources.getDimensionPixelSize(R.dimen.wheel_width) / WheelData.getInstance(context).globalScale);
        int scaledWheelHeight = (int) (defaultResources.getDimensionPixelSize(R.dimen.wheel_height) / WheelData.getInstance(context).globalScale);

        WheelData.getInstance(context).launcherWidth = Math.min(scaledWheelWidth, screenWidth);
        WheelData.getInstance(context).launcherHeight = Math.min(scaledWheelHeight, screenHeight);

        // If width had to be clamped, height shrinks by the same ratio. For example, a 600 px base
        // at wheelSize 2 scales to 1200; a 1080 px screen clamps it to 1080, the height is
        // multiplied by 0.9, and wheelScale = 1080 / 600 = 1.8. Height is checked only when width
        // was not clamped.
        if (WheelData.getInstance(context).launcherWidth < scaledWheelWidth) {
            // The compound assignment multiplies in float and truncates back to int, so a height
            // of 1000 times 0.9 becomes 900.
            WheelData.getInstance(context).launcherHeight *= (float) WheelData.getInstance(context).launcherWidth / scaledWheelWidth;

            WheelData.getInstance(context).wheelScale = (float) WheelData.getInstance(context).launcherWidth / defaultResources.getDimensionPixelSize(R.dimen.wheel_width);
        } else if (WheelData.getInstance(context).launcherHeight < scaledWheelHeight) {
            WheelData.getInstance(context).launcherWidth *= (float) WheelData.getInstance(context).launcherHeight / scaledWheelHeight;

            WheelData.getInstance(context).wheelScale = (float) WheelData.getInstance(context).launcherHeight / defaultResources.getDimensionPixelSize(R.dimen.wheel_height);
        } else {
            // With no clamping, wheelScale equals the stored wheelSize, for example 2.0.
            WheelData.getInstance(context).wheelScale = 1.0f / WheelData.getInstance(context).globalScale;
        }
    }

    /**
     * Returns a new ARGB_8888 bitmap and leaves the input unchanged. Every pixel goes through
     * blendPixel with the tint colour, so transparency follows the source and the tint's alpha is
     * ignored.
     */
    public static Bitmap tintBitmap(Bitmap inputBitmap, int tintColor){
        int red = (tintColor>>16)&0xFF;
        int green = (tintColor>>8)&0xFF;
        int blue = (tintColor)&0xFF;

        // Check if color is too close to black.
        if (red < 5 && green < 5 && blue < 5)
            tintColor = 0xFF050505;

        int width = inputBitmap.getWidth();
        int height = inputBitmap.getHeight();
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap.getWidth(),
                inputBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        // The whole image is copied into one int array of width*height entries, processed in place
        // and written back in a single setPixels call.
        int[] pixels = new int[width * height];
        inputBitmap.getPixels(pixels, 0, inputBitmap.getWidth(), 0, 0,
                inputBitmap.getWidth(), inputBitmap.getHeight());

        for (int i = 0; i < pixels.length; i++) {
            WheelHelper.blendPixel(pixels, i, tintColor);
        }

        outputBitmap.setPixels(pixels, 0, inputBitmap.getWidth(), 0, 0, inputBitmap.getWidth(),
                inputBitmap.getHeight());
        return outputBitmap;
    }

    /**
     * Rereads the applied icon pack name, then walks the in-memory wrapper tree with one store
     * connection that is closed at the end. If wrapperList has not been loaded, only the store is
     * opened and closed.
     */
    public static void updateWrappers(Context context) {
        WheelData.getInstance(context).iconPackApplied = AppPreferences.getInstance(context).getString("iconPackApplied", "");

        WrapperStore mWrapperStore = new WrapperStore(context);
        mWrapperStore.openWritableDatabase();

        if (WheelData.getInstance(context).wrapperList != null) {
            updateWrapperIcons(context, WheelData.getInstance(context).wrapperList, mWrapperStore);
        }

        mWrapperStore.close();
    }

    /**
     * Two layers: the untinted drawableLayer at the bottom and colorDrawable tinted with color on
     * top. colorDrawable must be a BitmapDrawable.
     */
    private static LayerDrawable buildTintedLayer(Resources res, String themePackage, String colorDrawable, String drawableLayer, int color) {
        Drawable[] layers = new Drawable[2];

        layers[0] = res.getDrawable(res.getIdentifier(drawableLayer, "drawable", themePackage));

        BitmapDrawable bd = ((BitmapDrawable) res.getDrawable(res.getIdentifier(colorDrawable, "drawable", themePackage)));
        layers[1] = new BitmapDrawable(res, WheelHelper.tintBitmap(bd.getBitmap(), color));

        return new LayerDrawable(layers);
    }

    /**
     * Type 7 entries have their children processed first, by recursion with the same open store,
     * and then the entry itself is updated. Each entry is updated with its custom icon from the
     * store, looked up by item id.
     */
    public static void updateWrapperIcons(Context context, List<WrapperInfo> wrapperList, WrapperStore mWrapperStore) {
        for (int i = 0; i < wrapperList.size(); i++) {
            WrapperInfo wrapperInfo = wrapperList.get(i);

            if (wrapperInfo.getType() == 7)
                updateWrapperIcons(context, wrapperInfo.getChildren(), mWrapperStore);

            Bitmap customIcon = mWrapperStore.getCustomIcon(wrapperInfo.getItemId());
            updateWrapperIcon(context, wrapperInfo, customIcon, true);
        }
    }

    /**
     * Resolves a name against a loaded JSON theme. The first entry in drawables with that name
     * wins, dispatched by item class; then the first matching button theme. A name found in
     * neither is loaded directly from the theme package.
     */
    public static Drawable getThemeDrawable(Resources res, String name, ThemeColorData themeColorData) {
        // Try to find the resource based on the theme color structure.
        for (DrawableItem item : themeColorData.drawables) {
            if (name.equals(item.name)) {
                if (item instanceof BitmapDrawableItem) {
                    return buildThemeBitmapDrawable(res, (BitmapDrawableItem) item, themeColorData);
                } else if (item instanceof LayerDrawableItem) {
                    return buildThemeLayerDrawable(res, (LayerDrawableItem) item, themeColorData);
                } else {
                    return buildThemeElementDrawable(res, item, themeColorData);
                }
            }
        }

        // Try to find the resource as a button theme.
        for (ButtonTheme item : themeColorData.buttons) {
            if (name.equals(item.name)) {
                return buildThemeStateDrawable(res, item, themeColorData);
            }
        }

        // The theme doesn't contain such element. In this case return the name directly.
        return res.getDrawable(res.getIdentifier(name, "drawable", themeColorData.packageName));
    }

    /**
     * Icon-pack processing runs only when a pack is applied and loads, and never for items whose
     * icon name is "final_icon". Type 6 items with an intent need a non-null customIcon before
     * their activity is resolved. Type 9 items wrap the custom bitmap, and the "ic_contact_bg"
     * icon is passed through the pack as a default drawable.
     */
    public static void updateWrapperIcon(Context context, WrapperInfo wrapperInfo,
                                         Bitmap customIcon, boolean checkFolder) {
        IconLoader iconPack = null;
        if (!WheelData.getInstance(context).iconPackApplied.equals(""))
            iconPack = IconPackLoader.getPackOrReload(context, WheelData.getInstance(context).iconPackApplied, true);

        PackageManager packageManager = WheelData.getInstance(context).getPackageManager(context);

        if (iconPack != null && !wrapperInfo.getIconName().equals("final_icon")) {
            if (wrapperInfo.getType() == 6 && wrapperInfo.getIntent() != null) {
                if (customIcon != null) {
                    ResolveInfo resolveInfo = packageManager.resolveActivity(wrapperInfo.getIntent(), 0);
                    if (resolveInfo != null)
                        iconPack.getResolveIcon(resolveInfo, context);
                }
            } else if (wrapperInfo.getType() == 9) {
                iconPack.createIconBitmap(new BitmapDrawable(context.getResources(), customIcon), context);
            } else if (wrapperInfo.getType() == 7 && wrapperInfo.getIconName().equals("ic_folder_bg")) {
                // Do nothing.
            } else if (wrapperInfo.getIconName().equals("ic_contact_bg")) {
                iconPack.createIconBitmap(WheelHelper.getDefaultDrawable(context, wrapperInfo.getIconName()), context);
            }
        }

        // Type 7 entries also get their composite icon saved, unless the caller passed checkFolder
        // false, as updateWrapperLabel does.
        if (wrapperInfo.getType() == 7 && checkFolder && !wrapperInfo.getIconName().equals("final_icon"))
            saveFolderIcon(context, wrapperInfo);
    }

    /**
     * Builds drawables for a structured theme package when no matching JSON data is loaded,
     * tinting fixed resource names with the three themeScales colours. Backgrounds use firstColor
     * below and secondColor on top. Buttons share one coloured top layer, tinted thirdColor when
     * pressed and secondColor otherwise. Left and right variants use their own resources.
     */
    public static Drawable getPackDrawable(Resources res, String drawableName, String packageName) {
        if (drawableName.equals("bg_right")) {
            Drawable[] layers = new Drawable[2];

            BitmapDrawable bmp;

            bmp = ((BitmapDrawable) res.getDrawable(res.getIdentifier("bg_right_bottom", "drawable", packageName)));
            layers[0] = new BitmapDrawable(res, WheelHelper.tintBitmap(bmp.getBitmap(), themeScales.firstColor));

            bmp = ((BitmapDrawable) res.getDrawable(res.getIdentifier("bg_right_top", "drawable", packageName)));
            layers[1] = new BitmapDrawable(res, WheelHelper.tintBitmap(bmp.getBitmap(), themeScales.secondColor));

            return new LayerDrawable(layers);
        } else if (drawableName.equals("bottom_right")) {
            BitmapDrawable bmp = ((BitmapDrawable) res.getDrawable(res.getIdentifier("bottom_right", "drawable", packageName)));

            // Single-bitmap elements are tinted with one colour each: bottoms, scroll foregrounds
            // and letter backgrounds use firstColor, and scroll backgrounds use secondColor.
            return new BitmapDrawable(res, WheelHelper.tintBitmap(bmp.getBitmap(), themeScales.firstColor));
        } else if (drawableName.equals("button_add_right")) {
            LayerDrawable pressedLD = buildTintedLayer(res, packageName, "btn_add_right_pressed", "btn_top_right_pressed", themeScales.thirdColor);
            LayerDrawable defaultLD = buildTintedLayer(res, packageName, "btn_add_right_pressed", "btn_top_right_normal", themeScales.secondColor);

            StateListDrawable sld = new StateListDrawable();
            sld.addState(new int[] {android.R.attr.state_pressed}, pressedLD);
            sld.addState(new int[] {android.R.attr.state_focused}, pressedLD);
            sld.addState(new int[] {}, defaultLD);

            return sld;
        } else if (drawableName.equals("button_back_right")) {
            LayerDrawable pressedLD = buildTintedLayer(res, packageName, "btn_back_right_pressed", "btn_bottom_right_pressed", themeScales.thirdColor);
            LayerDrawable defaultLD = buildTintedLayer(res, packageName, "btn_back_right_pressed", "btn_bottom_right_normal", themeScales.secondColor);

            StateListDrawable sld = new StateListDrawable();
            sld.addState(new int[] {android.R.attr.state_pressed}, pressedLD);
            sld.addState(new int[] {android.R.attr.state_focused}, pressedLD);
            sld.addState(new int[] {}, defaultLD);

            return sld;
        } else if (drawableName.equals("scrollfg_right")) {
            BitmapDrawable bmp = ((BitmapDrawable) res.getDrawable(res.getIdentifier("scrollfg_right", "drawable", packageName)));

            return new BitmapDrawable(res, WheelHelper.tintBitmap(bmp.getBitmap(), themeScales.firstColor));
        } else if (drawableName.equals("scrollbg_right")) {
            BitmapDrawable bmp = ((BitmapDrawable) res.getDrawable(res.getIdentifier("scrollbg_right", "drawable", packageName)));

            return new BitmapDrawable(res, WheelHelper.tintBitmap(bmp.getBitmap(), themeScales.secondColor));
        } else if (drawableName.equals("reminder_static_right")) {
            Drawable[] layers = new Drawable[2];

            layers[0] = res.getDrawable(res.getIdentifier("reminder_static_right_bottom", "drawable", packageName));

            BitmapDrawable bmp = ((BitmapDrawable) res.getDrawable(res.getIdentifier("reminder_static_right_top", "drawable", packageName)));
            layers[1] = new BitmapDrawable(res, WheelHelper.tintBitmap(bmp.getBitmap(), themeScales.secondColor));

            return new LayerDrawable(layers);
        }

        else if (drawableName.equals("bg_left")) {
            Drawable[] layers = new Drawable[2];

            BitmapDrawable bmp;

            bmp = ((BitmapDrawable) res.getDrawable(res.getIdentifier("bg_left_bottom", "drawable", packageName)));
            layers[0] = new BitmapDrawable(res, WheelHelper.tintBitmap(bmp.getBitmap(), themeScales.firstColor));

            bmp = ((BitmapDrawable) res.getDrawable(res.getIdentifier("bg_left_top", "drawable", packageName)));
            layers[1] = new BitmapDrawable(res, WheelHelper.tintBitmap(bmp.getBitmap(), themeScales.secondColor));

            return new LayerDrawable(layers);
        } else if (drawableName.equals("bottom_left")) {
            BitmapDrawable bmp = ((BitmapDrawable) res.getDrawable(res.getIdentifier("bottom_left", "drawable", packageName)));

            return new BitmapDrawable(res, WheelHelper.tintBitmap(bmp.getBitmap(), themeScales.firstColor));
        } else if (drawableName.equals("button_add_left")) {
            LayerDrawable pressedLD = buildTintedLayer(res, packageName, "btn_add_left_pressed", "btn_top_left_pressed", themeScales.thirdColor);
            LayerDrawable defaultLD = buildTintedLayer(res, packageName, "btn_add_left_pressed", "btn_top_left_normal", themeScales.secondColor);

            StateListDrawable sld = new StateListDrawable();
            sld.addState(new int[] {android.R.attr.state_pressed}, pressedLD);
            sld.addState(new int[] {android.R.attr.state_focused}, pressedLD);
            sld.addState(new int[] {}, defaultLD);

            return sld;
        } else if (drawableName.equals("button_back_left")) {
            LayerDrawable pressedLD = buildTintedLayer(res, packageName, "btn_back_left_pressed", "btn_bottom_left_pressed", themeScales.thirdColor);
            LayerDrawable defaultLD = buildTintedLayer(res, packageName, "btn_back_left_pressed", "btn_bottom_left_normal", themeScales.secondColor);

            StateListDrawable sld = new StateListDrawable();
            sld.addState(new int[] {android.R.attr.state_pressed}, pressedLD);
            sld.addState(new int[] {android.R.attr.state_focused}, pressedLD);
            sld.addState(new int[] {}, defaultLD);

            return sld;
        } else if (drawableName.equals("scrollfg_left")) {
            BitmapDrawable bmp = ((BitmapDrawable) res.getDrawable(res.getIdentifier("scrollfg_left", "drawable", packageName)));

            return new BitmapDrawable(res, WheelHelper.tintBitmap(bmp.getBitmap(), themeScales.firstColor));
        } else if (drawableName.equals("scrollbg_left")) {
            BitmapDrawable bmp = ((BitmapDrawable) res.getDrawable(res.getIdentifier("scrollbg_left", "drawable", packageName)));

            return new BitmapDrawable(res, WheelHelper.tintBitmap(bmp.getBitmap(), themeScales.secondColor));
        } else if (drawableName.equals("reminder_static_left")) {
            Drawable[] layers = new Drawable[2];

            layers[0] = res.getDrawable(res.getIdentifier("reminder_static_left_bottom", "drawable", packageName));

            BitmapDrawable bmp = ((BitmapDrawable) res.getDrawable(res.getIdentifier("reminder_static_left_top", "drawable", packageName)));
            layers[1] = new BitmapDrawable(res, WheelHelper.tintBitmap(bmp.getBitmap(), themeScales.secondColor));

            return new LayerDrawable(layers);
        }

        else if (drawableName.equals("bg_letter")) {
            BitmapDrawable bmp = ((BitmapDrawable) res.getDrawable(res.getIdentifier("bg_letter", "drawable", packageName)));

            return new BitmapDrawable(res, WheelHelper.tintBitmap(bmp.getBitmap(), themeScales.firstColor));
        } else if (drawableName.equals("thumb")) {
            // Three layers from bottom to top: an untinted shadow, the foreground tinted
            // secondColor, then the background tinted firstColor.
            Drawable[] layers = new Drawable[3];

            BitmapDrawable bmp;

            layers[0] = res.getDrawable(res.getIdentifier("thumb_shadow", "drawable", packageName));

            bmp = ((BitmapDrawable) res.getDrawable(res.getIdentifier("thumb_fg", "drawable", packageName)));
            layers[1] = new BitmapDrawable(res, WheelHelper.tintBitmap(bmp.getBitmap(), themeScales.secondColor));

            bmp = ((BitmapDrawable) res.getDrawable(res.getIdentifier("thumb_bg", "drawable", packageName)));
            layers[2] = new BitmapDrawable(res, WheelHelper.tintBitmap(bmp.getBitmap(), themeScales.firstColor));

            return new LayerDrawable(layers);
        }

        // Names without a special case are returned untinted from the package.
        return res.getDrawable(res.getIdentifier(drawableName, "drawable", packageName));
    }

    /**
     * Recomposes a folder's icon from its children's saved bitmaps. Before that, on API 26 and
     * later with badges on, the folder's childrenPackages list is rebuilt from the type 6 entries
     * that findFolderContents finds for its id. Nothing happens while wrapperList is not loaded.
     */
    public static void saveFolderIcon(Context context, WrapperInfo wrapperInfo) {
        if (WheelData.getInstance(context).wrapperList != null) {
            List<WrapperInfo> wrapperList = WheelHelper.findFolderContents(context, WheelData.getInstance(context).wrapperList, wrapperInfo.getItemId());

            Drawable folderBg = context.getResources().getDrawable(R.drawable.ic_folder_bg);

            if (Build.VERSION.SDK_INT >= 26 && WheelData.getInstance(context).showBadges) {
                // The package list is cleared before refilling. If findFolderContents finds no
                // folder with this id, the list stays empty.
                wrapperInfo.getChildrenPackages().clear();

                if (wrapperList != null) {
                    for (int i = 0; i < wrapperList.size(); i++) {
                        if (wrapperList.get(i).getType() == 6) {
                            WrapperInfo shortcut = wrapperList.get(i);

                            synchronized (wrapperInfo.getChildrenPackages()) {
                                wrapperInfo.getChildrenPackages().add(shortcut.getPackageName());
                            }
                        }
                    }
                }
            }

            // The image is redrawn only for folders flagged as changed, and the flag is cleared
            // afterwards. Each child's bitmap is taken from a directory chosen by its type or icon
            // name; children of other types contribute nothing.
            if (wrapperInfo.isChanged()) {
                List<Bitmap> iconList = new ArrayList<>();
                for (int i = 0; i < wrapperInfo.getChildren().size(); i++) {
                    if (wrapperInfo.getChildren().get(i).getIconName().equals("final_icon") || wrapperInfo.getChildren().get(i).getType() == 9 || wrapperInfo.getChildren().get(i).getType() == 14) {
                        iconList.add(loadSavedIcon(context, String.valueOf(wrapperInfo.getChildren().get(i).getItemId()), new File(context.getFilesDir(), ".database")));
                    } else if (wrapperInfo.getChildren().get(i).getType() == 11) {
                        iconList.add(loadSavedIcon(context, wrapperInfo.getChildren().get(i).getIconName(), new File(context.getFilesDir(), ".systemShortcuts")));
                    } else if (wrapperInfo.getChildren().get(i).getType() == 13) {
                        iconList.add(loadSavedIcon(context, wrapperInfo.getChildren().get(i).getIconName(), new File(context.getFilesDir(), ".accessibility")));
                    } else if (wrapperInfo.getChildren().get(i).getType() == 6) {
                        WrapperInfo wrapperChild = wrapperInfo.getChildren().get(i);
                        // For type 6 children, the saved file name is the value that the icon name
                        // maps to in WheelData.iconList, and the file is read from .thumbs.
                        iconList.add(loadSavedIcon(context, WheelData.getInstance(context).iconList.get(wrapperChild.getIconName()), new File(context.getFilesDir(), ".thumbs")));
                    } else if (wrapperInfo.getChildren().get(i).getType() == 7) {
                        // Nested folders supply the image saved under their own id in .folder, so
                        // those images must already be written when the parent is drawn.
                        iconList.add(loadSavedIcon(context, String.valueOf(wrapperInfo.getChildren().get(i).getItemId()), new File(context.getFilesDir(), ".folder")));
                    }
                }

                File jsonFile = new File(context.getFilesDir(), ".folder");
                // The .folder directory is created before saving, in case no child folder created
                // it.
                jsonFile.mkdirs();

                Bitmap bitmap = IconRenderer.composeFolderIcon(context, iconList);
                Bitmap fullIcon = IconRenderer.overlayCenteredBitmap(context, folderBg, bitmap);

                IconSaveTask.saveBitmap(jsonFile, fullIcon, String.valueOf(wrapperInfo.getItemId()));
                // clearCache tells WheelData's consumers that cached images, including this
                // folder's, must be reloaded.
                WheelData.getInstance(context).clearCache = true;

                wrapperInfo.setChanged(false);
            }
        }
    }

    /**
     * Builds a file icon from three parts: the ic_file background, a type drawable and colour that
     * FileItem picks from the file name, and the name drawn as text fitted to
     * file_icon_text_width.
     */
    public static Drawable getFileIcon(Context context, String fileName) {
        if (defaultResources == null)
            defaultResources = context.getApplicationContext().getResources();

        Drawable folderDrawable = context.getResources().getDrawable(R.drawable.ic_file);
        FileItem.IconResult info = FileItem.resolveIcon(WheelHelper.defaultResources, fileName);

        int width = context.getResources().getDimensionPixelSize(R.dimen.file_icon_text_width);
        Bitmap bitmap = IconRenderer.createFittedTextBitmap(context, fileName, info.color, width);

        return IconRenderer.combineIconLayers(context, folderDrawable, info.drawable, bitmap);
    }

    /**
     * Walks the tree depth first and saves children before their parent. A parent reads nested
     * folder images from .folder, so they must be written first.
     */
    public static void saveFolderIconsRecursive(Context context, List<WrapperInfo> wrapperList) {
        for (WrapperInfo wrapperInfo : wrapperList) {
            if (wrapperInfo.getType() == 7) {
                saveFolderIconsRecursive(context, wrapperInfo.getChildren());

                WheelHelper.saveFolderIcon(context, wrapperInfo);
            }
        }
    }

    /**
     * Copies the old default SharedPreferences into AppPreferences once, guarded by
     * preferencesCopied. The defaults used match those in loadAllSettings. firstTime is written
     * synchronously; the rest, including the guard flag written last, are written asynchronously.
     */
    public static void migratePreferences(Context context) {
        if (!AppPreferences.getInstance(context).getBoolean("preferencesCopied", false)) {
            if (defaultResources == null)
                defaultResources = context.getApplicationContext().getResources();

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            AppPreferences.getInstance(context).putBoolean("firstTime", preferences.getBoolean("firstTime", true));
            AppPreferences.getInstance(context).putStringAsync("stickSide", preferences.getString("stickSide", "1"));
            AppPreferences.getInstance(context).putStringAsync("reminderType", preferences.getString("reminderType", "Shape"));
            AppPreferences.getInstance(context).putBooleanAsync("hideAfterClick", preferences.getBoolean("hideAfterClick", false));
            AppPreferences.getInstance(context).putBooleanAsync("infiniteScroll", preferences.getBoolean("infiniteScroll", false));
            AppPreferences.getInstance(context).putBooleanAsync("triggerHide", preferences.getBoolean("triggerHide", true));
            AppPreferences.getInstance(context).putBooleanAsync("dimBehind", preferences.getBoolean("dimBehind", true));
            AppPreferences.getInstance(context).putStringAsync("haptic", preferences.getString("haptic", "-1"));
            AppPreferences.getInstance(context).putBooleanAsync("shakeTrigger", preferences.getBoolean("shakeTrigger", false));
            AppPreferences.getInstance(context).putIntAsync("shakeSensitivityInt", preferences.getInt("shakeSensitivityInt", 50));
            AppPreferences.getInstance(context).putFloatAsync("shakeSensitivity", preferences.getFloat("shakeSensitivity", 0.5f));
            AppPreferences.getInstance(context).putStringAsync("themePackage", preferences.getString("themePackage", context.getPackageName()));
            AppPreferences.getInstance(context).putStringAsync("iconPackApplied", preferences.getString("iconPackApplied", ""));
            AppPreferences.getInstance(context).putStringAsync("removedContactApps", preferences.getString("removedContactApps", ""));
            AppPreferences.getInstance(context).putStringAsync("iconTextSize", preferences.getString("iconTextSize", "14"));
            AppPreferences.getInstance(context).putStringAsync("reminderIcon", preferences.getString("reminderIcon", "Dark"));
            AppPreferences.getInstance(context).putStringAsync("shapeWidth", preferences.getString("shapeWidth", "22"));
            AppPreferences.getInstance(context).putStringAsync("shapeHeight", preferences.getString("shapeHeight", "100"));
            AppPreferences.getInstance(context).putStringAsync("emailIntent", preferences.getString("emailIntent", null));
            AppPreferences.getInstance(context).putBooleanAsync("hideLabels", preferences.getBoolean("hideLabels", false));
            AppPreferences.getInstance(context).putBooleanAsync("snapToLetter", preferences.getBoolean("snapToLetter", true));
            AppPreferences.getInstance(context).putBooleanAsync("movable", preferences.getBoolean("movable", false));
            AppPreferences.getInstance(context).putBooleanAsync("locked", preferences.getBoolean("locked", true));
            AppPreferences.getInstance(context).putBooleanAsync("reloadIconList", preferences.getBoolean("reloadIconList", true));
            AppPreferences.getInstance(context).putIntAsync("alpha", preferences.getInt("alpha", 200));
            AppPreferences.getInstance(context).putIntAsync("appSort", preferences.getInt("appSort", 0));
            AppPreferences.getInstance(context).putIntAsync("itemCount", preferences.getInt("itemCount", 5));
            AppPreferences.getInstance(context).putIntAsync("wheelOffset", preferences.getInt("wheelOffset", !DeviceUtils.isOffsetDisabled(context) ? defaultResources.getDimensionPixelSize(R.dimen.launcher_offset) : 0));
            AppPreferences.getInstance(context).putIntAsync("reminderOffset", preferences.getInt("reminderOffset", !DeviceUtils.isOffsetDisabled(context) ? defaultResources.getDimensionPixelSize(R.dimen.launcher_offset) : 0));
            AppPreferences.getInstance(context).putIntAsync("reminderTop", preferences.getInt("reminderTop", 0));
            AppPreferences.getInstance(context).putIntAsync("orientation", preferences.getInt("orientation", Configuration.ORIENTATION_PORTRAIT));
            AppPreferences.getInstance(context).putIntAsync("reminderColor", preferences.getInt("reminderColor", 0xFF7EEDFE));
            AppPreferences.getInstance(context).putFloatAsync("wheelSize", preferences.getFloat("wheelSize", 1.0f));
            AppPreferences.getInstance(context).putFloatAsync("itemScale", preferences.getFloat("itemScale", 1.0f));

            AppPreferences.getInstance(context).putBooleanAsync("preferencesCopied", true);
        }
    }

    /**
     * Acts when the item is itself a type 7 entry or sits inside one. It marks the item changed,
     * both directly and through IconPackHelper.markChanged, then redraws every folder under the
     * wrapperList lock. saveFolderIcon redraws only folders marked changed.
     */
    public static void refreshFolderIcon(Context context, WrapperInfo wrapperInfo) {
        WrapperInfo folderInfo;

        long folderId = IconPackHelper.getParentId(context, wrapperInfo.getItemId());
        folderInfo = IconPackHelper.findById(context, folderId);

        if (wrapperInfo.getType() == 7 || (folderInfo != null && folderInfo.getType() == 7)) {
            wrapperInfo.setChanged(true);
            IconPackHelper.markChanged(context, WheelData.getInstance(context).wrapperList, wrapperInfo.getItemId(), true);

            if (WheelData.getInstance(context).wrapperList != null) {
                synchronized (WheelData.getInstance(context).wrapperList) {
                    saveFolderIconsRecursive(context, WheelData.getInstance(context).wrapperList);
                }
            }
        }
    }

    /**
     * Renders a drawable at its intrinsic size onto a new ARGB_8888 bitmap. A drawable reporting
     * no intrinsic size (-1) makes Bitmap.createBitmap throw IllegalArgumentException.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Reloads the icon name from the store into the in-memory wrapper. Icons other than
     * "final_icon" are then refreshed, with checkFolder false so no folder image is recomposed.
     */
    public static void updateWrapperLabel(Context context, long wrapperId) {
        WrapperInfo wrapperInfo = IconPackHelper.findById(context, wrapperId);

        if (wrapperInfo != null) {
            WrapperStore mWrapperStore = new WrapperStore(context);
            mWrapperStore.openWritableDatabase();
            String iconName = mWrapperStore.getIconName(wrapperId);
            wrapperInfo.setIconName(iconName);

            if (!iconName.equals("final_icon"))
                WheelHelper.updateWrapperIcon(context, wrapperInfo, null, false);
        }
    }

    /**
     * Reports whether the palette index color is used by the named element of the loaded JSON
     * theme. With no theme loaded, every index counts as used. A name found among drawables
     * returns that item's result at once. A matching button returns true if its v21 drawable (API
     * 21 and later) or any state uses the index. An unknown name gives false.
     */
    public static boolean isColorInTheme(Context context, String iconName, int color) {
        if (WheelData.getInstance(context).themeColorData == null)
            return true;

        // Search in drawable items.
        for (DrawableItem item : WheelData.getInstance(context).themeColorData.drawables) {
            if (iconName.equals(item.name)) {
                return matchesColor(item, color);
            }
        }

        // Search in button themes.
        for (ButtonTheme buttonTheme : WheelData.getInstance(context).themeColorData.buttons) {
            if (iconName.equals(buttonTheme.name)) {
                if (Build.VERSION.SDK_INT >= 21) {
                    if (buttonTheme.v21Drawable != null) {
                        if (matchesColor(buttonTheme.v21Drawable, color))
                            return true;
                    }
                }

                for (DrawableItem item : buttonTheme.states) {
                    if (matchesColor(item, color))
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * The color argument is compared with colorIndex, so it is a palette index, not an ARGB value.
     * Bitmap items match on equality, layer items match if any sub-layer matches recursively, and
     * plain drawable items never match.
     */
    private static boolean matchesColor(DrawableItem item, int color) {
        if (item instanceof BitmapDrawableItem) {
            BitmapDrawableItem bitmapItem = (BitmapDrawableItem) item;

            if (bitmapItem.colorIndex != color) {
                return false;
            }

            return true;
        } else if (item instanceof LayerDrawableItem) {
            LayerDrawableItem layerItem = (LayerDrawableItem) item;

            for (DrawableItem subItem : layerItem.layers) {
                if (matchesColor(subItem, color))
                    return true;
            }
        }

        return false;
    }

    /**
     * Mirrors left to right with a scale of -1 on x and returns a new bitmap with filtering on.
     * Non-bitmap drawables are first rendered at their intrinsic size.
     */
    public static Bitmap flipDrawableHorizontally(Drawable drawable) {
        Bitmap b = null;

        if (drawable instanceof BitmapDrawable) {
            b = ((BitmapDrawable) drawable).getBitmap();
        } else {
            b = drawableToBitmap(drawable);
        }

        Matrix matrix = new Matrix();
        matrix.preScale(-1, 1);
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
    }

    /**
     * Maps popup action ids to drawable names. Unlisted ids get "ic_mobile_data".
     */
    public static String getPopupIconName(int actionId) {
        switch (actionId) {
            case 2:
                return "ic_home_button";
            case 1:
                return "ic_back_button";
            case 3:
                return "ic_popup_recent_button";
            case 4:
                return "ic_manage_notifications";
            case 7:
                return "ic_popup_split_screen";
            case 6:
                return "ic_popup_power";
            case 5:
                return "ic_popup_toggle";
            case 8:
                return "ic_popup_lock_screen";
            case 9:
                return "ic_popup_screenshot";
            default:
                return "ic_mobile_data";
        }
    }

    /**
     * Gives the label that matches getPopupIconName for each listed id. Unlisted ids get the same
     * label as id 3.
     */
    public static String getPopupLabel(Context context, int actionId) {
        Resources res = context.getResources();

        switch (actionId) {
            case 2:
                return res.getString(R.string.accessibility_home);
            case 1:
                return res.getString(R.string.accessibility_back);
            case 3:
                return res.getString(R.string.item_switcher_title);
            case 4:
                return res.getString(R.string.accessibility_notifications);
            case 7:
                return res.getString(R.string.accessibility_split_screen);
            case 6:
                return res.getString(R.string.accessibility_power);
            case 5:
                return res.getString(R.string.item_toggle_title);
            case 8:
                return res.getString(R.string.accessibility_lock_screen);
            case 9:
                return res.getString(R.string.accessibility_take_screenshot);
            default:
                return res.getString(R.string.item_switcher_title);
        }
    }

    /**
     * Depth-first search through type 7 entries for the given id. It returns that entry's own
     * child list (the live list, not a copy), or null when no type 7 entry in the tree has that
     * id.
     */
    public static List<WrapperInfo> findFolderContents(Context context, List<WrapperInfo> wrapperList, long wrapperId) {
        for (WrapperInfo item : wrapperList) {
            if (item.getType() == 7) {
                if (item.getItemId() == wrapperId) {
                    return item.getChildren();
                } else {
                    List<WrapperInfo> subList = findFolderContents(context, item.getChildren(), wrapperId);
                    if (subList != null)
                        return subList;
                }
            }
        }

        return null;
    }

    /**
     * Looks the colour up in the theme package named by currentThemePackage, not by a parameter. A
     * missing name resolves to id 0 and getColor throws, so the app's own colour of the same name
     * is returned instead.
     */
    public static int getThemeColor(Context context, Resources themeRes, Resources defaultRes, String color) {
        try {
            return themeRes.getColor(themeRes.getIdentifier(color, "color", currentThemePackage));
        } catch (Exception e) {
            return defaultRes.getColor(defaultRes.getIdentifier(color, "color", context.getPackageName()));
        }
    }

    /**
     * Loads drawables from the app's own resources. The four left-side names are built by
     * mirroring what getDefaultDrawable returns for the right-side name, and that lookup goes
     * through the current theme package.
     */
    public static Drawable getFallbackDrawable(Context context, String name) {
        if (defaultResources == null)
            defaultResources = context.getApplicationContext().getResources();

        switch (name) {
            case "bg_left": {
                Drawable d = getDefaultDrawable(context, "bg_right");
                return new BitmapDrawable(defaultResources, WheelHelper.flipDrawableHorizontally(d));
            }

            case "scrollbg_left": {
                Drawable d = getDefaultDrawable(context, "scrollbg_right");
                return new BitmapDrawable(defaultResources, WheelHelper.flipDrawableHorizontally(d));
            }

            case "scrollfg_left": {
                Drawable d = getDefaultDrawable(context, "scrollfg_right");
                return new BitmapDrawable(defaultResources, WheelHelper.flipDrawableHorizontally(d));
            }

            case "reminder_static_left": {
                Drawable d = getDefaultDrawable(context, "reminder_static_right");
                return new BitmapDrawable(defaultResources, WheelHelper.flipDrawableHorizontally(d));
            }

            default: {
                return defaultResources.getDrawable(context.getResources().getIdentifier(name, "drawable", context.getPackageName()));
            }
        }
    }

    /**
     * The listed names always come from the app's own resources, whatever theme is active. Every
     * other name is resolved through the current theme package.
     */
    public static Drawable getDefaultDrawable(Context context, String drawableName) {
        if (defaultResources == null)
            defaultResources = context.getApplicationContext().getResources();

        if (drawableName.equals("ic_file") ||
                drawableName.equals("ic_file_folder") ||
                drawableName.equals("ic_email") ||
                drawableName.equals("ic_music") ||
                drawableName.equals("ic_toggles") ||
                drawableName.equals("ic_apps") ||
                drawableName.equals("ic_recents") ||
                drawableName.equals("ic_contact_bg") ||
                drawableName.equals("ic_folder_bg") ||
                drawableName.equals("ic_file_folder") ||
                drawableName.equals("ic_file") ||
                drawableName.equals("ic_file") ||
                drawableName.equals("ic_file") ||
                drawableName.equals("ic_file") ||
                drawableName.equals("ic_file_collection_image") ||
                drawableName.equals("ic_file_collection_audio") ||
                drawableName.equals("ic_file_collection_video") ||
                drawableName.equals("ic_file_collection_documents") ||
                drawableName.equals("ic_file_collection_apk"))
            return defaultResources.getDrawable(context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName()));

        return getDrawableFromPackage(context, drawableName, WheelHelper.currentThemePackage);
    }

    /**
     * Picks one of three paths. The app's own package or a missing package goes to the fallback. A
     * structured package uses the loaded JSON data when its packageName matches, else the
     * tinted-pack builder. A package without structure is resolved by name with mirroring. Any
     * exception also falls back to the app's own drawables.
     */
    public static Drawable getDrawableFromPackage(Context context, String drawableName, String themePackage) {
        Resources res;

        if (themePackage.equals(context.getPackageName()) || !isPackageInstalled(context, themePackage)) {
            return getFallbackDrawable(context, drawableName);
        } else {
            try {
                PackageManager packageManager = WheelData.getInstance(context).getPackageManager(context);
                res = packageManager.getResourcesForApplication(themePackage);

                if (WheelHelper.hasThemeStructure(context, themePackage)) {
                    if (WheelData.getInstance(context).themeColorData != null && WheelData.getInstance(context).themeColorData.packageName.equals(themePackage))
                        return WheelHelper.getThemeDrawable(res, drawableName, WheelData.getInstance(context).themeColorData);
                    else
                        return WheelHelper.getPackDrawable(res, drawableName, themePackage);
                } else {
                    return WheelHelper.getThemeDrawableByName(context, res, themePackage, drawableName);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return getFallbackDrawable(context, drawableName);
            }
        }
    }

    /**
     * Returns null when no email intent is stored or the stored string fails to parse as an intent
     * URI.
     */
    public static Intent getEmailIntent(Context context) {
        String intentString = AppPreferences.getInstance(context).getString("emailIntent", null);
        Intent intent = null;

        if (intentString != null) {
            try {
                intent = Intent.parseUri(intentString, 0);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        return intent;
    }

    /**
     * On API 17 and later, getRealSize gives the full display size, system bars included. Older
     * versions use the display metrics' width and height instead.
     */
    public static Point getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics displayMetrics = new DisplayMetrics();

        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);

        Point size = new Point();
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(size);
        } else {
            size.x = displayMetrics.widthPixels;
            size.y = displayMetrics.heightPixels;
        }

        return size;
    }

    /**
     * Returns the item id of the first top-level type 12 entry. Only the top level is scanned, and
     * -2 is returned when there is none or the list is not loaded.
     */
    public static long getRecentAppsId(Context context) {
        if (WheelData.getInstance(context).wrapperList != null) {
            for (int i = 0; i < WheelData.getInstance(context).wrapperList.size(); i++) {
                WrapperInfo wrapperInfo = WheelData.getInstance(context).wrapperList.get(i);

                if (wrapperInfo.getType() == 12) {
                    return wrapperInfo.getItemId();
                }
            }
        }

        return -2L;
    }

    /**
     * Maps a settings action string to a drawable name. ACTION_SETTINGS itself and any unlisted
     * action get "ic_popup_system_shortcut". "settings.MOBILE_DATA" is a custom key, not a
     * platform action.
     */
    public static String getSettingsIconName(String setting) {
        switch (setting) {
            case android.provider.Settings.ACTION_WIRELESS_SETTINGS:
                return "ic_wireless";
            case android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS:
                return "ic_airplane";
            case android.provider.Settings.ACTION_WIFI_SETTINGS:
                return "ic_wifi_on";
            case android.provider.Settings.ACTION_BLUETOOTH_SETTINGS:
                return "ic_bluetooth_on";
            case android.provider.Settings.ACTION_DATE_SETTINGS:
                return "ic_date_time";
            case android.provider.Settings.ACTION_SOUND_SETTINGS:
                return "ic_volume_on";
            case android.provider.Settings.ACTION_DISPLAY_SETTINGS:
                return "ic_screen";
            case android.provider.Settings.ACTION_LOCALE_SETTINGS:
                return "ic_locale";
            case android.provider.Settings.ACTION_APPLICATION_SETTINGS:
                return "ic_manage_apps";
            case android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS:
                return "ic_internal_storage";
            case android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS:
                return "ic_sd_card";
            case android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS:
                return "ic_location_on";
            case android.provider.Settings.ACTION_SECURITY_SETTINGS:
                return "ic_security";
            case android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS:
                return "ic_input";
            case android.provider.Settings.ACTION_PRIVACY_SETTINGS:
                return "ic_privacy";
            case android.provider.Settings.ACTION_HOME_SETTINGS:
                return "ic_home";
            case android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS:
                return "ic_manage_notifications";
            case android.provider.Settings.ACTION_PRINT_SETTINGS:
                return "ic_print";
            case android.provider.Settings.ACTION_DREAM_SETTINGS:
                return "ic_daydream";
            case android.provider.Settings.ACTION_NFC_SETTINGS:
                return "ic_nfc";
            case android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS:
                return "ic_battery";
            case android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS:
                return "ic_mobile_data";
            case android.provider.Settings.ACTION_ADD_ACCOUNT:
                return "ic_popup_contact";
            case android.provider.Settings.ACTION_FINGERPRINT_ENROLL:
                return "ic_fingerprint";
            case "settings.MOBILE_DATA":
                return "ic_mobile_data";
        }

        return "ic_popup_system_shortcut";
    }

    /**
     * Gives the label for each action that getSettingsIconName handles, plus ACTION_SETTINGS.
     * Unlisted actions get an empty string.
     */
    public static String getSettingsShortcutLabel(Context context, String setting) {
        Resources res = context.getResources();

        switch (setting) {
            case android.provider.Settings.ACTION_SETTINGS:
                return res.getString(R.string.system_shortcut);
            case android.provider.Settings.ACTION_WIRELESS_SETTINGS:
                return res.getString(R.string.shortcut_wireless);
            case android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS:
                return res.getString(R.string.shortcut_airplane);
            case android.provider.Settings.ACTION_WIFI_SETTINGS:
                return res.getString(R.string.shortcut_wifi);
            case android.provider.Settings.ACTION_BLUETOOTH_SETTINGS:
                return res.getString(R.string.shortcut_bluetooth);
            case android.provider.Settings.ACTION_DATE_SETTINGS:
                return res.getString(R.string.shortcut_date);
            case android.provider.Settings.ACTION_SOUND_SETTINGS:
                return res.getString(R.string.shortcut_sound);
            case android.provider.Settings.ACTION_DISPLAY_SETTINGS:
                return res.getString(R.string.shortcut_display);
            case android.provider.Settings.ACTION_LOCALE_SETTINGS:
                return res.getString(R.string.shortcut_locale);
            case android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS:
                return res.getString(R.string.shortcut_internal_storage);
            case android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS:
                return res.getString(R.string.shortcut_card);
            case android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS:
                return res.getString(R.string.shortcut_location);
            case android.provider.Settings.ACTION_SECURITY_SETTINGS:
                return res.getString(R.string.shortcut_security);
            case android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS:
                return res.getString(R.string.shortcut_input_method);
            case android.provider.Settings.ACTION_PRIVACY_SETTINGS:
                return res.getString(R.string.shortcut_privacy);
            case android.provider.Settings.ACTION_APPLICATION_SETTINGS:
                return res.getString(R.string.shortcut_apps);
            case android.provider.Settings.ACTION_HOME_SETTINGS:
                return res.getString(R.string.shortcut_home);
            case android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS:
                return res.getString(R.string.shortcut_notification);
            case android.provider.Settings.ACTION_PRINT_SETTINGS:
                return res.getString(R.string.shortcut_print);
            case android.provider.Settings.ACTION_DREAM_SETTINGS:
                return res.getString(R.string.shortcut_dream);
            case android.provider.Settings.ACTION_NFC_SETTINGS:
                return res.getString(R.string.shortcut_nfc);
            case android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS:
                return res.getString(R.string.shortcut_battery_saver);
            case android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS:
                return res.getString(R.string.shortcut_data_roaming);
            case android.provider.Settings.ACTION_ADD_ACCOUNT:
                return res.getString(R.string.shortcut_account);
            case android.provider.Settings.ACTION_FINGERPRINT_ENROLL:
                return res.getString(R.string.shortcut_fingerprint_enroll);
            case "settings.MOBILE_DATA":
                return res.getString(R.string.shortcut_mobile_data);
            default:
                return "";
        }
    }
}
