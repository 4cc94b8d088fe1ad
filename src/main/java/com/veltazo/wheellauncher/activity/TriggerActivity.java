/*
 * Shows a settings screen for the reminder preview, which is either a coloured shape or a static
 * icon, drawn over a gradient or the wallpaper. The screen also has a hue bar, a
 * saturation/brightness square, a transparency bar and a collapsible list of switch and dialog
 * rows. onCreate wires the views, then setupControls reads the stored switches, and layoutShape
 * and layoutReminder place the preview from WheelData's offsets. Dragging the preview, its move
 * handle or its resize handle changes the sizes and the shared reminderOffset, which moveReminder
 * clamps to the screen and copies into WheelData. Settings go to AppPreferences as they change,
 * once after the first layout, and again in finish.
 */
package com.veltazo.wheellauncher.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncher.AppPreferences;
import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncherfull.R;

import display.util.units.DisplayUnits;

import com.veltazo.wheellauncher.theme.ColorSquare;

import java.util.Arrays;

public class TriggerActivity extends BaseFullscreenActivity {

    /**
     * Holds the picked colour in Android's HSV form: hue in degrees 0 to 360, then saturation and
     * brightness 0 to 1. The getters and setters below use these slots, and currentColor converts
     * the whole array, so the order must stay as it is.
     */
    float[] hsv = new float[3];
    /**
     * Set from the transparency bar and stored under "alpha". It is applied both as the colour
     * filter's alpha and, divided by 255, as the view alpha; 200 gives about 0.78.
     */
    protected int alpha;
    ColorSquare satBriView;
    View hueView;
    ViewGroup containerView;
    private CoordinatorLayout dialogView;

    ImageView cursorView, targetView;
    /**
     * Whether the toggle has slid the settings list open; it picks the direction of the next slide
     * and the arrow icon.
     */
    private boolean expanded = false;

    private float getHue() {
        return hsv[0];
    }

    private void setHue(float hue) {
        hsv[0] = hue;
    }

    private float getSaturation() {
        return hsv[1];
    }

    private void setSaturation(float saturation) {
        hsv[1] = saturation;
    }

    private float getBrightness() {
        return hsv[2];
    }

    private void setBrightness(float brightness) {
        hsv[2] = brightness;
    }

    /**
     * Converts hsv to an opaque colour; callers take only its red, green and blue parts and add
     * their own alpha.
     */
    private int currentColor() {
        return Color.HSVToColor(hsv);
    }

    private ImageView backgroundView;

