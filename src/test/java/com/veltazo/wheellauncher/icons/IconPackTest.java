/*
 * Tests the icon-pack feature end to end against one fake pack registered in setUp. The pack
 * browser, the settings hub's pack chooser, IconPackManager, the daily app refresh and the rebuild
 * job are each checked through what they leave behind. That evidence is the item rows in the
 * database, PNG files under the app's files directory, the saved_icons.json map and sent
 * broadcasts. Every test installs the same pack and two launcher apps first. Background work is
 * forced onto the calling thread so results can be asserted straight after an idle of the main
 * looper. The last tests check the appfilter parser, the shader program, the icon-map reader and
 * arc drawing in PathParser on their own.
 */
package com.veltazo.wheellauncher.icons;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Xml;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncher.AppPreferences;
import com.veltazo.wheellauncher.Fresh;
import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncher.activity.IconBrowserActivity;
import com.veltazo.wheellauncher.activity.SettingsActivity;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.helpers.PathParser;
import com.veltazo.wheellauncher.job.BuildIconsJobService;
import com.veltazo.wheellauncher.wrapper.IconPackHelper;
import com.veltazo.wheellauncher.wrapper.ItemsDatabaseHelper;
import com.veltazo.wheellauncher.wrapper.WrapperStore;
import com.veltazo.wheellauncherfull.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

/**
 * An icon pack installed for the run: an APK-less package registered with ShadowPackageManager.
 * Robolectric cannot load another package's resource table, so the pack's Resources are the app's
 * own resource table standing as the pack's (PackResources): its name lookups answer the pack's
 * drawables (pack_mail, pack_camera, the mask pack_mask, and a calendar icon) with the app's own
 * PNGs ic_email, ic_music and ic_none, and its appfilter is the text below, read through the same
 * pull-parser interface a compiled xml resource gives.
 */
@RunWith(RobolectricTestRunner.class)
public class IconPackTest {

    static final String PACK = "org.example.iconpack";
    static final ComponentName MAIL = new ComponentName("org.example.mail", "org.example.mail.Inbox");
    static final ComponentName NOTES = new ComponentName("org.example.notes", "org.example.notes.Main");
    static final ComponentName CAMERA = new ComponentName("org.example.camera", "org.example.camera.Shoot");
    /**
     * An id that getIdentifier hands out for xml/appfilter and that getXml recognises, so the
     * pack's appfilter is served as text rather than from the app's resource table.
     */
    static final int APPFILTER_ID = 0x7f7f0001;
    /**
     * Gives a mask and icons for Mail and Camera but none for Notes, so Notes is the app that must
     * be drawn through the mask; the scale factor is parsed alongside.
     */
    static final String APPFILTER = "<resources>"
            + "<iconmask img1=\"pack_mask\"/>"
            + "<item component=\"" + MAIL.toString() + "\" drawable=\"pack_mail\"/>"
            + "<item component=\"" + CAMERA.toString() + "\" drawable=\"pack_camera\"/>"
            + "<scale factor=\"0.5\"/>"
            + "</resources>";
    /** Colour of the pack's mail icon (the app's ic_email.png). */
    static final int PACK_MAIL_COLOR = 0xFFE53935;
    /** Colour of the pack's camera and calendar icons (the app's ic_music.png). */
    static final int PACK_CAMERA_COLOR = 0xFF8E24AA;

    Application app;

    /**
     * Wraps a plain string pull parser so it can be returned where a compiled xml resource parser
     * is expected.
     */
    static XmlResourceParser parserOf(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        AttributeSet attributes = Xml.asAttributeSet(parser);
        return (XmlResourceParser) Proxy.newProxyInstance(IconPackTest.class.getClassLoader(),
                new Class<?>[]{XmlResourceParser.class}, (proxy, method, args) -> {
                    // close is answered here because neither the parser nor the attribute view
                    // implements it, and invoking it on them would throw.
                    if (method.getName().equals("close")) return null;
                    // XmlResourceParser joins XmlPullParser and AttributeSet, so each call goes to
                    // whichever of the two objects declares the method.
                    Object target = method.getDeclaringClass().isInstance(parser) ? parser : attributes;
                    return method.invoke(target, args);
                });
    }

