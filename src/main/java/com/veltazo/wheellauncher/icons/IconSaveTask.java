/*
 * Renders the launcher's icon thumbnails into PNG files under hidden folders of the app's private
 * files directory, and keeps them in step with the installed apps, the wrapper entries and the
 * bundled drawables. The constructor creates the folders. doInBackground then holds a lock on the
 * class and either empties folders or loads the component-to-file-name map and runs the matching
 * rebuild. Each icon group follows one pattern: work out which expected files are absent, render
 * only those through the icon loader or a plain canvas, and save them by name. Progress goes out
 * as broadcasts carrying a done-to-total fraction kept in fields that every save method shares.
 * Except after the clearing-only types, the map is then written back as JSON and a reload flag is
 * set.
 */
package com.veltazo.wheellauncher.icons;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.veltazo.wheellauncher.AppPreferences;
import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncher.apps.AppEntry;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.helpers.AppUtils;
import com.veltazo.wheellauncher.helpers.IconRenderer;
import com.veltazo.wheellauncher.wrapper.WrapperInfo;
import com.veltazo.wheellauncher.wrapper.WrapperStore;
import com.veltazo.wheellauncherfull.R;

import common.util.tools.GraphicsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Void/Void/Void signature means no input, no published progress and no result; work is
 * reported through files, broadcasts and the optional callback instead. AsyncTask allows one
 * execute per instance, and the step counters here are never reset.
 */
public class IconSaveTask extends AsyncTask<Void, Void, Void> {

    /**
     * Held weakly so a pending task does not keep the Context alive; most code calls get()
     * directly, and only the finishing steps in doInBackground test it for null.
     */
    private WeakReference<Context> ctx;
    /**
     * Optional renderer; when it is null every save method falls back to renderIcon, and
     * onPostExecute drops the reference.
     */
    private IconLoader iconProcessor;
    private IconSaveCallback callback;
    private File folderDir;
    private File databaseDir;
    private File otherDir;
    private File accessibilityDir;
    private File systemShortcutsDir;
    private File audioDir;
    private File togglesDir;
    private File thumbsDir;
    private File thumbs24Dir;
    private File contactBgDir;
    /**
     * Maps a flattened ComponentName string to the base file name of its thumbnail. It stays null
     * until doInBackground loads it. In the launcher process it is the same map object WheelData
     * holds, so rebuildIcons edits that shared map in place, unless that map was null or empty and
     * a saved copy was loaded instead.
     */
    private Map<String, String> iconNames = null;
    /**
     * May be assigned by the caller before execution; in the launcher process doInBackground
     * replaces it with WheelData's list, and rebuildIcons loads the launcher apps when it is still
     * null.
     */
    public List<AppEntry> appList = null;
    /**
     * Wrapper id whose database thumbnail task type 5 deletes and renders again; set it through
     * setThumbId before executing.
     */
    private long thumbId;
    /**
     * Base names of drawable resources; each is also a saved file name minus ".png", which is how
     * the saveMissing methods tell what already exists.
     */
    private String[] otherIconNames = new String[]{
            "ic_apps", "ic_quick_app", "ic_music", "ic_recents", "ic_folder_bg", "ic_toggles", "ic_all_contacts"
    };
    private String[] accessibilityIconNames = new String[]{
            "ic_popup_recent_button", "ic_home_button", "ic_back_button", "ic_popup_toggle",
            "ic_popup_screenshot", "ic_popup_power", "ic_manage_notifications", "ic_popup_split_screen", "ic_popup_lock_screen"
    };
    private String[] systemShortcutIconNames = new String[]{
            "ic_bluetooth_on", "ic_location_on", "ic_volume_on", "ic_wifi_on", "ic_popup_system_shortcut",
            "ic_mobile_data", "ic_manage_apps", "ic_airplane", "ic_nfc", "ic_date_time", "ic_locale", "ic_input",
            "ic_screen", "ic_security", "ic_internal_storage", "ic_sd_card", "ic_wireless", "ic_battery", "ic_daydream",
            "ic_home", "ic_fingerprint", "ic_manage_notifications", "ic_print", "ic_privacy", "ic_popup_contact"
    };
    /**
     * Public and static so other code can read the names; one file per name is expected in the
     * toggles folder.
     */
    public static String[] toggleIconNames = new String[]{
            "ic_flashlight_off", "ic_flashlight_on", "ic_bluetooth_off", "ic_bluetooth_on",
            "ic_location_off", "ic_location_on", "ic_rotation", "ic_rotation_lock",
            "ic_vibrate", "ic_volume_off", "ic_volume_on", "ic_wifi_off", "ic_wifi_on"
    };
    public static String[] audioIconNames = new String[]{
            "ic_audio_play", "ic_audio_pause", "ic_audio_next", "ic_audio_previous",
            "ic_audio_volume_up", "ic_audio_volume_down"
    };
    /**
     * Denominator of the progress fraction; rebuildIcons sets it from the fixed name counts plus
     * twice the mapped apps, and saveMissingWrapperIcons adds the wrapper bitmaps still to render.
     */
    private int totalSteps = 0;
    /**
     * A float so doneSteps / totalSteps divides as floating point; for example 38 of 152 gives
     * 0.25 rather than the integer 0.
     */
    private float doneSteps = 0f;
    private final boolean isLauncherProcess;
    /**
     * rebuildIcons resets this to false, and it turns true once wrapper, other or accessibility
     * icons are found missing; every later step in that run then broadcasts progress.
     */
    private boolean broadcastProgress = false;

