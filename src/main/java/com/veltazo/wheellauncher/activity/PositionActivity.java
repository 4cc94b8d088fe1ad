/*
 * Provides a screen that previews the wheel and lets the user drag it up or down and tune its
 * size, item scale, item count, font size, animation speed, dim level and scroll options. onCreate
 * picks a layout by stick side, binds the setting rows, tries the system wallpaper, sets up the
 * wheel and starts an asynchronous app load through WheelAppLoadTask. Once the first layout pass
 * is done, it positions the wheel and copies the stored values into the controls. Each control
 * writes to AppPreferences and to the shared WheelData instance, then calls updateWheelLayout
 * and/or reloadApps to rebuild the preview. The vertical position lives in wheelOffset, which
 * scrollWheel clamps, updateWheelPosition applies and finish saves.
 */
package com.veltazo.wheellauncher.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.veltazo.wheellauncher.AppPreferences;
import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncher.apps.AppEntry;
import com.veltazo.wheellauncher.apps.AppListAdapter;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncherfull.R;
import com.veltazo.widget.wheel.PartialWheelListView;
import com.veltazo.widget.wheel.WheelAnimator;

import java.util.ArrayList;
import java.util.List;

public class PositionActivity extends BaseFullscreenActivity {

    private CoordinatorLayout mainLayout;
    PackageManager packageManager = null;
    PartialWheelListView wheelList;
    AppListAdapter adapter;
    /**
     * Adapter indices where the upper-cased first letter of the label changes, filled by
     * buildLetterIndex and used as snap positions when snapping to letters is on.
     */
    Integer[] snapPositions;
    /**
     * Raw screen Y of the previous touch event, so each move yields only the delta since the last
     * event.
     */
    private int lastTouchY;
    private boolean isExpanded = false;
    /**
     * Item scale steps, indexed by itemSizeSeekBar progress; the bar's max of 13 covers all 14
     * entries, from 0.6 to 1.25 in steps of 0.05.
     */
    private float[] scaleValues = new float[]{0.6f, 0.65f, 0.7f, 0.75f, 0.8f, 0.85f, 0.9f, 0.95f, 1f, 1.05f, 1.1f, 1.15f, 1.2f, 1.25f};
    /**
     * True from the start of the slide-out until the slide-in ends, so a new preview is not
     * started over a running one.
     */
    private boolean isAnimating;
    private View wallpaperDivider;
    private ViewGroup wallpaperView;
    private LinearLayout settingsList;
    private FrameLayout toggleContainer;
    private TextView iconSizeTitle, singleLineTitle, fontSizeTitle;
    private View dimView;
    private SwitchCompat infiniteScrollSwitch, singleLineSwitch, hideLabelsSwitch, fastScrollSwitch, alignCenterSwitch;
    private AppCompatSeekBar wheelSizeSeekBar, itemSizeSeekBar, itemCountSeekBar, fontSizeSeekBar, animationSeekBar, dimSeekBar;
    private Button addButton, backButton;
    /**
     * Vertical offset in pixels of the wheel from the screen-centered position; negative moves it
     * up.
     */
    private int wheelOffset;
    private String iconSizeLabel;
    private ImageView toggleImage, bottomImage;
    /**
     * Set in onProgressChanged and cleared when onStopTrackingTouch saves, so a release without
     * movement stores nothing for these bars.
     */
    private boolean wheelSizeChanged, itemScaleChanged, itemCountChanged, textSizeChanged, animationDurationChanged, dimChanged;
    private ImageView backgroundImage;

