/*
 * Wheel list that shows only half of its circle, pinned against the left or right edge of its own
 * box. onMeasure makes the view half as wide as it is tall, puts the circle's center on the chosen
 * edge, and asks the fast scroller to recalculate when the circle size changes. readAttributes
 * loads the styled attributes, including the stick side and the counter-clockwise flag, then sets
 * the background, mirrored for clockwise wheels.
 */
package com.veltazo.widget.wheel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.ViewConfiguration;

import com.veltazo.wheellauncherfull.R;

public class PartialWheelListView extends WheelListView {


    private String stickSide;
    public static final String STICK_RIGHT = "right";
    public static final String STICK_LEFT = "left";

    public PartialWheelListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PartialWheelListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Returns a new bitmap of the same size mirrored left to right: the -1 x scale turns the image
     * about its vertical axis, and filtering is on.
     */
    public static Bitmap flipHorizontally(Bitmap src) {
        Matrix m = new Matrix();
        m.preScale(-1, 1);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
    }


    private void setBg(BitmapDrawable bg) {

        // The background image is mirrored unless the wheel runs counter-clockwise
        if (!counterClocked) {

      setBackground(new BitmapDrawable(getContext().getResources(), flipHorizontally(bg.getBitmap())));
        } else {
            setBackground(bg);
        }
    }

    public String getStickSide() {
        return stickSide;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        heightSize = Math.min(desiredHeight, heightSize);

        int halfWidth = heightSize / 2;

        int old = circleSize;

        // For any non-negative height halfWidth is never larger, so the circle diameter equals the
        // height; e.g. a 320 px limit gives a 320 px circle in a 160x320 view.
        circleSize = halfWidth > heightSize ? halfWidth : heightSize;

        centerPoint.y = (int) (circleSize / 2.0f);

        setMeasuredDimension(halfWidth, heightSize);

        // stickSide must be non-null here. Right puts center.x at the view width (160 above), so
        // the left half of the circle shows; left works out to 0, so the right half shows. Any
        // other value leaves center.x unchanged.
        if (stickSide.equals(STICK_RIGHT)) {
            centerPoint.x = circleSize / 2;
        } else if (stickSide.equals(STICK_LEFT)) {
            centerPoint.x = getMeasuredWidth() - circleSize / 2;
        }

        if (old != circleSize && getFastScroller() != null) {
            getFastScroller().recalculate();
        }
    }


    @Override
    protected void readAttributes(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.WheelListView, defStyle, 0);

        setMinimumAngle(a.getInt(R.styleable.WheelListView_minimum_angle, 30));
        setRadiusScale(a.getFloat(R.styleable.WheelListView_radius_scale, 1.f));
        setVisibleAngleStart(a.getInt(R.styleable.WheelListView_angle_start, -210));
        setVisibleAngleEnd(a.getInt(R.styleable.WheelListView_angle_end, 30));
        setDesiredWidth(a.getDimensionPixelSize(R.styleable.WheelListView_desired_width, 5 * 32));
        setDesiredHeight(a.getDimensionPixelSize(R.styleable.WheelListView_desired_height, 5 * 64));
        setFullCircle(a.getBoolean(R.styleable.WheelListView_full_circle, false));
        setFastScrollEnabled(a.getBoolean(R.styleable.WheelListView_fast_scroll, false));
        setStickSide(a.getString(R.styleable.WheelListView_stick_side));
        setMinimumTouchRadiusScale(a.getFloat(R.styleable.WheelListView_touch_radius_scale, 0.4f));
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        if (fastScrollEnabled) {
            initFastScroller(attrs, defStyle);
        }

        // Must come before setBg, which reads counterClocked to decide whether to mirror.
        setCounterClocked(a.getBoolean(R.styleable.WheelListView_counter_clocked, false));

        // The background attribute must resolve to a BitmapDrawable, since the cast and getBitmap
        // depend on it.
        setBg((BitmapDrawable) a.getDrawable(R.styleable.WheelListView_android_background));

        rotationOffset = visibleAngleStart;

        a.recycle();
    }


    public void setStickSide(String stickSide) {
        this.stickSide = stickSide;
    }


}
