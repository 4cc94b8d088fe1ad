/*
 * Base class for components that AppService drives through windows of the wei.mark.standout
 * library. The service reference is the component's link to its package name and system services.
 * The close, hide, close-all and key hooks return false by default, while the layout, animation,
 * touch, open and show/hide methods throw a NullPointerException here. It also has package-name
 * checks and a screen-size helper.
 */
package com.veltazo.wheellauncher;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import wei.mark.standout.ui.Window;

public class WheelComponent {

    public AppService service;
    protected boolean enabled;

    public WheelComponent(AppService service) {
        this.service = service;
    }

    /**
     * False is the default answer for this hook and for the hide, close-all and key hooks below.
     */
    public boolean onClose(int id, Window window) {
        return false;
    }

    public boolean onHide(int id, Window window) {
        return false;
    }

    public boolean onCloseAll() {
        return false;
    }

    public boolean onKeyEvent(int id, Window window, KeyEvent event) {
        return false;
    }

    public void showLayout(int id, FrameLayout layout) {
        // Throwing null raises a NullPointerException, so this base method fails if it is called
        // without an override; the same holds for the other methods that throw null.
        throw null;
    }

    public Animation createHideAnimation(int id) {
        throw null;
    }

    public void onViewTouch(int id, Window window, View view, MotionEvent event) {
        throw null;
    }

    public boolean onWindowOpen(int id, Window window) {
        throw null;
    }

    public void onShow() {
        throw null;
    }

    public void onHide() {
        throw null;
    }

    public boolean onViewTouchEvent(int id, Window window, View view, MotionEvent event) {
        throw null;
    }

    // the argument is ignored; the component is always marked enabled
    public void setEnabled(boolean enabled) {
        this.enabled = true;
    }

    public Animation createShowAnimation(int id) {
        throw null;
    }

    /**
     * True only when the running package name equals this exact literal.
     */
    protected boolean isMobirooVersion() {
        if (this.service.getPackageName().equals("com.mobiroo.n.c2inc.wheellauncherfull")) {
            return true;
        }
        return false;
    }

    protected boolean isFullVersion() {
        if (this.service.getPackageName().equals("com.veltazo.wheellauncherfull")) {
            return true;
        }
        return false;
    }

    /**
     * True when either of the two literals checked above matches.
     */
    protected boolean isAnyFullVersion() {
        if (this.service.getPackageName().equals("com.veltazo.wheellauncherfull") || this.service.getPackageName().equals("com.mobiroo.n.c2inc.wheellauncherfull")) {
            return true;
        }
        return false;
    }

    /**
     * Returns the size in pixels of the default display.
     */
    public Point getScreenSize() {
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);

        Point size = new Point();
        // From API 17, getRealSize gives the full physical display; before that, DisplayMetrics
        // can leave out system decorations such as a navigation bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            display.getRealSize(size);
        else {
            size.x = metrics.widthPixels;
            size.y = metrics.heightPixels;
        }
        return size;
    }

}
