/*
 * Drives the wheel launcher's popup menus end to end under Robolectric. Each test opens the wheel
 * window, taps the add button or long-presses an item, and picks menu rows by their numeric
 * MenuAction value. It then checks three things together: the labels the wheel list shows, the
 * rows stored in the items table, and the activity intents the app starts. The fields app, wheel
 * and list are shared by every helper and are replaced whenever the wheel opens again, so helpers
 * only work after open, openKeepingService or reopen. A small loopback HTTP server serves the
 * pages that web links are added from.
 */
package com.veltazo.wheellauncher.wheel;

import static com.veltazo.wheellauncher.wheel.WheelWindowTest.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;

import com.veltazo.widget.wheel.WheelListView;
import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.Fresh;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.popup.MenuAction;
import com.veltazo.wheellauncher.wrapper.ItemsDatabaseHelper;
import com.veltazo.wheellauncher.wrapper.WrapperInfo;
import com.veltazo.wheellauncher.wrapper.WrapperStore;
import com.veltazo.wheellauncherfull.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import wei.mark.standout.ui.Window;

/** The wheel's popup menus: the add menu (apps, web link) and the item menu (rename, move, remove). */
@RunWith(RobolectricTestRunner.class)
// Native graphics would need java.io opened to Robolectric (BitmapFactory.decodeFile) under JDK 17.
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PopupMenuTest {

    /**
     * The application every helper asks for its database, resources and started activities.
     */
    private Application app;
    /**
     * The wheel's window. open, openKeepingService, reopen and the left-side pass all replace it,
     * so a reference taken before those calls is stale.
     */
    private Window wheel;
    /**
     * The wheel's item list inside that window, always re-read together with wheel.
     */
    private WheelListView list;

    @Before
    public void setUp() {
        Fresh.reset();
        app = RuntimeEnvironment.getApplication();
        // The system's pool for the popup's tasks: a task another test left running must not hold them up.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(java.util.concurrent.Executors.newCachedThreadPool());
    }

    /**
     * Opens the wheel without keeping its service controller; tests that must reopen the wheel
     * after a hand-over use openKeepingService instead.
     */
    private void open() {
        // openWheel fills slot 0 of this one-element array, which is how the controller comes back
        // alongside the returned window.
        @SuppressWarnings("unchecked")
        ServiceController<AppService>[] holder = new ServiceController[1];
        wheel = openWheel(app, holder);
        list = window(holder[0]).getWheelList();
    }

    /** Taps the row of the popup's menu that carries this menu id. */
    private void pickRow(int id) {
        // Lays out first so the popup and its menu list have measured views to click.
        layout(wheel);
        ListView menu = wheel.findViewById(R.id.menu_list);
        // Fails early if no popup is showing, rather than reporting a missing row.
        assertEquals(View.VISIBLE, wheel.findViewById(R.id.popup).getVisibility());
        Adapter adapter = menu.getAdapter();
        // ids collects every value checked, so a failure names what the menu offered.
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(((MenuAction) adapter.getItem(i)).getValue());
            if (((MenuAction) adapter.getItem(i)).getValue() == id) {
                // Clicks with a row view freshly built by the adapter, so the row need not be on
                // screen; position and id are passed as the list itself would pass them.
                menu.performItemClick(adapter.getView(i, null, menu), i, adapter.getItemId(i));
                settle();
                layout(wheel);
                return;
            }
        }
        // Reached only when no row matched, and then ids holds every value the menu offered.
        throw new AssertionError("no row " + id + " in " + ids);
    }

    private void longPress(View item) {
        // Down and up land on the same point, so the gesture never moves and is not taken for a
        // drag.
        float[] c = centre(item);
        touch(item, MotionEvent.ACTION_DOWN, c[0], c[1]);
        // The settle between down and up keeps the press held while pending work runs; every test
        // relies on this pair opening the item menu rather than acting as a tap.
        settle();
        touch(item, MotionEvent.ACTION_UP, c[0], c[1]);
        layout(wheel);
    }

    /** The add button, then the apps row: waits for the list of installed apps. */
    private ListView openAppPicker() {
        tap(wheel.findViewById(R.id.button_add));
        // -4 is the add menu's apps row, which replaces the menu with the installed-apps list.
        pickRow(-4);
        ListView apps = wheel.findViewById(R.id.popup_list);
        // The apps list fills only after the click, so this polls up to 50 settle rounds until an
        // adapter exists with at least two rows, then lays out once so the rows can be found.
        for (int i = 0; i < 50 && (apps.getAdapter() == null || apps.getAdapter().getCount() < 2); i++) settle();
        layout(wheel);
        return apps;
    }

    private void tick(ListView apps, String label) {
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            // Builds each row fresh from the adapter and matches its description text, so rows
            // beyond the visible area are found too.
            View row = apps.getAdapter().getView(i, null, apps);
            if (label.contentEquals(((android.widget.TextView) row.findViewById(R.id.item_description)).getText())) {
                // Clicking the checkbox toggles the app's tick; ticking the same label twice
                // clears it again, which doneWithNothingTickedAddsNothing relies on.
                row.findViewById(R.id.item_cbox).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no app " + label);
    }

    private void pressDone() {
        View done = wheel.findViewById(R.id.button_done);
        // Both events share one timestamp as down time and event time; (5, 5) is in the button's
        // own coordinates, near its top-left corner.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, now, action, 5, 5, 0);
            done.dispatchTouchEvent(e);
            // Each obtained event is recycled once it has been dispatched.
            e.recycle();
        }
        settle();
        layout(wheel);
    }

    private List<String> storedIntentsAndLabels() {
        List<String> rows = new ArrayList<>();
        // Reads the top-level rows (parentID -2) in position order, so index 0 is the wheel's
        // first item. Each row becomes "component|label": the regex keeps what follows
        // "component=" up to the next ";" in the stored intent URI, so
        // "#Intent;component=pkg/.Main;end" gives "pkg/.Main". A null intent gives "", and a null
        // label prints as "null".
        try (Cursor c = ItemsDatabaseHelper.getInstance(app).getReadableDatabase()
                .rawQuery("select intent, label from items where parentID = -2 order by position", null)) {
            while (c.moveToNext()) rows.add((c.getString(0) == null ? "" : c.getString(0).replaceAll(".*component=([^;]*);.*", "$1")) + "|" + c.getString(1));
        }
        return rows;
    }

    @Test
    public void addTwoAppsThenRenameMoveAndRemoveOne() {
        install(app, MAPS, "Maps");
        install(app, MAIL, "Mail");
        open();
        ListView apps = openAppPicker();
        tick(apps, "Maps");
        tick(apps, "Mail");
        assertEquals(View.VISIBLE, wheel.findViewById(R.id.button_done).getVisibility());
        pressDone();
        assertEquals(View.GONE, wheel.findViewById(R.id.popup).getVisibility());
        List<String> shown = labels(list);
        assertEquals(2, shown.size());
        // containsAll rather than a fixed order, because the wheel decides which of the two apps
        // comes first.
        assertTrue(shown.containsAll(Arrays.asList("Maps", "Mail")));
        List<String> rows = storedIntentsAndLabels();
        assertEquals(2, rows.size());
        // Apps added from the picker store no label of their own, so the label column reads null.
        // The component may be stored in short or full class form, and both are accepted.
        assertTrue(rows.toString(), rows.contains(MAPS + "/.Main|null") || rows.contains(MAPS + "/" + MAPS + ".Main|null"));

        // first and second capture whatever order the wheel chose, so the rest of the test works
        // with either.
        String first = shown.get(0), second = shown.get(1);
        longPress(item(list, first));
        // -15 opens the rename editor, prefilled with the item's current name.
        pickRow(-15);
        EditText name = wheel.findViewById(R.id.rename_view).findViewById(R.id.et_name);
        assertEquals(first, name.getText().toString());
        name.setText("");                    // an empty name is not taken
        // With the field empty, OK is disabled, and the keyboard's done action must also leave the
        // popup open.
        assertFalse(wheel.findViewById(R.id.rename_view).findViewById(R.id.button_ok).isEnabled());
        name.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        settle();
        assertEquals(View.VISIBLE, wheel.findViewById(R.id.popup).getVisibility());
        // Atlas replaces the first label in place, both on the wheel and in the stored row at
        // position 0.
        name.setText("Atlas");
        wheel.findViewById(R.id.rename_view).findViewById(R.id.button_ok).performClick();
        settle();
        layout(wheel);
        assertEquals(Arrays.asList("Atlas", second), labels(list));
        assertTrue(storedIntentsAndLabels().get(0).endsWith("|Atlas"));

        longPress(item(list, "Atlas"));
        // -10 moves the item one place down, so Atlas goes from index 0 to index 1 on screen and
        // in storage.
        pickRow(-10);
        assertEquals(Arrays.asList(second, "Atlas"), labels(list));
        assertTrue(storedIntentsAndLabels().get(1).endsWith("|Atlas"));

        longPress(item(list, "Atlas"));
        // -3 removes the item from the wheel, from the table and from the in-memory wrapper list
        // alike.
        pickRow(-3);
        assertEquals(Arrays.asList(second), labels(list));
        assertEquals(1, storedIntentsAndLabels().size());
        // WheelData's wrapperList is checked as well, so memory agrees with the one stored row.
        assertEquals(1, WheelData.getInstance(app).wrapperList.size());
    }

    /** The popup's bounds on the screen: the window's place plus the popup's place in it. */
    private int[] popupOnScreen() {
        layout(wheel);
        View popup = wheel.findViewById(R.id.popup);
        int[] at = new int[2];
        popup.getLocationInWindow(at);
        // The screen x is the window's x offset plus the popup's x inside the window. For example,
        // a window at 100 with the popup 20 in and 200 wide gives [120, 320].
        int x = wheel.getLayoutParams().x + at[0];
        return new int[]{x, x + popup.getWidth()};
    }

    @Test
    public void onAPhoneSizedScreenThePopupLiesWhollyOnScreenOnBothSides() {
        storeTwoAppsAndAFolder(app);
        // At w360dp and xhdpi the display is 720 pixels wide, so screen / 2 is 360.
        int screen = app.getResources().getDisplayMetrics().widthPixels;
        // The controller is kept because the left-side pass rebuilds and reopens the wheel through
        // it.
        ServiceController<AppService> controller = openKeepingService();
        for (String side : new String[]{"right", "left"}) {
            if (side.equals("left")) {
                // The side is set as the settings hub sets it; the wheel is then rebuilt and opened again.
                com.veltazo.wheellauncher.AppPreferences.getInstance(app).putString("stickSide", "0");
                com.veltazo.wheellauncher.WheelHelper.applyPreference(app, "stickSide", "String", "0");
                // These steps run in this order before window 9999 is fetched again; after them
                // the old wheel and list references are stale and are replaced.
                com.veltazo.wheellauncher.StartApp.servicesRunning(app, AppService.class);
                AppService.showLauncher(app, true);
                startApp("deliverServiceIntents", app, controller);
                wheel = controller.get().getWindow(9999);
                layout(wheel);
                list = window(controller).getWheelList();
                // Confirms the wheel really moved: the centre of Maps lies left of the screen's
                // middle.
                assertTrue(wheel.getLayoutParams().x + centre(item(list, "Maps"))[0] < screen / 2);
            }
            longPress(item(list, "Maps"));
            assertEquals(View.VISIBLE, wheel.findViewById(R.id.popup).getVisibility());
            int[] bounds = popupOnScreen();
            // The bounds must be non-empty and lie between 0 and the screen width; the message
            // names the side and the bounds.
            assertTrue(side + ": " + Arrays.toString(bounds), bounds[0] >= 0 && bounds[1] <= screen && bounds[1] > bounds[0]);
        }
    }

    @Test
    public void doneWithNothingTickedAddsNothing() {
        install(app, MAPS, "Maps");
        install(app, MAIL, "Mail");
        open();
        ListView apps = openAppPicker();
        tick(apps, "Maps");
        // Ticking Maps twice checks it and then clears it, so done is pressed with nothing ticked.
        tick(apps, "Maps");
        pressDone();
        assertTrue(labels(list).isEmpty());
        assertTrue(storedIntentsAndLabels().isEmpty());
    }

    private List<Long> childrenOf(long parent) {
        List<Long> ids = new ArrayList<>();
        // Counts a folder's contents from storage: the rows whose parentID is the folder's id.
        try (Cursor c = ItemsDatabaseHelper.getInstance(app).getReadableDatabase()
                .rawQuery("select _id from items where parentID = ?", new String[]{String.valueOf(parent)})) {
            while (c.moveToNext()) ids.add(c.getLong(0));
        }
        return ids;
    }

    @Test
    public void insideAFolderTheAddMenuStoresThereAndRemovingTheFolderTakesItsItems() {
        storeTwoAppsAndAFolder(app);
        // storeTwoAppsAndAFolder gives the wheel Maps, Mail and the folder Work, which holds
        // Notes, as the later assertions show.
        open();
        // Moving the first item up is a no-op.
        longPress(item(list, "Maps"));
        // -9 moves the item up; Maps is already first, so the order stays unchanged.
        pickRow(-9);
        assertEquals(Arrays.asList("Maps", "Mail", "Work"), labels(list));
        // The menu stays for more moves; back closes it.
        wheel.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        // The back key's down and up must both reach the window before the popup closes.
        wheel.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        settle();
        layout(wheel);
        assertEquals(View.GONE, wheel.findViewById(R.id.popup).getVisibility());

        // Tapping the folder opens it, so the add menu now works inside Work.
        tap(item(list, "Work"));
        layout(wheel);
        // Work is the third entry of the wrapper list; its item id is the parentID of its
        // children.
        long folder = WheelData.getInstance(app).wrapperList.get(2).getItemId();
        ListView apps = openAppPicker();
        tick(apps, "Maps");
        pressDone();
        // The picked app goes into the open folder, after Notes, so the folder now has two stored
        // children.
        assertEquals(Arrays.asList("Notes", "Maps"), labels(list));
        assertEquals(2, childrenOf(folder).size());

        // The back button returns to the top level with its order unchanged.
        tap(wheel.findViewById(R.id.button_back));
        layout(wheel);
        assertEquals(Arrays.asList("Maps", "Mail", "Work"), labels(list));
        longPress(item(list, "Work"));
        pickRow(-3);
        // Removing the folder also removes its stored children, while the two top-level apps
        // remain.
        assertEquals(Arrays.asList("Maps", "Mail"), labels(list));
        assertTrue(childrenOf(folder).isEmpty());
        assertEquals(2, storedIntentsAndLabels().size());
    }

    @Test
    public void aWebLinkThatIsNoAddressAddsNothing() {
        open();
        tap(wheel.findViewById(R.id.button_add));
        // -41 opens the web-link editor.
        pickRow(-41);
        View editor = wheel.findViewById(R.id.url_shortcut_view);
        ((EditText) editor.findViewById(R.id.et_link)).setText("not a link");
        ((EditText) editor.findViewById(R.id.et_name)).setText("Nothing");
        editor.findViewById(R.id.button_ok).performClick();
        settle();
        // Text that is no address is rejected: neither the wrapper list nor the table gains an
        // item.
        assertTrue(WheelData.getInstance(app).wrapperList.isEmpty());
        assertTrue(storedIntentsAndLabels().isEmpty());
    }

    /** Taps the first row of the popup's item list once it is loaded. */
    private void pickFirstListed() {
        ListView rows = wheel.findViewById(R.id.popup_list);
        // Polls up to 50 settle rounds until the list has a row, then clicks row 0.
        for (int i = 0; i < 50 && (rows.getAdapter() == null || rows.getAdapter().getCount() == 0); i++) settle();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        settle();
        layout(wheel);
    }

    private List<Integer> storedTypes() {
        List<Integer> types = new ArrayList<>();
        // Types of the top-level rows in position order, so the order of additions can be
        // compared.
        try (Cursor c = ItemsDatabaseHelper.getInstance(app).getReadableDatabase()
                .rawQuery("select type from items where parentID = -2 order by position", null)) {
            while (c.moveToNext()) types.add(c.getInt(0));
        }
        return types;
    }

    @Test
    public void theAddMenuAddsToolsFoldersSettingsShortcutsAndActionsAndItsSettingsRowOpensTheSettings() {
        open();
        tap(wheel.findViewById(R.id.button_add));
        pickRow(-38);               // tools
        pickRow(10);                // toggles
        tap(wheel.findViewById(R.id.button_add));
        pickRow(7);                 // a folder
        tap(wheel.findViewById(R.id.button_add));
        pickRow(-27);               // a system settings shortcut
        // The settings shortcut and the accessibility action each open a list, and the first row
        // listed is taken.
        pickFirstListed();
        tap(wheel.findViewById(R.id.button_add));
        pickRow(-35);               // an accessibility action
        pickFirstListed();
        // Each addition is appended at the end, so the types appear in the order added: toggles,
        // the folder, then the two listed picks.
        assertEquals(Arrays.asList(10, 7, 11, 13), storedTypes());
        assertEquals(4, labels(list).size());
        assertEquals(app.getString(R.string.item_toggle_title), labels(list).get(0));

        // A tool is offered once: toggles are no longer in the tools menu.
        tap(wheel.findViewById(R.id.button_add));
        pickRow(-38);
        ListView menu = wheel.findViewById(R.id.menu_list);
        // After toggles were added, no row of the tools menu may still carry value 10.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            assertNotEquals(10, ((MenuAction) menu.getAdapter().getItem(i)).getValue());
        }

        // Clears the queue of started activities, so the next one read comes from this tap.
        org.robolectric.Shadows.shadowOf(app).clearNextStartedActivities();
        ListView settings = wheel.findViewById(R.id.settings_list);
        // Row 0 of the settings list opens SettingsActivity and hides the popup.
        settings.performItemClick(settings.getAdapter().getView(0, null, settings), 0, 0);
        settle();
        assertEquals("com.veltazo.wheellauncher.activity.SettingsActivity",
                org.robolectric.Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, wheel.findViewById(R.id.popup).getVisibility());
    }

    @Test
    public void theItemMenuSortsCutsAndPastesIntoAFolderAndOpensTheGesturePage() {
        storeTwoAppsAndAFolder(app);
        open();
        longPress(item(list, "Work"));
        // Sorting from the long press on Work reorders the whole level, and stored position 0
        // becomes Mail.
        pickRow(-13);                       // sort by name
        assertEquals(Arrays.asList("Mail", "Maps", "Work"), labels(list));
        assertTrue(storedIntentsAndLabels().get(0).startsWith(MAIL));

        longPress(item(list, "Maps"));
        // Cut marks Maps; paste in the folder's add menu then moves it there.
        pickRow(-39);                       // cut
        tap(item(list, "Work"));
        layout(wheel);
        tap(wheel.findViewById(R.id.button_add));
        pickRow(-40);                       // paste
        // Maps leaves the top level and follows Notes in the folder: two stored children, and two
        // top-level rows (Mail and Work).
        assertEquals(Arrays.asList("Notes", "Maps"), labels(list));
        long folder = storedFolderId();
        assertEquals(2, childrenOf(folder).size());
        assertEquals(2, storedIntentsAndLabels().size());

        org.robolectric.Shadows.shadowOf(app).clearNextStartedActivities();
        longPress(item(list, "Notes"));
        // -17 with no gesture set starts GestureActivity for that item.
        pickRow(-17);                       // gesture (none set yet)
        android.content.Intent started = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals("com.veltazo.wheellauncher.activity.GestureActivity", started.getComponent().getClassName());
        // Finds the row for Notes by its intent containing the NOTES package; its _id must match
        // the id extra.
        try (Cursor c = ItemsDatabaseHelper.getInstance(app).getReadableDatabase()
                .rawQuery("select _id from items where intent like ?", new String[]{"%" + NOTES + "%"})) {
            c.moveToFirst();
            assertEquals(c.getLong(0), started.getLongExtra("id", -1));
        }
    }

    private long storedFolderId() {
        // Folder rows have type 7; these tests hold only one folder, and the first row is taken.
        try (Cursor c = ItemsDatabaseHelper.getInstance(app).getReadableDatabase().rawQuery("select _id from items where type = 7", null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void aLongPressInTheAppDrawerOffersUninstallAndAppInfo() {
        install(app, MAPS, "Maps");
        // Stores an extra top-level item straight through WrapperStore before the wheel opens; the
        // wheel shows it under the drawer title.
        WrapperStore store = new WrapperStore(app);
        store.openWritableDatabase();
        store.insertItem(4, 0, null, "ic_apps", -2, null, "");
        open();
        // Tapping it opens the app drawer inside the wheel list.
        tap(item(list, app.getString(R.string.item_drawer_title)));
        for (int i = 0; i < 4; i++) {   // the drawer loads its apps
            settle();
            layout(wheel);
        }
        View maps = null;
        // Searches the visible list children for the row whose app_name reads Maps; rows without
        // that view are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            android.widget.TextView name = v.findViewById(R.id.app_name);
            if (name != null && "Maps".contentEquals(name.getText())) maps = v;
        }
        assertNotNull(maps);
        org.robolectric.Shadows.shadowOf(app).clearNextStartedActivities();
        longPress(maps);
        // -30 is app info, and -29 below is uninstall; each hands the package to the system as
        // data "package:" plus the package name.
        pickRow(-30);
        android.content.Intent details = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + MAPS, details.getDataString());
        // The same row view is long-pressed again for the second menu.
        longPress(maps);
        pickRow(-29);
        android.content.Intent uninstall = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + MAPS, uninstall.getDataString());
    }

    /**
     * A tiny web server on the loopback: a page that names its icon, and the icon. Under /gone/
     * the icon's connection breaks off; the page under /odd/ names an icon no HTTP client fetches.
     */
    private static ServerSocket serve(final byte[] icon, final List<String> asked) throws Exception {
        // Port 0 lets the system choose a free port, read back with getLocalPort. The backlog is
        // 4, the socket is bound to loopback only, and accept waits at most 20 seconds.
        final ServerSocket server = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(20000);
        Thread thread = new Thread(() -> {
            // Serves at most eight connections and stops sooner once closed; a failed accept still
            // uses up one of the eight.
            for (int n = 0; n < 8 && !server.isClosed(); n++) {
                try (Socket s = server.accept()) {
                    // Each client has 5 seconds for every read before the socket gives up.
                    s.setSoTimeout(5000);
                    InputStream in = s.getInputStream();
                    // Reads the request byte by byte until the blank line ending the head, or
                    // until end of stream; no request body is read.
                    StringBuilder head = new StringBuilder();
                    int ch;
                    while (!head.toString().endsWith("\r\n\r\n") && (ch = in.read()) != -1) head.append((char) ch);
                    // The path is the request line's second token, so "GET /gone/ HTTP/1.1" gives
                    // "/gone/". It is recorded before any reply, so broken fetches are still
                    // counted.
                    asked.add(head.toString().split(" ")[1]);
                    // Only a request for /red.png at the root gets the image bytes.
                    boolean png = head.toString().startsWith("GET /red.png");
                    // For /gone/red.png the loop moves on without writing, and try-with-resources
                    // closes the socket, so the client's download breaks off.
                    if (head.toString().startsWith("GET /gone/red.png")) continue;
                    // Every other path gets the HTML page; under /odd/ its icon link is a mailto:
                    // URI instead of the relative red.png.
                    byte[] body = png ? icon : ("<html><head><title>Red page</title><link rel=\"icon\" href=\""
                            + (head.toString().startsWith("GET /odd/") ? "mailto:red.png" : "red.png")
                            + "\"></head><body>hi</body></html>").getBytes(StandardCharsets.UTF_8);
                    OutputStream out = s.getOutputStream();
                    // Content-Length and Connection: close tell the client where the body ends and
                    // that the connection is not reused.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + (png ? "image/png" : "text/html") + "\r\nContent-Length: "
                            + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(body);
                    out.flush();
                } catch (Exception e) {
                    // Errors, an accept timeout among them, are printed, and the loop goes on to
                    // the next connection.
                    e.printStackTrace();
                }
            }
        });
        // A daemon thread, so one left waiting in accept cannot keep the JVM alive after the
        // tests.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    @Test
    public void aWebLinkGetsTheIconItsPageNames() throws Exception {
        // Builds a 64 by 64 image of one colour and encodes it as PNG in memory; these bytes are
        // what the server sends and what the test expects to find stored.
        java.awt.image.BufferedImage red = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) red.setRGB(x, y, 0xffff0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(red, "png", png);
        // Synchronized because the server thread appends while the test thread reads.
        List<String> asked = java.util.Collections.synchronizedList(new ArrayList<>());
        ServerSocket server = serve(png.toByteArray(), asked);
        open();
        addLink(server, "/", "Red", 1);
        layout(wheel);
        assertEquals(Arrays.asList("Red"), labels(list));
        WrapperInfo item = WheelData.getInstance(app).wrapperList.get(0);
        // The web link is stored as item type 14.
        assertEquals(14, item.getType());
        assertEquals("http://127.0.0.1", item.getIntent().getDataString().replaceAll(":\\d+/$", ""));
        WrapperStore store = new WrapperStore(app);
        store.openReadDatabase();
        // The icon fetched from the page is stored as the item's custom icon.
        assertNotNull(store.getCustomIcon(item.getItemId()));
        // The wheel shows it from the icon file the window writes for the item.
        for (int i = 0; i < 50 && !new java.io.File(app.getFilesDir(), ".database/" + item.getItemId() + ".png").exists(); i++) settle();
        // Three more settles and a layout after the file appears, so the list's icon view has
        // picked it up.
        for (int i = 0; i < 3; i++) settle();
        layout(wheel);
        assertNotNull(WheelWindowTest.item(list, "Red").iconView.getDrawable());
        // The page was read, and the icon it names was fetched and kept for decoding.
        assertEquals(Arrays.asList("/", "/red.png"), asked);
        // The fetched icon is kept byte for byte in files/temp/icon.png.
        assertArrayEquals(png.toByteArray(), java.nio.file.Files.readAllBytes(new java.io.File(app.getFilesDir(), "temp/icon.png").toPath()));

        // A site whose icon download breaks off, or whose page names an icon no client fetches,
        // gets the web icon, not the icon the last site left behind.
        addLink(server, "/gone/", "Gone", 2);
        // The server must still run for both the /gone/ and the /odd/ link, and it is closed only
        // after they are added.
        addLink(server, "/odd/", "Odd", 3);
        server.close();
        // The stored icon of the Red site; neither later link may equal it, because that would
        // mean the previous site's icon was reused.
        android.graphics.Bitmap first = store.getCustomIcon(item.getItemId());
        for (WrapperInfo other : WheelData.getInstance(app).wrapperList.subList(1, 3)) {
            assertFalse(first.sameAs(store.getCustomIcon(other.getItemId())));
        }
    }

    /** Adds a web link through the popup's editor and waits until the wheel holds {@code count} items. */
    private void addLink(ServerSocket server, String path, String name, int count) {
        tap(wheel.findViewById(R.id.button_add));
        pickRow(-41);
        View editor = wheel.findViewById(R.id.url_shortcut_view);
        ((EditText) editor.findViewById(R.id.et_link)).setText("http://127.0.0.1:" + server.getLocalPort() + path);
        ((EditText) editor.findViewById(R.id.et_name)).setText(name);
        editor.findViewById(R.id.button_ok).performClick();
        // Polls up to 100 settle rounds until the wheel data holds count items, settles once more,
        // then requires exactly count, so a link that adds two items or none fails.
        for (int i = 0; i < 100 && WheelData.getInstance(app).wrapperList.size() < count; i++) settle();
        settle();
        assertEquals(count, WheelData.getInstance(app).wrapperList.size());
    }

    // ---- the popup's hand-overs to other pages

    private static final String BOOKMARKS = "com.example.bookmarks", PACK = "com.example.iconpack";

    /** Opens the wheel and keeps its service, so a hand-over that closes the wheel can be followed by another. */
    private ServiceController<AppService> openKeepingService() {
        @SuppressWarnings("unchecked")
        ServiceController<AppService>[] holder = new ServiceController[1];
        wheel = openWheel(app, holder);
        list = window(holder[0]).getWheelList();
        // The returned controller is what reopen and the left-side pass need.
        return holder[0];
    }

    /** After a hand-over closed the wheel: drags its handle out again, as the user does. */
    private void reopen(ServiceController<AppService> controller) {
        startApp("deliverServiceIntents", app, controller);     // the wheel's close asks for the handle back
        // Window 9998 is the handle that the closed wheel asked for back.
        Window handle = controller.get().getWindow(9998);
        layout(handle);
        View body = handle.getChildAt(0);
        // Drags left by the handle's minWidth plus 40. With minWidth 60, dx is -100, and the ten
        // moves step by -10 from x 20 down to -80.
        float dx = -(handle.getLayoutParams().minWidth + 40);
        touch(body, MotionEvent.ACTION_DOWN, 20, 100);
        for (int i = 1; i <= 10; i++) touch(body, MotionEvent.ACTION_MOVE, 20 + dx * i / 10, 100);
        touch(body, MotionEvent.ACTION_UP, 20 + dx, 100);
        // Intents are delivered again and settled, then the new wheel window and its list are
        // fetched, because the old references belong to the closed wheel.
        startApp("deliverServiceIntents", app, controller);
        settle();
        wheel = controller.get().getWindow(9999);
        layout(wheel);
        list = window(controller).getWheelList();
    }

    /** An installed app whose activity also answers this action (and category). */
    private void offer(String pkg, String label, String action, String category) {
        install(app, pkg, label);
        // The filter always holds CATEGORY_DEFAULT, plus the extra category when one is given.
        android.content.IntentFilter filter = new android.content.IntentFilter(action);
        filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        if (category != null) filter.addCategory(category);
        // Registered on the package's Main activity, so the package manager resolves the action to
        // that activity.
        org.robolectric.Shadows.shadowOf(app.getPackageManager())
                .addIntentFilterForActivity(new android.content.ComponentName(pkg, pkg + ".Main"), filter);
    }

    /** Taps the first row of the popup's item list that passes the check, once the list is loaded. */
    private void pickListed(java.util.function.Predicate<com.veltazo.wheellauncher.popup.AppInfo> which) {
        ListView rows = wheel.findViewById(R.id.popup_list);
        for (int i = 0; i < 50 && (rows.getAdapter() == null || rows.getAdapter().getCount() == 0); i++) settle();
        layout(wheel);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Rows are AppInfo objects; some, like the gallery row, have no ResolveInfo, so
            // callers test for null before reading it.
            if (which.test((com.veltazo.wheellauncher.popup.AppInfo) rows.getAdapter().getItem(i))) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, rows.getAdapter().getItemId(i));
                settle();
                layout(wheel);
                return;
            }
        }
        // Reached only when no loaded row passes the check.
        throw new AssertionError("no such row among " + rows.getAdapter().getCount());
    }

    private android.content.Intent nextStarted() {
        return org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void theAddMenuHandsLegacyShortcutsToShortcutActivityAndContactsToThePermissionPage() throws Exception {
        storeTwoAppsAndAFolder(app);
        offer(BOOKMARKS, "Bookmarks", android.content.Intent.ACTION_CREATE_SHORTCUT, null);
        // Telephony is reported present while the contacts row is used.
        org.robolectric.Shadows.shadowOf(app.getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
        ServiceController<AppService> service = openKeepingService();
        org.robolectric.Shadows.shadowOf(app).clearNextStartedActivities();
        // Contacts, without the contacts permission yet: the permission page asks first.
        tap(wheel.findViewById(R.id.button_add));
        // -16 is contacts; without the permission, the intent goes to PermissionActivity with the
        // insert position and the level to resume at.
        pickRow(-16);
        android.content.Intent ask = nextStarted();
        assertEquals("com.veltazo.wheellauncher.activity.PermissionActivity", ask.getComponent().getClassName());
        assertEquals("CONTACT", ask.getStringExtra("action"));
        assertEquals(3, ask.getIntExtra("pos", -1));          // after Maps, Mail and Work
        // -2 is the same top-level parent id used by the table queries.
        assertEquals(-2L, ask.getLongExtra("resumeID", 0));

        // A legacy shortcut, added inside the folder.
        reopen(service);
        // Opens the folder so the legacy shortcut is added inside it.
        tap(item(list, "Work"));
        layout(wheel);
        tap(wheel.findViewById(R.id.button_add));
        // -8 lists the apps that answer ACTION_CREATE_SHORTCUT, and Bookmarks is picked from them.
        pickRow(-8);
        pickListed(row -> row.getResolveInfo() != null && BOOKMARKS.equals(row.getResolveInfo().activityInfo.packageName));
        android.content.Intent shortcut = nextStarted();
        assertEquals("com.veltazo.wheellauncher.activity.ShortcutActivity", shortcut.getComponent().getClassName());
        assertEquals(1, shortcut.getIntExtra("pos", -1));     // after Notes
        // The shortcut resumes into the folder, so resumeID is the folder's own id.
        assertEquals(storedFolderId(), shortcut.getLongExtra("resumeID", 0));
        // The create-shortcut request travels as a URI string and parses back to CREATE_SHORTCUT
        // aimed at the Bookmarks activity.
        android.content.Intent create = android.content.Intent.parseUri(shortcut.getStringExtra("intentUri"), 0);
        assertEquals(android.content.Intent.ACTION_CREATE_SHORTCUT, create.getAction());
        assertEquals(new android.content.ComponentName(BOOKMARKS, BOOKMARKS + ".Main"), create.getComponent());
    }

    @Test
    public void theItemMenusChangeIconRowsOpenTheIconPackAndTheGalleryForTheItem() {
        install(app, MAPS, "Maps");
        // PACK answers MAIN with the theme category, which is what puts it in the change-icon
        // list.
        offer(PACK, "Pack", android.content.Intent.ACTION_MAIN, "com.anddoes.launcher.THEME");
        WrapperStore store = new WrapperStore(app);
        store.openWritableDatabase();
        // Stores Maps directly as a type-6 item and keeps its id for the extras checks.
        long id = store.insertItem(6, 0, launchIntent(MAPS).toUri(0),
                new android.content.ComponentName(MAPS, MAPS + ".Main").toString(), -2, null, "");
        ServiceController<AppService> service = openKeepingService();
        org.robolectric.Shadows.shadowOf(app).clearNextStartedActivities();

        longPress(item(list, "Maps"));
        // -11 opens the change-icon list.
        pickRow(-11);
        pickListed(row -> row.getResolveInfo() != null && PACK.equals(row.getResolveInfo().activityInfo.packageName));
        android.content.Intent browse = nextStarted();
        assertEquals("com.veltazo.wheellauncher.activity.IconBrowserActivity", browse.getComponent().getClassName());
        // IconBrowserActivity receives the item id and the package of the pack.
        assertEquals(id, browse.getLongExtra("id", -1));
        assertEquals(PACK, browse.getStringExtra("packageName"));

        // Opening the browser closed the wheel, so it is dragged out again before the second pick.
        reopen(service);
        longPress(item(list, "Maps"));
        pickRow(-11);
        // The gallery row is matched by its title, since it carries no ResolveInfo.
        pickListed(row -> "gallery".equals(row.title));
        android.content.Intent gallery = nextStarted();
        assertEquals("com.veltazo.wheellauncher.activity.IconGalleryActivity", gallery.getComponent().getClassName());
        assertEquals(id, gallery.getLongExtra("id", -1));
        // The gallery also receives the item's type, 6 as stored above.
        assertEquals(6, gallery.getIntExtra("type", -1));
    }

    /** Taps the row of the popup's settings list that carries this id. */
    private void pickSetting(int id) {
        // This is the settings list of the popup that the add button opened.
        ListView settings = wheel.findViewById(R.id.settings_list);
        for (int i = 0; i < settings.getAdapter().getCount(); i++) {
            if (((MenuAction) settings.getAdapter().getItem(i)).getValue() == id) {
                // The row index is passed as the id too.
                settings.performItemClick(settings.getAdapter().getView(i, null, settings), i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no setting " + id);
    }

    @Test
    public void theSettingsPopupsInfoAndHelpRowsOpenTheAppsDetailsAndItsSettings() {
        ServiceController<AppService> service = openKeepingService();
        org.robolectric.Shadows.shadowOf(app).clearNextStartedActivities();
        tap(wheel.findViewById(R.id.button_add));
        layout(wheel);
        // -5 opens this app's own details page and closes the popup.
        pickSetting(-5);
        android.content.Intent info = nextStarted();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:" + app.getPackageName(), info.getDataString());
        assertEquals(View.GONE, wheel.findViewById(R.id.popup).getVisibility());

        reopen(service);
        tap(wheel.findViewById(R.id.button_add));
        layout(wheel);
        // -7 opens SettingsActivity once the wheel is back.
        pickSetting(-7);
        assertEquals("com.veltazo.wheellauncher.activity.SettingsActivity", nextStarted().getComponent().getClassName());
    }
}
