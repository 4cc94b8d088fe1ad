/*
 * Drives the small edge reminder window: it builds either a tinted shape or an icon view, pins the
 * window to the configured screen edge, and turns touches on it into a tap, a hold, a drawn
 * gesture or a fling of a movable reminder. onViewTouch records its verdict in the shared tapState
 * and gestureState fields, and on release openWheel, performGesture and handleRelease act on them.
 * tapState 1 means a plain tap is still possible and 2 rules it out; gestureState 2 shows the
 * launcher and 1 hides and pauses the service. reposition and positionWindow recompute where the
 * window sits, and onWindowOpen, onClose and reposition cancel any pending fling frame first.
 */
package com.veltazo.wheellauncher;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatImageView;

import com.veltazo.wheellauncher.activity.PermissionActivity;
import com.veltazo.wheellauncher.activity.SettingsActivity;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.helpers.VelocityTracker;
import com.veltazo.wheellauncher.wrapper.IconPackHelper;
import com.veltazo.wheellauncher.wrapper.WrapperInfo;
import com.veltazo.wheellauncherfull.R;

import java.util.Timer;
import java.util.TimerTask;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.ui.Window;

public class ReminderWindowListener extends WheelComponent {

    /**
     * Runs the fling frames posted from handleRelease; removeCallbacks on this handler only
     * cancels frames that were posted to it.
     */
    private final Handler handler = new Handler();
    private AppCompatImageView reminderShape;
    private ImageView reminderIcon;
    /**
     * 1 after ACTION_DOWN while a plain tap is still possible, 2 once the touch has become a move
     * or hold, 0 at rest; performGesture can also set it.
     */
    protected int tapState = 0;
    /**
     * 0 for no gesture, 1 for a hold that hides the reminder on release, 2 for a tap that shows
     * the launcher; recomputed on each ACTION_MOVE and by performGesture.
     */
    protected int gestureState = 0;
    private Animation slideInAnimation;
    private Animation slideOutAnimation;
    /**
     * Y where the last release or fling left a movable reminder; reposition and positionWindow put
     * a movable window back here.
     */
    protected int savedWindowY;
    /**
     * Y seen on the previous fling frame; an unchanged Y ends the fling.
     */
    protected int lastWindowY;
    private Timer blinkTimer;
    private Handler blinkHandler;
    private TimerTask blinkTask;
    /**
     * Ticks since startBlink began; even counts show the highlight color, odd counts the normal
     * tint.
     */
    private int blinkCount = 0;
    private FlingAnimation flinger;
    /**
     * Y velocity from the last updateVelocity call, used as the fling's start speed.
     */
    private float velocity;
    private VelocityTracker velocityTracker;
    /**
     * Fling frame loop built in handleRelease; null until the first release of a movable reminder
     * and again after onClose or onWindowOpen.
     */
    private Runnable moveRunnable;
    private Vibrator vibrator;
    /**
     * Set once feedback has fired, so performHaptic gives at most one pulse until ACTION_DOWN or
     * onHide clears it.
     */
    private boolean hapticFired = false;
    Handler mainHandler = new Handler();

    public ReminderWindowListener(AppService s) {
        super(s);
    }

    /**
     * Shifts the event to raw screen coordinates before tracking, because the window itself can
     * move under the finger; the offset is undone afterwards so later code sees the event
     * unchanged.
     */
    private void updateVelocity(MotionEvent event) {
        final float dx = event.getRawX() - event.getX();
        final float dy = event.getRawY() - event.getY();
        event.offsetLocation(dx, dy);
        velocityTracker.addMovement(event);
        // Only the Y component is kept, since the reminder is pinned to an edge and only moves
        // vertically.
        velocityTracker.computeCurrentVelocity(1000);
        velocity = velocityTracker.getYVelocity();
        event.offsetLocation(-dx, -dy);
    }

