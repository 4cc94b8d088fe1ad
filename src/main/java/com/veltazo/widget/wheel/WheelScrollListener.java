package com.veltazo.widget.wheel;

import com.veltazo.wheellauncherfull.R;

/**
 * Told by the fast scroller when it moves the wheel and when the drag ends. Also names the
 * styleables the wheel views read.
 */
public interface WheelScrollListener {

    void onScroll(WheelListView wheel, int firstItemPosition, int childCount, int itemCount);

    void onScrollFinished();

    int[] WheelListViewAttrs = R.styleable.WheelListView;
    int WheelListView_minimum_angle = R.styleable.WheelListView_minimum_angle;
    int WheelListView_radius_scale = R.styleable.WheelListView_radius_scale;
    int WheelListView_angle_start = R.styleable.WheelListView_angle_start;
    int WheelListView_angle_end = R.styleable.WheelListView_angle_end;
    int WheelListView_desired_width = R.styleable.WheelListView_desired_width;
    int WheelListView_desired_height = R.styleable.WheelListView_desired_height;
    int WheelListView_full_circle = R.styleable.WheelListView_full_circle;
    int WheelListView_fast_scroll = R.styleable.WheelListView_fast_scroll;
    int WheelListView_stick_side = R.styleable.WheelListView_stick_side;
    int WheelListView_touch_radius_scale = R.styleable.WheelListView_touch_radius_scale;
    int WheelListView_counter_clocked = R.styleable.WheelListView_counter_clocked;
    int WheelListView_android_background = R.styleable.WheelListView_android_background;

    int[] WheelComboTouchController = R.styleable.WheelComboTouchController;
    int WheelComboTouchController_thumb = R.styleable.WheelComboTouchController_thumb;
    int WheelComboTouchController_overlay = R.styleable.WheelComboTouchController_overlay;
    int WheelComboTouchController_android_background = R.styleable.WheelComboTouchController_android_background;
    int WheelComboTouchController_angle_start = R.styleable.WheelComboTouchController_angle_start;
    int WheelComboTouchController_angle_end = R.styleable.WheelComboTouchController_angle_end;
    int WheelComboTouchController_radius_scale = R.styleable.WheelComboTouchController_radius_scale;
    int WheelComboTouchController_base_size = R.styleable.WheelComboTouchController_base_size;
    int WheelComboTouchController_android_width = R.styleable.WheelComboTouchController_android_width;
    int WheelComboTouchController_android_height = R.styleable.WheelComboTouchController_android_height;
}