    // taskType: 1 = rebuild all, 2 = clear all, 3 = refresh missing icons, 4 = clear toggles, 5 = rebuild one wrapper icon
    private final int taskType;

    public IconSaveTask(Context ctx, IconLoader iconProcessor, int taskType) {
        this.ctx = new WeakReference<>(ctx);
        this.iconProcessor = iconProcessor;
        this.taskType = taskType;
        // Decides whether doInBackground reuses WheelData's in-memory map and app list, and
        // whether finishIconBuild reloads the map.
        isLauncherProcess = AppUtils.getProcessName(ctx).endsWith(":launcher");
        // The folders are created at construction, before the task runs; mkdirs simply returns
        // false when a folder already exists.
        folderDir = new File(ctx.getFilesDir(), ".folder");
        folderDir.mkdirs();
        databaseDir = new File(ctx.getFilesDir(), ".database");
        databaseDir.mkdirs();
        otherDir = new File(ctx.getFilesDir(), ".other");
        otherDir.mkdirs();
        accessibilityDir = new File(ctx.getFilesDir(), ".accessibility");
        accessibilityDir.mkdirs();
        systemShortcutsDir = new File(ctx.getFilesDir(), ".systemShortcuts");
        systemShortcutsDir.mkdirs();
        audioDir = new File(ctx.getFilesDir(), ".audio");
        audioDir.mkdirs();
        togglesDir = new File(ctx.getFilesDir(), ".toggles");
        togglesDir.mkdirs();
        thumbsDir = new File(ctx.getFilesDir(), ".thumbs");
        thumbsDir.mkdirs();
        thumbs24Dir = new File(ctx.getFilesDir(), ".thumbs24");
        thumbs24Dir.mkdirs();
        contactBgDir = new File(ctx.getFilesDir(), ".contactBg");
        contactBgDir.mkdirs();
    }

    // Lists the directory, or returns an empty array if it can't be listed
    private static String[] listOrEmpty(File dir) {
        String[] names = dir.isDirectory() ? dir.list() : null;
        return names == null ? new String[0] : names;
    }

    /**
     * Brings one app thumbnail folder in line with iconMap. A file whose name minus its last four
     * characters equals some map value is kept, and that entry drops out of remaining. Any other
     * file is deleted, and only the entries left in remaining are rendered. Example: with values
     * "com.aXY12A" and "com.bQ7W3E" and files "com.aXY12A.png" and "old.png", old.png is deleted
     * and only com.b's icon is drawn. saved_icons.json in .thumbs becomes "saved_icons.", matches
     * no value and is removed too, so finishIconBuild must write it again afterwards.
     */
    private void cleanStaleThumbs(File thumbDir, List<AppEntry> appList, Map<String, String> iconMap) {
        List<String> obsolete = new ArrayList<>();
        // A copy, so removing found keys does not disturb the map iterated just below.
        Map<String, String> remaining = new HashMap<>(iconMap);
        for (String fileName : listOrEmpty(thumbDir)) {
            String baseName = fileName.substring(0, fileName.length() - 4);
            boolean found = false;
            for (Map.Entry<String, String> entry : iconMap.entrySet()) {
                String iconName = entry.getValue();
                if (baseName.equals(iconName)) {
                    remaining.remove(entry.getKey());
                    found = true;
                    break;
                }
            }
            if (!found)
                obsolete.add(fileName);
        }
        deleteFiles(thumbDir, obsolete);
        saveAppIcons(thumbDir, appList, remaining);
    }

    /**
     * Names from otherIconNames with no matching file are drawn untinted by saveDefaultIcons;
     * finding any missing also switches progress broadcasting on.
     */
    private void saveMissingOtherIcons(File otherDir) {
        List<String> allIconNames = new ArrayList<String>(
                Arrays.asList(otherIconNames)
        );
        String ic;
        for (String fileName : listOrEmpty(otherDir)) {
            ic = fileName.substring(0, fileName.length() - 4);
            // ArrayList.remove(Object) drops the first equal entry, so a file whose base name is
            // not in the list changes nothing.
            allIconNames.remove(ic);
        }
        if (allIconNames.size() > 0) {
            broadcastProgress = true;
            saveDefaultIcons(otherDir, allIconNames);
        }
    }

