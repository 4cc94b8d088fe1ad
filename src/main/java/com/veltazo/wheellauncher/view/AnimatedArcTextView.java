/*
 * Scrolls one text, repeated end to end, along a 200-degree arc centred on the left or right edge,
 * as WheelData.stickSide says. updateArc builds the arc and paint from the view height and
 * WheelData, then runs prepareText, which fills repeatedText once both the arc and the text have a
 * length. While the view is attached on API 21 and later, a TimeAnimator moves offset and fades
 * the text in on each frame, and onDraw draws the text starting at that offset.
 */
package com.veltazo.wheellauncher.view;

import android.animation.TimeAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.veltazo.wheellauncher.data.WheelData;

/**
 * Draws a text repeated along an arc and scrolls it continuously.
 */
public class AnimatedArcTextView extends View {

    private Paint paint;
    private float radius;
    private Path arcPath = null;
    private String text = "";
    private String repeatedText = "";
    /**
     * Start of the text along the arc in pixels. It only decreases, and advanceOffset wraps it
     * forward by one copy's width once it passes -textWidth.
     */
    private float offset;
    private float textWidth;
    private float pathLength;
    private int textAlpha = 0;
    private TimeAnimator animator;
    /**
     * Set while repeatedText could not be built because the arc or the measured text had no
     * length. updateArc runs prepareText again while this is set.
     */
    private boolean textMissing;

    private void advanceOffset(float dt) {
        // dt is in milliseconds and the speed scales with the radius: a 16 ms frame at radius 200
        // px moves the text 16 / 2000 * 200 = 1.6 px.
        float offsetDelta = dt / 2000 * radius;

        offset -= offsetDelta;

        // The copies are identical, so moving back by one copy's width leaves the drawn text
        // unchanged and keeps offset small.
        if (offset < -textWidth) {
            offset += textWidth;
        }

        // Alpha starts at 0 after prepareText and reaches exactly 255 after 51 steps of 5, which
        // is the fade-in.
        if (textAlpha < 255) textAlpha += 5;
    }

    public AnimatedArcTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AnimatedArcTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void prepareText() {

        if (pathLength <= 0) {
            textMissing = true;
            return;
        }

        offset = 0;
        textMissing = false;
        textWidth = paint.measureText(text);
        if (textWidth <= 0) {
            textMissing = true;
            return;
        }
        // The two extra copies cover the arc even when offset is a full copy before its start: 800
        // px of arc and a 150 px text give 800 / 150 + 2 = 7 copies, 1050 px, which from -150
        // still reach 900.
        int repeat = (int) pathLength / (int) textWidth + 2;
        textAlpha = 0;

        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < repeat; i++) {
            stringBuilder.append(text);
        }
        repeatedText = stringBuilder.toString();
    }

    public void updateArc() {
        float yCord = getHeight() / 2;
        radius = getHeight() / 2.3f;
        float xCord = 0;
        if (WheelData.getInstance(getContext()).stickSide == WheelData.getInstance(getContext()).STICK_RIGHT) {
            xCord = getWidth();
        }

        arcPath = new Path();

        RectF oval = new RectF();
        oval.set(xCord - radius, yCord - radius, xCord + radius, yCord + radius);

        if (WheelData.getInstance(getContext()).stickSide == WheelData.getInstance(getContext()).STICK_RIGHT) {
            // Angles run clockwise from 3 o'clock. On the right the arc goes from 80 (near the
            // bottom) through the left side to 280 (past the top); on the left it goes from -100
            // through the right side to 100. Text therefore reads upward on the right and downward
            // on the left.
            arcPath.addArc(oval, 80, 200);
        } else {
            arcPath.addArc(oval, -100, 200);
        }

        PathMeasure pathMeasure = new PathMeasure(arcPath, false);
        pathLength = pathMeasure.getLength();

        // A fresh Paint picks up the current WheelData colour and size. prepareText measures with
        // it, so it is built before that call.
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(WheelData.getInstance(getContext()).wheelTextColor);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // For example, 14 at density 2.0 gives 14 * 2 + 0.5 = 28.5, which is cast to 28 px.
        int val = (int) (WheelData.getInstance(getContext()).iconTextSize * getContext().getResources().getDisplayMetrics().density + 0.5f);
        paint.setTextSize(val);
        if (pathLength > 0 && textMissing) prepareText();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            animator = new TimeAnimator();
            TimeAnimator.TimeListener tl = new TimeAnimator.TimeListener() {
                @Override public void onTimeUpdate(TimeAnimator animation,
                                                   long totalTime, long deltaTime) {
                    if (!isLaidOut()) {
                        offset = 0;
                        return;
                    }
                    boolean animate = getVisibility() == VISIBLE;
                    if (animate) {
                        advanceOffset(deltaTime);
                        invalidate();
                    }
                }
            };
            animator.setTimeListener(tl);
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Stopping the animator and dropping its listener ends the frame callbacks; the next
            // attach builds a new one.
            animator.cancel();
            animator.setTimeListener(null);
            animator.removeAllListeners();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (arcPath != null && !repeatedText.equals("")) {
            paint.setAlpha(textAlpha);
            canvas.drawTextOnPath(repeatedText, arcPath, offset, 0, paint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Layout and visibility changes rebuild the arc and paint from the current size and the
        // WheelData settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) updateArc();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) updateArc();
    }

    /**
     * An empty string clears the drawn text but keeps the previous text. null is not treated as
     * empty. The bullet prefix separates the repeated copies. repeatedText is rebuilt only by
     * prepareText, which updateArc runs for a new text once the arc has a length.
     */
    public void setText(String text) {
        if ("".equals(text)) repeatedText = "";
        else {
            this.text = " • " + text;
            textMissing = true;
        }

        updateArc();
    }
}