    /**
     * The pack's resources: drawable names answer with the app's PNGs (a calendar icon only for
     * today's day of the month), the appfilter with the given text.
     */
    static class PackResources extends Resources {
        final String pack;
        final String appfilter;

        PackResources(Resources own, String pack, String appfilter) {
            super(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration());
            this.pack = pack;
            this.appfilter = appfilter;
        }

        @Override
        public int getIdentifier(String name, String type, String pkg) {
            // Lookups for any other package fall through to the real table, so the app's own
            // resources keep working.
            if (!pack.equals(pkg)) return super.getIdentifier(name, type, pkg);
            // Checked before the switch because the calendar name changes with the date and
            // ignores the type; today, say the 7th, pack_cal_7 resolves while pack_cal_6 gets 0.
            if (name.equals("pack_cal_" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH))) return R.drawable.ic_music;
            switch (type + "/" + name) {
                case "xml/appfilter": return APPFILTER_ID;
                case "drawable/pack_mail": return R.drawable.ic_email;
                case "drawable/pack_camera": return R.drawable.ic_music;
                case "drawable/pack_mask": return R.drawable.ic_none;
                // 0 is the not-found answer for getIdentifier, so unknown names look absent from
                // the pack.
                default: return 0;
            }
        }

        @Override
        public XmlResourceParser getXml(int id) {
            if (id != APPFILTER_ID) return super.getXml(id);
            try {
                return parserOf(appfilter);
            } catch (Exception e) {
                // The overridden signature cannot throw a checked exception, so a parse setup
                // failure fails the test as an AssertionError.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Registers a package plus one activity answering ACTION_MAIN in the given category; the pack
     * is given a theme category instead of the launcher one, which is how it shows up as a pack.
     */
    static void installApp(ShadowPackageManager pm, ComponentName component, String label, String category) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = component.getPackageName();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = component.getPackageName();
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        // The label goes on the activity as well, because the browser's title is read from it.
        pm.addActivityIfNotPresent(component).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        pm.addIntentFilterForActivity(component, filter);
    }

    long addApp(ComponentName component, int position) {
        // -2 is the same parent value later passed to loadWrappers, so items added here sit at the
        // wheel's top level.
        return addApp(component, position, -2);
    }

    /**
     * Writes a launcher item straight into the store and returns its row id, which later tests use
     * for file names and queries.
     */
    long addApp(ComponentName component, int position, long parent) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(component);
        WrapperStore store = new WrapperStore(app);
        store.openWritableDatabase();
        long id = store.insertItem(6, position, launch.toUri(0), component.toString(), parent, null, "");
        store.close();
        return id;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        Fresh.reset();
        app = RuntimeEnvironment.getApplication();
        // AsyncTasks run their background part at once, on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        installApp(pm, new ComponentName(PACK, PACK + ".Apply"), "Example Icons", "com.anddoes.launcher.THEME");
        // Robolectric hands this object out as the pack's Resources, so every name lookup for the
        // pack reaches PackResources.
        ShadowPackageManager.resources.put(PACK, new PackResources(app.getResources(), PACK, APPFILTER));
        installApp(pm, MAIL, "Mail", Intent.CATEGORY_LAUNCHER);
        installApp(pm, NOTES, "Notes", Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void browserListsThePackIconsAndAPickBecomesTheItemsIcon() throws Exception {
        long id = addApp(NOTES, 0);
        Intent intent = new Intent(app, IconBrowserActivity.class).putExtra("packageName", PACK).putExtra("id", id);
        IconBrowserActivity activity = Robolectric.buildActivity(IconBrowserActivity.class, intent).setup().get();
        idle();
        assertEquals("Example Icons", activity.getTitle().toString());
        RecyclerView icons = activity.findViewById(R.id.recycler_icons);
        // Two icons, pack_mail and pack_camera; the mask is named in the appfilter but is not a
        // listed item.
        assertEquals(2, icons.getAdapter().getItemCount());

        ((EditText) activity.findViewById(R.id.search_icons)).setText("MAIL");
        idle();
        assertEquals(1, icons.getAdapter().getItemCount());
        // Measure and layout are needed before findViewHolderForAdapterPosition, which returns
        // null for rows never laid out.
        icons.measure(0, 0);
        icons.layout(0, 0, 1000, 1000);
        icons.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();

        try (Cursor c = ItemsDatabaseHelper.getInstance(app).getReadableDatabase()
                .rawQuery("select icon, length(customIcon) from items where _id = ?", new String[]{String.valueOf(id)})) {
            assertTrue(c.moveToFirst());
            // A picked icon marks the row with final_icon, stores bytes in customIcon and writes a
            // PNG named after the row id.
            assertEquals("final_icon", c.getString(0));
            assertTrue(c.getInt(1) > 0);
        }
        File iconFile = new File(app.getFilesDir(), ".database/" + id + ".png");
        assertTrue(iconFile.exists());
        Bitmap saved = BitmapFactory.decodeFile(iconFile.getPath());
        // The centre pixel proves the saved picture is the pack's mail drawing, not the Notes app
        // icon.
        assertEquals(PACK_MAIL_COLOR, centre(saved));
        Intent setIcon = lastBroadcast(app, "settings.action.SET_ICON");
        assertEquals(id, setIcon.getLongExtra("itemId", -1));
        assertEquals(app.getPackageName(), setIcon.getStringExtra("package"));

        // Reset gives the item its app icon back.
        shadowOf(app).clearBroadcastIntents();
        activity.findViewById(R.id.bt_reset).performClick();
        idle();
        try (Cursor c = ItemsDatabaseHelper.getInstance(app).getReadableDatabase()
                .rawQuery("select icon, length(customIcon) from items where _id = ?", new String[]{String.valueOf(id)})) {
            assertTrue(c.moveToFirst());
            // Reset puts the component string back as the icon name and empties customIcon.
            assertEquals(NOTES.toString(), c.getString(0));
            assertEquals(0, c.getInt(1));
        }
        assertEquals(id, lastBroadcast(app, "settings.action.SET_ICON").getLongExtra("itemId", -1));
    }

    /**
     * Scans in send order and keeps overwriting, so the latest match is returned, or null if none
     * was sent.
     */
    static Intent lastBroadcast(Application app, String action) {
        Intent found = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) found = i;
        return found;
    }

    /** Opens the icon pack choice from the settings hub and taps the given row (0 = default icons). */
    static android.app.Dialog choosePack(SettingsActivity settings, int row) {
        assertTrue(settings.findViewById(R.id.button_icon_pack).isEnabled());
        settings.findViewById(R.id.button_icon_pack).performClick();
        idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView packs = dialog.findViewById(R.id.icon_pack_list);
        // Row 0 is the default icons and row 1 the single installed pack.
        assertEquals(2, packs.getAdapter().getItemCount());
        packs.measure(0, 0);
        packs.layout(0, 0, 1000, 1000);
        packs.findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
        return dialog;
    }

    /** The component to icon-file map the wheel reads back. */
    Map<String, String> savedIconNames() throws Exception {
        // Written by the pack apply step; throws FileNotFoundException if no pack has ever been
        // applied.
        try (FileInputStream in = new FileInputStream(new File(app.getFilesDir(), ".thumbs/saved_icons.json"))) {
            return IconJsonIo.readIconMap(in);
        }
    }

    int centreOfThumb(String iconName) {
        File file = new File(app.getFilesDir(), ".thumbs/" + iconName + ".png");
        // The file name is the assertion message, so a missing thumb reports which icon was
        // expected.
        assertTrue(file.getName(), file.exists());
        Bitmap thumb = BitmapFactory.decodeFile(file.getPath());
        assertEquals(thumb.getWidth(), thumb.getHeight());
        return thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2);
    }

