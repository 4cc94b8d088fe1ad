/*
 * Stand-in for the window view of the StandOut floating-window library (package wei.mark.standout).
 * It is not that library: a small rewrite with only the members this project calls.
 */
package wei.mark.standout.d;

import android.content.Context;
import android.graphics.Point;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import wei.mark.standout.StandOutWindow;

/**
 * One overlay window: this frame is what the WindowManager holds, and its only child is the body
 * frame the service fills in StandOutWindow.f. Touches the body's children leave unhandled go to
 * StandOutWindow.O and U, keys to N.
 */
public class b extends FrameLayout {

    /** Visibility: 0 hidden or gone, 1 visible, 2 in a show, hide or close transition. */
    public int d;

    /** Touch state of the current or last touch on the body. */
    public final a h = new a();

    private final StandOutWindow service;
    private final int id;
    private final int touchSlop;
    private StandOutWindow.StandOutLayoutParams params;
    private int startX, startY;

    /**
     * Asks the service for the layout params (v) before it lets it fill the body (f).
     */
    public b(StandOutWindow service, int id) {
        super(service);
        this.service = service;
        this.id = id;
        touchSlop = ViewConfiguration.get(service).getScaledTouchSlop();
        params = service.v(id, this);
        setLayoutParams(params);

        FrameLayout body = new FrameLayout(service);
        addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        body.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return onBodyTouch(view, event);
            }
        });
        service.f(id, body);
    }

    @Override
    public StandOutWindow.StandOutLayoutParams getLayoutParams() {
        ViewGroup.LayoutParams lp = super.getLayoutParams();
        if (lp instanceof StandOutWindow.StandOutLayoutParams) {
            params = (StandOutWindow.StandOutLayoutParams) lp;
        }
        return params;
    }

    /** Starts an edit of the window position; nothing changes on screen before j.a(). */
    public j c() {
        return new j();
    }

    /**
     * Fits the window into the current screen (after a rotation) and applies it.
     */
    public void f() {
        fitOnScreen(getLayoutParams());
        apply();
    }

    private boolean onBodyTouch(View view, MotionEvent event) {
        if (!service.touchEnabled) {
            return false;
        }
        int flags = service.q(id);
        StandOutWindow.StandOutLayoutParams lp = getLayoutParams();
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                h.a = h.c = x;
                h.b = h.d = y;
                h.j = false;
                startX = lp.x;
                startY = lp.y;
                if ((flags & wei.mark.standout.c.a.n) == 0) {
                    setFocus(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                h.c = x;
                h.d = y;
                if (!h.j && (Math.abs(h.c - h.a) > touchSlop || Math.abs(h.d - h.b) > touchSlop)) {
                    h.j = true;
                }
                if (h.j && (flags & wei.mark.standout.c.a.g) != 0) {
                    c().c(startX + h.c - h.a, startY + h.d - h.b).a();
                }
                break;
        }
        service.O(id, this, view, event);
        service.U(id, this, view, event);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch outside the window (FLAG_WATCH_OUTSIDE_TOUCH) gives the keys back to the app below.
        if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
            setFocus(false);
            return service.U(id, this, this, event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (service.N(id, this, event)) {
            return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            setFocus(false);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void setFocus(boolean focus) {
        StandOutWindow.StandOutLayoutParams lp = getLayoutParams();
        int flags = focus ? lp.flags & ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                : lp.flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (flags != lp.flags) {
            lp.flags = flags;
            apply();
        }
    }

    private void fitOnScreen(StandOutWindow.StandOutLayoutParams lp) {
        if ((service.q(id) & wei.mark.standout.c.a.k) == 0) {
            return;
        }
        Point size = new Point();
        ((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        lp.x = Math.max(0, Math.min(lp.x, size.x - Math.max(lp.width, 0)));
        lp.y = Math.max(0, Math.min(lp.y, size.y - Math.max(lp.height, 0)));
    }

    /** Hands the params to the WindowManager while the window is on screen (a ViewRootImpl parent). */
    private void apply() {
        if (getParent() != null) {
            try {
                ((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(this, getLayoutParams());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Position editor of the window.
     */
    public class j {

        private int x = getLayoutParams().x;
        private int y = getLayoutParams().y;

        /** Sets the new top-left position in screen pixels. */
        public j c(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        /** Writes the position into the window's params (inside the screen with flag k) and applies it. */
        public void a() {
            StandOutWindow.StandOutLayoutParams lp = getLayoutParams();
            lp.x = x;
            lp.y = y;
            fitOnScreen(lp);
            apply();
        }
    }
}