    /**
     * Replaces the gradient background with the system wallpaper and, on success, hides the
     * wallpaper row and its divider. If getDrawable throws, the exception is printed and both the
     * gradient and the row stay. backgroundView, wallpaperRow and wallpaperDivider must be
     * assigned before this runs.
     */
    private void loadWallpaper() {
        try {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
            backgroundView.setImageDrawable(wallpaperManager.getDrawable());
            wallpaperRow.setVisibility(View.GONE);
            wallpaperDivider.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setupControls() {
        // Looked up first because loadWallpaper, called further down, hides these two views.
        wallpaperRow = findViewById(R.id.wallpaper);
        wallpaperDivider = findViewById(R.id.wallpaperDivider);

        // Below Android M the row is hidden, since checkSelfPermission and requestPermissions used
        // in the click handler exist only from M on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            wallpaperRow.setVisibility(View.GONE);
            wallpaperDivider.setVisibility(View.GONE);
        } else {

            ((TextView) wallpaperRow.findViewById(R.id.title)).setText(R.string.show_wallpaper);

            wallpaperRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Asks for storage read permission only when it is missing. The request
                        // code 99 is what onRequestPermissionsResult matches before it retries
                        // loadWallpaper.
                        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 99);
                        }
                    }
                }
            });
        }

        ViewGroup reminderTypeRow = findViewById(R.id.type);
        ((TextView) reminderTypeRow.findViewById(R.id.title)).setText(R.string.reminder_type_title);
        reminderTypeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReminderTypeDialog();
            }
        });
        reminderTypeItem = reminderTypeRow.findViewById(R.id.item);

        ViewGroup gesture = findViewById(R.id.gesture);
        gestureIcon = gesture.findViewById(R.id.icon);
        // The gesture icon is flipped horizontally when stickSide is STICK_LEFT.
        if (WheelData.getInstance(this).stickSide == WheelData.getInstance(this).STICK_LEFT) {
            gestureIcon.setScaleX(-1);
        }
        updateGestureIcon();
        ((TextView) gesture.findViewById(R.id.title)).setText(R.string.launch_gesture);
        gesture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens GestureActivity with id -2 and sets gestureLaunched, so onPause skips its
                // PAUSED broadcast while that screen takes over; onResume clears the flag again.
                Intent intent = new Intent(TriggerActivity.this, GestureActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("id", -2L);

                startActivity(intent);
                gestureLaunched = true;
            }
        });

        ViewGroup tap = findViewById(R.id.tap);
        ((TextView) tap.findViewById(R.id.title)).setText(R.string.tap_to_open);
        tapSwitch = tap.findViewById(R.id.switchWidget);
        // The stored value is copied into tapEnabled in the same statement. The switch cannot be
        // changed while a non-zero "launchGesture" is stored; onResume checks this again after the
        // gesture screen returns.
        tapSwitch.setChecked(tapEnabled = AppPreferences.getInstance(this).getBoolean("tapEnabled", false));

        if (AppPreferences.getInstance(this).getInt("launchGesture", 0) != 0)
            tapSwitch.setEnabled(false);

        tapSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                tapEnabled = b;
                AppPreferences.getInstance(TriggerActivity.this).putBoolean("tapEnabled", tapEnabled, true);
            }
        });


        ViewGroup lock = findViewById(R.id.lock);
        ((TextView) lock.findViewById(R.id.title)).setText(R.string.lock_position);
        lockSwitch = lock.findViewById(R.id.switchWidget);
        // locked defaults to true. It must be set before layoutShape and layoutReminder run from
        // onCreate, because both choose the offset and the drawables by it.
        lockSwitch.setChecked(locked = AppPreferences.getInstance(this).getBoolean("locked", true));

        lockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                locked = b;
                AppPreferences.getInstance(TriggerActivity.this).putBoolean("locked", locked, true);
                // Locking stores WheelData's wheelOffset as "reminderOffset", turns movable off
                // and hides the drag arrows. refreshLayout then moves the preview to wheelOffset,
                // since both layout methods use wheelOffset while locked.
                if (locked) {
                    AppPreferences.getInstance(TriggerActivity.this).putInt("reminderOffset", WheelData.getInstance(TriggerActivity.this).wheelOffset, true);
                    movableSwitch.setChecked(false);
                    arrowsView.setVisibility(View.INVISIBLE);
                } else {
                    arrowsView.setVisibility(View.VISIBLE);
                }
                refreshLayout();
            }
        });

        ViewGroup movableRow = findViewById(R.id.movable);
        ((TextView) movableRow.findViewById(R.id.title)).setText(R.string.mobile);
        movableSwitch = movableRow.findViewById(R.id.switchWidget);
        movableSwitch.setChecked(movable = AppPreferences.getInstance(this).getBoolean("movable", false));
        movableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Lock and movable exclude each other. Checking movable unchecks lock, and
                // checking lock unchecks movable, each through setChecked, which runs the other
                // switch's listener when its state changes.
                movable = b;
                if (movable)
                    lockSwitch.setChecked(false);
            }
        });

        reminderType = AppPreferences.getInstance(this).getString("reminderType", "Shape");
        String[] reminderTypeLabels = getResources().getStringArray(R.array.reminderTypeLabels);
        // Any stored type other than "Shape" shows the second label, so the labels array needs at
        // least two entries.
        int reminderInt = "Shape".equals(reminderType) ? 0 : 1;
        reminderTypeItem.setText(reminderTypeLabels[reminderInt]);

        loadWallpaper();


        ViewGroup haptic = findViewById(R.id.haptic);
        ((TextView) haptic.findViewById(R.id.title)).setText(R.string.haptic_title);
        haptic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHapticDialog();
            }
        });
        hapticItem = haptic.findViewById(R.id.item);

        String[] hapticLabels = getResources().getStringArray(R.array.hapticLabels);
        // The haptic value is stored as a string and shown by the label of its entry in
        // hapticValues. A value not in the list is shown as it is.
        String haptic_val = AppPreferences.getInstance(this).getString("haptic", "-1");
        int hapticIndex = Arrays.asList(getResources().getStringArray(R.array.hapticValues)).indexOf(haptic_val);
        if (hapticIndex >= 0)
            haptic_val = hapticLabels[hapticIndex];

        hapticItem.setText(haptic_val);


        ViewGroup triggerHide = findViewById(R.id.triggerHide);
        ((TextView) triggerHide.findViewById(R.id.title)).setText(R.string.triggerhide_title);
        TextView thSummary = triggerHide.findViewById(R.id.summary);
        thSummary.setText(R.string.triggerhide_summary);
        thSummary.setVisibility(View.VISIBLE);
        SwitchCompat thSwitch = triggerHide.findViewById(R.id.switchWidget);
        // Defaults to true; this screen only stores the value and does not react to it.
        thSwitch.setChecked(AppPreferences.getInstance(this).getBoolean("triggerHide", true));

        thSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AppPreferences.getInstance(TriggerActivity.this).putBoolean("triggerHide", b, true);
            }
        });

        settingsList = findViewById(R.id.settings_list);
        toggleContainer = findViewById(R.id.toggle_container);
        toggleArrow = findViewById(R.id.bt_toggle);
        toggleContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float newY;
                if (!expanded) {
                    // Opening moves the list down by its height minus the toggle's height, and
                    // closing subtracts the same amount, so the two cancel. With y 1000, height
                    // 600 and toggle 80, the list goes to 1520 and back to 1000.
                    newY = settingsList.getHeight() + settingsList.getY() - toggleContainer.getHeight();
                    toggleArrow.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_up, null));
                    expanded = true;
                } else {
                    newY = settingsList.getY() - settingsList.getHeight() + toggleContainer.getHeight();
                    toggleArrow.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_down, null));
                    expanded = false;
                }
                ObjectAnimator yAnimator = ObjectAnimator.ofFloat(settingsList, "y", newY);
                yAnimator.setDuration(300);
                yAnimator.setInterpolator(new DecelerateInterpolator());
                yAnimator.addListener(toggleAnimatorListener);
                yAnimator.start();

                // The toggle stops taking clicks until toggleAnimatorListener's onAnimationEnd.
                // Otherwise a second tap could start from a half-moved y, and the open and close
                // amounts would no longer cancel.
                toggleContainer.setClickable(false);
            }
        });

    }

    /**
     * Re-enables the toggle after each slide; the other callbacks are left empty.
     */
    Animator.AnimatorListener toggleAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            toggleContainer.setClickable(true);
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    /**
     * Maps a stored launchGesture code from 1 to 9 to its icon. The default 0, or any other value,
     * leaves the drawable null and hides the icon with GONE. It runs during setup and on every
     * resume, since the gesture screen can change the code.
     */
    private void updateGestureIcon() {
        try {
            Drawable iconDrawable = null;
            switch (AppPreferences.getInstance(this).getInt("launchGesture", 0)) {
                case 1:
                    iconDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_gesture_up, null);
                    break;
                case 2:
                    iconDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_gesture_up_down, null);
                    break;
                case 3:
                    iconDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_gesture_up_out, null);
                    break;
                case 4:
                    iconDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_gesture_down, null);
                    break;
                case 5:
                    iconDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_gesture_down_up, null);
                    break;
                case 6:
                    iconDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_gesture_down_out, null);
                    break;
                case 7:
                    iconDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_gesture_out, null);
                    break;
                case 8:
                    iconDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_gesture_out_up, null);
                    break;
                case 9:
                    iconDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_gesture_out_down, null);
                    break;
            }

            if (iconDrawable == null)
                gestureIcon.setVisibility(View.GONE);
            else {
                gestureIcon.setVisibility(View.VISIBLE);
                gestureIcon.setImageDrawable(iconDrawable);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Places the static icon variant at the screen's vertical centre, minus half the
     * reminderStaticHeight resource, plus WheelData's reminderOffset. The result is clamped so
     * that the icon's current height fits on screen. It also reloads the reminderOffset field,
     * from wheelOffset when locked, and picks the left or right arrows background, using the
     * disabled one when locked.
     */
    private void layoutReminder() {
        int height = DisplayUnits.dpToPx(displayMetrics, getResources().getInteger(R.integer.reminderStaticHeight));
        Point screenSize = WheelHelper.getScreenSize(this);
        // For example, a 2000 px screen, 120 px height and offset -300 give 1000 - 60 - 300 = 640.
        int newY = screenSize.y / 2 - height / 2 + WheelData.getInstance(this).reminderOffset;
        if (newY < 0) newY = 0;
        if (newY + reminderIcon.getHeight() > screenSize.y)
            newY = screenSize.y - reminderIcon.getHeight();
        reminderIcon.setY(newY);
        reminderIcon.setOnTouchListener(reminderTouchListener);

        reminderOffset = WheelData.getInstance(this).reminderOffset;
        if (locked) {
            reminderOffset = WheelData.getInstance(this).wheelOffset;
        }
        if (WheelData.getInstance(this).stickSide == WheelData.getInstance(this).STICK_LEFT) {
            if (locked)
                reminderIcon.setBackground(WheelHelper.getDefaultDrawable(this, "reminder_arrows_left_disabled"));
            else
                reminderIcon.setBackground(WheelHelper.getDefaultDrawable(this, "reminder_arrows_left"));
        } else {
            if (locked)
                reminderIcon.setBackground(WheelHelper.getDefaultDrawable(this, "reminder_arrows_right_disabled"));
            else
                reminderIcon.setBackground(WheelHelper.getDefaultDrawable(this, "reminder_arrows_right"));
        }

    }

    /**
     * Rebuilds the shape from the stored dp sizes. "shapeWidth" is the total width,
     * "shapeHitWidth" the striped part, and the rectangle gets the difference. At density 2 the
     * defaults give 44 px in total, 40 px of stripes, a 4 px rectangle and 200 px of height.
     */
    private void layoutShape() {
        int width = DisplayUnits.dpToPx(displayMetrics, Integer.parseInt(AppPreferences.getInstance(this).getString("shapeWidth", "22")));
        int hitWidth = DisplayUnits.dpToPx(displayMetrics, Integer.parseInt(AppPreferences.getInstance(this).getString("shapeHitWidth", "20")));

        width = width - hitWidth;
        int height = DisplayUnits.dpToPx(displayMetrics, Integer.parseInt(AppPreferences.getInstance(this).getString("shapeHeight", "100")));


        rectangleView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        stripesView.setLayoutParams(new LinearLayout.LayoutParams(hitWidth, height));


        // The move handle's right margin follows the rectangle width, as in the drag handlers
        // below.
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) moveHandler.getLayoutParams();
        lp.setMargins(lp.leftMargin, lp.topMargin, width, lp.bottomMargin);
        moveHandler.setLayoutParams(lp);

        Point screenSize = WheelHelper.getScreenSize(this);
        // With offset 0, a 2000 px screen and a 200 px height, y = 1000 - 100 = 900. The clamp
        // uses mainLayout's height as currently laid out.
        int newY = WheelData.getInstance(this).reminderOffset - height / 2 + screenSize.y / 2;

        if (newY < 0) newY = 0;
        if (newY + mainLayout.getHeight() > screenSize.y)
            newY = screenSize.y - mainLayout.getHeight();
        mainLayout.setOnTouchListener(reminderTouchListener);
        mainLayout.setY(newY);

        // The reminderOffset field is reloaded here, from wheelOffset when locked; the arrows show
        // only while the preview can be dragged.
        reminderOffset = WheelData.getInstance(this).reminderOffset;

        if (locked) {
            reminderOffset = WheelData.getInstance(this).wheelOffset;
            arrowsView.setVisibility(View.INVISIBLE);
        } else arrowsView.setVisibility(View.VISIBLE);
    }

    /**
     * Maps the hue to a distance from the bar's top, with 360 at the top and 0 at the bottom; a
     * 360 px bar and hue 90 give 270. Hue 0 would land on the bottom edge, so it is moved to the
     * top, matching the touch handler, which turns the top edge into hue 0.
     */
    protected void positionHueCursor() {
        float pos = hueView.getMeasuredHeight() - getHue()
                * hueView.getMeasuredHeight() / 360.f;
        if (pos == hueView.getMeasuredHeight()) pos = 0;
        final RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) cursorView.getLayoutParams();
        // Subtracting half the cursor's size centres it on the point, and the container padding is
        // taken out of the margins.
        parms.leftMargin = (int) (hueView.getLeft() - Math.floor(cursorView
                .getMeasuredWidth() / 2) - containerView.getPaddingLeft());
        parms.topMargin = (int) (hueView.getTop() + pos
                - Math.floor(cursorView.getMeasuredHeight() / 2) - containerView
                .getPaddingTop());
        cursorView.setLayoutParams(parms);

    }

    /**
     * Saturation runs from left to right, and brightness runs from top to bottom reversed. On a
     * 200 px square, saturation 0.5 and brightness 0.25 put the target at x 100, y 150, which is
     * then centred like the hue cursor. It relies on measured sizes, so it is only called after
     * layout or from touches.
     */
    protected void positionSatBriCursor() {
        float x = getSaturation() * (satBriView.getMeasuredWidth());
        float y = (1.f - getBrightness()) * (satBriView.getMeasuredHeight());
        final RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) targetView.getLayoutParams();
        parms.leftMargin = (int) (satBriView.getLeft() + x - Math.floor(targetView
                .getMeasuredWidth() / 2) - containerView.getPaddingLeft());
        parms.topMargin = (int) (satBriView.getTop() + y
                - Math.floor(targetView.getMeasuredHeight() / 2) - containerView
                .getPaddingTop());
        targetView.setLayoutParams(parms);

    }


    /**
     * The order matters. Visibility comes first, since moveReminder and repositionReminder pick
     * the icon or the shape by reminderIcon's visibility. Both layouts then reload the
     * reminderOffset field, and moveReminder(0) clamps it without moving it and copies it into
     * WheelData. Finally, repositionReminder sets y from the clamped value.
     */
    private void refreshLayout() {
        updateTypeVisibility();
        layoutShape();
        layoutReminder();
        moveReminder(0);
        repositionReminder();
    }

    /**
     * Dragging the move handle shifts the split between the solid rectangle and the stripes and
     * keeps their sum. For example, a 4 px rectangle and 40 px of stripes dragged 10 px become 14
     * and 30. If the new width goes past that sum, the stripes fall to 0 and the total grows.
     */
    public boolean onMoveTouch(MotionEvent event) {
        Point screenSize = WheelHelper.getScreenSize(this);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = (int) event.getRawX();
                startWidth = rectangleView.getWidth();
                break;

            case MotionEvent.ACTION_MOVE:

                // The sign is flipped for STICK_RIGHT, so there a drag toward the screen's left
                // widens the rectangle. The result is clamped between reminderVisibleMinWidth and
                // reminderMaxWidth.
                int newWidth = (int) event.getRawX() - touchStartX;
                if (WheelData.getInstance(this).stickSide == WheelData.getInstance(this).STICK_RIGHT)
                    newWidth *= -1;
                newWidth += startWidth;
                if (newWidth > WheelData.getInstance(this).reminderMaxWidth)
                    newWidth = WheelData.getInstance(this).reminderMaxWidth;
                if (newWidth < WheelData.getInstance(this).reminderVisibleMinWidth)
                    newWidth = WheelData.getInstance(this).reminderVisibleMinWidth;

                // setLayoutParams takes effect at the next layout, so these widths are the ones
                // from the last pass, not from earlier in this event.
                int combinedWidth = rectangleView.getWidth() + stripesView.getWidth();
                rectangleView.setLayoutParams(new LinearLayout.LayoutParams(newWidth, rectangleView.getHeight()));
                stripesView.setLayoutParams(new LinearLayout.LayoutParams(Math.max(combinedWidth - newWidth, 0), stripesView.getHeight()));

                CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) moveHandler.getLayoutParams();
                lp.setMargins(lp.leftMargin, lp.topMargin, newWidth, lp.bottomMargin);
                moveHandler.setLayoutParams(lp);

                break;

            // Sizes are stored in dp, with the total width as stripes plus rectangle, which is the
            // form layoutShape reads back.
            case MotionEvent.ACTION_UP:

                AppPreferences.getInstance(this).putString("shapeHitWidth", String.valueOf(pxToDp(displayMetrics, stripesView.getWidth())), true);

                AppPreferences.getInstance(this).putString("shapeWidth", String.valueOf(pxToDp(displayMetrics, stripesView.getWidth() + rectangleView.getWidth())), true);

                AppPreferences.getInstance(this).putString("shapeHeight", String.valueOf(pxToDp(displayMetrics, rectangleView.getHeight())), true);
                break;
        }
        return true;
    }

    /**
     * The resize handle changes the total width and the height while the shape stays centred on
     * the offset. For example, a total of 44 px and a height of 200 px, dragged 20 px outward and
     * 30 px down, become 64 and 260. Both are then clamped to WheelData's minimum and maximum.
     */
    public boolean onResizeTouch(MotionEvent event) {
        Point screenSize = WheelHelper.getScreenSize(this);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = (int) event.getRawX();
                touchStartY = (int) event.getRawY();
                startWidth = rectangleView.getWidth() + stripesView.getWidth();
                startHeight = rectangleView.getHeight();
                break;

            case MotionEvent.ACTION_MOVE:

                int newWidth = (int) event.getRawX() - touchStartX;
                int newHeight = (int) event.getRawY() - touchStartY;
                if (WheelData.getInstance(this).stickSide == WheelData.getInstance(this).STICK_RIGHT)
                    newWidth *= -1;
                // the shape stays centred vertically, so it grows on both ends
                newHeight = newHeight * 2 + startHeight;
                newWidth += startWidth;
                if (newWidth > WheelData.getInstance(this).reminderMaxWidth)
                    newWidth = WheelData.getInstance(this).reminderMaxWidth;
                if (newHeight > WheelData.getInstance(this).reminderMaxHeight)
                    newHeight = WheelData.getInstance(this).reminderMaxHeight;
                if (newWidth < WheelData.getInstance(this).reminderMinWidth)
                    newWidth = WheelData.getInstance(this).reminderMinWidth;
                if (newHeight < WheelData.getInstance(this).reminderMinHeight)
                    newHeight = WheelData.getInstance(this).reminderMinHeight;


                // Recentres the taller or shorter layout on the stored offset, clamped like in
                // layoutShape.
                int newY = WheelData.getInstance(this).reminderOffset - newHeight / 2 + screenSize.y / 2;

                if (newY < 0) newY = 0;
                if (newY + mainLayout.getHeight() > screenSize.y)
                    newY = screenSize.y - mainLayout.getHeight();

                mainLayout.setY(newY);

                // The rectangle keeps its width unless the new total drops below it. The stripes
                // get the total minus the rectangle's last laid-out width, e.g. 64 - 4 = 60.
                int rectangleWidth = Math.min(newWidth, rectangleView.getWidth());
                rectangleView.setLayoutParams(new LinearLayout.LayoutParams(rectangleWidth, newHeight));
                stripesView.setLayoutParams(new LinearLayout.LayoutParams(Math.max(newWidth - rectangleView.getWidth(), 0), newHeight));

                CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) moveHandler.getLayoutParams();
                lp.setMargins(lp.leftMargin, lp.topMargin, rectangleWidth, lp.bottomMargin);
                moveHandler.setLayoutParams(lp);


                break;

            case MotionEvent.ACTION_UP:
                AppPreferences.getInstance(this).putString("shapeHitWidth", String.valueOf(pxToDp(displayMetrics, stripesView.getWidth())), true);

                AppPreferences.getInstance(this).putString("shapeWidth", String.valueOf(pxToDp(displayMetrics, stripesView.getWidth() + rectangleView.getWidth())), true);

                AppPreferences.getInstance(this).putString("shapeHeight", String.valueOf(pxToDp(displayMetrics, rectangleView.getHeight())), true);
                break;
        }
        return true;
    }

    private ImageView rectangleView, stripesView, moveHandler, resizeHandler, reminderIcon, arrowsView, gestureIcon;
    private ImageView toggleArrow;
    private CoordinatorLayout mainLayout;

    private DisplayMetrics displayMetrics;
    /**
     * Drag state, written on ACTION_DOWN and read on ACTION_MOVE; the move, resize and reminder
     * drags all use these fields.
     */
    private int touchStartX, touchStartY, startWidth, startHeight;
    private boolean locked, movable, tapEnabled;

    private SeekBar transparencyBar;
    private SwitchCompat lockSwitch, movableSwitch, tapSwitch;
    /**
     * Pixel offset of the preview's centre from the screen's vertical centre, positive downward; 0
     * centres it. moveReminder copies this working value into WheelData.reminderOffset.
     */
    private int reminderOffset;
    private LinearLayout settingsList;
    private FrameLayout toggleContainer;

    private String reminderType;
    private View wallpaperRow, wallpaperDivider;
    private TextView reminderTypeItem, hapticItem;


    /**
     * While locked, the listener returns false, so the event is not consumed and the preview stays
     * put. Each MOVE applies the change since the previous event: a last y of 500 and a new y of
     * 512 add 12 before moveReminder clamps. On release, the clamped WheelData value is stored
     * under "reminderOffset".
     */
    View.OnTouchListener reminderTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (locked)
                return false;
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // the last raw Y shares its field with the resize gesture's start height
                    startHeight = (int) event.getRawY();

                    break;
                case MotionEvent.ACTION_MOVE:
                    int diffY = (int) event.getRawY() - startHeight;
                    startHeight = (int) event.getRawY();
                    moveReminder(diffY);
                    repositionReminder();
                    break;
                case MotionEvent.ACTION_UP:

                    if (!locked)
                        AppPreferences.getInstance(TriggerActivity.this).putInt("reminderOffset",
                            WheelData.getInstance(TriggerActivity.this).reminderOffset, true);

                    break;
            }
            return true;
        }
    };


    /**
     * A choice updates reminderType, the row label and the preview at once and closes the dialog.
     * It reaches preferences only in finish, which writes "reminderType".
     */
    private void showReminderTypeDialog() {
        final String[] reminderTypeLabels =
                getResources().getStringArray(R.array.reminderTypeLabels);
        final String[] reminderTypeValues =
                getResources().getStringArray(R.array.reminderTypeValues);
        int checkedItem = "Shape".equals(reminderType) ? 0 : 1;

        new AlertDialog.Builder(this)
                .setTitle(R.string.reminder_type_title)
                .setSingleChoiceItems(reminderTypeLabels, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        reminderTypeLabel = reminderTypeLabels[which];
                        reminderType = reminderTypeValues[which];
                        reminderTypeItem.setText(reminderTypeLabels[which]);
                        refreshLayout();
                        dialogInterface.dismiss();
                    }
                })
                .create()
                .show();
    }

    private String reminderTypeLabel;

    /**
     * Marks the entry for the stored value, or the first entry if the value is not in
     * hapticValues. Each choice is stored at once and played as a vibration of that many
     * milliseconds, parsed with Long.valueOf. Any exception from parsing or vibrating is printed,
     * and the dialog stays open after a choice.
     */
    private void showHapticDialog() {
        final String[] hapticLabels =
                getResources().getStringArray(R.array.hapticLabels);
        final String[] hapticValues =
                getResources().getStringArray(R.array.hapticValues);
        String hapticValue = AppPreferences.getInstance(this).getString("haptic", "-1");
        int checkedItem = 0;
        for (int i = 0; i < hapticValues.length; i++) {
            if (hapticValue.equals(hapticValues[i])) {
                checkedItem = i;
                break;
            }
        }

        final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        new AlertDialog.Builder(this)
                .setTitle(R.string.haptic_title)
                .setSingleChoiceItems(hapticLabels, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        hapticItem.setText(hapticLabels[which]);
                        AppPreferences.getInstance(TriggerActivity.this).putString("haptic", hapticValues[which], true);
                        try {
                            vibrator.vibrate(Long.valueOf(hapticValues[which]));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * Adds deltaY, then keeps the preview on screen. Its top, screen/2 - h/2 + offset, may not go
     * above 0, and its bottom may not enter the navigation bar. A 2000 px screen, 200 px height
     * and 96 px bar allow offsets from -900 to 804. h is the icon's height while the icon is
     * visible, otherwise mainLayout's height.
     */
    private void moveReminder(int deltaY) {
        Point screenSize = getScreenSize();
        reminderOffset += deltaY;
        int nbHeight = getNavigationBarHeight();
        int reminderHeight = 0;
        if (reminderIcon.getVisibility() == View.VISIBLE)
            reminderHeight = reminderIcon.getHeight();
        else
            reminderHeight = mainLayout.getHeight();
        if (screenSize.y / 2 - reminderHeight / 2 + reminderOffset < 0) {
            reminderOffset = -screenSize.y / 2 + reminderHeight / 2;
        } else if (reminderHeight / 2 + reminderOffset > screenSize.y / 2 - nbHeight) {
            reminderOffset = screenSize.y / 2 - reminderHeight / 2 - nbHeight;
        }
        WheelData.getInstance(this).reminderOffset = reminderOffset;
    }

    /**
     * From Jelly Bean MR1 on, getRealSize gives the full display including the system bars; before
     * that, the metrics give the usable area.
     */
    public Point getScreenSize() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);

        Point outSize = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            display.getRealSize(outSize);
        else {
            outSize.x = metrics.widthPixels;
            outSize.y = metrics.heightPixels;
        }
        return outSize;
    }

    /**
     * Inverse of DisplayUnits.dpToPx, for the sizes stored in dp.
     */
    private static int pxToDp(DisplayMetrics displayMetrics, int px) {
        // Rounds to the nearest dp: 105 px at density 2.625 gives 40.
        return Math.round(px / displayMetrics.density);
    }

    /**
     * Looks up the framework's navigation bar height by resource name. It returns 0 when that
     * resource is missing or hasNavigationBar reports no bar, and then moveReminder's lower bound
     * is the screen bottom.
     */
    private int getNavigationBarHeight() {
        Resources resources = getResources();
        int resourceId =
                resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0 && hasNavigationBar(resources)) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Reads the framework's config_showNavigationBar flag; a missing resource, for which
     * getIdentifier returns 0, counts as no bar.
     */
    public boolean hasNavigationBar(Resources resources) {
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return (id > 0) && resources.getBoolean(id);
    }


    /**
     * Runs once after the first layout, so the widths and heights read from the views are
     * measured. The colour is stored with full alpha, and the transparency separately under
     * "alpha". "reminderTop" records mainLayout's y in pixels, together with the orientation it
     * belongs to.
     */
    private void saveReminderState() {
        AppPreferences.getInstance(this).putInt("alpha", alpha, true);

        AppPreferences.getInstance(this).putBoolean("movable", movable, true);


        AppPreferences.getInstance(this).putBoolean("locked", locked, true);

        AppPreferences.getInstance(this).putString("shapeWidth", String.valueOf(pxToDp(displayMetrics, stripesView.getWidth() + rectangleView.getWidth())), true);

        AppPreferences.getInstance(this).putString("shapeHeight", String.valueOf(pxToDp(displayMetrics, rectangleView.getHeight())), true);

        AppPreferences.getInstance(this).putInt("reminderColor", Color.argb(255, Color.red(currentColor()), Color.green(currentColor()), Color.blue(currentColor())), true);

        AppPreferences.getInstance(this).putInt("reminderTop", (int) mainLayout.getY(), true);

        AppPreferences.getInstance(this).putInt("orientation", getResources().getConfiguration().orientation, true);
    }

    /**
     * "Shape" shows the picker container, the shape and both handles and hides the icon. Any other
     * type does the reverse and also hides the arrows. The icon visibility set here is what
     * moveReminder and repositionReminder test.
     */
    private void updateTypeVisibility() {
        if ("Shape".equals(reminderType)) {
            containerView.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.VISIBLE);
            reminderIcon.setVisibility(View.INVISIBLE);

            moveHandler.setVisibility(View.VISIBLE);
            moveHandler.setClickable(false);
            resizeHandler.setVisibility(View.VISIBLE);
            resizeHandler.setClickable(false);
        } else {
            containerView.setVisibility(View.INVISIBLE);
            mainLayout.setVisibility(View.INVISIBLE);
            reminderIcon.setVisibility(View.VISIBLE);

            moveHandler.setVisibility(View.INVISIBLE);
            moveHandler.setClickable(true);
            arrowsView.setVisibility(View.INVISIBLE);
            resizeHandler.setVisibility(View.INVISIBLE);
            resizeHandler.setClickable(true);
        }

    }

    /**
     * Sets the preview's y from reminderOffset without clamping, so callers run moveReminder
     * first. The shape height comes from the stored "shapeHeight" in dp, not from the view, so
     * during a resize drag it is the size saved at the last release.
     */
    public void repositionReminder() {
        Point screenSize = getScreenSize();
        if (reminderIcon.getVisibility() == View.VISIBLE) {
            int height = reminderIcon.getHeight();
            reminderIcon.setY(screenSize.y / 2 - height / 2 + reminderOffset);
        } else {
            // For example, "100" at density 2 is 200 px; with a 2000 px screen and offset 0, y =
            // 900.
            int height = DisplayUnits.dpToPx(displayMetrics, Integer.parseInt(AppPreferences.getInstance(this).getString("shapeHeight", "100")));
            mainLayout.setY(screenSize.y / 2 - height / 2 + reminderOffset);
        }
    }

    private boolean gestureLaunched = false;

    /**
     * Stores the remaining state as the screen closes. This includes reminderType, which the
     * dialog changes only in memory, but not "reminderTop".
     */
    @Override
    public void finish() {
        super.finish();

        AppPreferences.getInstance(this).putInt("alpha", alpha, true);

        AppPreferences.getInstance(this).putBoolean("movable", movable, true);


        AppPreferences.getInstance(this).putBoolean("locked", locked, true);


        AppPreferences.getInstance(this).putString("reminderType", reminderType, true);

        AppPreferences.getInstance(this).putString("shapeWidth", String.valueOf(pxToDp(displayMetrics, stripesView.getWidth() + rectangleView.getWidth())), true);

        AppPreferences.getInstance(this).putString("shapeHeight", String.valueOf(pxToDp(displayMetrics, rectangleView.getHeight())), true);

        AppPreferences.getInstance(this).putInt("reminderColor", Color.argb(255, Color.red(currentColor()), Color.green(currentColor()), Color.blue(currentColor())), true);

        AppPreferences.getInstance(this).putInt("orientation", getResources().getConfiguration().orientation, true);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WheelHelper.prepareActivity(this, true);
        // The layout file depends on stickSide; every id looked up below is read from whichever
        // one is loaded.
        if (WheelData.getInstance(this).stickSide == WheelData.getInstance(this).STICK_LEFT)
            setContentView(R.layout.activity_trigger_left);
        else
            setContentView(R.layout.activity_trigger_right);
        // The stored colour, or the default, is split into hsv before the pickers are wired, since
        // the square's hue and both cursors come from it.
        Color.colorToHSV(AppPreferences.getInstance(this).getInt("reminderColor", 0xff7eedfe), hsv);

        displayMetrics = getResources().getDisplayMetrics();

        hueView = findViewById(R.id.ambilwarna_viewHue);
        satBriView = findViewById(R.id.ambilwarna_viewSatBri);
        cursorView = findViewById(R.id.ambilwarna_cursor);
        targetView = findViewById(R.id.ambilwarna_target);
        containerView = findViewById(R.id.ambilwarna_viewContainer);
        dialogView = findViewById(R.id.ambilwarna_dialogView);
        satBriView.setHue(getHue());
        hueView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(final View v, final MotionEvent event) {
                // Only down, move and up are handled; other actions return false and are not
                // consumed.
                if ((event.getAction() == MotionEvent.ACTION_MOVE) || (event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_UP)) {
                    float y = event.getY();
                    if (y < 0.f) y = 0.f;
                    if (y > hueView.getMeasuredHeight())
                        y = (hueView.getMeasuredHeight() - 0.001f); // to avoid looping from end to start.
                    // The top of the bar is 360 and the bottom is near 0. On a 360 px bar, y 90
                    // gives hue 270; 360 itself becomes 0, so the hue stays below 360.
                    float hue = 360.f - 360.f / hueView.getMeasuredHeight()
                            * y;
                    if (hue == 360.f) hue = 0.f;
                    setHue(hue);

                    satBriView.setHue(getHue()); // refresh sat&bri view with new hue
                    positionHueCursor();

                    // Each colour change repaints the rectangle with the new red, green and blue
                    // and the current alpha.
                    rectangleView.setColorFilter(Color.argb(alpha, Color.red(currentColor()), Color.green(currentColor()), Color.blue(currentColor())));
                    rectangleView.setAlpha(alpha / 255f);
                    return true;
                }
                return false;
            }
        });

        satBriView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(final View v, final MotionEvent event) {
                if ((event.getAction() == MotionEvent.ACTION_MOVE) || (event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_UP)) {
                    float x = event.getX();
                    float y = event.getY();

                    if (x < 0.f) x = 0.f;
                    if (x > satBriView.getMeasuredWidth()) x = satBriView.getMeasuredWidth();
                    if (y < 0.f) y = 0.f;
                    if (y > satBriView.getMeasuredHeight()) y = satBriView.getMeasuredHeight();

                    // x and y are clamped to the square first, so both values stay between 0 and
                    // 1: x 50 on a 200 px square gives saturation 0.25.
                    setSaturation(1.f / satBriView.getMeasuredWidth() * x);
                    setBrightness(1.f - (1.f / satBriView.getMeasuredHeight() * y));

                    positionSatBriCursor();

                    rectangleView.setColorFilter(Color.argb(alpha, Color.red(currentColor()), Color.green(currentColor()), Color.blue(currentColor())));
                    rectangleView.setAlpha(alpha / 255f);
                    return true;
                }
                return false;
            }
        });

        // Read before the bar and the rectangle are initialised from it.
        alpha = AppPreferences.getInstance(this).getInt("alpha", 200);

        stripesView = findViewById(R.id.stripesView);
        rectangleView = findViewById(R.id.rectangleView);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below Lollipop, the rectangle uses a separate drawable.
            rectangleView.setImageResource(R.drawable.rectangle_kitkat);
        }

        mainLayout = findViewById(R.id.mainLayout);

        reminderIcon = findViewById(R.id.icon);
        if (WheelData.getInstance(this).stickSide == WheelData.getInstance(this).STICK_LEFT)
            reminderIcon.setImageDrawable(WheelHelper.getDefaultDrawable(this, "reminder_static_left"));
        else
            reminderIcon.setImageDrawable(WheelHelper.getDefaultDrawable(this, "reminder_static_right"));

        resizeHandler = findViewById(R.id.resizeHandler);
        moveHandler = findViewById(R.id.moveHandler);
        arrowsView = findViewById(R.id.arrowsView);
        transparencyBar = findViewById(R.id.transparencyBar);
        transparencyBar.setProgress(alpha);

        rectangleView.setColorFilter(Color.argb(alpha, Color.red(currentColor()), Color.green(currentColor()), Color.blue(currentColor())));
        rectangleView.setAlpha(alpha / 255f);

        backgroundView = findViewById(R.id.iv_background);
        // The gradient shows until loadWallpaper succeeds and replaces it.
        GradientDrawable mDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xffb2bca4, 0xff637971, 0xff3d5252, 0xff0d1e26});
        backgroundView.setImageDrawable(mDrawable);

        transparencyBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                alpha = i;
                rectangleView.setColorFilter(Color.argb(alpha, Color.red(currentColor()), Color.green(currentColor()), Color.blue(currentColor())));
                rectangleView.setAlpha(alpha / 255f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        resizeHandler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return onResizeTouch(motionEvent);
            }
        });

        moveHandler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return onMoveTouch(motionEvent);
            }
        });


        // setupControls must come after backgroundView is assigned, because it calls
        // loadWallpaper. It also sets locked, which layoutShape and layoutReminder read.
        setupControls();
        layoutShape();
        layoutReminder();

        // Cursor positions and saved sizes need measured views, so they wait for the first global
        // layout; the listener then removes itself and runs only once.
        dialogView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                positionHueCursor();
                positionSatBriCursor();

                saveReminderState();

                dialogView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        // Runs after setupControls has read reminderType, so the first visibility matches the
        // stored type.
        updateTypeVisibility();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The PAUSED broadcast names this package; it is skipped while the gesture screen opened
        // from here is in front.
        if (!gestureLaunched) {
            Intent intent = new Intent();
            intent.setAction("settings.action.PAUSED");
            intent.putExtra("package", getPackageName());
            getApplicationContext().sendBroadcast(intent);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Retries the wallpaper only for this screen's request code and only when the first result
        // is a grant.
        if (requestCode == 99 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadWallpaper();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from the gesture screen ends the gestureLaunched window, so the next pause
        // broadcasts again.
        gestureLaunched = false;
        if (tapSwitch != null) {
            // Re-reads the tap setting and its enabled state, since the gesture screen may have
            // set or cleared "launchGesture" while this screen was paused.
            tapSwitch.setChecked(tapEnabled = AppPreferences.getInstance(this).getBoolean("tapEnabled", false));
            if (AppPreferences.getInstance(this).getInt("launchGesture", 0) != 0)
                tapSwitch.setEnabled(false);
            else
                tapSwitch.setEnabled(true);

            updateGestureIcon();
        }
        Intent intent = new Intent();
        intent.setAction("settings.action.RESUMED");
        intent.putExtra("package", getPackageName());
        getApplicationContext().sendBroadcast(intent);
    }


}
