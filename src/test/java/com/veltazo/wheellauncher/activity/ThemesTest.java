/*
 * Drives the theme browser, the palette editor and the colour picker under Robolectric, using fake
 * theme packages registered in the shadow package manager. installTheme gives each package an
 * activity that answers the theme intent, plus a Resources subclass whose drawables are flat
 * squares of one colour, so pixel() can tell which package drew a wheel background. Each test
 * starts from Fresh.reset and a synchronous AsyncTask executor, so loading is finished once the
 * main looper is idled. Theme choices travel as a saved preference plus a RESCAN_DATA broadcast,
 * which the tests replay into WheelHelper.applyPreference as the wheel would.
 */
package com.veltazo.wheellauncher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.veltazo.wheellauncher.AppPreferences;
import com.veltazo.wheellauncher.Fresh;
import com.veltazo.wheellauncher.LabelPair;
import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.helpers.ColorParser;
import com.veltazo.wheellauncher.theme.ColorPickerDialog;
import com.veltazo.wheellauncher.theme.PickerListener;
import com.veltazo.wheellauncher.theme.ThemeJson;
import com.veltazo.wheellauncher.theme.model.BitmapDrawableItem;
import com.veltazo.wheellauncher.theme.model.ButtonTheme;
import com.veltazo.wheellauncher.theme.model.DrawableItem;
import com.veltazo.wheellauncher.theme.model.LayerDrawableItem;
import com.veltazo.wheellauncher.theme.model.ThemeColorData;
import com.veltazo.wheellauncherfull.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Themes: the installed list, applying a theme to the wheel, and editing a theme's palette. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperShadow.class)
public class ThemesTest {

    private static final String PLAIN = "org.sample.theme.garden";
    private static final String PALETTE = "org.sample.theme.palette";
    /**
     * Palette in file form: two colours, textColor 1 pointing at the first colour because file
     * indices count from one, changeable set so the editor opens, and one bitmap piece tinted with
     * the first colour.
     */
    private static final String STRUCTURE = "{\"colors\":[\"#336699\",\"#FFFFFF\"],\"textColor\":1,\"changeable\":true,"
            + "\"drawables\":[{\"type\":\"BitmapDrawable\",\"image\":\"bg_right\",\"color\":1}],\"buttons\":[]}";

    private Application app;

    @Before
    public void setUp() {
        Fresh.reset();
        app = RuntimeEnvironment.getApplication();
        // Runs AsyncTask work on the calling thread, so theme lists and palette loads are complete
        // as soon as the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The static wallpaper outlives a test; null makes WallpaperShadow.getDrawable throw until
        // a test sets one.
        WallpaperShadow.wallpaper = null;
    }

    /**
     * The resources of a theme package: every drawable it is asked for is a square of one colour,
     * and a colour theme also has raw/structure.
     */
    static final class ThemePackageResources extends Resources {
        private final String pkg;
        private final int color;
        private final String structure;
        /**
         * Drawable names in the order they were first asked for; a name's index becomes the low
         * part of its id.
         */
        private final List<String> names = new ArrayList<>();

        /**
         * Borrows assets, metrics and configuration from the app so the base class works; only the
         * overridden lookups behave differently.
         */
        ThemePackageResources(Resources base, String pkg, int color, String structure) {
            super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
            this.pkg = pkg;
            this.color = color;
            this.structure = structure;
        }

        @Override
        public int getIdentifier(String name, String type, String defPackage) {
            // Names asked for in any other package resolve to 0, the not-found id.
            if (!pkg.equals(defPackage)) return 0;
            // Only raw/structure exists, and only for a package built with a structure string.
            if ("raw".equals(type)) return "structure".equals(name) && structure != null ? 0x7e010000 : 0;
            if (!"drawable".equals(type)) return 0;
            // Any drawable name is accepted and keeps the id it first got: bg_right then thumb
            // give 0x7e020000 and 0x7e020001, and asking for bg_right again returns 0x7e020000.
            if (!names.contains(name)) names.add(name);
            return 0x7e020000 + names.indexOf(name);
        }

        @Override
        public Drawable getDrawable(int id, Theme theme) {
            // Only ids handed out for drawables pass this check on the top 16 bits; anything else
            // fails the way a missing resource does.
            if ((id & 0xffff0000) != 0x7e020000) throw new NotFoundException("0x" + Integer.toHexString(id));
            // Every drawable is an 8x8 bitmap of the package colour, so any of its pixels tells
            // which package supplied it.
            Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            return new BitmapDrawable(this, bitmap);
        }

