/*
 * Turns an ActivityInfo into a finished icon bitmap using one installed icon pack. getIcon looks
 * the component up first in calendarPrefixes, then in defaultIcons, and loads the named drawable
 * from the pack; when neither map has it, or the drawable is missing, it falls back to the app's
 * own icon passed through createIconBitmap. The constructor resolves the pack's background,
 * overlay and mask resources once, so every later icon reuses them. setExtraNames has to run
 * before getAllIconNames, while setShader is optional.
 */
package com.veltazo.wheellauncher.icons;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.veltazo.wheellauncherfull.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Composes launcher icons from an icon pack's resources: an optional random background, an
 * optional shader, the scaled app icon cut by the mask bitmap, and an overlay on top.
 */
public class IconLoader {

    /**
     * Package of the icon pack; every resource lookup and the getResourcesForApplication calls use
     * it.
     */
    private String packageName;

    /**
     * Drawable names tried as backgrounds; entries the pack lacks are dropped when backgrounds is
     * built.
     */
    private final List<String> backgroundNames;

    /**
     * Keyed by ComponentName.toString() strings such as "ComponentInfo{pkg/cls}", with drawable
     * names in the pack as values.
     */
    private Map<String, String> defaultIcons;

    /**
     * Same key form as defaultIcons, but each value is a name prefix that gets the day of month
     * appended.
     */
    private Map<String, String> calendarPrefixes;

    /**
     * Created once, so the day of month used for calendar icons is the one at construction, not at
     * each call.
     */
    private final Calendar calendar;

    private final String overlayName;

    private final String maskName;

    /**
     * Fraction of the tile that the app icon occupies; 1 fills it, smaller values leave a margin
     * on each side.
     */
    private final float scale;

    private List<Drawable> backgrounds;

    private Drawable overlay;

    /**
     * Stays null when the pack names no mask or lacks it, and then no cutout is applied.
     */
    private Bitmap maskBitmap = null;

    /**
     * Edge length in pixels of every composed icon, read from the thumb_size dimension.
     */
    private int iconSize;

    private final Resources packResources;

    private final PackageManager packageManager;

    /**
     * Built lazily by getAllIconNames and then reused; it is not rebuilt if extraNames changes
     * afterwards.
     */
    private ArrayList<String> allIconNames;

    private List<String> extraNames;

    private ShaderState shader;

    /**
     * Component strings in the same ComponentName.toString() form used as map keys; isCalendarApp
     * matches against them exactly.
     */
    public static String[] calendarComponents = {
            "ComponentInfo{org.withouthat.acalendarplus/org.withouthat.acalendarplus.ACalendarPlus}",
            "ComponentInfo{org.withouthat.acalendar/org.withouthat.acalendar.ACalendar}",
            "ComponentInfo{org.withouthat.acalendarplus/org.withouthat.acalendar.tasks.TasksActivity}",
            "ComponentInfo{netgenius.bizcal/netgenius.bizcal.main}",
            "ComponentInfo{mikado.bizcalpro/mikado.bizcalpro.main}",
            "ComponentInfo{com.businesscompassllc.calendarfunction/com.businesscompassllc.calendarfunction.CalendarFunction}",
            "ComponentInfo{com.anydo.cal/com.anydo.cal.activities.OnBoardActivity}",
            "ComponentInfo{com.digibites.calendar/com.digibites.calendar.WeekAgendaActivity}",
            "ComponentInfo{com.digibites.calendarplus/com.digibites.calendarplus.InfoActivity}",
            "ComponentInfo{com.kfactormedia.mycalendarmobile/com.kfactormedia.mycalendarmobile.MyCalendarActivity}",
            "ComponentInfo{com.underwood.calendar/com.android.calendar.AllInOneActivity}",
            "ComponentInfo{com.underwood.calendar_beta/com.android.calendar.AllInOneActivity}",
            "ComponentInfo{com.google.android.calendar/com.android.calendar.AllInOneActivity}",
            "ComponentInfo{com.samsung.android.calendar/com.android.calendar.AllInOneActivity}",
            "ComponentInfo{com.android.calendar/com.android.calendar.LaunchActivity}",
            "ComponentInfo{com.htc.calendar/com.htc.calendar.LaunchActivity}",
            "ComponentInfo{com.htc.calendar/com.htc.calendar.CalendarActivityMain}",
            "ComponentInfo{com.google.android.calendar/com.android.calendar.LaunchActivity}",
            "ComponentInfo{com.google.android.calendar/com.android.calendar.HtcCalendarProvider}",
            "ComponentInfo{com.android.calendar/com.android.calendar.AllInOneActivity}",
            "ComponentInfo{com.android.calendar/com.android.calendar..timeline.EventListWithStartTime}",
            "ComponentInfo{com.android.calendar/com.android.calendar.ChooserActivity}",
            "ComponentInfo{com.htc.calendar/com.htc.calendar.CalendarCarouselActivity}",
            "ComponentInfo{com.asus.calendar.watchcalendar/com.asus.calendar.watchcalendar.LaunchActivity}",
            "ComponentInfo{com.asus.calendar.watchcalendar/com.asus.calendar.watchcalendar.WatchCalendarActivity}",
            "ComponentInfo{com.sonyericsson.androidapp.lunarcalendar/com.sonyericsson.androidapp.lunarcalendar.CalendarActivity}",
            "ComponentInfo{com.android.calendar/com.android.calendar.CalendarTabActivity}",
            "ComponentInfo{com.oppo.calendar/com.oppo.calendar.activity.CalendarActivity}",
            "ComponentInfo{com.motorola.calendar/com.motorola.calendar.LaunchActivity}",
            "ComponentInfo{com.sonyericsson.calendar/com.sonyericsson.calendar.monthview.MonthViewActivity}",
            "ComponentInfo{com.sec.android.app.latin.launcher.calendar/com.sec.android.app.latin.launcher.calendar.Launcher}",
            "ComponentInfo{com.lge.calendar/com.lge.calendar.LaunchActivity}",
            "ComponentInfo{com.lenovo.calendar/com.lenovo.calendar.AllInOneActivity}",
            "ComponentInfo{com.lenovo.app.Calendar/com.lenovo.app.Calendar.MonthUI}",
            "ComponentInfo{com.lenovo.app.Calendar/com.lenovo.app.Calendar.MonthActivityNew}",
            "ComponentInfo{com.android.calendar/com.android.calendar.MonthActivity}",
            "ComponentInfo{com.asus.calendar/com.android.calendar.AllInOneActivity}",
    };