    /**
     * The same absent-file check for system shortcut icons; unlike the other and accessibility
     * groups, it leaves broadcastProgress as it is.
     */
    private void saveMissingSystemShortcutIcons(File dir) {
        List<String> allIconNames = new ArrayList<String>(
                Arrays.asList(systemShortcutIconNames)
        );
        String ic;
        for (String fileName : listOrEmpty(dir)) {
            ic = fileName.substring(0, fileName.length() - 4);
            allIconNames.remove(ic);
        }
        if (allIconNames.size() > 0) {
            saveSystemShortcutIcons(dir, allIconNames);
        }
    }

    /**
     * The same absent-file check for toggle icons; task type 4 empties this folder, so the next
     * rebuild renders all thirteen again.
     */
    private void saveMissingToggleIcons(File dir) {
        List<String> allIconNames = new ArrayList<String>(
                Arrays.asList(toggleIconNames)
        );
        String ic;
        for (String fileName : listOrEmpty(dir)) {
            ic = fileName.substring(0, fileName.length() - 4);
            allIconNames.remove(ic);
        }
        if (allIconNames.size() > 0) {
            saveToggleIcons(dir, allIconNames);
        }
    }

    /**
     * Used by task type 5 after one wrapper thumbnail is deleted; only wrapper ids lacking a file
     * are rendered, so that id is drawn again if the store still has a bitmap for it.
     */
    private void rebuildDatabase() {
        saveMissingWrapperIcons(databaseDir);
    }

    /**
     * Reconciles iconNames with the current launcher apps, sizes the progress total, then fills
     * every icon group in turn. iconNames must be non-null because it is copied first. If no app
     * list can be obtained, the method returns before changing the map.
     */
    private void rebuildIcons() {
        Map<String, String> unused = new HashMap<>(iconNames);
        if (appList == null) {
            appList = WheelHelper.getLauncherApps(this.ctx.get(), this.ctx.get().getPackageManager());
            if (appList == null) {
                return;
            }
        }
        // Every non-null app keeps its existing file name or receives a new one; keys never
        // matched here stay in unused and are removed below, so apps no longer listed leave the
        // map.
        for (int i = 0; i < appList.size(); i++)
            if (appList.get(i) != null) {
                ResolveInfo info = appList.get(i).resolveInfo;
                ComponentName componentName = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                String flattenName = componentName.toString();
                boolean exists = false;
                String id = iconNames.get(flattenName);
                if (id != null) {
                    unused.remove(flattenName);
                    exists = true;
                }
                if (!exists) {
                    // A new name is the package name plus five random characters, such as
                    // "com.example.mailK3Q9Z". It has no file yet, so cleanStaleThumbs renders it
                    // later in this run.
                    String uniqueId = info.activityInfo.packageName + randomKey();
                    iconNames.put(flattenName, uniqueId);
                }
            }
        for (Map.Entry<String, String> entry : unused.entrySet()) {
            iconNames.remove(entry.getKey());
        }
        broadcastProgress = false;
        // Fixed part: 7 other + 9 accessibility + 25 system shortcut + 13 toggle + 6 audio names +
        // 12 contact backgrounds = 72. Each mapped app counts twice, once per thumbnail folder.
        // With 40 apps the total is 72 + 80 = 152, before wrapper bitmaps are added.
        totalSteps = otherIconNames.length + accessibilityIconNames.length + systemShortcutIconNames.length + toggleIconNames.length +
                audioIconNames.length +
                iconNames.size() * 2 + 12;
        // Runs first and adds its count to totalSteps before rendering anything, so every fraction
        // sent later uses the final total.
        saveMissingWrapperIcons(databaseDir);
        saveMissingOtherIcons(otherDir);
        saveMissingAccessibilityIcons(accessibilityDir);
        saveMissingSystemShortcutIcons(systemShortcutsDir);
        saveMissingContactBackgrounds(contactBgDir);
        saveMissingToggleIcons(togglesDir);
        saveMissingAudioIcons(audioDir);
        // App thumbnails go into two folders, full size and popup size, and both use the same file
        // names from iconNames.
        cleanStaleThumbs(thumbsDir, appList, iconNames);
        cleanStaleThumbs(thumbs24Dir, appList, iconNames);
    }