    /**
     * Inflates the shape reminder for the current side into frame, tints it with reminderColor and
     * alpha, and asks WheelData to enable blinking.
     */
    private void showShapeReminder(final int id, FrameLayout frame) {
        // Set the contentView
        ContextThemeWrapper contextWrapper = new ContextThemeWrapper(service, R.style.AppTheme);
        LayoutInflater inflater = (LayoutInflater) contextWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        View view;
        // Only STICK_LEFT picks the left layout; any other stickSide falls to the right one.
        if (WheelData.getInstance(service).stickSide == WheelData.getInstance(service).STICK_LEFT) {
            view = inflater.inflate(R.layout.reminder_shape_left, frame, true);
            reminderShape = view.findViewById(R.id.rectangleView);
            // The padding goes on the side facing into the screen: right for a left-edge reminder,
            // left for a right-edge one.
            reminderShape.setPadding(0, 0, WheelData.getInstance(service).reminderShapeHitWidth, 0);
        } else {
            view = inflater.inflate(R.layout.reminder_shape_right, frame, true);
            reminderShape = view.findViewById(R.id.rectangleView);
            reminderShape.setPadding(WheelData.getInstance(service).reminderShapeHitWidth, 0, 0, 0);
        }

        // Below Lollipop a separate rectangle drawable replaces the layout's image.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            reminderShape.setImageResource(R.drawable.rectangle_kitkat);
        }


        reminderShape.setColorFilter(WheelData.getInstance(service).reminderColor);
        // alpha is divided by 255 to get the view's 0 to 1 alpha, so 204 becomes 0.8.
        reminderShape.setAlpha(WheelData.getInstance(service).alpha / 255f);

