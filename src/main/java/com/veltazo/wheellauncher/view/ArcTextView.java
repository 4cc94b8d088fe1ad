/*
 * Lays a list of labels end to end along a 190-degree arc centred on the left or right edge,
 * slides them into place over 250 ms, and turns taps in a ring around the arc into item indices
 * for a SegmentListener. setText sizes the arrays. updateGeometry builds the arc, paints and touch
 * ring from the view height. layoutItems measures the labels, turns their widths into cumulative
 * angles and sets the target offset. Whichever of these finds the arc or the labels not ready sets
 * needsRebuild, so that the other one retries. onTouchEvent passes touches to handleTouch, which
 * reads the cumulative angles.
 */
package com.veltazo.wheellauncher.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.veltazo.wheellauncher.helpers.animation.SegmentListener;
import com.veltazo.wheellauncher.data.WheelData;


import java.util.List;

public class ArcTextView extends View {

    private Paint paint;
    private Paint boldPaint;
    private float outerRadius;
    private float innerRadius;
    private Path arcPath = null;
    private int textAlpha = 255;
    private PointF center;
    private float arcLength;
    private float totalWidth;
    private List<String> texts;
    /**
     * Pixel width of each label, filled by layoutItems; onDraw uses it to place each label after
     * the ones before it.
     */
    private float[] itemWidths;
    /**
     * After layoutItems, holds cumulative angles in degrees: each label's width divided by
     * unitArcLength, then summed by accumulateAngles.
     */
    private float[] itemAngles;
    /**
     * Length of one degree of arc on the text radius, about 2πr / 360, so 3.49 px when the radius
     * is 200 px.
     */
    private float unitArcLength;
    /**
     * Set when layoutItems could not run because the arc, the labels or the width array were
     * missing. updateGeometry and setText call layoutItems again while it is set.
     */
    private boolean needsRebuild;
    private boolean pressed;
    private float currentOffset;
    private float targetOffset;
    private ValueAnimator animator;
    private SegmentListener listener;
    /**
     * True until the first successful layout, which puts the labels at the target without sliding.
     * setText with an empty list sets it again.
     */
    private boolean firstLayout = true;

    public ArcTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ArcTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void animateOffset() {
        // A running slide is cancelled so that the new one starts from wherever currentOffset has
        // reached.
        if (animator != null) animator.cancel();

        animator = ValueAnimator.ofFloat(currentOffset, targetOffset);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentOffset = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.setDuration(250);
        animator.setInterpolator(new SegmentListener(1, 0));
        animator.start();
    }

    /**
     * Turns per-label angles into running sums. With angles [10, 20, 30], the right side sums from
     * the end to [60, 50, 30] and the left side sums from the start to [10, 30, 60]; handleTouch
     * relies on this ordering.
     */
    private void accumulateAngles() {
        if (WheelData.getInstance(getContext()).stickSide == WheelData.getInstance(getContext()).STICK_RIGHT) {
            for (int i = itemAngles.length - 2; i >= 0; i--) {
                itemAngles[i] += itemAngles[i + 1];
            }
        } else {
            for (int i = 1; i < itemAngles.length; i++) {
                itemAngles[i] += itemAngles[i - 1];
            }
        }
    }

