/*
 * Robolectric tests that start the launcher service, open its wheel window by dragging the side
 * handle, and check what the wheel shows and does for rows written straight into the items
 * database. Each test writes its rows through WrapperStore first, then calls open(), which drives
 * the handle drag and keeps the service controller in the controller field that window() reads.
 * Package-private StartApp steps are reached by reflection through startApp, and each synthetic
 * touch is followed by settle(). Touch positions come from laid-out views, so layout() has to run
 * again after anything changes the wheel.
 */
package com.veltazo.wheellauncher.wheel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;

import com.veltazo.widget.wheel.WheelListView;
import com.veltazo.wheellauncher.AppPreferences;
import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.Fresh;
import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncher.WheelWindow;
import com.veltazo.wheellauncher.badges.BadgeCounter;
import com.veltazo.wheellauncher.badges.LauncherItem;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.wrapper.WrapperItemView;
import com.veltazo.wheellauncher.wrapper.WrapperStore;
import com.veltazo.wheellauncherfull.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import wei.mark.standout.ui.Window;

/** The wheel window: items of items.db on the wheel, taps, folders, turning, badges, the empty wheel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WheelWindowTest {

    /**
     * Used both to install the apps and to build their launch intents, so a started intent's
     * component can be matched back to the item that was tapped.
     */
    static final String MAPS = "com.example.maps", MAIL = "com.example.mail", NOTES = "com.example.notes";

    private Application app;
    /**
     * Set only by open(); until a test calls it, window(controller) has no service to read.
     */
    private ServiceController<AppService> controller;

    @Before
    public void setUp() {
        // Runs first in every test, as ItemsDatabaseHelperTest also does before it writes
        // items.db.
        Fresh.reset();
        app = RuntimeEnvironment.getApplication();
    }

    // ---- the host's part: StartApp's launcher / system steps (package-private there)

    @SuppressWarnings("unchecked")
    static Object startApp(String name, Object... args) {
        // Calls the first declared method of StartApp with this name and argument count, with a
        // null receiver, so the step must be static; overloads with the same count are not told
        // apart by type. Any failure, including an exception thrown inside the step, comes back
        // wrapped in RuntimeException, and a name with no match throws IllegalArgumentException.
        try {
            for (Method m : Class.forName("com.veltazo.wheellauncher.StartApp").getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new IllegalArgumentException(name);
    }

    static void settle() {
        // Every touch helper below ends with this, so the work a touch queued has run before the
        // next step or assertion.
        startApp("settle");
    }

    /** An installed app with a launcher activity named label. */
    static void install(Application app, String pkg, String label) {
        // Rows stored with an empty label show this label on the wheel, as Maps and Mail do in the
        // first test.
        com.veltazo.wheellauncher.pages.OnWheel.installApp(app, pkg, label, 0);
    }

    static Intent launchIntent(String pkg) {
        // The component pkg/pkg.Main is what the tests later compare started intents against; the
        // rows store this intent as toUri(0).
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(pkg, pkg + ".Main"))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    /** Two apps and a folder holding a third, written as the add menu writes them. */
    static void storeTwoAppsAndAFolder(Application app) {
        install(app, MAPS, "Maps");
        install(app, MAIL, "Mail");
        install(app, NOTES, "Notes");
        WrapperStore store = new WrapperStore(app);
        store.openWritableDatabase();
        // The second argument runs 0, 1 and then 2 for the folder, the order the tests expect on
        // the wheel: Maps, Mail, Work.
        store.insertItem(6, 0, launchIntent(MAPS).toUri(0), new ComponentName(MAPS, MAPS + ".Main").toString(), -2, null, "");
        store.insertItem(6, 1, launchIntent(MAIL).toUri(0), new ComponentName(MAIL, MAIL + ".Main").toString(), -2, null, "");
        // insertItem returns the new row's id, which becomes the parent of the Notes row in place
        // of -2; that is why Notes shows only after opening Work.
        long folder = store.insertItem(7, 2, null, "ic_folder_bg", -2, null, "Work");
        store.insertItem(6, 0, launchIntent(NOTES).toUri(0), new ComponentName(NOTES, NOTES + ".Main").toString(), folder, null, "");
    }

    /** Launches the app, drags the handle away from the edge and returns the laid-out wheel window. */
    @SuppressWarnings("unchecked")
    static Window openWheel(Application app, ServiceController<AppService>[] holder) {
        ServiceController<AppService> controller = (ServiceController<AppService>) startApp("launch", app);
        // The controller is handed back through holder because the method's return value is the
        // wheel window.
        holder[0] = controller;
        AppService service = controller.get();
        Window handle = service.getWindow(9998);
        // The handle is laid out before the drag, since the touches are hit-tested against its
        // laid-out bounds.
        layout(handle);
        View body = handle.getChildAt(0);
        // dx is one minWidth plus 40 pixels to the left; with minWidth 60, dx is -100 and the
        // moves go to x 10, 0, and on to -80.
        float dx = -(handle.getLayoutParams().minWidth + 40);
        touch(body, MotionEvent.ACTION_DOWN, 20, 100);
        for (int i = 1; i <= 10; i++) touch(body, MotionEvent.ACTION_MOVE, 20 + dx * i / 10, 100);
        touch(body, MotionEvent.ACTION_UP, 20 + dx, 100);
        // Runs between the release and the lookup of the wheel window, the same step the
        // hide-after-click test repeats after a launch.
        startApp("deliverServiceIntents", app, controller);
        Window wheel = service.getWindow(9999);
        // Waits at most 50 rounds for the background load to set wrapperList; if it never comes
        // the loop just ends and the test's assertions fail instead.
        for (int i = 0; i < 50 && WheelData.getInstance(app).wrapperList == null; i++) settle();
        settle();
        layout(wheel);
        return wheel;
    }

    static WheelWindow window(ServiceController<AppService> controller) {
        // The cast throws ClassCastException if the current panel is not a WheelWindow.
        return (WheelWindow) controller.get().currentPanel;
    }

    static void layout(Window window) {
        // Measures exactly at the layout-params size and places the window at the origin, so
        // getLocationInWindow and hit tests see the current bounds.
        window.measure(View.MeasureSpec.makeMeasureSpec(window.getLayoutParams().width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(window.getLayoutParams().height, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
    }

    static void touch(View view, int action, float x, float y) {
        // Each event has its own down time, unlike dragAlongRing, whose events share one down time
        // and are spaced 10 ms apart.
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        // Dispatched from the root view, so x and y are in the root's coordinates, the frame
        // centre() returns.
        view.getRootView().dispatchTouchEvent(e);
        e.recycle();
        settle();
    }

    /** Where the view's centre is on its window. */
    static float[] centre(View view) {
        int[] at = new int[2], root = new int[2];
        view.getLocationInWindow(at);
        view.getRootView().getLocationInWindow(root);
        // The root's own offset is subtracted; a 100x40 view at (30, 200) in a root at (0, 0)
        // gives (80, 220).
        return new float[]{at[0] - root[0] + view.getWidth() / 2f, at[1] - root[1] + view.getHeight() / 2f};
    }

    static void tap(View view) {
        float[] c = centre(view);
        touch(view, MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(view, MotionEvent.ACTION_UP, c[0], c[1]);
    }

    /** The labels of the items shown on the wheel, in order. */
    static List<String> labels(WheelListView wheel) {
        // Only visible WrapperItemView children count, so hidden item views and other child views
        // are skipped; the order is child order.
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < wheel.getChildCount(); i++) {
            View child = wheel.getChildAt(i);
            if (child instanceof WrapperItemView && child.getVisibility() == View.VISIBLE) {
                shown.add(((WrapperItemView) child).nameView.getText().toString());
            }
        }
        return shown;
    }

    static WrapperItemView item(WheelListView wheel, String label) {
        // Unlike labels(), the first child with this text matches whether visible or not; a miss
        // lists the visible labels.
        for (int i = 0; i < wheel.getChildCount(); i++) {
            View child = wheel.getChildAt(i);
            if (child instanceof WrapperItemView && label.contentEquals(((WrapperItemView) child).nameView.getText())) {
                return (WrapperItemView) child;
            }
        }
        throw new AssertionError("no item " + label + " in " + labels(wheel));
    }

    private Window open() {
        // An array of the raw type, since Java cannot create a generic array; openWheel fills its
        // one slot.
        @SuppressWarnings("unchecked")
        ServiceController<AppService>[] holder = new ServiceController[1];
        Window wheel = openWheel(app, holder);
        controller = holder[0];
        return wheel;
    }

    @Test
    public void storedItemsShowAndATapLaunchesTheApp() {
        storeTwoAppsAndAFolder(app);
        Window wheel = open();
        WheelListView list = window(controller).getWheelList();
        // Three, not four: Notes lives inside the folder and is not counted at the top.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(java.util.Arrays.asList("Maps", "Mail", "Work"), labels(list));
        // Drops starts recorded while opening, so the next read is the tap's.
        shadowOf(app).clearNextStartedActivities();

        tap(item(list, "Mail"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(new ComponentName(MAIL, MAIL + ".Main"), started.getComponent());
    }

    @Test
    public void aFolderShowsItsItemAndBackReturnsToTheTop() {
        storeTwoAppsAndAFolder(app);
        Window wheel = open();
        WheelListView list = window(controller).getWheelList();

        tap(item(list, "Work"));
        // The tap swaps the folder's items in, so the window is laid out again before reading
        // labels or finding the back button.
        layout(wheel);
        assertEquals(java.util.Collections.singletonList("Notes"), labels(list));
        View back = wheel.findViewById(R.id.button_back);
        assertEquals(View.VISIBLE, back.getVisibility());

        tap(back);
        layout(wheel);
        assertEquals(java.util.Arrays.asList("Maps", "Mail", "Work"), labels(list));
    }

    /** Drags along the ring from the view's centre by step degrees per move; the moves are 10 ms apart. */
    private static void dragAlongRing(WheelListView list, View from, int steps, float step) {
        float[] box = centre(list), start = centre(from);
        // mid is the wheel's centre in root coordinates: the list's centre minus half its size
        // gives its top-left, and getCenterPoint is measured from there.
        float[] mid = {box[0] - list.getWidth() / 2f + list.getCenterPoint().x, box[1] - list.getHeight() / 2f + list.getCenterPoint().y};
        // A little inside the items' centres, where the ring that takes touches ends.
        float r = 0.95f * (float) Math.hypot(start[0] - mid[0], start[1] - mid[1]);
        // The start angle of the drag; positive steps turn it clockwise on screen because y grows
        // downward, so 8 steps of 5 degrees sweep 40 degrees.
        double a0 = Math.atan2(start[1] - mid[1], start[0] - mid[0]);
        long down = SystemClock.uptimeMillis();
        View root = list.getRootView();
        for (int i = 0; i <= steps; i++) {
            double a = a0 + Math.toRadians(step * i);
            // One down, one up and steps - 1 moves between; with 8 steps that is a down, 7 moves
            // and an up.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // The event time grows by 10 ms per step, matching the sleep below.
            MotionEvent e = MotionEvent.obtain(down, down + 10 * i, action, mid[0] + (float) (r * Math.cos(a)), mid[1] + (float) (r * Math.sin(a)), 0);
            root.dispatchTouchEvent(e);
            e.recycle();
            try {
                Thread.sleep(10);   // the wheel times the moves by the wall clock
            } catch (InterruptedException ignored) {
            }
        }
    }

    @Test
    public void aDragTurnsAWheelThatHoldsMoreThanFitsAndAFlingKeepsItTurning() {
        install(app, MAPS, "Maps");
        WrapperStore store = new WrapperStore(app);
        store.openWritableDatabase();
        // Twelve rows labelled A0 to A11, all launching Maps.
        for (int i = 0; i < 12; i++) store.insertItem(6, i, launchIntent(MAPS).toUri(0), "", -2, null, "A" + i);
        Window wheel = open();
        for (int i = 0; i < 10; i++) settle();   // the entry animation ends
        layout(wheel);
        WheelListView list = window(controller).getWheelList();
        // A2's position before the drag, the yardstick for the first attempt.
        float[] before = centre(item(list, "A2"));

        // From the start the wheel can only turn on; a quick drag, then the release. A data or
        // focus change on the wheel (other tests' jobs may still send them) ends a fling, so the
        // flick is tried up to three times.
        boolean keptTurning = false;
        // Stops once A2 has left the wheel, since item(list, "A2") would then throw.
        for (int attempt = 0; attempt < 3 && !keptTurning && labels(list).contains("A2"); attempt++) {
            dragAlongRing(list, item(list, "A2"), 8, 5f);
            layout(wheel);
            float[] released = centre(item(list, "A2"));
            if (attempt == 0) {
                // Only the first attempt checks that the drag itself moved A2 more than 10 pixels
                // up or down.
                assertTrue("turned from " + before[1] + " to " + released[1], Math.abs(released[1] - before[1]) > 10);
            }
            settle();
            layout(wheel);
            // The wheel kept turning if A2 left the wheel or moved more than 5 pixels during the
            // settle after the release.
            keptTurning = !labels(list).contains("A2") || Math.abs(centre(item(list, "A2"))[1] - released[1]) > 5;
        }
        assertTrue("kept turning after the release: " + labels(list), keptTurning);
    }

    /** Twelve items A0..A11, more than the wheel shows at once; each starts Maps with its number. */
    private Window openTwelve() {
        install(app, MAPS, "Maps");
        WrapperStore store = new WrapperStore(app);
        store.openWritableDatabase();
        // The extra n carries the item's number, which tapped() reads back from the started
        // intent.
        for (int i = 0; i < 12; i++) store.insertItem(6, i, launchIntent(MAPS).putExtra("n", i).toUri(0), "", -2, null, "A" + i);
        Window wheel = open();
        // The items come to the wheel once they are loaded in the background.
        WheelListView list = window(controller).getWheelList();
        // Waits at most 50 rounds for all twelve items to reach the adapter.
        for (int i = 0; i < 50 && (list.getAdapter() == null || list.getAdapter().getCount() < 12); i++) settle();
        settleAndLayout(wheel);
        return wheel;
    }

    private static void settleAndLayout(Window wheel) {
        for (int i = 0; i < 10; i++) {
            settle();
            layout(wheel);
        }
    }

    /** Taps the item and returns the number its start carries. */
    private int tapped(WheelListView list, String label) {
        shadowOf(app).clearNextStartedActivities();
        tap(item(list, label));
        // -1 when the start has no n; if no activity started at all, getNextStartedActivity gives
        // null and this throws.
        return shadowOf(app).getNextStartedActivity().getIntExtra("n", -1);
    }

    @Test
    public void aSelectionHoldsThroughARefreshAndANewAdapterStartsAtItsFirstItem() {
        Window wheel = openTwelve();
        WheelListView list = window(controller).getWheelList();
        // Selecting position 4 makes A4 the first item shown.
        list.setSelection(4);
        settleAndLayout(wheel);
        assertEquals("A4", labels(list).get(0));
        window(controller).refreshList();   // as a badge or icon change does
        settleAndLayout(wheel);
        assertEquals("A4", labels(list).get(0));

        // Setting the same adapter again starts over at A0, and a tap on A0 then starts item 0.
        list.setAdapter(list.getAdapter());
        settleAndLayout(wheel);
        assertEquals("A0", labels(list).get(0));
        assertEquals(0, tapped(list, "A0"));
    }

    @Test
    public void onAnInfiniteWheelTurnedBackPastItsFirstItemATapAndALongPressTakeTheItemShown() {
        // Set where the first start copies the settings from as well, so that copy keeps it.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("infiniteScroll", true).commit();
        AppPreferences.getInstance(app).putBoolean("infiniteScroll", true);
        Window wheel = openTwelve();
        WheelListView list = window(controller).getWheelList();
        dragAlongRing(list, item(list, "A2"), 12, -5f);   // backwards: A11 and A10 come round before A0
        settleAndLayout(wheel);
        // The second item shown; with A11 first it would be A10, giving 10 for the tap below.
        String shown = labels(list).get(1);
        // A first position below -1 shows the wheel has turned back past A0 into positions before
        // the first item.
        assertTrue(labels(list) + " from " + list.getFirstItemPosition(), list.getFirstItemPosition() < -1);
        assertEquals(Integer.parseInt(shown.substring(1)), tapped(list, shown));

        float[] c = centre(item(list, shown));
        // Down and up with an extra settle between, the test's long press; the selected wrapper
        // must then be the item shown.
        touch(list, MotionEvent.ACTION_DOWN, c[0], c[1]);
        settle();
        touch(list, MotionEvent.ACTION_UP, c[0], c[1]);
        assertEquals(shown, window(controller).getSelectedWrapper().getTitle(app));
    }

    /** On the right side the wheel turns counter-clockwise; a drag over the top and down past the centre's right. */
    @Test
    public void aCounterClockwiseWheelFollowsADragAcrossTheRightOfItsCentre() {
        Window wheel = openTwelve();
        WheelListView list = window(controller).getWheelList();
        // On this screen the wheel is counter-clockwise, which the drag below depends on.
        assertTrue(list.isCounterClocked());
        // From A2 on the left, 200 degrees clockwise: over the top and down past the right of the centre.
        dragAlongRing(list, item(list, "A2"), 40, 5f);
        settleAndLayout(wheel);
        // 200 degrees forward brings A10 onto the wheel and turns A0 off it.
        assertTrue(labels(list).toString(), labels(list).contains("A10"));
        assertFalse(labels(list).toString(), labels(list).contains("A0"));
    }

    /** The app drawer's fast-scroll thumb, dragged from its start round the bottom and up past the centre's right. */
    @Test
    public void theFastScrollThumbOfACounterClockwiseWheelFollowsADragAcrossTheRightOfItsCentre() {
        AppPreferences.getInstance(app).putBoolean("fastScroll", true);
        // Twelve apps labelled App A to App L, enough for the drawer to turn.
        for (int i = 0; i < 12; i++) install(app, "com.example.app" + i, "App " + (char) ('A' + i));
        WrapperStore store = new WrapperStore(app);
        store.openWritableDatabase();
        // The one stored row shows as Apps; the drawer opens when it is tapped.
        store.insertItem(4, 0, null, "ic_apps", -2, null, "");
        Window wheel = open();
        WheelListView list = window(controller).getWheelList();
        tap(item(list, "Apps"));
        for (int i = 0; i < 50 && list.getAdapter().getCount() < 12; i++) settle();
        settleAndLayout(wheel);
        list.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(list.getWidth(), list.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        // The drag starts from the drawer's first item.
        assertEquals(0, list.getFirstItemPosition());

        // The thumb starts at 210 degrees on half the circle's radius.
        float[] box = centre(list);
        float cx = box[0] - list.getWidth() / 2f + list.getCenterPoint().x, cy = box[1] - list.getHeight() / 2f + list.getCenterPoint().y;
        float r = list.getCircleSize() / 4f;
        long down = SystemClock.uptimeMillis();
        // 24 events from 210 to -20 degrees in 10-degree steps: left, the bottom, the right and up
        // past it; no up event is sent, so the check reads the wheel while the thumb is held.
        for (int i = 0; i <= 23; i++) {
            double a = Math.toRadians(210 - 10 * i);
            MotionEvent e = MotionEvent.obtain(down, down + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    cx + (float) (r * Math.cos(a)), cy + (float) (r * Math.sin(a)), 0);
            list.getRootView().dispatchTouchEvent(e);
            e.recycle();
        }
        // With 12 apps the first item shown must be past 4, i.e. near the end of the list.
        assertTrue("first shown: " + list.getFirstItemPosition(), list.getFirstItemPosition() > list.getAdapter().getCount() - 8);
    }

    @Test
    public void withBadgesOnTheCountedAppShowsItsCount() {
        AppPreferences.getInstance(app).putBoolean("showBadges", true);
        storeTwoAppsAndAFolder(app);
        Notification n = new Notification.Builder(app, "chat").setSmallIcon(R.drawable.ic_apps).setContentTitle("Ann").build();
        // One notification each for Mail and Notes, with different ids and uids so both are
        // counted.
        BadgeCounter.getInstance(app).addNotification(new LauncherItem(app, new StatusBarNotification(MAIL, MAIL, 1, null,
                10123, 0, n, Process.myUserHandle(), null, System.currentTimeMillis())));
        BadgeCounter.getInstance(app).addNotification(new LauncherItem(app, new StatusBarNotification(NOTES, NOTES, 2, null,
                10124, 0, n, Process.myUserHandle(), null, System.currentTimeMillis())));
        Window wheel = open();
        WheelListView list = window(controller).getWheelList();
        // Confirms the preference reached WheelData before the badges are read.
        assertTrue(WheelData.getInstance(app).showBadges);
        WrapperItemView mail = item(list, "Mail");
        assertEquals(View.VISIBLE, mail.countBadge.getVisibility());
        assertEquals("1", mail.countBadge.getText().toString());
        assertEquals(View.GONE, item(list, "Maps").countBadge.getVisibility());
        assertEquals("1", item(list, "Work").countBadge.getText().toString());   // a folder counts its apps
    }

    @Test
    public void aLaunchClosesTheWheelWhenHideAfterClickIsOn() {
        storeTwoAppsAndAFolder(app);
        Window wheel = open();
        AppPreferences.getInstance(app).putBoolean("hideAfterClick", true, false);
        // The wheel is already open, so the settings are loaded again for the new preference to
        // take effect.
        WheelHelper.loadAllSettings(app, true);
        shadowOf(app).clearNextStartedActivities();
        tap(item(window(controller).getWheelList(), "Mail"));
        assertEquals(new ComponentName(MAIL, MAIL + ".Main"), shadowOf(app).getNextStartedActivity().getComponent());
        // Runs the step again after the launch, so the close reaches the windows before the
        // checks.
        startApp("deliverServiceIntents", app, controller);
        assertNotEquals(Window.VISIBILITY_VISIBLE, wheel.visibility);
        // The wheel is hidden while the handle window stays visible.
        assertEquals(Window.VISIBILITY_VISIBLE, controller.get().getWindow(9998).visibility);
    }

    @Test
    public void onAFreshStartTheItemsGetTheirIconsAndTheOpenWheelTakesRebuiltIcons() throws Exception {
        List<Throwable> thrown = java.util.Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Records uncaught exceptions from any thread, since icon work off the main thread would
        // not otherwise fail the test; the old handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            storeTwoAppsAndAFolder(app);
            WrapperStore store = new WrapperStore(app);
            store.openWritableDatabase();
            store.insertItem(4, 3, null, "ic_apps", -2, null, "");
            store.insertItem(10, 4, null, "ic_toggles", -2, null, "");
            Window wheel = open();
            java.io.File thumbs = new java.io.File(app.getFilesDir(), ".thumbs"), other = new java.io.File(app.getFilesDir(), ".other");
            // Waits at most 200 rounds for ic_toggles.png in .other and more than three files in
            // .thumbs; list() is null while .thumbs does not exist.
            for (int i = 0; i < 200 && !(new java.io.File(other, "ic_toggles.png").exists() && thumbs.list() != null
                    && thumbs.list().length > 3); i++) settle();
            for (int i = 0; i < 5; i++) settle();
            layout(wheel);
            WheelListView list = window(controller).getWheelList();
            // Maps, Mail, Work and the two rows added at positions 3 and 4.
            assertEquals(5, labels(list).size());
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildAt(i) instanceof WrapperItemView && list.getChildAt(i).getVisibility() == View.VISIBLE) {
                    WrapperItemView item = (WrapperItemView) list.getChildAt(i);
                    assertNotNull("icon of " + item.nameView.getText(), item.iconView.getDrawable());
                }
            }

            // The rebuilt icons are announced on the service's receiver thread.
            app.sendBroadcast(new Intent("settings.action.UPDATE_ICONS").putExtra("package", app.getPackageName()));
            for (int i = 0; i < 5; i++) settle();
            layout(wheel);
            // Compared with an empty list so any exception caught shows in the failure message.
            assertEquals(java.util.Collections.emptyList(), thrown);
            assertEquals(Window.VISIBILITY_VISIBLE, wheel.visibility);
            assertNotNull(item(list, "Maps").iconView.getDrawable());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void anEmptyWheelShowsTheAddButton() {
        Window wheel = open();
        WheelListView list = window(controller).getWheelList();
        assertEquals(0, list.getAdapter().getCount());
        // isShown needs the button and all its ancestors to be visible.
        assertTrue(wheel.findViewById(R.id.button_add).isShown());
    }
}