    /**
     * Persists iconNames as JSON and flags the icon list for reload in preferences. Outside the
     * launcher process it also refreshes WheelData's map from the saved file; inside it, the map
     * is not reloaded here.
     */
    private void finishIconBuild(Context context) {
        File dir = new File(context.getFilesDir(), ".thumbs");
        // mkdir returns false when the folder already exists, which is the usual case after
        // construction.
        dir.mkdir();
        File saveFile = new File(dir, "saved_icons.json");
        try {
            FileOutputStream fos = new FileOutputStream(saveFile);
            // Write errors are printed and swallowed, so the preference flag below is set even
            // when the JSON was not saved.
            IconJsonIo.writeIconMap(fos, iconNames);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppPreferences.getInstance(context).putBoolean("reloadIconList", true, true);
        String processName = AppUtils.getProcessName(context);
        if (!processName.endsWith(":launcher"))
            reloadWheelIcons(context);
    }

    /**
     * Accessibility icons are the vector drawable tinted black and layered over the accessibility
     * background by IconRenderer, then passed through the loader or drawn at thumbnail size. Each
     * list entry, null or not, counts one progress step.
     */
    private void saveAccessibilityIcons(File thumbDir, List<String> list) {
        // One intent is reused for the whole loop; only its progress extra changes between
        // broadcasts.
        Intent intentProgress = new Intent();
        intentProgress.setAction("veltazo.wheelLauncher.action.ICON_SAVE_PROGRESS");
        intentProgress.putExtra("package", ctx.get().getPackageName());
        for (int i = 0; i < list.size(); i++) {
            String name = list.get(i);
            if (name != null) {
                int id = ctx.get().getResources().getIdentifier(name, "drawable", ctx.get().getPackageName());
                Drawable drawable = VectorDrawableCompat.create(ctx.get().getResources(), id, null);
                drawable = DrawableCompat.wrap(drawable);
                DrawableCompat.setTint(drawable, Color.BLACK);
                Drawable shape = ctx.get().getResources().getDrawable(R.drawable.ic_accessibility_bg);
                Bitmap bmp;
                if (iconProcessor != null)
                    bmp = iconProcessor.createIconBitmap(IconRenderer.createLayeredInsetIcon(ctx.get(), drawable, shape), ctx.get());
                else
                    bmp = renderIcon(thumbDir, IconRenderer.createLayeredInsetIcon(ctx.get(), drawable, shape));
                if (bmp != null)
                    saveBitmap(thumbDir, bmp, name);
            }
            doneSteps += 1;
            if (broadcastProgress) {
                // For example, after 76 of 152 steps the extra carries 0.5.
                intentProgress.putExtra("progress", doneSteps / totalSteps);
                ctx.get().getApplicationContext().sendBroadcast(intentProgress);
            }
        }
    }

    /**
     * Same pipeline as the accessibility icons, but tinted white over the audio background.
     */
    private void saveAudioIcons(File thumbDir, List<String> list) {
        Intent intentProgress = new Intent();
        intentProgress.setAction("veltazo.wheelLauncher.action.ICON_SAVE_PROGRESS");
        intentProgress.putExtra("package", ctx.get().getPackageName());
        for (int i = 0; i < list.size(); i++) {
            String name = list.get(i);
            if (name != null) {
                int id = ctx.get().getResources().getIdentifier(name, "drawable", ctx.get().getPackageName());
                Drawable drawable = VectorDrawableCompat.create(ctx.get().getResources(), id, null);
                drawable = DrawableCompat.wrap(drawable);
                DrawableCompat.setTint(drawable, Color.WHITE);
                Drawable shape = ctx.get().getResources().getDrawable(R.drawable.ic_audio_bg);
                Bitmap bmp;
                if (iconProcessor != null)
                    bmp = iconProcessor.createIconBitmap(IconRenderer.createLayeredInsetIcon(ctx.get(), drawable, shape), ctx.get());
                else
                    bmp = renderIcon(thumbDir, IconRenderer.createLayeredInsetIcon(ctx.get(), drawable, shape));
                if (bmp != null)
                    saveBitmap(thumbDir, bmp, name);
            }
            doneSteps += 1;
            if (broadcastProgress) {
                intentProgress.putExtra("progress", doneSteps / totalSteps);
                ctx.get().getApplicationContext().sendBroadcast(intentProgress);
            }
        }
    }

    /**
     * Builds twelve contact background variants from one drawable, each colorized with a rotation
     * value rising by 30. contact_bg_0 gets 30, contact_bg_10 gets 330, and contact_bg_11 wraps to
     * 0 through the modulo.
     */
    private void saveContactBackgrounds(File dir) {
        Intent intentProgress = new Intent();
        intentProgress.setAction("veltazo.wheelLauncher.action.ICON_SAVE_PROGRESS");
        intentProgress.putExtra("package", ctx.get().getPackageName());
        // Converted once; colorize receives this same original for every variant.
        Bitmap original = IconRenderer.drawableToBitmap(ContextCompat.getDrawable(ctx.get(), R.drawable.ic_contact_bg));
        int step = 30;
        int rotateDegrees = 0;
        Bitmap newBmp = null;
        for (int i = 0; i < 12; i++) {
            String name = "contact_bg_" + i;
            rotateDegrees += step;
            rotateDegrees %= 360;
            if (iconProcessor != null)
                newBmp = iconProcessor.createIconBitmap(new BitmapDrawable(ctx.get().getApplicationContext().getResources(), GraphicsUtils.colorize(original, rotateDegrees)), ctx.get());
            else
                newBmp = renderIcon(dir, new BitmapDrawable(ctx.get().getApplicationContext().getResources(), GraphicsUtils.colorize(original, rotateDegrees)));
            if (newBmp != null)
                saveBitmap(dir, newBmp, name);

            doneSteps += 1;
            if (broadcastProgress) {
                intentProgress.putExtra("progress", doneSteps / totalSteps);
                ctx.get().getApplicationContext().sendBroadcast(intentProgress);
            }
        }
    }

    /**
     * Saves each wrapper bitmap as "<id>.png". With a loader, a bitmap goes through
     * createIconBitmap unless its matching WrapperInfo has icon type "final_icon"; an id with no
     * matching info is treated like "final_icon" and saved unchanged. Without a loader every
     * bitmap is saved as loaded, not redrawn to thumbnail size.
     */
    private void saveWrapperBitmaps(File dir, List<WrapperInfo> infoList, LongSparseArray<Bitmap> bitmaps) {
        Intent intentProgress = new Intent();
        intentProgress.setAction("veltazo.wheelLauncher.action.ICON_SAVE_PROGRESS");
        intentProgress.putExtra("package", ctx.get().getPackageName());
        for (int i = 0; i < bitmaps.size(); i++) {
            Bitmap bitmap = bitmaps.valueAt(i);
            long id = bitmaps.keyAt(i);
            if (iconProcessor != null) {
                boolean shouldBePackIcon = true;
                // Linear scan of infoList per bitmap; if several infos share the id, one type
                // other than "final_icon" is enough to send the bitmap through the loader.
                for (int j = 0; j < infoList.size(); j++) {
                    if (infoList.get(j).getId() == id) {
                        if (!infoList.get(j).getIconType().equals("final_icon")) {
                            shouldBePackIcon = false;
                        }
                    }
                }
                if (!shouldBePackIcon)
                    bitmap = iconProcessor.createIconBitmap(new BitmapDrawable(ctx.get().getApplicationContext().getResources(), bitmap), ctx.get().getApplicationContext());
            }
            if (bitmap != null)
                saveBitmap(dir, bitmap, String.valueOf(id));
            doneSteps += 1;
            if (broadcastProgress) {
                intentProgress.putExtra("progress", doneSteps / totalSteps);
                ctx.get().getApplicationContext().sendBroadcast(intentProgress);
            }
        }
    }

    /**
     * Renders thumbnails only for apps whose flattened component name has an entry in iconMap, and
     * saves each under that entry's value. With the loader, the popup folder gets the loader's
     * icon scaled down; renderIcon instead picks the size from the folder. Every non-null app
     * counts one step even when skipped, matching the per-app share of totalSteps.
     */
    private void saveAppIcons(File thumbDir, List<AppEntry> list, Map<String, String> iconMap) {
        PackageManager pm = ctx.get().getPackageManager();
        Intent intentProgress = new Intent();
        intentProgress.setAction("veltazo.wheelLauncher.action.ICON_SAVE_PROGRESS");
        intentProgress.putExtra("package", ctx.get().getPackageName());
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) != null) {
                ResolveInfo info = list.get(i).resolveInfo;
                ComponentName componentName = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                // ComponentName.toString() gives "ComponentInfo{package/class}", the same key form
                // rebuildIcons stores.
                String flattenName = componentName.toString();
                // Get associate icon name from IconList
                String id = iconMap.get(flattenName);
                if (id != null) {
                    Bitmap bmp;
                    if (iconProcessor != null) {
                        bmp = iconProcessor.getResolveIcon(info, ctx.get());
                        if (thumbDir.equals(thumbs24Dir))
                            bmp = scaleToPopupSize(bmp);
                    } else {
                        bmp = renderIcon(thumbDir, info.loadIcon(pm));
                    }
                    if (bmp != null) {
                        saveBitmap(thumbDir, bmp, id);
                    }
                }
                doneSteps += 1;
                if (broadcastProgress) {
                    intentProgress.putExtra("progress", doneSteps / totalSteps);
                    ctx.get().getApplicationContext().sendBroadcast(intentProgress);
                }
            }
        }
    }

    /**
     * Draws bundled drawables as they are, with no tint or background; used for the "other" group.
     */
    private void saveDefaultIcons(File thumbDir, List<String> list) {
        Intent intentProgress = new Intent();
        intentProgress.setAction("veltazo.wheelLauncher.action.ICON_SAVE_PROGRESS");
        intentProgress.putExtra("package", ctx.get().getPackageName());
        for (int i = 0; i < list.size(); i++) {
            String name = list.get(i);
            if (name != null) {
                Drawable drawable = null;
                int id = ctx.get().getResources().getIdentifier(name, "drawable", ctx.get().getPackageName());
                drawable = ctx.get().getResources().getDrawable(id);
                Bitmap bmp;
                if (iconProcessor != null)
                    bmp = iconProcessor.createIconBitmap(drawable, ctx.get());
                else
                    bmp = renderIcon(thumbDir, drawable);
                if (bmp != null)
                    saveBitmap(thumbDir, bmp, name);
            }
            doneSteps += 1;
            if (broadcastProgress) {
                intentProgress.putExtra("progress", doneSteps / totalSteps);
                ctx.get().getApplicationContext().sendBroadcast(intentProgress);
            }
        }
    }

    /**
     * White-tinted vector drawable over the system shortcut background, the same pipeline as the
     * accessibility icons.
     */
    private void saveSystemShortcutIcons(File thumbDir, List<String> list) {
        Intent intentProgress = new Intent();
        intentProgress.setAction("veltazo.wheelLauncher.action.ICON_SAVE_PROGRESS");
        intentProgress.putExtra("package", ctx.get().getPackageName());
        for (int i = 0; i < list.size(); i++) {
            String name = list.get(i);
            if (name != null) {
                int id = ctx.get().getResources().getIdentifier(name, "drawable", ctx.get().getPackageName());
                Drawable drawable = VectorDrawableCompat.create(ctx.get().getResources(), id, null);
                drawable = DrawableCompat.wrap(drawable);
                DrawableCompat.setTint(drawable, Color.WHITE);
                Drawable shape = ctx.get().getResources().getDrawable(R.drawable.ic_system_shortcut_bg);
                Bitmap bmp;
                if (iconProcessor != null)
                    bmp = iconProcessor.createIconBitmap(IconRenderer.createLayeredInsetIcon(ctx.get(), drawable, shape), ctx.get());
                else
                    bmp = renderIcon(thumbDir, IconRenderer.createLayeredInsetIcon(ctx.get(), drawable, shape));
                if (bmp != null)
                    saveBitmap(thumbDir, bmp, name);
            }
            doneSteps += 1;
            if (broadcastProgress) {
                intentProgress.putExtra("progress", doneSteps / totalSteps);
                ctx.get().getApplicationContext().sendBroadcast(intentProgress);
            }
        }
    }

    /**
     * Toggle icons use the toggle background and a white tint; on and off states are separate
     * names, so each state has its own file.
     */
    private void saveToggleIcons(File thumbDir, List<String> list) {
        Intent intentProgress = new Intent();
        intentProgress.setAction("veltazo.wheelLauncher.action.ICON_SAVE_PROGRESS");
        intentProgress.putExtra("package", ctx.get().getPackageName());
        for (int i = 0; i < list.size(); i++) {
            String name = list.get(i);
            if (name != null) {
                int id = ctx.get().getResources().getIdentifier(name, "drawable", ctx.get().getPackageName());
                Drawable drawable = VectorDrawableCompat.create(ctx.get().getResources(), id, null);
                drawable = DrawableCompat.wrap(drawable);
                DrawableCompat.setTint(drawable, Color.WHITE);
                Drawable shape = ctx.get().getResources().getDrawable(R.drawable.ic_toggle_bg);
                Bitmap bmp;
                if (iconProcessor != null)
                    bmp = iconProcessor.createIconBitmap(IconRenderer.createLayeredInsetIcon(ctx.get(), drawable, shape), ctx.get());
                else
                    bmp = renderIcon(thumbDir, IconRenderer.createLayeredInsetIcon(ctx.get(), drawable, shape));
                if (bmp != null)
                    saveBitmap(thumbDir, bmp, name);
            }
            doneSteps += 1;
            if (broadcastProgress) {
                intentProgress.putExtra("progress", doneSteps / totalSteps);
                ctx.get().getApplicationContext().sendBroadcast(intentProgress);
            }
        }
    }

    /**
     * Deletes only direct children and keeps the folder itself; File.delete fails on a non-empty
     * subfolder, so nested content would remain.
     */
    public static void clearDirectory(File dir) {
        if (!dir.isDirectory()) {
            return;
        }
        String[] children = dir.list();
        if (children == null) {
            return;
        }
        for (int i = 0; i < children.length; i++) {
            new File(dir, children[i]).delete();
        }
    }

    /**
     * With an icon processor, files are removed for apps the pack gives a calendar icon. Without one,
     * files are removed for calendar apps. The check is by component name against the map keys.
     */
    private void removeUnusedThumbs(File dir) {
        if (iconProcessor != null) {
            if (!dir.isDirectory() || dir.list() == null) {
                return;
            }
            for (Map.Entry<String, String> entry : iconNames.entrySet()) {
                if (iconProcessor.hasCalendarIcon(entry.getKey())) {
                    File toRemove = new File(dir, entry.getValue() + ".png");
                    toRemove.delete();
                }
            }
        } else {
            if (!dir.isDirectory() || dir.list() == null) {
                return;
            }
            for (Map.Entry<String, String> entry : iconNames.entrySet()) {
                if (IconLoader.isCalendarApp(entry.getKey())) {
                    File toRemove = new File(dir, entry.getValue() + ".png");
                    toRemove.delete();
                }
            }
        }
    }

    /**
     * Five characters drawn from 36 uppercase letters and digits, giving 36^5 = 60,466,176
     * possible suffixes; Math.random() * 36 lies in [0, 36), so the index stays within 0 to 35.
     */
    public static String randomKey() {
        String randomKey = "";
        for (int i = 0; i < 5; i++) {
            randomKey = randomKey
                    + "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".charAt((int) (Math.random() * 36));
        }
        return randomKey;
    }

    /**
     * Removes "<key>.png"; when the file is absent, delete just returns false.
     */
    private void deleteThumb(File dir, long key) {
        if (dir.isDirectory()) {
            new File(dir, key + ".png").delete();
        }
    }

    public static void deleteFile(File dir, String fileName) {
        if (dir.isDirectory()) {
            new File(dir, fileName).delete();
        }
    }

    /**
     * File names are relative to dir, and nothing is deleted when dir is not a directory.
     */
    public static void deleteFiles(File dir, List<String> fileNames) {
        if (dir.isDirectory()) {
            for (int i = 0; i < fileNames.size(); i++) {
                new File(dir, fileNames.get(i)).delete();
            }
        }
    }

    /**
     * Fallback renderer used when no icon loader is set. It draws the drawable stretched over a
     * square bitmap of thumb_size pixels, or popup_thumb_size for the .thumbs24 folder.
     * File.equals compares the abstract paths.
     */
    private Bitmap renderIcon(File dir, Drawable drawable) {
        int size = ctx.get().getResources().getDimensionPixelSize(R.dimen.thumb_size);
        if (dir.equals(thumbs24Dir))
            size = ctx.get().getResources().getDimensionPixelSize(R.dimen.popup_thumb_size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Replaces WheelData's map with the one just written to saved_icons.json, so a process other
     * than the launcher sees the new names.
     */
    private void reloadWheelIcons(Context context) {
        WheelData.getInstance(context).iconList = null;
        WheelData.getInstance(context).iconList = WheelHelper.loadSavedIconMap(context);
    }

    /**
     * Any existing file is deleted and then rewritten as PNG, where the quality value 100 has no
     * effect because the format is lossless. Write errors are printed, and the method returns
     * without signalling failure.
     */
    public static void saveBitmap(File dir, Bitmap bitmap, String name) {
        File file = new File(dir, name + ".png");
        if (file.exists()) file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same absent-file check for accessibility icons; finding any missing switches progress
     * broadcasting on.
     */
    private void saveMissingAccessibilityIcons(File accessibilityDir) {
        List<String> allIconNames = new ArrayList<String>(
                Arrays.asList(accessibilityIconNames)
        );
        String ic;
        for (String fileName : listOrEmpty(accessibilityDir)) {
            ic = fileName.substring(0, fileName.length() - 4);
            allIconNames.remove(ic);
        }
        if (allIconNames.size() > 0) {
            broadcastProgress = true;
            saveAccessibilityIcons(accessibilityDir, allIconNames);
        }
    }

    /**
     * Same absent-file check for audio icons, leaving broadcastProgress unchanged.
     */
    private void saveMissingAudioIcons(File dir) {
        List<String> allIconNames = new ArrayList<String>(
                Arrays.asList(audioIconNames)
        );
        String ic;
        for (String fileName : listOrEmpty(dir)) {
            ic = fileName.substring(0, fileName.length() - 4);
            allIconNames.remove(ic);
        }
        if (allIconNames.size() > 0) {
            saveAudioIcons(dir, allIconNames);
        }
    }

    /**
     * Counts files only: fewer than twelve entries of any name triggers regenerating all twelve,
     * overwriting those present.
     */
    private void saveMissingContactBackgrounds(File dir) {
        if (listOrEmpty(dir).length < 12)
            saveContactBackgrounds(dir);
    }

    /**
     * Treats every file in the folder as "<id>.png" and removes those ids from the bitmaps loaded
     * from the wrapper store, so only wrappers lacking a file are rendered. The folder is expected
     * to hold only files named by a numeric id, since Long.valueOf parses each base name. The
     * store is read and closed before any rendering.
     */
    private void saveMissingWrapperIcons(File dir) {
        List<String> shortcutIconNames = new ArrayList<String>(
                Arrays.asList(listOrEmpty(dir))
        );
        WrapperStore wrapperStore = new WrapperStore(ctx.get());
        wrapperStore.openReadDatabase();
        LongSparseArray<Bitmap> bitmaps = wrapperStore.loadCustomIcons();
        List<WrapperInfo> infoList = wrapperStore.getAllItems();
        wrapperStore.close();
        String ic;
        for (int i = 0; i < shortcutIconNames.size(); i++) {
            String fileName = shortcutIconNames.get(i);
            ic = fileName.substring(0, fileName.length() - 4);
            long id = Long.valueOf(ic);
            bitmaps.remove(id);
        }
        if (bitmaps.size() > 0) {
            broadcastProgress = true;
            // Added rather than assigned. rebuildIcons has already set the fixed total, while for
            // task type 5 the total starts at 0, so there the fraction covers the wrapper bitmaps
            // alone.
            totalSteps += bitmaps.size();
            saveWrapperBitmaps(dir, infoList, bitmaps);
        }
    }

    public void setThumbId(long id) {
        this.thumbId = id;
    }

    public void setCallback(IconSaveCallback callback) {
        this.callback = callback;
    }

    /**
     * Compares the day of the month with the stored "day" preference (default 1). On a change it
     * deletes calendar-style thumbnails from both app folders, and in task type 3 the rebuild that
     * follows finds them missing and draws them for the new date. Going from the 5th of one month
     * to the 5th of the next triggers nothing, and neither does a first run on the 1st.
     */
    public void checkDayChanged() {
        int day = Calendar.getInstance().get(Calendar.DATE);
        int prevDay = AppPreferences.getInstance(ctx.get()).getInt("day", 1);
        if (day != prevDay) {
            removeUnusedThumbs(thumbsDir);
            removeUnusedThumbs(thumbs24Dir);
            AppPreferences.getInstance(ctx.get()).putInt("day", day);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Locks on the class object, so runs of different IconSaveTask instances in one process
        // never overlap, even on a parallel executor.
        synchronized (IconSaveTask.class) {
            // Types 4 and 2 only delete files and return before the map is loaded, so no JSON is
            // written and no reload flag is set.
            if (taskType == 4) {
                // Only clear toggles if only toggles need to be cleared
                clearDirectory(togglesDir);
                return null;
            }
            if (taskType == 2) {
                // Clear all thumbnails
                clearDirectory(folderDir);
                clearDirectory(databaseDir);
                clearDirectory(otherDir);
                clearDirectory(accessibilityDir);
                clearDirectory(systemShortcutsDir);
                clearDirectory(togglesDir);
                clearDirectory(contactBgDir);
                clearDirectory(audioDir);
                clearDirectory(thumbsDir);
                clearDirectory(thumbs24Dir);
                return null;
            }
            if (isLauncherProcess) {
                iconNames = WheelData.getInstance(ctx.get()).iconList;
                // retrieve appList
                appList = WheelData.getInstance(ctx.get()).appList;
            }
            // Falls back to the saved JSON when the map was not taken from WheelData or was empty.
            if (iconNames == null || iconNames.size() <= 0)
                iconNames = WheelHelper.loadSavedIconMap(ctx.get());
            if (taskType == 1) {
                // Clearing everything first means no saveMissing step or cleanStaleThumbs finds a
                // file present, so the rebuild renders every icon.
                clearDirectory(folderDir);
                clearDirectory(databaseDir);
                clearDirectory(otherDir);
                clearDirectory(accessibilityDir);
                clearDirectory(systemShortcutsDir);
                clearDirectory(togglesDir);
                clearDirectory(contactBgDir);
                clearDirectory(audioDir);
                clearDirectory(thumbsDir);
                clearDirectory(thumbs24Dir);
                rebuildIcons();
            } else // clear unused
                if (taskType == 3) {
                    // Runs before the rebuild so deleted calendar thumbnails are drawn again in
                    // the same run; rebuild failures are printed, and the run still reaches
                    // finishIconBuild.
                    checkDayChanged();
                    // Update appList and iconList
                    try {
                        rebuildIcons();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (taskType == 5) {
                    // Deleting first makes that id count as missing in rebuildDatabase, so it is
                    // rendered again along with any other missing wrapper.
                    deleteThumb(databaseDir, thumbId);
                    try {
                        rebuildDatabase();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            // Reached for types 1, 3 and 5 and for any value other than 2 and 4; an unknown type
            // only rewrites the map.
            if (ctx.get() != null)
                finishIconBuild(ctx.get());

            // Only a full rebuild announces completion, through the "settings.action.BUILD_ICONS"
            // broadcast.
            if (taskType == 1 && ctx.get() != null) {
                Intent build = new Intent();
                build.setAction("settings.action.BUILD_ICONS");
                build.putExtra("package", ctx.get().getPackageName());
                ctx.get().sendBroadcast(build);
            }

            return null;
        }

    }

    /**
     * Resizes to a popup_thumb_size square with filtering; used for loader icons saved in
     * .thumbs24.
     */
    public Bitmap scaleToPopupSize(Bitmap bitmap) {
        int size = ctx.get().getResources().getDimensionPixelSize(R.dimen.popup_thumb_size);
        bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
        return bitmap;
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            if (callback != null) {
                callback.onFinished();
            }
            iconProcessor = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intentProgress = new Intent();
        intentProgress.setAction("veltazo.wheelLauncher.action.ICON_SAVE_PROGRESS_DISMISS");
        intentProgress.putExtra("package", ctx.get().getPackageName());
        ctx.get().getApplicationContext().sendBroadcast(intentProgress);
        super.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);

    }

}