    private boolean handleTouch(float x, float y, boolean click) {
        if (arcLength <= 0 || texts == null || itemWidths == null || itemAngles == null) return false;
        float distance = PointF.length(x - center.x, y - center.y);
        // Only touches strictly inside the ring between innerRadius and outerRadius count. For a
        // 460 px tall view that is about 187.8 to 230 px from the centre.
        if (distance >= outerRadius || distance <= innerRadius) return false;
        float dx = x - center.x;
        float dy = y - center.y;
        // Because y grows downward, atan2 gives degrees clockwise from 3 o'clock, in the range
        // (-180, 180].
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        // convert the touch angle into the angle space of the arc
        if (WheelData.getInstance(getContext()).stickSide == WheelData.getInstance(getContext()).STICK_RIGHT) {
            // On the right, the top becomes 0, the left 90 and the bottom 180: -135 maps to 45,
            // and 135 maps to 270 - 135 = 135.
            if (angle < 0) angle = -1 * angle - 90;
            else angle = 270 - angle;

            boolean lessThanStart = angle < itemAngles[0];
            boolean largerThanEnd = angle > itemAngles[itemAngles.length - 1];
            // On ACTION_DOWN only the range check is returned. Returning true there is what lets
            // the view receive the matching ACTION_UP.
            if (!click) return lessThanStart && largerThanEnd;

            if (lessThanStart && largerThanEnd) {
                for (int i = 0; i < itemAngles.length - 1; i++) {
                    // With cumulative angles [60, 50, 30], a click at 55 reports 3 - 0 - 1 = 2 and
                    // a click at 40 reports 1. Below 30 or above 60 the method returns false, so
                    // index 0 is never reported. A click exactly on a boundary reports nothing but
                    // still returns true.
                    if (angle < itemAngles[i] && angle > itemAngles[i + 1]) {
                        if (listener != null) listener.onSegmentClicked(itemAngles.length - i - 1);
                    }
                }
            } else {
                return false;
            }
        } else {
            // The left side uses the same frame: top -90 maps to 0, right 0 maps to 90 and bottom
            // 90 maps to 180.
            if (angle < 0) angle = 90 - -1 * angle;
            else angle = 90 + angle;

            boolean lessThanStart = angle > itemAngles[0];
            boolean largerThanEnd = angle < itemAngles[itemAngles.length - 1];
            if (!click) return lessThanStart && largerThanEnd;

            if (lessThanStart && largerThanEnd) {
                for (int i = 0; i < itemAngles.length - 1; i++) {
                    // With cumulative angles [10, 30, 60], a click at 20 reports 1 and a click at
                    // 45 reports 2. A click at 10 or below is rejected, so index 0 is never
                    // reported.
                    if (angle > itemAngles[i] && angle < itemAngles[i + 1]) {
                        if (listener != null) listener.onSegmentClicked(i + 1);
                    }
                }
            } else {
                return false;
            }
        }


        return true;
    }

    public void layoutItems() {
        if (arcLength <= 0 || texts == null || itemWidths == null) {
            needsRebuild = true;
            return;
        }
        needsRebuild = false;
        float offsetShift;
        // On the left, offsetShift keeps the previous total width so that the slide can start from
        // the old layout.
        if (WheelData.getInstance(getContext()).stickSide == WheelData.getInstance(getContext()).STICK_LEFT) {
            offsetShift = totalWidth;
        } else {
            offsetShift = 0;
        }
        totalWidth = 0;
        for (int i = 0; i < texts.size(); i++) {
            itemWidths[i] = paint.measureText(texts.get(i));
            totalWidth += itemWidths[i];
            // For example, a 70 px label with unitArcLength 3.5 spans 20 degrees.
            itemAngles[i] = itemWidths[i] / unitArcLength;
        }

        accumulateAngles();

        if (WheelData.getInstance(getContext()).stickSide == WheelData.getInstance(getContext()).STICK_RIGHT) {
            // The right side ends the labels 10 degrees before the end of the arc. currentOffset
            // keeps its old value, so the slide runs from the previous position. With arcLength
            // 663, totalWidth 400 and unitArcLength 3.5, the target is 663 - 400 - 35 = 228.
            targetOffset = arcLength - totalWidth - (unitArcLength * 10);
            if (firstLayout) {
                firstLayout = false;
                currentOffset = targetOffset;
            }
        } else {
            // The left side starts the labels 10 degrees after the start of the arc. The slide
            // begins with the new labels ending where the old ones ended: an old width of 300, a
            // new width of 400 and unitArcLength 3.5 give 300 - 400 + 35 = -65, sliding to 35.
            currentOffset = offsetShift - totalWidth + (unitArcLength * 10);
            targetOffset = unitArcLength * 10;
            if (firstLayout) {
                firstLayout = false;
                currentOffset = targetOffset;
            }
        }
        // Labels that measure zero wide are left for a later rebuild and are not animated.
        if (totalWidth <= 0) {
            needsRebuild = true;
            return;
        }
        animateOffset();
    }

