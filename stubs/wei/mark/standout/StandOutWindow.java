/*
 * Stand-in for the StandOut floating-window library (package wei.mark.standout). It is not that
 * library: a small rewrite with only the members this project calls or overrides.
 */
package wei.mark.standout;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

/**
 * A Service that keeps overlay windows (ui.Window) by id and adds, hides, shows and removes them
 * through the WindowManager. Hidden windows stay cached and come back with the same views. The
 * subclass builds each window (getParams, then createAndAttachView for the content) and gets the
 * callbacks below.
 * Window calls are meant for the main thread; calls from other threads are posted to it.
 */
public abstract class StandOutWindow extends Service {

    private static final String TAG = "StandOutWindow";
    private static final String ACTION_SHOW = "SHOW";
    private static final String ACTION_CLOSE_ALL = "CLOSE_ALL";
    private static final String ACTION_EXIT = "EXIT_APP";
    private static final String ACTION_HIDE_SHOW = "HIDE_SHOW";
    private static final String ACTION_RESTART = "RESTART";
    private static final String EXTRA_ID = "id";

    /** While false, window bodies pass no touches on. */
    public boolean touchEnabled = true;

    private final Map<Integer, Window> windows = new LinkedHashMap<>();
    private final Map<Window, Transition> transitions = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WindowManager windowManager;
    /** The window whose show is under way (between its onShow and being added). */
    private Window opening;

    // ---- intents the static helpers build; onStartCommand answers them ----

    /** Shows window id of the service cls (creates it, or brings a hidden one back). */
    public static void show(Context context, Class<? extends StandOutWindow> cls, int id) {
        context.startService(new Intent(context, cls).setAction(ACTION_SHOW).putExtra(EXTRA_ID, id));
    }

    /** Intent that closes all windows (after onCloseAll). */
    public static Intent getCloseAllIntent(Context context, Class<? extends StandOutWindow> cls) {
        return new Intent(context, cls).setAction(ACTION_CLOSE_ALL);
    }

    /** Intent that closes all windows and finishes (exit(true), then onExit(true)). */
    public static Intent getExitIntent(Context context, Class<? extends StandOutWindow> cls) {
        return new Intent(context, cls).setAction(ACTION_EXIT);
    }

    /** Intent for the subclass's hide/show toggle; the base leaves it to the subclass. */
    public static Intent getHideShowIntent(Context context, Class<? extends StandOutWindow> cls) {
        return new Intent(context, cls).setAction(ACTION_HIDE_SHOW);
    }

    /**
     * Restart intent: closes all windows (onClose for each, no onCloseAll and no onExit), so the next
     * show rebuilds them (getParams, createAndAttachView).
     */
    public static Intent getRestartIntent(Context context, Class<? extends StandOutWindow> cls) {
        return new Intent(context, cls).setAction(ACTION_RESTART);
    }

