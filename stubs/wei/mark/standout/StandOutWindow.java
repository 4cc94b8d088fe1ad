/*
 * Stand-in for the StandOut floating-window library (package wei.mark.standout). It is not that
 * library: a small rewrite with only the members this project calls or overrides, under the member
 * letters its code uses.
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

import wei.mark.standout.c.a;
import wei.mark.standout.d.b;

/**
 * A Service that keeps overlay windows (d.b) by id and adds, hides, shows and removes them through
 * the WindowManager. Hidden windows stay cached and come back with the same views. The subclass
 * builds each window (v for the params, then f for the content) and gets the callbacks below.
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

    private final Map<Integer, b> windows = new LinkedHashMap<>();
    private final Map<b, Transition> transitions = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WindowManager windowManager;
    /** The window whose show is under way (between its R and being added). */
    private b opening;

    // ---- intents the static helpers build; onStartCommand answers them ----

    /** Shows window id of the service cls (creates it, or brings a hidden one back). */
    public static void a0(Context context, Class<? extends StandOutWindow> cls, int id) {
        context.startService(new Intent(context, cls).setAction(ACTION_SHOW).putExtra(EXTRA_ID, id));
    }

    /** Intent that closes all windows (after K). */
    public static Intent s(Context context, Class<? extends StandOutWindow> cls) {
        return new Intent(context, cls).setAction(ACTION_CLOSE_ALL);
    }

    /** Intent that closes all windows and finishes (e(true), then H(true)). */
    public static Intent p(Context context, Class<? extends StandOutWindow> cls) {
        return new Intent(context, cls).setAction(ACTION_EXIT);
    }

    /** Intent for the subclass's hide/show toggle; the base leaves it to the subclass. */
    public static Intent u(Context context, Class<? extends StandOutWindow> cls) {
        return new Intent(context, cls).setAction(ACTION_HIDE_SHOW);
    }

    /** Restart intent: closes all windows (G for each, no K and no H), so the next show rebuilds them (v, f). */
    public static Intent k(Context context, Class<? extends StandOutWindow> cls) {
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
                Z(intent.getIntExtra(EXTRA_ID, 0), true);
            } else if (ACTION_CLOSE_ALL.equals(action)) {
                C();
            } else if (ACTION_EXIT.equals(action)) {
                e(true);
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
        List<b> all = new ArrayList<>(windows.values());
        all.addAll(transitions.keySet());
        for (b window : all) {
            cancelTransition(window);
            detach(window);
            window.d = 0;
        }
        windows.clear();
    }

    // ---- window operations ----

    /** The window with this id, shown or hidden; null when there is none. */
    public b A(int id) {
        return windows.get(id);
    }

    public b getWindow(int id) {
        return A(id);
    }

    /**
     * Hides window id, with the hide animation (w) when animate is set. With flag h the window stays
     * cached with visibility 0, otherwise it is closed. J can cancel; T follows once it is off screen.
     */
    public void B(final int id, final boolean animate) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> B(id, animate));
            return;
        }
        final b window = windows.get(id);
        if (window == null || window.d == 0) {
            // A hide asked for while the window is being shown takes effect once it is shown.
            if (window != null && window == opening) {
                handler.post(() -> B(id, animate));
            }
            return;
        }
        Transition running = transitions.get(window);
        if (running != null && !running.show) {
            return;
        }
        if ((q(id) & a.h) == 0) {
            close(id);
            return;
        }
        if (J(id, window)) {
            return;
        }
        cancelTransition(window);
        Runnable end = () -> {
            detach(window);
            window.d = 0;
            T();
        };
        Animation animation = animate ? w(id) : null;
        if (animation != null) {
            window.d = 2;
            startTransition(window, animation, false, end);
        } else {
            end.run();
        }
    }

    public void hideWindow(int id, boolean animate) {
        B(id, animate);
    }

    /** closeAll: K can cancel, else every window is closed. */
    public void C() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(this::C);
            return;
        }
        if (K()) {
            return;
        }
        closeWindows();
    }

    /** Closes every window, then H(finishing). */
    public void e(final boolean finishing) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> e(finishing));
            return;
        }
        closeWindows();
        H(finishing);
    }

    /**
     * Shows window id: a new window is built (v, then f), a hidden one comes back with its views (then
     * L). R can cancel. With animate the show animation (t) runs and visibility is 2 until it ends;
     * S follows once the window is shown. Showing a window already shown does nothing.
     */
    public void Z(final int id, final boolean animate) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> Z(id, animate));
            return;
        }
        b existing = windows.get(id);
        final boolean cached = existing != null;
        if (cached) {
            Transition running = transitions.get(existing);
            if (existing.d == 1 || (running != null && running.show)) {
                return;
            }
        }
        final b window = cached ? existing : new b(this, id);
        windows.put(id, window);
        opening = window;
        boolean cancelled = R(id, window);
        opening = null;
        if (cancelled) {
            if (!cached) {
                windows.remove(id);
            }
            return;
        }
        cancelTransition(window);
        int flags = q(id);
        StandOutLayoutParams params = window.getLayoutParams();
        if ((flags & a.o) != 0 && (flags & a.n) == 0) {
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        window.d = 1;
        try {
            if (window.getParent() == null) {
                windowManager().addView(window, params);
            } else {
                windowManager().updateViewLayout(window, params);
            }
        } catch (Exception ex) {
            // e.g. no overlay permission
            Log.e(TAG, "cannot show window " + id, ex);
            window.d = 0;
            if (!cached) {
                windows.remove(id);
            }
            return;
        }
        if (cached) {
            L(id);
        }
        Animation animation = animate ? t(id) : null;
        if (animation != null) {
            window.d = 2;
            startTransition(window, animation, true, () -> {
                window.d = 1;
                S();
            });
        } else {
            S();
        }
    }

    /** Closes window id (G can cancel): it leaves the cache at once and the screen after the close animation (l). */
    private void close(int id) {
        final b window = windows.get(id);
        if (window == null || G(id, window)) {
            return;
        }
        windows.remove(id);
        cancelTransition(window);
        Runnable end = () -> {
            detach(window);
            window.d = 0;
        };
        Animation animation = window.d == 1 && window.getParent() != null ? l(id) : null;
        if (animation != null) {
            window.d = 2;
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

    private void detach(b window) {
        if (window.getParent() != null) {
            try {
                windowManager().removeView(window);
            } catch (Exception ex) {
                Log.e(TAG, "cannot remove window", ex);
            }
        }
    }

    /** Runs the animation on the window body; end runs after its duration (also where views are not drawn). */
    private void startTransition(b window, Animation animation, boolean show, Runnable end) {
        Transition transition = new Transition(window, show, end);
        transitions.put(window, transition);
        window.getChildAt(0).startAnimation(animation);
        handler.postDelayed(transition, animation.computeDurationHint());
    }

    private void cancelTransition(b window) {
        Transition transition = transitions.remove(window);
        if (transition != null) {
            handler.removeCallbacks(transition);
        }
        window.getChildAt(0).clearAnimation();
    }

    private final class Transition implements Runnable {
        final b window;
        final boolean show;
        final Runnable end;

        Transition(b window, boolean show, Runnable end) {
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
    public abstract String j();

    /** App icon resource. */
    public abstract int i();

    /** Layout params of window id; called before f. */
    public abstract StandOutLayoutParams v(int id, b window);

    /** Fills the body frame of window id. */
    public abstract void f(int id, FrameLayout frame);

    /** Flags (c.a) of window id. */
    public int q(int id) {
        return 0;
    }

    // ---- callbacks (boolean true = cancel) ----

    /** Before window id is shown. */
    public boolean R(int id, b window) {
        return false;
    }

    /** Before window id is hidden. */
    public boolean J(int id, b window) {
        return false;
    }

    /** Before window id is closed. */
    public boolean G(int id, b window) {
        return false;
    }

    /** Before all windows are closed by C. */
    public boolean K() {
        return false;
    }

    /** After e(finishing) closed all windows. */
    public boolean H(boolean finishing) {
        return false;
    }

    /** A hidden window id was shown again. */
    public void L(int id) {
    }

    /** A window is shown (after its show animation). */
    public void S() {
    }

    /** A window is hidden (after its hide animation). */
    public void T() {
    }

    /** Show animation of window id, or null. */
    public Animation t(int id) {
        return null;
    }

    /** Hide animation of window id, or null. */
    public Animation w(int id) {
        return null;
    }

    /** Close animation of window id, or null. */
    public Animation l(int id) {
        return null;
    }

    /** Every touch on the body, after the window updated its touch info (and moved with flag g). */
    public void O(int id, b window, View view, MotionEvent event) {
    }

    /** Every touch on the body, and touches outside the window. */
    public boolean U(int id, b window, View view, MotionEvent event) {
        return false;
    }

    /** Key events of a focused window; true = handled. */
    public boolean N(int id, b window, KeyEvent event) {
        return false;
    }

    /** Data sent to window id from another window. */
    public void P(int id, int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
    }

    /**
     * Overlay window params: TYPE_APPLICATION_OVERLAY (API 26+, else TYPE_PHONE), top-left gravity,
     * not touch-modal, watching outside touches, not focusable until the window takes focus.
     * x Integer.MAX_VALUE = right edge, Integer.MIN_VALUE = centred; the same for y.
     */
    public static class StandOutLayoutParams extends WindowManager.LayoutParams {

        /** Minimum width and height given to the window. */
        public int b, c;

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
            b = minWidth;
            c = minHeight;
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