        WheelData.getInstance(service).enableBlink();
    }

    /**
     * Inflates the icon layout, then sets the icon, mirroring, size and slide animations through
     * applyReminderTheme.
     */
    private void showIconReminder(final int id, FrameLayout frame) {
        // Set the contentView
        ContextThemeWrapper contextWrapper = new ContextThemeWrapper(service, R.style.AppTheme);
        LayoutInflater inflater = (LayoutInflater) contextWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        View view = inflater.inflate(R.layout.reminder, frame, true);
        reminderIcon = view.findViewById(R.id.reminder_icon_view);

        applyReminderTheme();
    }

    /**
     * Also runs from onWindowOpen when changeReminderTheme is set, so it refreshes the cached
     * slide animations for the current side as well as the icon.
     */
    private void applyReminderTheme() {
        // reminderIcon is only set by showIconReminder; with no icon view only the animations are
        // reloaded.
        if (reminderIcon != null) {
            reminderIcon.setImageDrawable(WheelHelper.getDefaultDrawable(service, "reminder_static_right"));
            // Scale is reset to 1 first so a reminder moved from the left edge to the right does
            // not stay mirrored.
            reminderIcon.setScaleX(1f);
            if (WheelData.getInstance(service).stickSide == WheelData.getInstance(service).STICK_LEFT) {
                // mirror the right-side icon for the left edge
                reminderIcon.setScaleX(-1f);
            }
            // The view is sized to the drawable's intrinsic width and height.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(reminderIcon.getDrawable().getIntrinsicWidth(),
                    reminderIcon.getDrawable().getIntrinsicHeight());
            reminderIcon.setLayoutParams(params);
        }

        // These replace whatever createShowAnimation and createHideAnimation cached, since those
        // only load when the field is null.
        if (WheelData.getInstance(service).stickSide == WheelData.getInstance(service).STICK_LEFT) {
            slideInAnimation = AnimationUtils.loadAnimation(service, R.anim.short_slide_in_left);
        } else {
            slideInAnimation = AnimationUtils.loadAnimation(service, R.anim.short_slide_in_right);
        }

        if (WheelData.getInstance(service).stickSide == WheelData.getInstance(service).STICK_LEFT) {
            slideOutAnimation = AnimationUtils.loadAnimation(service, R.anim.short_slide_out_left);
        } else {
            slideOutAnimation = AnimationUtils.loadAnimation(service, R.anim.short_slide_out_right);
        }
    }

    /**
     * Flashes the shape between a highlight and its normal look every 100 ms, then restores it and
     * clears shouldBlink; it touches reminderShape, so onShow starts it only for Shape reminders.
     */
    private void startBlink() {
        // Cancelling the previous timer keeps a second call from running two blink loops at once.
        if (blinkTimer != null) {
            blinkTimer.cancel();
        }
        blinkTimer = new Timer();
        // The Timer runs on its own thread, so each tick posts to this handler, bound to the
        // calling thread's looper, to change the view.
        blinkHandler = new Handler();
        blinkCount = 0;
        blinkTask = new TimerTask() {
            @Override
            public void run() {
                blinkHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Counts 0, 2 and 4 show the highlight; 1, 3 and 5 show the normal
                            // tint.
                            if (positiveModulo(blinkCount, 2) == 0) {
                                reminderShape.setColorFilter(0x8038bbe8);
                                reminderShape.setAlpha(1f);
                            } else {
                                reminderShape.setColorFilter(WheelData.getInstance(service).reminderColor);
                                reminderShape.setAlpha(WheelData.getInstance(service).alpha / 255f);
                            }
                            // At count 6 the highlight just set is overwritten with the normal
                            // tint and both timer and task are cancelled, so seven ticks run in
                            // all, the last about 600 ms after the start.
                            if (blinkCount > 5) {
                                reminderShape.setColorFilter(WheelData.getInstance(service).reminderColor);
                                reminderShape.setAlpha(WheelData.getInstance(service).alpha / 255f);
                                blinkTimer.cancel();
                                blinkTask.cancel();
                                WheelData.getInstance(service).shouldBlink = false;
                            }
                            blinkCount++;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        // Zero delay makes the first highlight appear at once.
        blinkTimer.schedule(blinkTask, 0, 100);
    }

    /**
     * Hides the reminder through AppService when hideInLandscape is set and the screen is wider
     * than tall; returns whether it did.
     */
    private boolean hideIfLandscape() {
        if (WheelData.getInstance(service).hideInLandscape && isLandscape()) {
            AppService.hideReminder(service);
            return true;
        }
        return false;
    }

    /**
     * Acts on gestureState at release: 2 shows the launcher unless the window is mid-transition, 1
     * marks the service suppressed and paused and hides the window, and 0 starts a fling or
     * records the current Y.
     */
    private void handleRelease(final int id, MotionEvent event, final Window window) {
        if (gestureState == 2) {
            if (window.visibility != Window.VISIBILITY_TRANSITION) {
                AppService.showLauncher(service);
            }
        } else if (gestureState == 1) {
            service.suppressed = true;
            service.setPaused(true);
            service.hide(id, true);
        } else {
            // Decide the animation end Y
            final StandOutWindow.StandOutLayoutParams layoutParams = window.getLayoutParams();

            // The tracker exists only if ACTION_DOWN created it, which it does for non-Shape
            // reminders; it is recycled here so the next touch starts a fresh one.
            if (velocityTracker != null) {
                updateVelocity(event);
                velocityTracker.computeCurrentVelocity(1000);
                velocity = velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
            }


            // One runnable is built per release; onClose and onWindowOpen null it so the
            // next one captures the current window and params.
            if (WheelData.getInstance(service).movable && moveRunnable == null) {
                // The runnable captures this release's layoutParams and window; each frame
                // advances flinger to the current animation time and moves the window to its
                // position.
                moveRunnable = new Runnable() {
                    public void run() {
                        if (flinger == null) {
                            return;
                        }
                        flinger.update(AnimationUtils.currentAnimationTimeMillis());
                        layoutParams.y = (int) flinger.getPosition();

                        window.edit().setPosition(layoutParams.x, layoutParams.y).commit();


                        // The fling stops when flinger reports rest or when Y has not changed
                        // since the previous frame, and that Y becomes savedWindowY.
                        boolean atEdge = flinger.isAtRest(1.0f, .4f);
                        if (atEdge || (lastWindowY == window.getLayoutParams().y)) {
                            savedWindowY = window.getLayoutParams().y;
                        } else {
                            // Otherwise the next frame runs about 16 ms later, close to 60 frames
                            // per second.
                            handler.postDelayed(this, 16);
                        }
                        lastWindowY = window.getLayoutParams().y;
                    }
                };
            }

            // Without a flinger the window stays where the drag left it and that Y is saved.
            if (flinger != null) {
                flinger.start(layoutParams.y, velocity, AnimationUtils.currentAnimationTimeMillis());
                handler.post(moveRunnable);
            } else {
                savedWindowY = window.getLayoutParams().y;
            }
        }
    }

    @Override
    public boolean onClose(int id, Window window) {
        // Closing the window stops any running fling frame.
        handler.removeCallbacks(moveRunnable);
        moveRunnable = null;
        return false;
    }

    /**
     * Compares the current screen width and height; a square screen counts as portrait.
     */
    private boolean isLandscape() {
        Point size = getScreenSize();
        return size.x > size.y;
    }

    /**
     * The load is posted to mainHandler rather than run inline, so gestureItemList can still be
     * null right after this call returns.
     */
    private void loadGestureItems() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                WheelData.getInstance(service).gestureItemList = IconPackHelper.getGestureItems(service);
            }
        });
    }

    // modulo that never returns a negative value
    private int positiveModulo(int value, int divisor) {
        // Java's % keeps the sign of value: -3 % 2 is -1, which becomes 1.
        int result = value % divisor;
        return result < 0 ? result + divisor : result;
    }

    /**
     * DOWN arms a tap and haptic feedback, MOVE records gesture points, decides tap or hold from
     * the drag and pins a movable window to its edge, and UP runs a drawn gesture, a plain tap or
     * handleRelease.
     */
    @Override
    public void onViewTouch(int id, final Window window, final View view, MotionEvent event) {
        // handle touch
        if (!service.touchEnabled) {

            // With touch disabled the event is ignored entirely, including gesture tracking.
            return;
        }
        final StandOutWindow.StandOutLayoutParams layoutParams = window.getLayoutParams();

        // Offsets of the latest touch point from the first one, taken from the window's touch
        // info; positive X is to the right, positive Y downward.
        final int dragStartX = window.touchInfo.lastX - window.touchInfo.firstX;
        final int dragStartY = window.touchInfo.lastY - window.touchInfo.firstY;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                hapticFired = false;

                // Drawn gestures are tracked only for a fixed reminder; a movable one uses drags
                // to move.
                if (!WheelData.getInstance(service).movable) {
                    WheelGestures.reset();
                }

                tapState = 1;

                // Shape reminders get no velocity tracker; for others any running fling frame is
                // cancelled and tracking starts from this point.
                if (!WheelData.getInstance(service).reminderType.equals("Shape")) {
                    handler.removeCallbacks(moveRunnable);

                    velocityTracker = VelocityTracker.obtain();
                    updateVelocity(event);
                }

                // perform haptic feedback on touch if enabled
                if (WheelData.getInstance(service).tapEnabled) {
                    performHaptic();
                }


                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // detect drag
                if (!WheelData.getInstance(service).movable) {
                    WheelGestures.addPoint(dragStartX, dragStartY);
                }

                // gestureState is recomputed from scratch on each move, so only the last move
                // before release counts.
                gestureState = 0;
                // Drag classification runs only when no launch gesture is set or the reminder is
                // movable.
                if (WheelData.getInstance(service).launchGesture == 0 || WheelData.getInstance(service).movable) {
                    boolean isTap = false;
                    boolean isHold = false;

                    // For a mostly horizontal drag, moving at least layoutParams.minHeight (negative
                    // for left, positive for right) marks a hold. Otherwise, passing
                    // layoutParams.minWidth marks a tap. Both require the window to be visible.
                    if (Math.abs(dragStartX) > Math.abs(dragStartY)) {
                        // Example for the left edge with minHeight 40 and minWidth 20: a drag of
                        // dx -50, dy 10 is a hold, dx 25, dy 5 is a tap, and dx -30, dy 5 is
                        // neither.
                        if (WheelData.getInstance(service).stickSide == WheelData.getInstance(service).STICK_LEFT) {
                            if (Math.abs(dragStartX) > Math.abs(dragStartY) && dragStartX <= -layoutParams.minHeight) {
                                if (window.visibility == Window.VISIBILITY_VISIBLE) {
                                    isHold = true;
                                }
                            } else if (dragStartX >= layoutParams.minWidth || (Math.abs(dragStartY) > layoutParams.minWidth)) {
                                if (window.visibility == Window.VISIBILITY_VISIBLE) {
                                    isTap = true;
                                }
                            }
                        } else if (WheelData.getInstance(service).stickSide == WheelData.getInstance(service).STICK_RIGHT) {
                            if (Math.abs(dragStartX) > Math.abs(dragStartY) && dragStartX >= layoutParams.minHeight) {
                                if (window.visibility == Window.VISIBILITY_VISIBLE) {
                                    isHold = true;
                                }
                            } else if (dragStartX <= -layoutParams.minWidth || (Math.abs(dragStartY) > layoutParams.minWidth)) {
                                if (window.visibility == Window.VISIBILITY_VISIBLE) {
                                    isTap = true;
                                }
                            }
                        }

                        // With tap enabled and triggerHide off, any mostly horizontal drag counts
                        // as a tap, and since isTap is tested first below it wins over a hold.
                        if (WheelData.getInstance(service).tapEnabled && !WheelData.getInstance(service).triggerHide) {
                            isTap = true;
                        }
                    } else {
                        // A vertical drag on a movable reminder only moves it; otherwise it taps
                        // when tap is enabled or either offset exceeds layoutParams.minWidth.
                        if (WheelData.getInstance(service).movable) {
                            isTap = false;
                        } else if (WheelData.getInstance(service).tapEnabled || Math.abs(dragStartX) > layoutParams.minWidth || Math.abs(dragStartY) > layoutParams.minWidth) {
                            isTap = true;
                        }
                    }

                    // performHaptic does nothing here if feedback already fired during this touch.
                    if (isTap) {
                        gestureState = 2;
                        performHaptic();
                    } else if (isHold) {
                        gestureState = 1;
                        performHaptic();
                    }
                }


                if (WheelData.getInstance(service).movable) {
                    // Velocity is tracked only once the window reports it is moving and a tracker
                    // exists.
                    if (window.touchInfo.moving && velocityTracker != null) {
                        updateVelocity(event);
                    }

                    // On the left x is 0; on the right it is the display width minus the window
                    // width, e.g. 1080 - 60 = 1020.
                    if (WheelData.getInstance(service).stickSide == WheelData.getInstance(service).STICK_LEFT) {
                        layoutParams.x = 0;
                    } else if (WheelData.getInstance(service).stickSide == WheelData.getInstance(service).STICK_RIGHT) {
                        layoutParams.x = service.getResources().getDisplayMetrics().widthPixels - layoutParams.width;
                    }

                    // Update the reminderPosition
                    window.edit().setPosition(layoutParams.x, layoutParams.y).commit();
                }
                // Setting tapState to 2 keeps ACTION_UP from treating this touch as a plain tap.
                if (window.touchInfo.moving && (WheelData.getInstance(service).movable || gestureState == 1)) {
                    tapState = 2;
                    performHaptic();
                }
                break;
            }

            case MotionEvent.ACTION_UP: {


                // detect gesture
                if (!WheelData.getInstance(service).movable) {
                    // minHeight is handed to the recognizer; performGesture may set tapState and
                    // gestureState before the branch below reads them.
                    int gestureCode = WheelGestures.getGestureCode(service, layoutParams.minHeight);
                    performGesture(gestureCode);
                }

                // A plain tap opens the wheel through openWheel and drops the tracker without
                // any fling.
                if (tapState == 1 && WheelData.getInstance(service).tapEnabled) {
                    openWheel(id);

                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                } else {
                    handleRelease(id, event, window);
                }

                // gestureState is left as is here; the next ACTION_MOVE or onHide clears it.
                tapState = 0;

                // Gesture points are cleared after use so the next touch starts empty.
                if (!WheelData.getInstance(service).movable) {
                    WheelGestures.reset();
                }
            }
        }
    }

    /**
     * Cancels a pending fling frame and always returns false; errors from removeCallbacks are
     * ignored.
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        try {
            handler.removeCallbacks(moveRunnable);
        } catch (Exception e) {
            // do nothing
        }

        return false;
    }

    /**
     * Maps a recognized gesture code to an action: 0 does nothing, 10 acts as a hold, the
     * configured launchGesture acts as a tap with resumeID -2, and any other code runs the gesture
     * items bound to it.
     */
    private void performGesture(int gestureCode) {
        if (gestureCode == 0) {
            return;
        } else if (gestureCode == 10) {
            gestureState = 1;
            tapState = 2;
            performHaptic();
        } else if (WheelData.getInstance(service).launchGesture == gestureCode) {
            WheelData.getInstance(service).resumeID = -2;
            gestureState = 2;
            tapState = 1;
            performHaptic();
        } else {
            // loadGestureItems only posts the load, so on this call the list can still be null and
            // no item is run.
            if (WheelData.getInstance(service).gestureItemList == null) {
                loadGestureItems();
            }
            if (WheelData.getInstance(service).gestureItemList != null) {
                // The loop does not stop at a match: every item with this gesture code is run, and
                // the last one decides the final states.
                for (WrapperInfo info : WheelData.getInstance(service).gestureItemList) {
                    if (info.getGesture() == gestureCode) {
                        // These item types only record their id in resumeID and set the states so
                        // the release shows the launcher.
                        if (info.getType() == 16 || info.getType() == 12 || info.getType() == 8 || info.getType() == 15 || info.getType() == 4 || info.getType() == 10 || info.getType() == 7 || info.getType() == 9) {
                            WheelData.getInstance(service).resumeID = info.getId();
                            gestureState = 2;
                            tapState = 1;
                        } else if (info.getType() == 13) {
                            try {
                                gestureState = 0;
                                tapState = 0;
                                int action = info.getIntent().getExtras().getInt("accessibilityType", -1);
                                requestAccessibilityPermission(action);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Other types launch their own intent at once; an item without one is
                            // passed over but still triggers haptic feedback.
                            if (info.getIntent() != null) {
                                launchIntent(info.getIntent());
                                gestureState = 0;
                                tapState = 0;
                            }

                        }
                        performHaptic();
                    }
                }
            }
        }
    }

    /**
     * Gives at most one pulse per touch: haptic 0 is off, -1 uses the view's virtual-key haptic
     * while ignoring the global setting, and any other value is passed to Vibrator.vibrate as a
     * length in milliseconds.
     */
    private void performHaptic() {
        if (WheelData.getInstance(service).haptic != 0) {
            if (!hapticFired) {
                if (WheelData.getInstance(service).haptic == -1) {
                    // The icon view is used for non-Shape reminders when it exists, otherwise the
                    // shape view; with neither, nothing fires and hapticFired stays false.
                    if (!WheelData.getInstance(service).reminderType.equals("Shape") && reminderIcon != null) {
                        reminderIcon.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                        hapticFired = true;
                    } else if (reminderShape != null) {
                        reminderShape.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                        hapticFired = true;
                    }
                } else {
                    try {
                        if (vibrator != null) {
                            vibrator.vibrate(WheelData.getInstance(service).haptic);
                            hapticFired = true;
                        } else {
                            // The vibrator is looked up again if showLayout did not get one.
                            vibrator = (Vibrator) service.getSystemService(service.VIBRATOR_SERVICE);
                            if (vibrator != null) {
                                vibrator.vibrate(WheelData.getInstance(service).haptic);
                                hapticFired = true;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * Recomputes the reminder's place: cancels any fling, hides it in landscape when asked,
     * otherwise pins the window to its edge at the saved or centred Y, then lets positionWindow
     * place it again.
     */
    public void reposition() {
        handler.removeCallbacks(moveRunnable);

        // id of the reminder window
        final Window window = service.getWindow(9998);
        // With no reminder window only the landscape hide runs.
        if (window == null) {
            hideIfLandscape();
            return;
        }

        if (WheelData.getInstance(service).hideInLandscape && isLandscape()) {
            hideIfLandscape();
            return;
        }

        Point size = getScreenSize();
        window.fitOnScreen();

        final StandOutWindow.StandOutLayoutParams params = window.getLayoutParams();

        if (WheelData.getInstance(service).movable) {
            params.y = savedWindowY;
        } else {
            if (WheelData.getInstance(service).reminderType.equals("Shape")) {
                int yOffset = WheelData.getInstance(service).reminderOffset;
                // Shape reminders center on reminderHeight and add reminderOffset, e.g. screen
                // 2000, height 200, offset 50 gives 1000 - 100 + 50 = 950; icons center on the
                // window height with no offset.
                params.y = size.y / 2 - WheelData.getInstance(service).reminderHeight / 2 + yOffset;
            } else {
                params.y = size.y / 2 - params.height / 2;
            }
        }

        if (WheelData.getInstance(service).stickSide == WheelData.getInstance(service).STICK_LEFT) {
            params.x = 0;
        } else if (WheelData.getInstance(service).stickSide == WheelData.getInstance(service).STICK_RIGHT) {
            params.x = size.x - params.width;
        }

        window.edit().setPosition(params.x, params.y).commit();

        // positionWindow recomputes x and y and commits again, so its result is the position that
        // stays.
        positionWindow(window, params);

        hideIfLandscape();
    }

    /**
     * Returns false only on Android 6.0 and later for a call or privileged-call intent while
     * CALL_PHONE is not granted; every other intent passes.
     */
    @SuppressLint("NewApi")
    public boolean hasCallPermission(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ("android.intent.action.CALL_PRIVILEGED".equals(intent.getAction()) || Intent.ACTION_CALL.equals(intent.getAction()))) {
            if (service.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the wheel unless the window is in a transition. A missing window throws.
     */
    protected void openWheel(int id) {
        Window win = service.getWindow(id);

        if (win.visibility == Window.VISIBILITY_TRANSITION) {
            // do nothing
        } else {
            AppService.showLauncher(service);
        }
    }

    /**
     * Places the window at the chosen edge, centred vertically on its own height, then shifts it
     * by reminderOffset, or for a movable reminder back to savedWindowY, and commits once.
     */
    @SuppressLint("NewApi")
    public void positionWindow(Window window, StandOutWindow.StandOutLayoutParams params) {
        Point size = getScreenSize();


        int windowWidth = size.x;
        int windowHeight = size.y;

        // Get the Y coordinate
        int y;
        int itemHeight = params.height;
        if (WheelData.getInstance(service).reminderType.equals("Shape")) {
            itemHeight = WheelData.getInstance(service).reminderHeight;
        }
        // Example: a 2000 pixel screen and a 300 pixel window give y = 850.
        y = (windowHeight - params.height) / 2;

        // Update the reminderPosition
        params.y = y;

        if (WheelData.getInstance(service).stickSide == WheelData.getInstance(service).STICK_LEFT) {
            params.x = 0;
        } else if (WheelData.getInstance(service).stickSide == WheelData.getInstance(service).STICK_RIGHT) {

            params.x = windowWidth - params.width;
        }

        int yOffset = WheelData.getInstance(service).reminderOffset;

        if (WheelData.getInstance(service).movable) {
            // The offset makes y plus offset equal savedWindowY, e.g. saved 400 and centred 850
            // give -450.
            yOffset = savedWindowY - params.y;
        }

        // When the screen is no taller than the scaled wheel height, the offset is dropped and the
        // window stays centred, for fixed and movable reminders alike.
        if (windowHeight <= service.getResources().getDimensionPixelSize(R.dimen.wheel_height) * WheelData.getInstance(service).wheelScale) {
            yOffset = 0;
        }

        window.edit().setPosition(params.x, params.y + yOffset).commit();
    }

    /**
     * Runs a global action through one of three services, picked by usesAccessibilityActions and
     * isFullVersion; if the call reports failure, PermissionActivity is opened with action
     * ACCESSIBILITY.
     */
    public void requestAccessibilityPermission(int action) {
        if (usesAccessibilityActions()) {
            if (!WheelAccessibilityService.runGlobalAction(action)) {
                Intent intent = new Intent(service, PermissionActivity.class);
                // NEW_TASK is needed because the activity is started from a service context, not
                // from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("action", "ACCESSIBILITY");
                service.startActivity(intent);
            }
        } else if (isFullVersion()) {
            if (!WheelAccessibilityServiceFull.performGlobal(action)) {
                Intent intent2 = new Intent(service, PermissionActivity.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent2.putExtra("action", "ACCESSIBILITY");
                service.startActivity(intent2);
            }
        } else {
            if (!WheelAccessibilityBackupService.runGlobalAction(action)) {
                Intent intent = new Intent(service, PermissionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("action", "ACCESSIBILITY");
                service.startActivity(intent);
            }
        }
    }

    /**
     * The free build's package uses WheelAccessibilityService (see AppUtils.isWheelServiceRunning).
     */
    private boolean usesAccessibilityActions() {
        return service.getPackageName().equals("com.veltazo.wheellauncher");
    }

    /**
     * Checks call permission first, then sends the intent wrapped in an immutable PendingIntent
     * with request code 0; a failure shows the exception message in a long toast.
     */
    public void launchIntent(Intent intent){
        if (!hasCallPermission(intent)) {
            return;
        }
        if (intent != null) {
            try {
                // With FLAG_UPDATE_CURRENT a PendingIntent matching an earlier one is reused and
                // takes this intent's extras.
                PendingIntent launchIntent = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                launchIntent.send();
            } catch (Exception e) {
                Toast.makeText(service, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * reminderType Shape builds the tinted shape and any other value the icon; the vibrator is
     * fetched here for performHaptic.
     */
    @Override
    public void showLayout(final int id, FrameLayout frame) {

        vibrator = (Vibrator) service.getSystemService(service.VIBRATOR_SERVICE);

        if (WheelData.getInstance(service).reminderType.equals("Shape")) {
            showShapeReminder(id, frame);
        } else {
            showIconReminder(id, frame);
        }

    }

    /**
     * Loads the slide-out animation for the current side only when none is cached, so a side
     * change shows up after applyReminderTheme reloads it.
     */
    @Override
    public Animation createHideAnimation(int id) {
        if (slideOutAnimation == null) {
            if (WheelData.getInstance(service).stickSide == WheelData.getInstance(service).STICK_LEFT) {
                slideOutAnimation = AnimationUtils.loadAnimation(service, R.anim.short_slide_out_left);
            } else {
                slideOutAnimation = AnimationUtils.loadAnimation(service, R.anim.short_slide_out_right);
            }
        }
        return slideOutAnimation;
    }


    /**
     * Same lazy caching as createHideAnimation, for the slide-in animation.
     */
    @Override
    public Animation createShowAnimation(int id) {
        if (slideInAnimation == null) {
            if (WheelData.getInstance(service).stickSide == WheelData.getInstance(service).STICK_LEFT) {
                slideInAnimation = AnimationUtils.loadAnimation(service, R.anim.short_slide_in_left);
            } else {
                slideInAnimation = AnimationUtils.loadAnimation(service, R.anim.short_slide_in_right);
            }
        }
        return slideInAnimation;
    }

    @Override
    public boolean onViewTouchEvent(int id, Window window, View view, MotionEvent event) {
        return false;
    }


    /**
     * Cancels and drops any fling runnable, sets the gesture threshold, applies a pending theme
     * change once, repositions once if enabled is set, and then either hides in landscape or
     * places the window with positionWindow.
     */
    @Override
    public boolean onWindowOpen(int id, Window window) {
        handler.removeCallbacks(moveRunnable);
        moveRunnable = null;
        service.getWindow(id);

        // getDimensionPixelSize gives the threshold in pixels for this screen's density.
        WheelGestures.sensitivity = service.getResources().getDimensionPixelSize(R.dimen.gesture_threshold);

        if (WheelData.getInstance(service).changeReminderTheme) {
            // The flag is cleared before applying so each theme change is applied only once.
            WheelData.getInstance(service).changeReminderTheme = false;
            applyReminderTheme();
        }

        try {
            final StandOutWindow.StandOutLayoutParams params = window.getLayoutParams();
            // enabled is consumed here so reposition runs only on the first open after it was set.
            if (enabled) {
                enabled = false;
                reposition();
            }
            if (WheelData.getInstance(service).hideInLandscape && isLandscape()) {
                hideIfLandscape();
                return false;
            }

            positionWindow(window, params);
            hideIfLandscape();
        } catch (Exception E) {
            // do nothing
        }

        return false;
    }

    @Override
    public void onShow() {
        // Blinks only for Shape reminders, since startBlink changes reminderShape, and only while
        // shouldBlink is set; the blink clears it when done.
        if (WheelData.getInstance(service).shouldBlink && WheelData.getInstance(service).reminderType.equals("Shape")) {
            startBlink();
        }

        if (WheelHelper.wheelLoaded) {
            // wheelLoaded is a one-shot flag, cleared before SettingsActivity opens so it opens
            // only once per set.
            WheelHelper.wheelLoaded = false;
            Intent intent = new Intent(service, SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);
        }
    }

    @Override
    public void onHide() {
        // Clears per-touch state so the next show starts with no pending tap, gesture or spent
        // haptic.
        tapState = 0;
        gestureState = 0;
        hapticFired = false;
    }

}
