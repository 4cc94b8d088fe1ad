/*
 * Stand-in for the window view of the StandOut floating-window library (package wei.mark.standout).
 * It is not that library: a small rewrite with only the members this project calls.
 */
package wei.mark.standout.ui;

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
import wei.mark.standout.constants.StandOutFlags;

/**
 * One overlay window: this frame is what the WindowManager holds, and its only child is the body
 * frame the service fills in StandOutWindow.createAndAttachView. Touches the body's children leave
 * unhandled go to StandOutWindow.onMove and onTouchBody, keys to onKeyEvent.
 */
public class Window extends FrameLayout {

    public static final int VISIBILITY_GONE = 0;
    public static final int VISIBILITY_VISIBLE = 1;
    public static final int VISIBILITY_TRANSITION = 2;

    /** Visibility: gone (hidden or closed), visible, or in a show, hide or close transition. */
    public int visibility;

    /** Touch state of the current or last touch on the body. */
    public final TouchInfo touchInfo = new TouchInfo();

    private final StandOutWindow service;
    private final int id;
    private final int touchSlop;
    private StandOutWindow.StandOutLayoutParams params;
    private int startX, startY;

    /**
     * Asks the service for the layout params (getParams) before it lets it fill the body
     * (createAndAttachView).
     */
    public Window(StandOutWindow service, int id) {
        super(service);
        this.service = service;
        this.id = id;
        touchSlop = ViewConfiguration.get(service).getScaledTouchSlop();
        params = service.getParams(id, this);
        setLayoutParams(params);

        FrameLayout body = new FrameLayout(service);
        addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        body.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return onBodyTouch(view, event);
            }
        });
        service.createAndAttachView(id, body);
    }

    @Override
    public StandOutWindow.StandOutLayoutParams getLayoutParams() {
        ViewGroup.LayoutParams lp = super.getLayoutParams();
        if (lp instanceof StandOutWindow.StandOutLayoutParams) {
            params = (StandOutWindow.StandOutLayoutParams) lp;
        }
        return params;
    }

    /** Starts an edit of the window position; nothing changes on screen before Editor.commit(). */
    public Editor edit() {
        return new Editor();
    }

    /**
     * Fits the window into the current screen (after a rotation) and applies it.
     */
    public void fitOnScreen() {
        fitOnScreen(getLayoutParams());
        apply();
    }

    private boolean onBodyTouch(View view, MotionEvent event) {
        if (!service.touchEnabled) {
            return false;
        }
        int flags = service.getFlags(id);
        StandOutWindow.StandOutLayoutParams lp = getLayoutParams();
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchInfo.firstX = touchInfo.lastX = x;
                touchInfo.firstY = touchInfo.lastY = y;
                touchInfo.moving = false;
                startX = lp.x;
                startY = lp.y;
                if ((flags & StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE) == 0) {
                    setFocus(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                touchInfo.lastX = x;
                touchInfo.lastY = y;
                if (!touchInfo.moving && (Math.abs(touchInfo.lastX - touchInfo.firstX) > touchSlop || Math.abs(touchInfo.lastY - touchInfo.firstY) > touchSlop)) {
                    touchInfo.moving = true;
                }
                if (touchInfo.moving && (flags & StandOutFlags.FLAG_BODY_MOVE_ENABLE) != 0) {
                    edit().setPosition(startX + touchInfo.lastX - touchInfo.firstX, startY + touchInfo.lastY - touchInfo.firstY).commit();
                }
                break;
        }
        service.onMove(id, this, view, event);
        service.onTouchBody(id, this, view, event);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch outside the window (FLAG_WATCH_OUTSIDE_TOUCH) gives the keys back to the app below.
        if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
            setFocus(false);
            return service.onTouchBody(id, this, this, event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (service.onKeyEvent(id, this, event)) {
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
        if ((service.getFlags(id) & StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE) == 0) {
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
    public class Editor {

        private int x = getLayoutParams().x;
        private int y = getLayoutParams().y;

        /** Sets the new top-left position in screen pixels. */
        public Editor setPosition(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        /** Writes the position into the window's params (inside the screen with the edge limits flag) and applies it. */
        public void commit() {
            StandOutWindow.StandOutLayoutParams lp = getLayoutParams();
            lp.x = x;
            lp.y = y;
            fitOnScreen(lp);
            apply();
        }
    }
}
