/*
 * Acts as the user in the Robolectric page tests. It seeds the item store and the package manager,
 * starts the app's service through private static methods of StartApp, opens the wheel by dragging
 * the handle window, and finds, reads and taps items on the wheel list. Every instance method
 * after start() reads controller, so start() must come first, and openWheel() must come before
 * anything that reads the wheel list or currentPanel. Touch and key helpers end with settle(), and
 * taps also deliver service intents, so an action's effects are visible when the helper returns.
 */
package com.veltazo.wheellauncher.pages;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltazo.wheellauncher.AppService;
import com.veltazo.wheellauncher.WheelWindow;
import com.veltazo.wheellauncher.wrapper.WrapperStore;
import com.veltazo.widget.wheel.WheelListView;

import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import wei.mark.standout.ui.Window;

/** The user's side of the wheel pages: start the app, open the wheel from the handle, read and tap its items. */
public final class OnWheel {

    final Application app;
    /**
     * Set by start() and null until then, so the other instance methods throw a
     * NullPointerException if called first.
     */
    ServiceController<AppService> controller;

    OnWheel(Application app) {
        this.app = app;
    }

    /**
     * Invokes a static method of StartApp, found by name and parameter types, with access forced
     * on. Any reflective failure becomes an AssertionError, including an exception thrown inside
     * the method, which arrives wrapped in an InvocationTargetException.
     */
    private static Object call(String name, Class<?>[] types, Object... args) {
        try {
            Method m = Class.forName("com.veltazo.wheellauncher.StartApp").getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * StartApp's settle, called after each touch, key, click and layout step so that pending work
     * runs before the next step.
     */
    static void settle() {
        call("settle", new Class<?>[0]);
    }

    /** An item as the add menu writes it: (type, no intent, the page's icon name) at the top level. */
    static long addItem(Application app, int type, String intent, String icon, String label) {
        // Each call opens and closes its own store, so it can run before the service starts; it
        // returns the id of the inserted row.
        WrapperStore store = new WrapperStore(app);
        store.openWritableDatabase();
        long id = store.insertItem(type, 0, intent, icon, -2L, null, label);
        store.close();
        return id;
    }

    /** An installed app with a launcher activity. */
    public static void installApp(Application app, String pkg, String label, long installed) {
        // Registers the package and a launcher activity named <pkg>.Main with an ACTION_MAIN plus
        // CATEGORY_LAUNCHER filter, so a launcher-intent query finds it. The label goes on both
        // the application and the activity, and the given time is used for both first install and
        // last update.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.firstInstallTime = installed;
        info.lastUpdateTime = installed;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo activity = shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = info.applicationInfo;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    AppService start() {
        // launch returns the running service's ServiceController, hence the unchecked cast.
        // Activities started during launch are cleared, so a test's getNextStartedActivity sees
        // only what its own actions start.
        controller = (ServiceController<AppService>) call("launch", new Class<?>[]{Application.class}, app);
        shadowOf(app).clearNextStartedActivities();
        return controller.get();
    }

    void deliver() {
        // Calls StartApp's deliverServiceIntents with the app and this controller; openWheel and
        // the tap helper call it after their touches.
        call("deliverServiceIntents", new Class<?>[]{Application.class, ServiceController.class}, app, controller);
    }

    /**
     * Dispatches one single-pointer event at (x, y) with down time and event time both set to now,
     * recycles it, and then settles before the next event is sent.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
        settle();
    }

    /**
     * Measures the window at exactly its layout-params width and height and places it at the
     * origin. Precondition: those params hold concrete pixel sizes, because they are passed to
     * makeMeasureSpec unchanged.
     */
    private static void layout(View window) {
        window.measure(View.MeasureSpec.makeMeasureSpec(window.getLayoutParams().width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(window.getLayoutParams().height, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
    }

    /** Drags the handle away from the edge, as StartTest does, and returns the wheel window's panel. */
    WheelWindow openWheel() {
        AppService service = controller.get();
        Window handle = service.getWindow(9998);
        layout(handle);
        View body = handle.getChildAt(0);
        // The finger drags left by the handle's minimum width plus 40 px in ten equal moves. With
        // a minWidth of 60, dx is -100 and the finger goes from x=20 to x=-80 in steps of 10 px.
        float dx = -(handle.getLayoutParams().minWidth + 40);
        touch(body.getRootView(), MotionEvent.ACTION_DOWN, 20, 100);
        for (int i = 1; i <= 10; i++) touch(body.getRootView(), MotionEvent.ACTION_MOVE, 20 + dx * i / 10, 100);
        touch(body.getRootView(), MotionEvent.ACTION_UP, 20 + dx, 100);
        // Service intents are delivered, then the window with id 9999 is laid out and the state
        // settled. The returned panel is cast to WheelWindow, so a different panel type fails with
        // a ClassCastException.
        deliver();
        layout(service.getWindow(9999));
        settle();
        return (WheelWindow) service.currentPanel;
    }

    WheelListView wheelList() {
        return ((WheelWindow) controller.get().currentPanel).getWheelList();
    }

    /** Lays the wheel out again and lets its animations run. */
    void refresh() {
        // Settling before and after the layout lets pending work change the views first and then
        // runs whatever the new layout started. If window 9999 is absent, only the settling
        // happens.
        settle();
        Window wheel = controller.get().getWindow(9999);
        if (wheel != null) layout(wheel);
        settle();
    }

    private static void texts(View view, List<String> out) {
        // Collects non-empty texts depth-first in child order. An invisible view and its whole
        // subtree are skipped, so hidden labels never count.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** The labels of the items on the wheel, in wheel order (each item's texts joined). */
    List<String> shown() {
        // A page loads in the background and its entry animation shows each item on its first
        // frame: look again while the wheel is empty or an item is still hidden.
        List<String> labels = new ArrayList<>();
        // Up to ten passes, each rebuilding the list from scratch; an item with no visible text
        // joins to "". After ten passes the last labels are returned even if the wheel stayed
        // empty or an item stayed blank.
        for (int attempt = 0; attempt < 10; attempt++) {
            refresh();
            WheelListView list = wheelList();
            labels = new ArrayList<>();
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> t = new ArrayList<>();
                texts(list.getChildAt(i), t);
                labels.add(String.join(" ", t));
            }
            if (!labels.isEmpty() && !labels.contains("")) break;
        }
        return labels;
    }

    /** Taps the only item of the top level. */
    void tapFirst() {
        // If the wheel still shows nothing after shown's retries, get(0) throws an
        // IndexOutOfBoundsException.
        tap(shown().get(0));
    }

    /** The wheel item whose label is this text. */
    View item(String label) {
        // Up to five rounds, each running shown() (itself up to ten refreshes) and then comparing
        // every laid-out child's joined texts for an exact match. Items that are not currently
        // children can never match.
        for (int attempt = 0; attempt < 5; attempt++) {
            shown();
            WheelListView list = wheelList();
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> t = new ArrayList<>();
                texts(list.getChildAt(i), t);
                if (String.join(" ", t).equals(label)) return list.getChildAt(i);
            }
        }
        throw new AssertionError("no item " + label + " on the wheel: " + shown());
    }

    /** A finger held on the item past the long-press time, then lifted. */
    void longPress(String label) {
        View child = item(label);
        WheelListView list = wheelList();
        // The same point as tap uses: the item's centre, moved 5% of the way towards the wheel's
        // centre.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        x += (list.getCenterPoint().x - x) * 0.05f;
        y += (list.getCenterPoint().y - y) * 0.05f;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        // Down and up are separated by two settles rather than a fixed wait, so the work those
        // settles run decides whether the press counts as long; the up's event time is read
        // afterwards.
        list.dispatchTouchEvent(down);
        settle();
        settle();
        MotionEvent up = MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        list.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        settle();
    }

    /** All texts shown in the wheel window. */
    List<String> windowTexts() {
        // Unlike shown(), this does not retry, and it gathers every visible text in window 9999,
        // not only the list's items.
        refresh();
        List<String> t = new ArrayList<>();
        texts(controller.get().getWindow(9999), t);
        return t;
    }

    /** The phone's back key on the wheel window. */
    void pressBackKey() {
        Window wheel = controller.get().getWindow(9999);
        // Down and then up of BACK go to the wheel window itself, and the settle afterwards lets
        // the handling run.
        wheel.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        wheel.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** A click on the wheel's back button. */
    void pressBack() {
        try {
            // The current panel's private backButton field is read by reflection. A hidden button
            // is an assertion failure, not a click that silently does nothing.
            java.lang.reflect.Field f = WheelWindow.class.getDeclaredField("backButton");
            f.setAccessible(true);
            View back = (View) f.get(controller.get().currentPanel);
            if (back.getVisibility() != View.VISIBLE) throw new AssertionError("no back button on the wheel");
            back.performClick();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        settle();
    }

    /** The first view of this class in the window. */
    static <T extends View> T find(View view, Class<T> cls) {
        // Depth-first search: the view itself first, then its children in order; returns null when
        // nothing matches.
        if (cls.isInstance(view)) return cls.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The wheel item that shows this adapter item. */
    View itemFor(Object adapterItem) {
        refresh();
        WheelListView list = wheelList();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child i shows adapter position getFirstItemPosition() + i, so with a first position
            // of 3, child 2 holds item 5. Items are compared by identity, so the caller must pass
            // the same object it got from adapterItems().
            if (list.getAdapter().getItem(list.getFirstItemPosition() + i) == adapterItem) return list.getChildAt(i);
        }
        throw new AssertionError("no view for " + adapterItem);
    }

    /** The adapter items of the wheel, in order. */
    List<Object> adapterItems() {
        refresh();
        List<Object> items = new ArrayList<>();
        // Lists every adapter item, including ones not laid out as children; itemFor throws for
        // those.
        for (int i = 0; i < wheelList().getAdapter().getCount(); i++) items.add(wheelList().getAdapter().getItem(i));
        return items;
    }

    /** A finger down and up on the item's centre. */
    void tap(String label) {
        tap(item(label), label);
    }

    void tap(View child, String label) {
        WheelListView list = wheelList();
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        // A little towards the wheel's centre: the ring that takes taps ends at the items' centres.
        x += (list.getCenterPoint().x - x) * 0.05f;
        y += (list.getCenterPoint().y - y) * 0.05f;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        list.dispatchTouchEvent(down);
        // The up comes 50 ms after the down by event time, well under the system long-press
        // timeout. Afterwards service intents are delivered and the state settled, so a started
        // activity or changed state is visible to the caller.
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        list.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        deliver();
        settle();
    }
}