    /**
     * Previews the chosen animation speed by sliding the wheel out toward its stick side and, when
     * that ends, back in, both with the given duration.
     */
    private void playSlideAnimation(final int animationDuration) {

        Animation hide;
        if (WheelData.getInstance(PositionActivity.this).stickSide == WheelData.getInstance(PositionActivity.this).STICK_LEFT) {
            hide = AnimationUtils.loadAnimation(PositionActivity.this, R.anim.slide_out_left);
        } else {
            hide = AnimationUtils.loadAnimation(PositionActivity.this, R.anim.slide_out_right);

        }

        hide.setDuration(animationDuration);
        hide.setFillEnabled(true);
        // Fill-after keeps the wheel in its slid-out state until the slide-in starts, so it does
        // not flash back during the gap.
        hide.setFillAfter(true);
        isAnimating = true;
        hide.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                Animation show;
                if (WheelData.getInstance(PositionActivity.this).stickSide == WheelData.getInstance(PositionActivity.this).STICK_LEFT) {
                    show = AnimationUtils.loadAnimation(PositionActivity.this, R.anim.slide_in_left);
                } else {
                    show = AnimationUtils.loadAnimation(PositionActivity.this, R.anim.slide_in_right);

                }
                show.setDuration(animationDuration);
                // Waits 200 ms after the slide-out before sliding back in.
                show.setStartOffset(200);
                show.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Only the end of the slide-in clears the flag, so the whole out-and-in
                        // sequence counts as one running animation.
                        isAnimating = false;
                    }
                });
                mainLayout.startAnimation(show);
            }
        });
        mainLayout.startAnimation(hide);
    }

    /**
     * Return the navigation bar height
     */

    private int getNavigationBarHeight() {
        Resources resources = getResources();
        // Looks up the framework dimension by name; returns 0 when the resource is missing or
        // hasNavigationBar reports no software bar.
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0 && hasNavigationBar(resources)) {
            return resources.getDimensionPixelSize(id);
        }
        return 0;
    }

    /**
     * Replaces the default gradient with the system wallpaper and hides the wallpaper row once it
     * succeeds; if getting the drawable throws, the gradient and the row stay as they were.
     */
    private void loadWallpaper() {
        try {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
            Drawable wallpaperDrawable = wallpaperManager.getDrawable();
            backgroundImage.setImageDrawable(wallpaperDrawable);
            wallpaperView.setVisibility(View.GONE);
            wallpaperDivider.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps each stored preference back to a control position, the inverse of the formulas used in
     * onStopTrackingTouch. Seek bar listeners are already attached, so each setProgress that
     * changes a value sets its changed flag without saving anything.
     */
    private void restoreSettings() {

        //wheel size
        float wheelSize = AppPreferences.getInstance(this).getFloat("wheelSize", 1f);
        // Inverse of progress * 0.03 + 0.7, e.g. 0.85 gives (0.85 - 0.7) / 0.03 = 5, and the
        // default 1.0 gives 10, the bar's max.
        wheelSizeSeekBar.setProgress(Math.round((wheelSize - 0.7f) / 0.03f));


        //item size
        float listScale = AppPreferences.getInstance(this).getFloat("itemScale", 1f);
        int itemSizeIndex = 0;//starting with index 0
        // The stored float may not equal a step exactly, so the nearest entry is chosen; on a tie
        // the lower index wins, e.g. 1.0 picks index 8.
        float smallestDifference = Math.abs(scaleValues[0] - listScale);
        for (int i = 1; i < scaleValues.length; i++) {
            float newScale = scaleValues[i];
            float difference = Math.abs(newScale - listScale);
            if (difference < smallestDifference) {//find a closer match
                itemSizeIndex = i;//update the index with the current one
                smallestDifference = difference;
            }
        }
        itemSizeSeekBar.setProgress(itemSizeIndex);


        iconSizeLabel = getString(R.string.icon_size) + " " + scaleValues[itemSizeIndex];
        iconSizeTitle.setText(iconSizeLabel);


        //animation duration
        int animationDuration = AppPreferences.getInstance(this).getInt("animationDuration", 300);
        // Inverse of progress * 50 + 100, e.g. the default 300 ms gives (300 - 100) / 50 = 4, the
        // bar's max.
        animationSeekBar.setProgress((animationDuration - 100) / 50);

        //dim amount
        float dimAmount = AppPreferences.getInstance(this).getFloat("dimBehindAmount", 0.5f);
        boolean dimEnabled = AppPreferences.getInstance(this).getBoolean("dimBehind", true);
        // When dimming is switched off, both the overlay and the bar show zero regardless of the
        // stored amount.
        if (!dimEnabled) {
            dimAmount = 0;
        }
        setDimAmount(dimAmount);
        // Amounts map to tenths, e.g. 0.5 gives progress 5.
        dimSeekBar.setProgress(Math.round(dimAmount * 10));

        //font size
        int fontSize = Integer.parseInt(AppPreferences.getInstance(this).getString("iconTextSize", "14"));
        // The size is stored as a string; (14 - 10) / 2 gives progress 2.
        fontSizeSeekBar.setProgress((fontSize - 10) / 2);

        //single line
        int textLines = AppPreferences.getInstance(this).getInt("textLines", 2);
        // The single-line listener is already attached, so checking the switch here also fires it
        // when the state changes, writing the same value back and reloading the wheel.
        singleLineSwitch.setChecked(textLines == 1);

        //item count
        itemCountSeekBar.setMax(5);
        // Counts 5 to 10 map to progress 0 to 5, matching the max set just above, e.g. the default
        // 5 gives progress 0.
        int icons = AppPreferences.getInstance(this).getInt("itemCount", 5);
        itemCountSeekBar.setProgress(icons - 5);

        //hide labels
        boolean hideLabels = AppPreferences.getInstance(this).getBoolean("hideLabels", false);
        hideLabelsSwitch.setChecked(hideLabels);

        //infinite scroll
        boolean infiniteScroll = AppPreferences.getInstance(this).getBoolean("infiniteScroll", false);
        infiniteScrollSwitch.setChecked(infiniteScroll);

        //fast scroll
        boolean fastScroll = AppPreferences.getInstance(this).getBoolean("fastScroll", false);
        fastScrollSwitch.setChecked(fastScroll);

        //align center
        boolean alignCenter = AppPreferences.getInstance(this).getBoolean("alignCenter", false);
        alignCenterSwitch.setChecked(alignCenter);
        // These two listeners are attached only after setChecked, so restoring the stored state
        // does not fire them.
        alignCenterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.getInstance(PositionActivity.this).putBoolean("alignCenter", isChecked, true);
                WheelData.getInstance(PositionActivity.this).alignCenter = isChecked;
                // Passing true reloads with fast scroll off and the item list cut to itemCount - 2
                // entries.
                reloadApps(true);
            }
        });
        fastScrollSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.getInstance(PositionActivity.this).putBoolean("fastScroll", isChecked, true);
                // Fast scroll and infinite scroll are kept mutually exclusive; if infinite scroll
                // was on, unchecking it fires its own listener, which clears
                // WheelData.infiniteScroll and reloads as well.
                if (isChecked) {
                    infiniteScrollSwitch.setChecked(false);
                    AppPreferences.getInstance(PositionActivity.this).putBoolean("infiniteScroll", false, true);
                }
                WheelData.getInstance(PositionActivity.this).fastScroll = isChecked;
                reloadApps(false);
            }
        });
    }

    /**
     * Binds each setting row, which shares the ids title, seekbar and switchWidget with the
     * others, so every lookup is scoped to its row. It sets the bar ranges that restoreSettings
     * and the listener formulas rely on, and must run before both.
     */
    private void bindSettingViews() {

        //wallpaper
        wallpaperView = findViewById(R.id.wallpaper);
        wallpaperDivider = findViewById(R.id.wallpaperDivider);
        // The runtime permission model starts at API 23, so older devices never show the wallpaper
        // row.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            wallpaperView.setVisibility(View.GONE);
            wallpaperDivider.setVisibility(View.GONE);
        } else {
            TextView dimTextView = wallpaperView.findViewById(R.id.title);
            dimTextView.setText(R.string.show_wallpaper);
            wallpaperView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Once the permission is granted the click does nothing; the wallpaper is then
                    // loaded from onRequestPermissionsResult, which matches request code 99.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (PositionActivity.this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 99);
                            return;
                        }
                    }
                }
            });


        }

        //size
        ViewGroup sizeView = findViewById(R.id.size);
        TextView sizeTitle = sizeView.findViewById(R.id.title);
        sizeTitle.setText(R.string.size_title);
        wheelSizeSeekBar = sizeView.findViewById(R.id.seekbar);
        // Progress 0 to 10 maps to a wheel size of 0.7 to 1.0.
        wheelSizeSeekBar.setMax(10);

        //item size
        ViewGroup itemSize = findViewById(R.id.item_size);
        iconSizeTitle = itemSize.findViewById(R.id.title);
        iconSizeTitle.setText(R.string.icon_size);
        itemSizeSeekBar = itemSize.findViewById(R.id.seekbar);
        // Progress 0 to 13 indexes scaleValues.
        itemSizeSeekBar.setMax(13);

        //animation duration
        ViewGroup animationDuration = findViewById(R.id.animation_duration);
        TextView animationTitle = animationDuration.findViewById(R.id.title);
        animationTitle.setText(R.string.animation_duration);
        animationSeekBar = animationDuration.findViewById(R.id.seekbar);
        // Progress 0 to 4 maps to 100 to 300 ms.
        animationSeekBar.setMax(4);

        //dim amount
        ViewGroup dimView = findViewById(R.id.dim_behind);
        TextView dimTextView = dimView.findViewById(R.id.title);
        dimTextView.setText(R.string.dim_behind);
        dimSeekBar = dimView.findViewById(R.id.seekbar);
        // Progress 0 to 10 maps to a dim amount of 0.0 to 1.0.
        dimSeekBar.setMax(10);

        //font size
        ViewGroup fontSize = findViewById(R.id.font_size);
        fontSizeTitle = fontSize.findViewById(R.id.title);
        fontSizeTitle.setText(R.string.icon_text_size_title);
        fontSizeSeekBar = fontSize.findViewById(R.id.seekbar);
        // Progress 0 to 5 maps to a text size of 10 to 20.
        fontSizeSeekBar.setMax(5);

        //single line
        ViewGroup singleLine = findViewById(R.id.single_line);
        singleLineTitle = singleLine.findViewById(R.id.title);
        singleLineTitle.setText(R.string.single_line);
        singleLineSwitch = singleLine.findViewById(R.id.switchWidget);
        singleLineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecked means two label lines.
                int textLines = isChecked ? 1 : 2;
                AppPreferences.getInstance(PositionActivity.this).putInt("textLines", textLines, true);
                WheelData.getInstance(PositionActivity.this).textLines = textLines;
                updateWheelLayout();
                reloadApps(false);
            }
        });

        //item count
        ViewGroup itemCount = findViewById(R.id.item_count);
        TextView itemCountTitle = itemCount.findViewById(R.id.title);
        itemCountTitle.setText(R.string.icon_count);
        // This bar's max is set in restoreSettings.
        itemCountSeekBar = itemCount.findViewById(R.id.seekbar);

        //hide labels
        ViewGroup hideLabels = findViewById(R.id.hide_labels);
        TextView hideLabelsTitle = hideLabels.findViewById(R.id.title);
        hideLabelsTitle.setText(R.string.hide_labels);
        hideLabelsSwitch = hideLabels.findViewById(R.id.switchWidget);
        hideLabelsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.getInstance(PositionActivity.this).putBoolean("hideLabels", isChecked, true);
                WheelData.getInstance(PositionActivity.this).hideLabels = isChecked;

                // With labels hidden, the font size and single-line controls do nothing, so they
                // are disabled and their titles grayed.
                fontSizeSeekBar.setEnabled(!isChecked);
                singleLineSwitch.setEnabled(!isChecked);
                fontSizeTitle.setTextColor(isChecked ? getResources().getColor(R.color.colorMediumGray) :
                        getResources().getColor(R.color.wheelTextShadowColor));
                singleLineTitle.setTextColor(isChecked ? getResources().getColor(R.color.colorMediumGray) :
                        getResources().getColor(R.color.wheelTextShadowColor));

                updateWheelLayout();
                reloadApps(false);

            }
        });

        //infinite scroll
        ViewGroup infiniteScroll = findViewById(R.id.infinite_scroll);
        TextView infiniteScrollTitle = infiniteScroll.findViewById(R.id.title);
        infiniteScrollTitle.setText(R.string.infinite_scroll);
        infiniteScrollSwitch = infiniteScroll.findViewById(R.id.switchWidget);
        infiniteScrollSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.getInstance(PositionActivity.this).putBoolean("infiniteScroll", isChecked, true);
                WheelData.getInstance(PositionActivity.this).infiniteScroll = isChecked;
                // Mirrors the fast scroll listener so that the two options are never both on.
                if (isChecked) {
                    fastScrollSwitch.setChecked(false);
                    AppPreferences.getInstance(PositionActivity.this).putBoolean("fastScroll", false, true);
                }
                reloadApps(false);
            }
        });


        //fast scroll
        ViewGroup fastScroll = findViewById(R.id.enable_scroller);
        TextView fastScrollTitle = fastScroll.findViewById(R.id.title);
        fastScrollTitle.setText(R.string.show_scroller);
        fastScrollSwitch = fastScroll.findViewById(R.id.switchWidget);

        //align center
        ViewGroup alignCenter = findViewById(R.id.align_center);
        TextView alignCenterTitle = alignCenter.findViewById(R.id.title);
        alignCenterTitle.setText(R.string.align_center);
        alignCenterSwitch = alignCenter.findViewById(R.id.switchWidget);


        // Clears the changed flags before any listener is attached.
        wheelSizeChanged = false;
        itemScaleChanged = false;
        itemCountChanged = false;
        textSizeChanged = false;
        animationDurationChanged = false;
        dimChanged = false;

        // One listener serves all six bars. onProgressChanged only marks a change, and the save
        // and reload run when the finger lifts, so a drag rebuilds the wheel once rather than on
        // every step.
        SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (seekBar == wheelSizeSeekBar) {
                    wheelSizeChanged = true;
                } else if (seekBar == itemSizeSeekBar) {
                    itemScaleChanged = true;

                    // update the title
                    float listScale = scaleValues[seekBar.getProgress()];
                    iconSizeLabel = getString(R.string.icon_size) + " " + listScale;
                    iconSizeTitle.setText(iconSizeLabel);

                } else if (seekBar == itemCountSeekBar) {
                    itemCountChanged = true;
                } else if (seekBar == fontSizeSeekBar) {
                    textSizeChanged = true;
                } else if (seekBar == animationSeekBar) {
                    animationDurationChanged = true;
                } else if (seekBar == dimSeekBar) {
                    dimChanged = true;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                if (seekBar == wheelSizeSeekBar && wheelSizeChanged) {
                    wheelSizeChanged = false;
                    // E.g. progress 5 gives 5 * 0.03 + 0.7 = 0.85. Unlike the other branches,
                    // WheelData is not set directly here; loadAllSettings is called right after
                    // the save to refresh it.
                    float wheelSize = seekBar.getProgress() * 0.03f + 0.7f;
                    AppPreferences.getInstance(PositionActivity.this).putFloat("wheelSize", wheelSize, true);
                    WheelHelper.loadAllSettings(PositionActivity.this, true);

                    updateWheelLayout();
                    reloadApps(false);
                } else if (seekBar == itemSizeSeekBar && itemScaleChanged) {
                    itemScaleChanged = false;
                    float listScale = scaleValues[seekBar.getProgress()];
                    AppPreferences.getInstance(PositionActivity.this).putFloat("itemScale", listScale, true);

                    iconSizeLabel = getString(R.string.icon_size) + " " + listScale;
                    iconSizeTitle.setText(iconSizeLabel);

                    WheelData.getInstance(PositionActivity.this).itemScale = listScale;

                    updateWheelLayout();
                    reloadApps(false);
                } else if (seekBar == animationSeekBar) {
                    // E.g. progress 2 gives 200 ms. The preview plays on every release of this
                    // bar, even without a change, unless one is already running.
                    final int animationDuration = (seekBar.getProgress()) * 50 + 100;
                    if (animationDurationChanged) {
                        animationDurationChanged = false;

                        AppPreferences.getInstance(PositionActivity.this).putInt("animationDuration", animationDuration, true);
                        WheelData.getInstance(PositionActivity.this).animationDuration = animationDuration;
                    }

                    if (!isAnimating)
                        playSlideAnimation(animationDuration);

                } else if (seekBar == dimSeekBar) {
                    // E.g. progress 3 gives about 0.3. The overlay is updated on every release,
                    // while the preference and WheelData change only when the value moved;
                    // dimBehind is stored as on whenever the amount is above zero.
                    float dimAmount = (seekBar.getProgress()) * 0.1f;

                    if (dimChanged) {
                        dimChanged = false;
                        AppPreferences.getInstance(PositionActivity.this).putFloat("dimBehindAmount", dimAmount, true);
                        AppPreferences.getInstance(PositionActivity.this).putBoolean("dimBehind", dimAmount > 0, true);
                        WheelData.getInstance(PositionActivity.this).dimBehindAmount = dimAmount;
                    }
                    setDimAmount(dimAmount);
                } else if (seekBar == itemCountSeekBar && itemCountChanged) {
                    itemCountChanged = false;
                    // E.g. progress 2 gives 7 items, and the item angle becomes 150 / (7 - 1) = 25
                    // degrees; the minimum count of 5 gives 37.5.
                    int itemCount = seekBar.getProgress() + 5;

                    AppPreferences.getInstance(PositionActivity.this).putInt("itemCount", itemCount, true);
                    WheelData.getInstance(PositionActivity.this).itemCount = itemCount;
                    WheelData.getInstance(PositionActivity.this).angle = 150f / (WheelData.getInstance(PositionActivity.this).itemCount - 1);

                    updateWheelLayout();
                    reloadApps(false);
                } else if (seekBar == fontSizeSeekBar && textSizeChanged) {
                    textSizeChanged = false;
                    // E.g. progress 3 gives 3 * 2 + 10 = 16.
                    int textSize = seekBar.getProgress() * 2 + 10;
                    AppPreferences.getInstance(PositionActivity.this).putString("iconTextSize", String.valueOf(textSize), true);
                    WheelData.getInstance(PositionActivity.this).iconTextSize = textSize;

                    updateWheelLayout();
                    reloadApps(false);
                }
            }
        };
        wheelSizeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        itemSizeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        itemCountSeekBar.setOnSeekBarChangeListener(seekBarListener);
        fontSizeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        animationSeekBar.setOnSeekBarChangeListener(seekBarListener);
        dimSeekBar.setOnSeekBarChangeListener(seekBarListener);

        settingsList = findViewById(R.id.settings_list);
        toggleContainer = findViewById(R.id.toggle_container);
        toggleImage = findViewById(R.id.bt_toggle);
        toggleContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float moveTo;
                if (!isExpanded) {
                    // Expanding moves the list down by its height minus the toggle height, and
                    // collapsing moves it up by the same amount, so the two cancel out: a list at
                    // y -400 with height 500 and a 60 px toggle moves to 40, then back to -400.
                    moveTo = (settingsList.getHeight() + settingsList.getY()) - toggleContainer.getHeight();
                    toggleImage.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_up, null));
                    isExpanded = true;
                } else {
                    moveTo = settingsList.getY() - settingsList.getHeight() + toggleContainer.getHeight();
                    toggleImage.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_down, null));
                    isExpanded = false;
                }


                ObjectAnimator anim = ObjectAnimator.ofFloat(settingsList, "y", moveTo);
                anim.setDuration(300);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.addListener(toggleAnimatorListener);
                anim.start();
                // Clicks stay off until toggleAnimatorListener sees the animation end, so a second
                // tap cannot start from a half-moved position and break the round trip.
                toggleContainer.setClickable(false);
            }
        });
    }

    private void setupWheelViews() {
        // Settings are reloaded here too, so the wheelScale read by updateWheelLayout below is
        // current.
        WheelHelper.loadAllSettings(this, true);
        //setup the main wheel view
        wheelList = findViewById(R.id.wheel_list);
        wheelList.setRingAnimation(new WheelAnimator(wheelList));

        findViewById(R.id.letterImageView).setVisibility(View.GONE);
        findViewById(R.id.letterTextView).setVisibility(View.GONE);
        findViewById(R.id.searchTextView).setVisibility(View.GONE);

        packageManager = getPackageManager();
        mainLayout = findViewById(R.id.main);
        bottomImage = findViewById(R.id.bottom);

        addButton = findViewById(R.id.button_add);
        backButton = findViewById(R.id.button_back);

        // Both buttons are shown only as part of the preview, so they are made inert.
        addButton.setEnabled(false);
        backButton.setEnabled(false);

        addButton.setClickable(false);
        backButton.setClickable(false);

        addButton.setFocusable(false);
        backButton.setFocusable(false);

        // applyTheme reads wheelList, the buttons and bottomImage, so it must come after they are
        // looked up.
        applyTheme();
        updateWheelLayout();
    }

    /**
     * Sizes the wheel, the bottom image and the two square buttons from their base dimensions
     * multiplied by WheelData.wheelScale, and pins the scaling pivot to the side the wheel sticks
     * to.
     */
    private void updateWheelLayout() {
        Point size = getScreenSize();
        int screenHeight = size.y;
        int screenWidth = size.x;

        mainLayout.measure(screenWidth, screenHeight);
        mainLayout.setPivotY(mainLayout.getMeasuredHeight() / 2);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
        params.width = (int) (getResources().getDimensionPixelSize(R.dimen.wheel_width) * WheelData.getInstance(this).wheelScale);
        params.height = (int) (getResources().getDimensionPixelSize(R.dimen.wheel_height) * WheelData.getInstance(this).wheelScale);
        mainLayout.setLayoutParams(params);

        if (WheelData.getInstance(this).stickSide == WheelData.getInstance(this).STICK_LEFT) {
            // A left-stuck wheel scales from its left edge and a right-stuck one from the screen
            // width.
            mainLayout.setPivotX(0f);
        } else {
            mainLayout.setPivotX(screenWidth);
        }


        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) bottomImage.getLayoutParams();
        lp.width = (int) (getResources().getDimensionPixelSize(R.dimen.bottom_width) * WheelData.getInstance(this).wheelScale);
        lp.height = (int) (getResources().getDimensionPixelSize(R.dimen.bottom_height) * WheelData.getInstance(this).wheelScale);
        bottomImage.setLayoutParams(lp);


        CoordinatorLayout.LayoutParams lp2 = (CoordinatorLayout.LayoutParams) addButton.getLayoutParams();
        lp2.width = (int) (getResources().getDimensionPixelSize(R.dimen.buttons_width) * WheelData.getInstance(this).wheelScale);
        lp2.height = (int) (getResources().getDimensionPixelSize(R.dimen.buttons_width) * WheelData.getInstance(this).wheelScale);
        addButton.setLayoutParams(lp2);

        CoordinatorLayout.LayoutParams lp3 = (CoordinatorLayout.LayoutParams) backButton.getLayoutParams();
        lp3.width = (int) (getResources().getDimensionPixelSize(R.dimen.buttons_width) * WheelData.getInstance(this).wheelScale);
        lp3.height = (int) (getResources().getDimensionPixelSize(R.dimen.buttons_width) * WheelData.getInstance(this).wheelScale);
        backButton.setLayoutParams(lp3);
    }

    /**
     * Re-enables the settings toggle once its slide animation ends.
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

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Settings are loaded first because stickSide decides which layout is inflated.
        WheelHelper.loadAllSettings(PositionActivity.this, true);
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (WheelData.getInstance(this).stickSide == WheelData.getInstance(this).STICK_LEFT) {
            setContentView(R.layout.activity_position_left);
        } else {
            setContentView(R.layout.activity_position);
        }
        backgroundImage = findViewById(R.id.iv_background);
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xff233f55, 0xff284c62, 0xff447989, 0xff7fb2b1, 0xffa6d4ca});
        // A fixed gradient is the default background, kept whenever the wallpaper cannot be
        // loaded.
        backgroundImage.setImageDrawable(gradientDrawable);

        dimView = findViewById(R.id.dim);

        wheelOffset = WheelData.getInstance(PositionActivity.this).wheelOffset;

        // Must precede loadWallpaper, which hides the wallpaper row bound here.
        bindSettingViews();

        loadWallpaper();

        setupWheelViews();
        // reloadApps needs wheelList, which setupWheelViews assigns.
        reloadApps(false);
        mainLayout.setOnTouchListener(touchListener);


        ImageView reminderImage = new ImageView(this);
        CoordinatorLayout.LayoutParams arrowParams = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.WRAP_CONTENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);

        // The reminder arrows go in the top corner away from the stick side.
        if (WheelData.getInstance(PositionActivity.this).stickSide == WheelData.getInstance(PositionActivity.this).STICK_LEFT) {
            reminderImage.setImageResource(R.drawable.reminder_arrows_left);
            arrowParams.gravity = Gravity.TOP | Gravity.RIGHT;
        } else {
            reminderImage.setImageResource(R.drawable.reminder_arrows_right);
            arrowParams.gravity = Gravity.TOP | Gravity.LEFT;
        }

        mainLayout.addView(reminderImage, arrowParams);


        // The wheel can be positioned and the stored settings restored only after the first layout
        // pass; the listener removes itself so this runs once.
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateWheelPosition();
                mainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                restoreSettings();
            }
        });
    }

    /**
     * Sets the overlay view's alpha, 0 for none and 1 for fully opaque.
     */
    private void setDimAmount(float amount) {
        dimView.setAlpha(amount);
    }

    /**
     * Records the index of every adapter item whose upper-cased first letter differs from the
     * previous item's; a null item or an empty label counts as '?'. E.g. labels Apple, Atlas, Book
     * give [0, 2]. It is called from WheelAppLoadTask's background thread.
     */
    final void buildLetterIndex() {
        // Starting with a space means index 0 is recorded for any label that does not begin with a
        // space.
        char prevChar = ' ';
        List<Integer> mSections = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            AppEntry model = adapter.getItem(i);
            char curChar = '?';
            if (model != null) {
                if (model.label.length() > 0) {
                    curChar = Character.toUpperCase(model.label.charAt(0));
                }
            }
            if (curChar != prevChar) {
                mSections.add(i);
                prevChar = curChar;
            }
        }
        snapPositions = mSections.toArray(new Integer[mSections.size()]);
    }

    private void applyTheme() {

        // Theme color data, when present, supplies both text colors from its text color index;
        // otherwise they come from named theme resources.
        if (WheelData.getInstance(this).themeColorData != null) {
            WheelData.getInstance(this).letterTextColor = WheelData.getInstance(this).themeColorData.colors.get(WheelData.getInstance(this).themeColorData.textColorIndex);
            WheelData.getInstance(this).wheelTextColor = WheelData.getInstance(this).themeColorData.colors.get(WheelData.getInstance(this).themeColorData.textColorIndex);
        } else {
            WheelData.getInstance(this).letterTextColor = WheelHelper.getThemeColor(this, WheelHelper.themeResources, WheelHelper.defaultResources, "letterTextColor");
            WheelData.getInstance(this).wheelTextColor = WheelHelper.getThemeColor(this, WheelHelper.themeResources, WheelHelper.defaultResources, "wheelTextColor");
        }

        if (WheelData.getInstance(this).stickSide == WheelData.getInstance(this).STICK_LEFT) {

            // Only right-facing scroller images are used, so a left-stuck wheel gets them mirrored
            // horizontally.
            Drawable bg = WheelHelper.getDefaultDrawable(this, "scrollbg_right");
            Bitmap flipped = WheelHelper.flipDrawableHorizontally(bg);
            wheelList.getFastScroller().setOverlay(new BitmapDrawable(getResources(), flipped));

            bg = WheelHelper.getDefaultDrawable(this, "scrollfg_right");
            flipped = WheelHelper.flipDrawableHorizontally(bg);
            wheelList.getFastScroller().setBackground(new BitmapDrawable(getResources(), flipped));

            wheelList.setBackgroundDrawable(WheelHelper.getDefaultDrawable(this, "bg_left"));
        } else {
            wheelList.getFastScroller().setOverlay(WheelHelper.getDefaultDrawable(this, "scrollbg_right"));
            wheelList.getFastScroller().setBackground(WheelHelper.getDefaultDrawable(this, "scrollfg_right"));
            wheelList.setBackgroundDrawable(WheelHelper.getDefaultDrawable(this, "bg_right"));
        }

        addButton.setBackgroundDrawable(WheelHelper.getDefaultDrawable(this, "button_add_right"));
        backButton.setBackgroundDrawable(WheelHelper.getDefaultDrawable(this, "button_back_right"));
        bottomImage.setImageDrawable(WheelHelper.getDefaultDrawable(this, "bottom_right"));
        wheelList.getFastScroller().setThumb(WheelHelper.getDefaultDrawable(this, "thumb"));

        wheelList.invalidate();
    }

    /**
     * Adds a drag delta to wheelOffset and clamps it so the wheel's top stays at or below the
     * screen top and its bottom stays above the navigation bar. E.g. with a screen 2000 px high, a
     * wheel 1000 px high and a 100 px bar, the offset is held between -500 and 400.
     */
    private void scrollWheel(final int yOffset) {
        int screenHeight = getScreenSize().y;
        wheelOffset += yOffset;
        int deltaY = getNavigationBarHeight();
        int wheelHeight = (int) (getResources().getDimensionPixelSize(R.dimen.wheel_height) * WheelData.getInstance(PositionActivity.this).wheelScale);
        // keep the wheel within the screen, above the navigation bar
        if ((screenHeight / 2 - wheelHeight / 2 + wheelOffset) < 0) {
            wheelOffset = (-screenHeight / 2 + wheelHeight / 2);
        } else if ((wheelHeight / 2 + wheelOffset) > (screenHeight / 2 - deltaY)) {
            wheelOffset = (screenHeight / 2 - wheelHeight / 2 - deltaY);
        }
    }

    /**
     * Drags the wheel vertically. Raw coordinates are used because the view itself moves, which
     * would skew view-relative Y values.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchY = (int) motionEvent.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int yOffset = (int) motionEvent.getRawY() - lastTouchY;
                    lastTouchY = (int) motionEvent.getRawY();

                    scrollWheel(yOffset);
                    updateWheelPosition();
                    break;
            }
            // Every event is consumed; without taking ACTION_DOWN the view would not receive the
            // later move events.
            return true;
        }
    };

    /**
     * From API 17 the real display size, including system bars, is returned; older devices fall
     * back to the display metrics.
     */
    public Point getScreenSize() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else {
            size.x = metrics.widthPixels;
            size.y = metrics.heightPixels;
        }

        return size;
    }

    /**
     * Whether the current device has a Software Navigation bar
     */

    public boolean hasNavigationBar(Resources resources) {
        // Reads the framework's internal boolean by name; a missing resource counts as no
        // navigation bar.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return (id > 0 && resources.getBoolean(id));
    }

    @Override
    public void finish() {
        super.finish();
        // The offset is saved only when the activity finishes, not when it pauses.
        AppPreferences.getInstance(PositionActivity.this).putInt("wheelOffset", wheelOffset, true);
    }

    /**
     * Starts an asynchronous rebuild of the wheel's adapter from the current WheelData settings.
     * When removeItems is true, fast scroll is forced off and the task keeps only the first
     * itemCount - 2 apps.
     */
    public void reloadApps(boolean removeItems) {

        wheelList.setFastScrollEnabled(WheelData.getInstance(PositionActivity.this).fastScroll && !removeItems);
        wheelList.setEnabled(false);
        wheelList.setAlignCenter(WheelData.getInstance(PositionActivity.this).alignCenter);
        wheelList.setMinimumAngle(WheelData.getInstance(PositionActivity.this).angle);
        new WheelAppLoadTask(this, PositionActivity.this, removeItems).execute("apps");
    }

    /**
     * Centers the wheel vertically and then shifts it by wheelOffset, e.g. a 2000 px screen, a
     * 1000 px wheel and an offset of 0 give y = 500.
     */
    public void updateWheelPosition() {
        int screenHeight = getScreenSize().y;
        int wheelHeight = (int) (getResources().getDimensionPixelSize(R.dimen.wheel_height) * WheelData.getInstance(PositionActivity.this).wheelScale);
        mainLayout.setY(screenHeight / 2 - wheelHeight / 2 + wheelOffset);
    }

    @Override
    @SuppressLint("NewApi")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Loads the wallpaper only when the storage permission requested from the wallpaper row
        // was granted.
        if (requestCode == 99 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadWallpaper();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Announces pause and resume with a broadcast that carries this app's package name.
        Intent feedback = new Intent();
        feedback.setAction("settings.action.PAUSED");
        feedback.putExtra("package", getPackageName());
        getApplicationContext().sendBroadcast(feedback);
    }

    @Override
    public void onResume() {
        super.onResume();
        Intent feedback = new Intent();
        feedback.setAction("settings.action.RESUMED");
        feedback.putExtra("package", getPackageName());
        getApplicationContext().sendBroadcast(feedback);
    }
}