    @Test
    public void packAppliedFromTheSettingsHubRedrawsTheWheelIconsAndResetRestoresThem() throws Exception {
        addApp(MAIL, 0);
        WrapperStore store = new WrapperStore(app);
        store.openWritableDatabase();
        // A folder row at the top level; Notes is then added inside it by passing the folder's id
        // as parent.
        long folder = store.insertItem(7, 1, null, "ic_folder_bg", -2, null, "");
        store.close();
        addApp(NOTES, 0, folder);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        android.app.Dialog dialog = choosePack(settings, 1);
        // Applying the pack stores its package name, closes the dialog and sends the rebuild,
        // update and progress broadcasts checked below.
        assertEquals(PACK, AppPreferences.getInstance(app).getString("iconPackApplied", ""));
        assertFalse(dialog.isShowing());
        assertNotNull(lastBroadcast(app, "settings.action.BUILD_ICONS"));
        assertEquals(app.getPackageName(), lastBroadcast(app, "settings.action.UPDATE_ICONS").getStringExtra("package"));
        assertTrue(lastBroadcast(app, "veltazo.wheelLauncher.action.ICON_SAVE_PROGRESS").getFloatExtra("progress", 0) > 0);
        Map<String, String> names = savedIconNames();
        assertEquals(PACK_MAIL_COLOR, centreOfThumb(names.get(MAIL.toString())));
        // Notes has no pack icon: its own icon is drawn through the pack's mask at thumb size.
        assertNotEquals(PACK_MAIL_COLOR, centreOfThumb(names.get(NOTES.toString())));
        // The icon rebuild job then redraws the wheel's folder with the pack applied.
        WheelData.getInstance(app).wrapperList = IconPackHelper.loadWrappers(app, -2, false);
        // onHandleWork is not public, so reflection is used to run one pass of the job
        // synchronously.
        Method work = BuildIconsJobService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(Robolectric.buildService(BuildIconsJobService.class).create().get(), new Intent());
        assertEquals(PACK, WheelData.getInstance(app).iconPackApplied);
        // The folder's picture is written under .folder with the folder row's id as name.
        assertTrue(new File(app.getFilesDir(), ".folder/" + folder + ".png").isFile());

        choosePack(settings, 0);
        // Choosing default icons stores an empty pack name; the "x" fallback makes a missing key
        // fail the check.
        assertEquals("", AppPreferences.getInstance(app).getString("iconPackApplied", "x"));
        // Mail's thumb no longer carries the pack colour once the pack is removed.
        assertNotEquals(PACK_MAIL_COLOR, centreOfThumb(savedIconNames().get(MAIL.toString())));
    }