        @Override
        public Drawable getDrawable(int id) {
            return getDrawable(id, null);
        }

        @Override
        public InputStream openRawResource(int id) {
            // Only the one raw id serves the structure text, as UTF-8 bytes; a package built
            // without structure has no raw resource at all.
            if (id != 0x7e010000 || structure == null) throw new NotFoundException("0x" + Integer.toHexString(id));
            return new ByteArrayInputStream(structure.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Registers pkg as an installed package with an activity labelled label that answers the theme
     * intent in the default category, which is how the browser finds it. It then maps the package
     * name to ThemePackageResources, so resources fetched for pkg are the fake ones.
     */
    private void installTheme(String pkg, String label, int color, String structure) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        pm.installPackage(info);
        ComponentName activity = new ComponentName(pkg, pkg + ".ThemeActivity");
        pm.addActivityIfNotPresent(activity).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter("com.veltazo.wheellauncher.THEME");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(activity, filter);
        ShadowPackageManager.resources.put(pkg, new ThemePackageResources(app.getResources(), pkg, color, structure));
    }

    /**
     * Runs the queued main-looper work, including results posted by the now synchronous
     * AsyncTasks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the top-left pixel; casts to BitmapDrawable, so a drawable of any other type fails the
     * test.
     */
    private static int pixel(Drawable d) {
        return ((BitmapDrawable) d).getBitmap().getPixel(0, 0);
    }

    private GridView installedGrid(ThemeBrowserActivity browser) {
        // The first fragment is the installed-themes tab; its grid holds one LabelPair per theme.
        return ((ThemeSelectorFragment) browser.fragments.get(0)).gridView;
    }

    @Test
    public void installedTabListsTheBuiltInAndTheInstalledThemeAndATapAppliesIt() {
        // A null structure makes this a plain theme with no palette.
        installTheme(PLAIN, "WL Garden", 0xFF00AA00, null);
        ThemeBrowserActivity browser = Robolectric.buildActivity(ThemeBrowserActivity.class).setup().get();
        idle();
        ViewPager pager = browser.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(app.getString(R.string.tab_installed), pager.getAdapter().getPageTitle(0));
        assertEquals(app.getString(R.string.tab_market), pager.getAdapter().getPageTitle(1));

        GridView grid = installedGrid(browser);
        // The built-in theme, the app's own package, comes first, so the installed theme is at
        // position 1.
        assertEquals(2, grid.getAdapter().getCount());
        LabelPair builtIn = (LabelPair) grid.getAdapter().getItem(0);
        LabelPair garden = (LabelPair) grid.getAdapter().getItem(1);
        assertEquals(app.getPackageName(), builtIn.value);
        // The key is the label without its "WL " prefix.
        assertEquals("Garden", garden.key);
        assertEquals(PLAIN, garden.value);
        View gardenCard = grid.getChildAt(1);
        assertEquals("Garden", ((TextView) gardenCard.findViewById(R.id.textViewName)).getText().toString());
        // The card preview comes from the theme package's own drawable, hence its green.
        assertEquals(0xFF00AA00, pixel(((ImageView) gardenCard.findViewById(R.id.imageViewTheme)).getDrawable()));
        // The built-in theme cannot be uninstalled: its card has no remove button.
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.remove).getVisibility());

        grid.performItemClick(gardenCard, 1, 1);

        // A plain theme is stored as the themePackage preference and leaves no palette in
        // WheelData.
        assertEquals(PLAIN, AppPreferences.getInstance(app).getString("themePackage", ""));
        assertNull(WheelData.getInstance(app).themeColorData);
        Intent rescan = TriggerActivityTest.rescan(app, "themePackage");
        assertEquals(PLAIN, rescan.getStringExtra("value"));
        // The wheel applies the broadcast and draws its background from the theme package.
        WheelHelper.currentThemePackage = app.getPackageName();
        // currentThemePackage was just set to the built-in package, so the assertion below shows
        // that the broadcast value switched it.
        WheelHelper.applyPreference(app, "themePackage", "String", rescan.getStringExtra("value"));
        assertEquals(PLAIN, WheelHelper.currentThemePackage);
        // bg_right now comes from the fake resources and is therefore green.
        assertEquals(0xFF00AA00, pixel(WheelHelper.getDefaultDrawable(app, "bg_right")));

        // The theme's own card offers removal, which asks the system to uninstall the package.
        gardenCard.findViewById(R.id.remove).performClick();
        // The uninstall request is the next started activity, with a package: URI naming the
        // theme.
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:" + PLAIN, uninstall.getDataString());
    }