    // ---- service ----

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_SHOW.equals(action)) {
                show(intent.getIntExtra(EXTRA_ID, 0), true);
            } else if (ACTION_CLOSE_ALL.equals(action)) {
                closeAll();
            } else if (ACTION_EXIT.equals(action)) {
                exit(true);
            } else if (ACTION_RESTART.equals(action)) {
                closeWindows();
            }
            // Every other action (HIDE_SHOW and the subclass's own) is the subclass's.
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        List<Window> all = new ArrayList<>(windows.values());
        all.addAll(transitions.keySet());
        for (Window window : all) {
            cancelTransition(window);
            detach(window);
            window.visibility = Window.VISIBILITY_GONE;
        }
        windows.clear();
    }

    // ---- window operations ----

    /** The window with this id, shown or hidden; null when there is none. */
    public Window getWindow(int id) {
        return windows.get(id);
    }

    /**
     * Hides window id, with the hide animation when animate is set. With FLAG_WINDOW_HIDE_ENABLE the
     * window stays cached with visibility gone, otherwise it is closed. onHide can cancel;
     * onHideFinished follows once it is off screen.
     */
    public void hide(final int id, final boolean animate) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> hide(id, animate));
            return;
        }
        final Window window = windows.get(id);
        if (window == null || window.visibility == Window.VISIBILITY_GONE) {
            // A hide asked for while the window is being shown takes effect once it is shown.
            if (window != null && window == opening) {
                handler.post(() -> hide(id, animate));
            }
            return;
        }
        Transition running = transitions.get(window);
        if (running != null && !running.show) {
            return;
        }
        if ((getFlags(id) & StandOutFlags.FLAG_WINDOW_HIDE_ENABLE) == 0) {
            close(id);
            return;
        }
        if (onHide(id, window)) {
            return;
        }
        cancelTransition(window);
        Runnable end = () -> {
            detach(window);
            window.visibility = Window.VISIBILITY_GONE;
            onHideFinished();
        };
        Animation animation = animate ? getHideAnimation(id) : null;
        if (animation != null) {
            window.visibility = Window.VISIBILITY_TRANSITION;
            startTransition(window, animation, false, end);
        } else {
            end.run();
        }
    }

    /** onCloseAll can cancel, else every window is closed. */
    public void closeAll() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(this::closeAll);
            return;
        }
        if (onCloseAll()) {
            return;
        }
        closeWindows();
    }

    /** Closes every window, then onExit(finishing). */
    public void exit(final boolean finishing) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> exit(finishing));
            return;
        }
        closeWindows();
        onExit(finishing);
    }

    /**
     * Shows window id: a new window is built (getParams, then createAndAttachView), a hidden one comes
     * back with its views (then onShowAgain). onShow can cancel. With animate the show animation runs
     * and visibility is in transition until it ends; onShowFinished follows once the window is shown.
     * Showing a window already shown does nothing.
     */
    public void show(final int id, final boolean animate) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> show(id, animate));
            return;
        }
        Window existing = windows.get(id);
        final boolean cached = existing != null;
        if (cached) {
            Transition running = transitions.get(existing);
            if (existing.visibility == Window.VISIBILITY_VISIBLE || (running != null && running.show)) {
                return;
            }
        }
        final Window window = cached ? existing : new Window(this, id);
        windows.put(id, window);
        opening = window;
        boolean cancelled = onShow(id, window);
        opening = null;
        if (cancelled) {
            if (!cached) {
                windows.remove(id);
            }
            return;
        }
        cancelTransition(window);
        int flags = getFlags(id);
        StandOutLayoutParams params = window.getLayoutParams();
        if ((flags & StandOutFlags.FLAG_WINDOW_FOCUS_ON_SHOW) != 0 && (flags & StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE) == 0) {
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        window.visibility = Window.VISIBILITY_VISIBLE;
        try {
            if (window.getParent() == null) {
                windowManager().addView(window, params);
            } else {
                windowManager().updateViewLayout(window, params);
            }
        } catch (Exception ex) {
            // e.g. no overlay permission
            Log.e(TAG, "cannot show window " + id, ex);
            window.visibility = Window.VISIBILITY_GONE;
            if (!cached) {
                windows.remove(id);
            }
            return;
        }
        if (cached) {
            onShowAgain(id);
        }
        Animation animation = animate ? getShowAnimation(id) : null;
        if (animation != null) {
            window.visibility = Window.VISIBILITY_TRANSITION;
            startTransition(window, animation, true, () -> {
                window.visibility = Window.VISIBILITY_VISIBLE;
                onShowFinished();
            });
        } else {
            onShowFinished();
        }
    }

    /** Closes window id (onClose can cancel): it leaves the cache at once and the screen after the close animation. */
    private void close(int id) {
        final Window window = windows.get(id);
        if (window == null || onClose(id, window)) {
            return;
        }
        windows.remove(id);
        cancelTransition(window);
        Runnable end = () -> {
            detach(window);
            window.visibility = Window.VISIBILITY_GONE;
        };
        Animation animation = window.visibility == Window.VISIBILITY_VISIBLE && window.getParent() != null ? getCloseAnimation(id) : null;
        if (animation != null) {
            window.visibility = Window.VISIBILITY_TRANSITION;
            startTransition(window, animation, false, end);
        } else {
            end.run();
        }
    }

    private void closeWindows() {
        for (Integer id : new ArrayList<>(windows.keySet())) {
            close(id);
        }
    }

    private WindowManager windowManager() {
        if (windowManager == null) {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    private void detach(Window window) {
        if (window.getParent() != null) {
            try {
                windowManager().removeView(window);
            } catch (Exception ex) {
                Log.e(TAG, "cannot remove window", ex);
            }
        }
    }

    /** Runs the animation on the window body; end runs after its duration (also where views are not drawn). */
    private void startTransition(Window window, Animation animation, boolean show, Runnable end) {
        Transition transition = new Transition(window, show, end);
        transitions.put(window, transition);
        window.getChildAt(0).startAnimation(animation);
        handler.postDelayed(transition, animation.computeDurationHint());
    }

    private void cancelTransition(Window window) {
        Transition transition = transitions.remove(window);
        if (transition != null) {
            handler.removeCallbacks(transition);
        }
        window.getChildAt(0).clearAnimation();
    }

    private final class Transition implements Runnable {
        final Window window;
        final boolean show;
        final Runnable end;

        Transition(Window window, boolean show, Runnable end) {
            this.window = window;
            this.show = show;
            this.end = end;
        }

        @Override
        public void run() {
            transitions.remove(window);
            window.getChildAt(0).clearAnimation();
            end.run();
        }
    }

    // ---- what the subclass provides ----

    /** App name. */
    public abstract String getAppName();

    /** App icon resource. */
    public abstract int getAppIcon();

    /** Layout params of window id; called before createAndAttachView. */
    public abstract StandOutLayoutParams getParams(int id, Window window);

    /** Fills the body frame of window id. */
    public abstract void createAndAttachView(int id, FrameLayout frame);

    /** Flags (StandOutFlags) of window id. */
    public int getFlags(int id) {
        return 0;
    }

    // ---- callbacks (boolean true = cancel) ----

    /** Before window id is shown. */
    public boolean onShow(int id, Window window) {
        return false;
    }

    /** Before window id is hidden. */
    public boolean onHide(int id, Window window) {
        return false;
    }

    /** Before window id is closed. */
    public boolean onClose(int id, Window window) {
        return false;
    }

    /** Before all windows are closed by closeAll. */
    public boolean onCloseAll() {
        return false;
    }

    /** After exit(finishing) closed all windows. */
    public boolean onExit(boolean finishing) {
        return false;
    }

    /** A hidden window id was shown again. */
    public void onShowAgain(int id) {
    }

    /** A window is shown (after its show animation). */
    public void onShowFinished() {
    }

    /** A window is hidden (after its hide animation). */
    public void onHideFinished() {
    }

    /** Show animation of window id, or null. */
    public Animation getShowAnimation(int id) {
        return null;
    }

    /** Hide animation of window id, or null. */
    public Animation getHideAnimation(int id) {
        return null;
    }

    /** Close animation of window id, or null. */
    public Animation getCloseAnimation(int id) {
        return null;
    }

    /** Every touch on the body, after the window updated its touch info (and moved with FLAG_BODY_MOVE_ENABLE). */
    public void onMove(int id, Window window, View view, MotionEvent event) {
    }

    /** Every touch on the body, and touches outside the window. */
    public boolean onTouchBody(int id, Window window, View view, MotionEvent event) {
        return false;
    }

    /** Key events of a focused window; true = handled. */
    public boolean onKeyEvent(int id, Window window, KeyEvent event) {
        return false;
    }

    /** Data sent to window id from another window. */
    public void onReceiveData(int id, int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
    }

    /**
     * Overlay window params: TYPE_APPLICATION_OVERLAY (API 26+, else TYPE_PHONE), top-left gravity,
     * not touch-modal, watching outside touches, not focusable until the window takes focus.
     * x Integer.MAX_VALUE = right edge, Integer.MIN_VALUE = centred; the same for y.
     */
    public static class StandOutLayoutParams extends WindowManager.LayoutParams {

        /** Minimum width and height given to the window. */
        public int minWidth, minHeight;

        @SuppressWarnings("deprecation")
        public StandOutLayoutParams(StandOutWindow service, int id, int w, int h, int xpos, int ypos) {
            super(w, h, Build.VERSION.SDK_INT >= 26 ? TYPE_APPLICATION_OVERLAY : TYPE_PHONE,
                    FLAG_NOT_TOUCH_MODAL | FLAG_WATCH_OUTSIDE_TOUCH | FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            gravity = Gravity.TOP | Gravity.LEFT;
            Point size = new Point();
            ((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
            x = place(xpos, size.x, w);
            y = place(ypos, size.y, h);
        }

        public StandOutLayoutParams(StandOutWindow service, int id, int w, int h, int xpos, int ypos, int minWidth, int minHeight) {
            this(service, id, w, h, xpos, ypos);
            this.minWidth = minWidth;
            this.minHeight = minHeight;
        }

        private static int place(int pos, int screen, int length) {
            if (pos == Integer.MAX_VALUE) {
                return screen - length;
            }
            if (pos == Integer.MIN_VALUE) {
                return (screen - length) / 2;
            }
            return pos;
        }
    }
}