    public IconLoader(Map<String, String> defaultIcons, Map<String, String> calendarPrefixes,
                      Context context, String packageName, List<String> backgroundNames, String overlayName,
                      String maskName, float scale)
            throws PackageManager.NameNotFoundException {
        this.defaultIcons = defaultIcons;
        this.calendarPrefixes = calendarPrefixes;

        this.packageName = packageName;
        this.iconSize = context.getResources().getDimensionPixelSize(R.dimen.thumb_size);
        this.backgroundNames = backgroundNames;
        this.overlayName = overlayName;
        this.maskName = maskName;
        // Throws NameNotFoundException when the pack package is not installed, so no loader is
        // created for it.
        this.packResources = context.getPackageManager().getResourcesForApplication(getPackageName());
        this.scale = scale;
        packageManager = context.getPackageManager();
        calendar = Calendar.getInstance();

        backgrounds = new ArrayList<>();
        int count = 0;
        try {
            // An exception from one drawable ends this loop, keeping the backgrounds already
            // added.
            while (count < backgroundNames.size()) {

                int id = getResourceId(getBackgroundName(count));

                // getIdentifier returns 0 for names the pack lacks. Those are skipped, so
                // backgrounds can be shorter than backgroundNames, or empty.
                if (id != 0) {
                    backgrounds.add(packResources.getDrawable(id));
                }

                count++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Overlay and mask are tried in separate blocks, so a failure in one still lets the other
        // load.
        try {
            if (getOverlayName() != null) {
                int id = getResourceId(getOverlayName());

                if (id != 0) {
                    overlay = packResources.getDrawable(id);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (getMaskName() != null) {
                int id = getResourceId(getMaskName());

                if (id != 0) {
                    // scaleIcon uses this bitmap as a DST_OUT cutout mask
                    // rather than drawing it on top.
                    maskBitmap = BitmapFactory.decodeResource(
                            packResources, id);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Bitmap loadActivityIcon(ActivityInfo info, Context context) {
        // The app's own icon still goes through createIconBitmap, so background, shader, mask and
        // overlay apply to it as well.
        return (createIconBitmap(info.loadIcon(packageManager), context));
    }

    /**
     * Returns null instead of throwing when the pack cannot be opened or has no drawable by that
     * name, which getIcon takes as the signal to fall back.
     */
    private Bitmap loadIconFromPack(String iconResName, boolean isCalendar, Context context) {
        try {
            PackageManager packageManager = context
                    .getPackageManager();
            Resources resourcesForApplication = packageManager
                    .getResourcesForApplication(packageName);

            String resource = iconResName;
            if (isCalendar) {
                // For example prefix "cal_" on the 7th gives "cal_7"; the number has no leading
                // zero.
                resource += calendar.get(Calendar.DAY_OF_MONTH);
            }
            int id = resourcesForApplication
                    .getIdentifier(resource,
                            "drawable", packageName);

            if (id != 0) {
                return BitmapFactory.decodeResource(resourcesForApplication, id);
            }
        } catch (Exception e) {
        }
        return null;
    }

    private int getResourceId(String name) {
        // Returns 0 when the pack has no drawable of that name; callers check for 0 before
        // loading.
        return packResources.getIdentifier(name, "drawable",getPackageName());
    }


    private Drawable scaleIcon(Drawable icon, int maxWidth, int maxHeight, Context context) {
        Bitmap bitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas();
        c.setBitmap(bitmap);

        // With maxWidth 100 and scale 0.8 the icon is 80 wide and left is (100 - 80) / 2 = 10, so
        // it is centred with a 10 pixel margin.
        float newWidth = maxWidth * scale;
        float newHeight = scale * maxHeight;

        float left = (maxWidth - newWidth) / 2.0F;
        float top = (maxHeight - newHeight) / 2.0F;

        icon.setBounds((int) left, (int) top, (int) (newWidth + left), (int) (newHeight + left));
        icon.draw(c);

        if (maskBitmap != null){
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            // DST_OUT erases the icon wherever the mask bitmap is opaque, so only the
            // uncovered parts remain.
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            // The mask is stretched to the full tile size, not the scaled icon size, so it lines
            // up with the background and overlay.
            c.drawBitmap(Bitmap.createScaledBitmap(maskBitmap, maxWidth, maxHeight, true), 0, 0, p);
        }

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Matches the full component string exactly; a package name alone never matches.
     */
    public static boolean isCalendarApp(String appName){
        for(String name : calendarComponents){
            if(name.equals(appName)){
                return true;
            }
        }
        return false;
    }

    public Bitmap createIconBitmap(Drawable icon, Context context) {

        Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize,
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);

        // Math.random() is in [0, 1), so with 3 backgrounds the index is 0, 1 or 2, and each call
        // may pick a different one.
        if (backgrounds.size() > 0) {
            Drawable backgroundImage = backgrounds.get((int) (Math.random() * backgrounds.size()));

            if (backgroundImage != null) {
                backgroundImage.setBounds(0, 0, iconSize, iconSize);
                backgroundImage.draw(c);
            }
        }

        // The shader comes from setShader. When it is null, shading is skipped.
        if(shader != null) {
            icon = ShaderProcessor.applyShader(icon, shader, iconSize, iconSize);
        }

        // Order matters: shading runs on the raw icon, masking happens inside scaleIcon, and the
        // overlay is drawn last so it covers the masked icon.
        icon = scaleIcon(icon, iconSize, iconSize, context);

        icon.setBounds(0, 0, iconSize, iconSize);
        icon.draw(c);

        if (overlay != null) {
            overlay.setBounds(0, 0, iconSize, iconSize);
            overlay.draw(c);
        }

        return bitmap;
    }

    public Bitmap getIcon(ActivityInfo info, Context context) {

        boolean calendar = false;

        ComponentName componentName = new ComponentName(info.packageName,
                info.name);

        // Lookups use the ComponentName.toString() form, so both maps must be keyed in that same
        // form.
        String iconResName = calendarPrefixes.get(componentName.toString());

        // A hit in calendarPrefixes is treated as a day-of-month name. Names from defaultIcons are
        // used unchanged.
        if(iconResName != null){
            calendar = true;
        } else {
            iconResName = defaultIcons.get(componentName.toString());
        }

        if (iconResName != null) {
            Bitmap bitmap = loadIconFromPack(iconResName, calendar, context);

            if(bitmap != null){
                return bitmap;
            } else {
                // A pack entry whose drawable is missing falls back just like an unknown
                // component.
                return loadActivityIcon(info, context);
            }
        }

        return loadActivityIcon(info, context);
    }

    public Bitmap getResolveIcon(ResolveInfo resolveInfo, Context context) {
        return getIcon(resolveInfo.activityInfo, context);
    }

    public String getBackgroundName(int position) {
        // Indices past the end of the list give null rather than throwing.
        if (position < backgroundNames.size()) {
            return backgroundNames.get(position);
        }
        return null;
    }

    public String getMaskName() {
        return maskName;
    }

    public String getOverlayName() {
        return overlayName;
    }

    /**
     * Collects each distinct drawable name from defaultIcons followed by extraNames, keeping
     * first-seen order; the contains() checks make this quadratic in the number of names.
     */
    public ArrayList<String> getAllIconNames() {
        if(allIconNames == null) {
            allIconNames = new ArrayList<>();
            for (Map.Entry<String, String> entry : defaultIcons.entrySet()) {
                if (!allIconNames.contains(entry.getValue())) {
                    allIconNames.add(entry.getValue());
                }
            }

            for(String name : extraNames){
                if(!allIconNames.contains(name)){
                    allIconNames.add(name);
                }
            }
        }

        return allIconNames;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Uses the same key form as getIcon; true only for components with a calendar prefix entry.
     */
    public boolean hasCalendarIcon(String componentName){
        return calendarPrefixes.get(componentName) != null;
    }

    public void setExtraNames(List<String> extraNames){
        this.extraNames = extraNames;
    }

    public void setShader(ShaderState shader) {
        this.shader = shader;
    }
}