    static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * Only package and class are filled, which is enough for the loader to match an appfilter
     * component.
     */
    static ActivityInfo activityOf(ComponentName component) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = component.getPackageName();
        info.name = component.getClassName();
        return info;
    }

    @Test
    public void dailyRefreshGivesANewlyInstalledAppItsPackIcon() throws Exception {
        IconPackManager manager = new IconPackManager(app);
        // The listener callbacks are left empty; the test checks only the files the manager
        // writes.
        manager.setListener(new IconPackListener() {
            @Override
            public void onIconPacksLoaded(AppListAdapter adapter) {
            }

            @Override
            public void onNoIconPacksFound() {
            }

            @Override
            public void onIconPackChanging() {
            }

            @Override
            public void onIconsUpdated() {
            }
        });
        manager.onIconPackSelected(app, PACK);
        idle();
        // Camera is not installed yet, so applying the pack gives it no entry in the map.
        assertFalse(savedIconNames().containsKey(CAMERA.toString()));

        installApp(shadowOf(app.getPackageManager()), CAMERA, "Camera", Intent.CATEGORY_LAUNCHER);
        // The refresh must notice the new app and draw it with the applied pack, while Mail keeps
        // its pack icon.
        WheelHelper.refreshAppList(app);
        idle();
        assertEquals(PACK_CAMERA_COLOR, centreOfThumb(savedIconNames().get(CAMERA.toString())));
        assertEquals(PACK_MAIL_COLOR, centreOfThumb(savedIconNames().get(MAIL.toString())));
    }

    @Test
    public void appfilterRules() throws Exception {
        String pack = "org.example.calendaricons";
        ComponentName calendar = new ComponentName("com.android.calendar", "com.android.calendar.AllInOneActivity");
        installApp(shadowOf(app.getPackageManager()), new ComponentName(pack, pack + ".Apply"), "Calendar Icons", "com.anddoes.launcher.THEME");
        // A second pack whose appfilter holds the edge cases below; it is registered the same way
        // setUp registers the main pack.
        ShadowPackageManager.resources.put(pack, new PackResources(app.getResources(), pack, "<resources>"
                + "<scale factor=\"large\"/>"
                + "<item component=\"" + MAIL.toString() + "\" drawable=\"pack_camera\"/>"
                + "<item component=\"" + MAIL.toString() + "\" drawable=\"pack_mail\"/>"
                + "<item component=\"" + NOTES.toString() + "\"/>"
                + "<calendar component=\"" + calendar.toString() + "\" prefix=\"pack_cal_\"/>"
                + "</resources>"));

        IconLoader loader = IconPackLoader.getPack(app, pack);
        // A bad line is skipped, a later item for the same app wins, one without a drawable is left out.
        assertEquals(Arrays.asList("pack_mail"), loader.getAllIconNames());
        assertEquals(PACK_MAIL_COLOR, centre(loader.getIcon(activityOf(MAIL), app)));
        // A calendar app takes its prefix plus today's day of the month.
        assertTrue(loader.hasCalendarIcon(calendar.toString()));
        assertFalse(loader.hasCalendarIcon(MAIL.toString()));
        // The calendar lookup resolves to the app's ic_music picture, hence the camera colour.
        assertEquals(PACK_CAMERA_COLOR, centre(loader.getIcon(activityOf(calendar), app)));
        // An app the pack does not know is drawn at thumb size.
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.thumb_size), loader.getIcon(app.getPackageManager().getActivityInfo(NOTES, 0), app).getWidth());

        // An unknown package and an empty name both give no loader rather than an exception.
        assertNull(IconPackLoader.getPack(app, "org.example.notinstalled"));
        assertNull(IconPackLoader.getPack(app, ""));
    }

    @Test
    public void shaderProgramRules() throws Exception {
        // Each exec names a target channel or buffer (t), an operation (m) and a value or source
        // (v); the comments below state what each group computes.
        ShaderState program = ShaderProcessor.parseShader(parserOf("<shader>"
                + "<exec t=\"OA\" m=\"W\" v=\"IA\"/>"
                // red: the alpha-weighted mean brightness of the input, halved
                + "<exec t=\"OR\" m=\"W\" v=\"IH\"/>"
                + "<exec t=\"OR\" m=\"M\" v=\"0.5\"/>"
                // green: each pixel's own average plus 300, clamped to 255
                + "<exec t=\"OG\" m=\"W\" v=\"II\"/>"
                + "<exec t=\"OG\" m=\"A\" v=\"300\"/>"
                // blue: 255 minus the input blue, through the buffer
                + "<exec t=\"BB\" m=\"W\" v=\"255\"/>"
                + "<exec t=\"BB\" m=\"S\" v=\"IB\"/>"
                + "<exec t=\"OB\" m=\"W\" v=\"BB\"/>"
                // an exec with a fourth attribute is not part of the program
                + "<exec t=\"OA\" m=\"W\" v=\"0\" note=\"x\"/>"
                + "</shader>"));
        // Pixel 0 is opaque with blue 0x30; pixel 1 is fully transparent white.
        Bitmap input = Bitmap.createBitmap(new int[]{0xFF102030, 0x00FFFFFF}, 2, 1, Bitmap.Config.ARGB_8888);

        Bitmap output = ((BitmapDrawable) ShaderProcessor.applyShader(new BitmapDrawable(app.getResources(), input), program, 2, 1)).getBitmap();
        // Blue is 255 minus 48 = 207 (0xCF); green is the pixel average plus 300, at least 300,
        // clamped to 255 (0xFF).
        assertEquals(Integer.toHexString(0xFF10FFCF), Integer.toHexString(output.getPixel(0, 0)));
        // The transparent pixel stays transparent, since output alpha is written from input alpha.
        assertEquals(0, output.getPixel(1, 0) >>> 24);
    }

    @Test
    public void iconMapFileSkipsUnknownFieldsAndReadsNullAsEmpty() throws Exception {
        Map<String, String> map = IconJsonIo.readIconMap(new java.io.ByteArrayInputStream(("["
                + "{\"componentName\":\"a\",\"shape\":\"round\",\"iconName\":\"pkgA1\"},"
                + "{\"componentName\":\"b\",\"iconName\":null}]").getBytes("UTF-8")));
        assertEquals("pkgA1", map.get("a"));
        assertEquals("", map.get("b"));
    }

    @Test
    public void aShortArcWithANegativeSweepIsDrawn() {
        // A sixteenth of a turn on a circle of radius 10 around the origin, with the sweep flag off.
        RectF bounds = new RectF();
        // The short arc's highest point is its end point at y = -3.8268; a wrong arc taken the
        // long way round would reach y = -10.
        PathParser.createPath("M 10,0 A 10,10 0 0 0 9.2388,-3.8268").computeBounds(bounds, true);
        assertEquals(-3.83f, bounds.top, 0.01f);
    }
}