    public void updateGeometry() {
        float yCord = getHeight() / 2.0f;
        float xCord = 0;
        if (WheelData.getInstance(getContext()).stickSide == WheelData.getInstance(getContext()).STICK_RIGHT) {
            xCord = getWidth();
        }

        // The touch ring lies between height / 2.45 and height / 2 and encloses the text radius of
        // height / 2.3. For a 460 px height that is about 187.8 to 230 px around 200 px.
        outerRadius = getHeight() / 2.0f;
        innerRadius = getHeight() / 2.45f;
        float radius = getHeight() / 2.3f;

        center = new PointF(xCord, yCord);

        arcPath = new Path();
        Path degreePath = new Path();

        RectF oval = new RectF();
        oval.set(center.x - radius, center.y - radius, center.x + radius, center.y + radius);

        if (WheelData.getInstance(getContext()).stickSide == WheelData.getInstance(getContext()).STICK_RIGHT) {
            // Both arcs span 190 degrees clockwise. On the right the arc runs from 86 (near the
            // bottom) through the left side to 276; on the left it runs from -96 through the right
            // side to 94. Labels therefore read upward on the right and downward on the left.
            arcPath.addArc(oval, 86, 190);
        } else {
            arcPath.addArc(oval, -96, 190);
        }

        // A one-degree arc on the same oval gives the pixel length of one degree, which
        // layoutItems uses to convert widths into angles.
        degreePath.addArc(oval, 0, 1);

        PathMeasure pathMeasure = new PathMeasure(arcPath, false);
        arcLength = pathMeasure.getLength();
        pathMeasure = new PathMeasure(degreePath, false);
        unitArcLength = pathMeasure.getLength();

        // Text size is iconTextSize capped at 12, scaled by density and rounded: 16 at density 3.0
        // gives 12 * 3 + 0.5 = 36.5, which is cast to 36 px.
        int val = (int) (Math.min(12, WheelData.getInstance(getContext()).iconTextSize) * getContext().getResources().getDisplayMetrics().density + 0.5f);
        paint = new Paint();
        paint.setColor(WheelData.getInstance(getContext()).wheelTextColor);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setTextSize(val);

        boldPaint = new Paint();
        boldPaint.setColor(WheelData.getInstance(getContext()).wheelTextColor);
        boldPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        boldPaint.setTextSize(val);
        boldPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // Completes a layout that setText or an earlier call had deferred.
        if (arcLength > 0 && needsRebuild) layoutItems();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (arcPath != null && texts != null && texts.size() != 0) {
            paint.setAlpha(textAlpha);
            float offset = 0;
            for (int i = 0; i < texts.size(); i++) {
                String text = texts.get(i);
                if (i > 0) {
                    // Each label starts where the previous one ended, so offset is the sum of the
                    // earlier widths.
                    offset += itemWidths[i - 1];
                }
                if (WheelData.getInstance(getContext()).stickSide == WheelData.getInstance(getContext()).STICK_RIGHT) {
                    // The last label is bold on the right and the first label is bold on the left.
                    // Given each arc's direction, the bold label is in both cases the one nearest
                    // the top.
                    canvas.drawTextOnPath(text, arcPath, currentOffset + offset, 0, i < texts.size() - 1 ? paint : boldPaint);
                } else {
                    canvas.drawTextOnPath(text, arcPath, currentOffset + offset, 0, i > 0 ? paint : boldPaint);
                }

            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) updateGeometry();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case (MotionEvent.ACTION_DOWN):
                // pressed records that the gesture began with a DOWN, so an ACTION_UP only counts
                // as a click after one.
                pressed = true;
                return handleTouch(event.getX(), event.getY(), false);
            case (MotionEvent.ACTION_UP):
                if (pressed) {
                    pressed = false;
                    return handleTouch(event.getX(), event.getY(), true);
                } else {
                    return false;
                }

            default:
                return false;
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) updateGeometry();
    }

    public void setEventListener(SegmentListener listener) {
        this.listener = listener;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
    }

    public void setText(List<String> newTexts) {
        texts = newTexts;
        // A null or empty list clears the labels and sets firstLayout again, so the next list
        // appears in place without sliding.
        if (this.texts == null || this.texts.size() == 0) {
            texts = null;
            itemWidths = null;
            itemAngles = null;
            firstLayout = true;
        } else {
            itemWidths = new float[this.texts.size()];
            itemAngles = new float[this.texts.size()];
        }

        // When the arc is already measured, labels are laid out here only if an earlier attempt
        // was deferred. Otherwise updateGeometry measures the arc first and lays the labels out if
        // needsRebuild is set.
        if (arcLength > 0) {
            if (needsRebuild) {
                layoutItems();
            }
        } else {
            updateGeometry();
        }
    }
}