    @Test
    public void aTapInTheScrolledGridFramesTheTappedCard() {
        // Twelve themes plus the built-in one give thirteen cards, enough for the grid to scroll,
        // as the check below confirms.
        for (int n = 0; n < 12; n++) installTheme(PLAIN + n, "WL Theme " + n, 0xFF00AA00, null);
        ThemeBrowserActivity browser = Robolectric.buildActivity(ThemeBrowserActivity.class).setup().get();
        idle();
        GridView grid = installedGrid(browser);
        // Scrolls to the last card; idling lets the grid lay out its new window of children.
        grid.setSelection(grid.getCount() - 1);
        idle();
        assertTrue(grid.getFirstVisiblePosition() > 0);
        int last = grid.getLastVisiblePosition();
        // Child indices count from the first visible position, so the last card's child index is
        // last minus first, which differs from its adapter position.
        View card = grid.getChildAt(last - grid.getFirstVisiblePosition());

        grid.performItemClick(card, last, last);

        // Compares constant states, because each getDrawable call returns a new object that shares
        // one state.
        Drawable.ConstantState framed = app.getDrawable(R.drawable.selected_theme_frame).getConstantState();
        assertEquals(framed, card.findViewById(R.id.imageFrame).getBackground().getConstantState());
    }

    @Test
    public void newFirstColourIsSavedToStructureJsonAndTheWheelTakesIt() throws Exception {
        // Because it has a structure, the package counts as a colour theme.
        installTheme(PALETTE, "WL Palette", 0xFF808080, STRUCTURE);
        ThemeBrowserActivity browser = Robolectric.buildActivity(ThemeBrowserActivity.class).setup().get();
        idle();
        GridView grid = installedGrid(browser);
        grid.performItemClick(grid.getChildAt(1), 1, 1);

        // A changeable colour theme opens the palette editor and its palette is in structure.json.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ColorPreviewActivity.class.getName(), next.getComponent().getClassName());
        // Choosing the theme copies its palette to structure.json in the app files directory.
        File json = new File(app.getFilesDir(), "structure.json");
        // "#336699" reads back with full alpha.
        assertEquals(0xFF336699, (int) ThemeJson.read(new FileInputStream(json)).colors.get(0));
        WheelHelper.applyPreference(app, "themePackage", "String", PALETTE);
        // Background tint before the edit, kept for comparison afterwards.
        int backgroundBefore = pixel(WheelHelper.getDefaultDrawable(app, "bg_right"));

        ColorPreviewActivity editor = Robolectric.buildActivity(ColorPreviewActivity.class, next).setup().get();
        idle();
        RecyclerView colors = editor.findViewById(R.id.recycler);
        assertEquals(2, colors.getAdapter().getItemCount());
        // Tapping the first swatch opens the colour picker dialog.
        colors.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.color_swatch).performClick();
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        View hue = picker.findViewById(R.id.ambilwarna_viewHue);
        // A touch at half the height only selects a hue if the bar has been measured.
        assertTrue(hue.getMeasuredHeight() > 0);
        // Down and up at half the hue bar's height select hue 180, and accept commits it.
        TriggerActivityTest.touch(hue, MotionEvent.ACTION_DOWN, 1, hue.getMeasuredHeight() / 2f);
        TriggerActivityTest.touch(hue, MotionEvent.ACTION_UP, 1, hue.getMeasuredHeight() / 2f);
        picker.findViewById(R.id.accept).performClick();
        idle();

        // Expected result: #336699 keeps its saturation and value, and only its hue moves from 210
        // to 180.
        float[] hsv = new float[3];
        Color.colorToHSV(0xFF336699, hsv);
        hsv[0] = 180f;
        int chosen = Color.HSVToColor(hsv);
        assertNotEquals(0xFF336699, chosen);
        ThemeColorData saved = ThemeJson.read(new FileInputStream(json));
        // Only the edited slot changes; the white second slot is kept.
        assertEquals(Arrays.asList(chosen, 0xFFFFFFFF), saved.colors);
        // The preview's letter takes the text colour (slot 1 in the file, the first colour).
        assertEquals(chosen, ((TextView) editor.findViewById(R.id.letterTextView)).getCurrentTextColor());

        Intent rescan = TriggerActivityTest.rescan(app, "themePackage");
        assertEquals(PALETTE, rescan.getStringExtra("value"));
        // Cleared so the values below come from applying the preference and not from the editor's
        // in-memory palette.
        WheelData.getInstance(app).themeColorData = null;
        WheelHelper.applyPreference(app, "themePackage", "String", rescan.getStringExtra("value"));
        // The text colour slot is the first colour, so the wheel text takes the chosen colour.
        assertEquals(chosen, WheelData.getInstance(app).wheelTextColor);
        // bg_right is tinted with the first colour, so it no longer matches the earlier pixel.
        assertNotEquals(backgroundBefore, pixel(WheelHelper.getDefaultDrawable(app, "bg_right")));
    }

    @Test
    public void thePickerReportsOneOutcomeForAcceptCancelAndBack() {
        ThemeBrowserActivity host = Robolectric.buildActivity(ThemeBrowserActivity.class).setup().get();
        List<String> heard = new ArrayList<>();
        ColorPickerDialog picker = new ColorPickerDialog();
        picker.setListener(new PickerListener() {
            @Override
            public void onColorSelected(int color) {
                heard.add("selected");
            }

            @Override
            public void onCancel() {
                heard.add("cancel");
            }
        });
        // Three rounds on one dialog object: accept, cancel, and 0, which the loop treats as the
        // back key.
        for (int button : new int[]{R.id.accept, R.id.cancel, 0}) {
            // Each round shows the picker again, so the latest dialog is the one just opened.
            picker.show(host, 0xFF336699);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (button != 0) dialog.findViewById(button).performClick();
            else dialog.onBackPressed();
            idle();
        }
        // Exactly one callback per round; back counts as a cancel and nothing is reported twice.
        assertEquals(Arrays.asList("selected", "cancel", "cancel"), heard);
    }

    @Test
    public void aColourPickedFromTheWallpaperIsSaved() throws Exception {
        // A wallpaper of one colour, so any touched point gives 0xFFCC4400.
        Bitmap wallpaper = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(0xFFCC4400);
        WallpaperShadow.wallpaper = wallpaper;
        ThemeColorData palette = ThemeJson.read(new ByteArrayInputStream(STRUCTURE.getBytes(StandardCharsets.UTF_8)));
        // The palette belongs to the app's own package and is placed straight into WheelData, so
        // the editor opens without going through the browser.
        palette.packageName = app.getPackageName();
        WheelData.getInstance(app).themeColorData = palette;

        ColorPreviewActivity editor = Robolectric.buildActivity(ColorPreviewActivity.class).setup().get();
        idle();
        assertEquals(View.GONE, editor.findViewById(R.id.button_wallpaper).getVisibility());
        RecyclerView colors = editor.findViewById(R.id.recycler);
        // The second slot's pick button starts picking from the background, and the target marker
        // shows while picking is under way.
        colors.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.button_pick).performClick();
        View background = editor.findViewById(R.id.iv_background);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.image_view_target).getVisibility());
        TriggerActivityTest.touch(background, MotionEvent.ACTION_DOWN, 20, 20);
        TriggerActivityTest.touch(background, MotionEvent.ACTION_UP, 20, 20);

        ThemeColorData saved = ThemeJson.read(new FileInputStream(new File(app.getFilesDir(), "structure.json")));
        // Slot 1 takes the wallpaper colour, slot 0 is unchanged, and the marker is hidden again
        // once the pick ends.
        assertEquals(Arrays.asList(0xFF336699, 0xFFCC4400), saved.colors);
        assertEquals(View.GONE, editor.findViewById(R.id.image_view_target).getVisibility());
    }

    @Test
    public void paletteFileRoundTripAndTheColourSlotRules() throws Exception {
        ThemeColorData palette = new ThemeColorData();
        // The first colour carries alpha 0x80, so the test can show that writing drops it.
        palette.colors = new ArrayList<>(Arrays.asList(0x80336699, 0xFFFFFFFF));
        palette.textColorIndex = 1;
        palette.showPreview = true;
        BitmapDrawableItem background = new BitmapDrawableItem();
        background.name = "bg_right";
        background.colorIndex = 0;
        BitmapDrawableItem thumbTop = new BitmapDrawableItem();
        thumbTop.name = "thumb_top";
        thumbTop.colorIndex = 1;
        // A plain DrawableItem has no colour slot, only a mirror name.
        DrawableItem thumbBase = new DrawableItem();
        thumbBase.name = "thumb_base";
        thumbBase.mirrorName = "thumb_base_left";
        LayerDrawableItem thumb = new LayerDrawableItem();
        thumb.name = "thumb";
        thumb.layers = new ArrayList<>(Arrays.asList(thumbTop, thumbBase));
        // A button whose state is the layered thumb and whose ripple drawable never has its colour
        // index set.
        ButtonTheme add = new ButtonTheme();
        add.name = "button_add_right";
        add.states.add(thumb);
        BitmapDrawableItem ripple = new BitmapDrawableItem();
        ripple.name = "ripple";
        add.v21Drawable = ripple;
        palette.drawables = new ArrayList<>(Arrays.asList(background, thumb));
        palette.buttons = new ArrayList<>(Arrays.asList(add));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ThemeJson.write(out, palette);
        String file = out.toString("UTF-8");
        // Indices are one higher in the file; alpha is not kept.
        assertTrue(file, file.contains("\"textColor\": 2"));
        assertTrue(file, file.contains("\"#336699\""));
        ThemeColorData read = ThemeJson.read(new ByteArrayInputStream(out.toByteArray()));
        // Read back as opaque: 0x80336699 becomes 0xFF336699.
        assertEquals(Arrays.asList(0xFF336699, 0xFFFFFFFF), read.colors);
        assertEquals(1, read.textColorIndex);
        assertTrue(read.showPreview);
        assertEquals(0, ((BitmapDrawableItem) read.drawables.get(0)).colorIndex);
        assertEquals("", read.drawables.get(0).mirrorName);
        LayerDrawableItem layers = (LayerDrawableItem) read.drawables.get(1);
        assertEquals(1, ((BitmapDrawableItem) layers.layers.get(0)).colorIndex);
        // Items without a colour are read back as plain DrawableItems.
        assertFalse(layers.layers.get(1) instanceof BitmapDrawableItem);
        assertEquals("thumb_base_left", layers.layers.get(1).mirrorName);
        assertEquals("button_add_right", read.buttons.get(0).name);
        // The ripple's unset index reads back as -1.
        assertEquals(-1, ((BitmapDrawableItem) read.buttons.get(0).v21Drawable).colorIndex);
        assertTrue(read.buttons.get(0).states.get(0) instanceof LayerDrawableItem);

        // The editor redraws only the pieces tinted with the edited slot; with no palette, all.
        WheelData.getInstance(app).themeColorData = read;
        // By name: bg_right uses slot 0 only, thumb matches slot 1 through a layer, the button
        // matches -1 through its ripple and 1 through its thumb state, and bottom_right is not in
        // the palette.
        assertTrue(WheelHelper.isColorInTheme(app, "bg_right", 0));
        assertFalse(WheelHelper.isColorInTheme(app, "bg_right", 1));
        assertTrue(WheelHelper.isColorInTheme(app, "thumb", 1));
        assertTrue(WheelHelper.isColorInTheme(app, "button_add_right", -1));
        assertTrue(WheelHelper.isColorInTheme(app, "button_add_right", 1));
        assertFalse(WheelHelper.isColorInTheme(app, "bottom_right", 0));
        WheelData.getInstance(app).themeColorData = null;
        assertTrue(WheelHelper.isColorInTheme(app, "bottom_right", 0));

        // A file without textColor uses the first colour; a bad colour leaves what was read before.
        assertEquals(0, ThemeJson.read(new ByteArrayInputStream("{\"colors\":[\"#000000\"]}".getBytes(StandardCharsets.UTF_8))).textColorIndex);
        // changeable comes before colors in this text, so it is set, while the unparseable colour
        // leaves colors empty.
        ThemeColorData broken = ThemeJson.read(new ByteArrayInputStream("{\"changeable\":true,\"colors\":[\"blue-ish\"]}".getBytes(StandardCharsets.UTF_8)));
        assertTrue(broken.showPreview);
        assertTrue(broken.colors.isEmpty());

        // The editor cannot open without a palette: it closes before showing anything.
        ColorPreviewActivity editor = Robolectric.buildActivity(ColorPreviewActivity.class).create().get();
        // Only create() is run; the activity is already finishing, and no layout was set.
        assertTrue(editor.isFinishing());
        assertNull(editor.findViewById(R.id.recycler));
    }

    @Test
    public void hexColourTextKeepsItsAlpha() {
        // Eight digits are read as ARGB, six as RGB with opaque alpha, and nine are rejected.
        assertEquals(0x80336699, ColorParser.parseColor("80336699"));
        assertEquals(0xFF336699, ColorParser.parseColor("336699"));
        assertThrows(IllegalArgumentException.class, () -> ColorParser.parseColor("180336699"));
    }
}
