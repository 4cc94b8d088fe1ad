/*
 * Draws a circular fast-scroll track with a draggable thumb for a WheelListView and turns thumb
 * drags into scroll positions. The thumb angle is clamped between minAngle and maxAngle and maps
 * linearly to a 0 to 1 fraction sent through setRelativeScroll; setProgress runs the mapping in
 * reverse. recalculate must run before draw and after each circle size change, since it builds the
 * offscreen bitmap and sets the drawables' bounds. drawThumb sets the thumb bounds that hitThumb
 * reads, so a touch can hit the thumb only after a draw.
 */
package com.veltazo.widget.wheel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.veltazo.wheellauncherfull.R;

public class WheelTouchController {

    private static final int TOUCH_STATE_NONE = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;
    private static final int TOUCH_STATE_ROTATING = 2;

    private RectF arcRect;

    /**
     * Static, so every instance shares it; each readAttributes overwrites it with the platform's
     * scaled slop.
     */
    private static int touchSlop = 10;
    private int downX, downY;
    private int state = TOUCH_STATE_NONE;
    private float lastX;
    private float lastY;
    /**
     * Finger angle around the center from the latest move, in 0 to 360 degrees.
     */
    private float deltaAngle = 0;
    /**
     * Finger angle at touch down, in 0 to 360; later move angles are measured against it.
     */
    private float downAngle = 0;
    private float startAngle;
    /**
     * Multiple of 360 added each time the finger crosses the 0/360 seam, so a drag keeps turning
     * smoothly past it.
     */
    private int turns;
    private int height;
    private int width;
    private int scaledHeight;
    private int scaledWidth;
    private float density;
    private int baseSize;
    private int bitmapSize;
    /**
     * Offscreen target where the background is drawn and a wedge is erased before the result is
     * copied to the view; recalculate rebuilds it.
     */
    private Canvas canvas;
    private Paint paint;
    private Bitmap bitmap;

    private Point center = new Point();

    private WheelScrollListener listener;

    private WheelListView wheel;

    private Drawable background;
    private Drawable overlay;
    private Drawable thumb;

    /**
     * Thumb position in degrees; after rotateTo it lies within minAngle to maxAngle.
     */
    private float angle;
    private int radius;
    private float scale;

    private int minAngle = -210;
    private int maxAngle = 30;

    private float radiusScale = 0.5f;

    public WheelTouchController(Context context, WheelListView wheel, AttributeSet attrs, int defStyle) {
        this.wheel = wheel;
        readAttributes(context, attrs, defStyle);
    }

    private void cancelScroll() {
        state = TOUCH_STATE_NONE;
        if (listener != null) {
            listener.onScrollFinished();
        }
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WheelComboTouchController, defStyle, 0);
        thumb = a.getDrawable(R.styleable.WheelComboTouchController_thumb);
        background = a.getDrawable(R.styleable.WheelComboTouchController_android_background);
        overlay = a.getDrawable(R.styleable.WheelComboTouchController_overlay);
        // The thumb starts at the start angle, which is zero progress.
        angle = minAngle = a.getInt(R.styleable.WheelComboTouchController_angle_start, minAngle);
        maxAngle = a.getInt(R.styleable.WheelComboTouchController_angle_end, maxAngle);
        radiusScale = a.getFloat(R.styleable.WheelComboTouchController_radius_scale, radiusScale);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        baseSize = a.getDimensionPixelSize(R.styleable.WheelComboTouchController_base_size, 20);
        width = a.getDimensionPixelSize(R.styleable.WheelComboTouchController_android_width, 112);
        height = a.getDimensionPixelSize(R.styleable.WheelComboTouchController_android_height, 112);
        a.recycle();

        this.density = context.getResources().getDisplayMetrics().density;


        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        // CLEAR makes shapes drawn with this paint erase to transparent, so the color has no
        // effect; drawBackground uses it to cut a wedge.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint.setStyle(Paint.Style.FILL);
    }

    private boolean hitThumb(float x, float y) {

        Rect hitRect = new Rect();
        // The hit area is the thumb's last drawn bounds grown by half its width on every side,
        // e.g. a 40 px thumb gives an 80 px square; vertical growth also uses the width.
        hitRect.left = thumb.getBounds().left - thumb.getBounds().width() / 2;
        hitRect.right = thumb.getBounds().right + thumb.getBounds().width() / 2;
        hitRect.top = thumb.getBounds().top - thumb.getBounds().width() / 2;
        hitRect.bottom = thumb.getBounds().bottom + thumb.getBounds().width() / 2;

        if (hitRect.contains((int) x, (int) y)) {
            return true;
        }

        return false;
    }


    private void rotateTo(float degrees) {


        // degrees is the rotation since touch down. The sum is clamped, so dragging past either
        // end pins the thumb there.
        angle = startAngle + degrees;

        wheel.requestLayout();

        if (angle < minAngle) {
            angle = minAngle;
        }
        if (angle > maxAngle) {
            angle = maxAngle;
        }

        int visibleAngle = Math.abs(minAngle - maxAngle);

        // With the default -210 to 30 the span is 240, so angle -90 gives 120 / 240 = 0.5.
        float correctProgress = (angle - minAngle);

        wheel.setRelativeScroll(correctProgress / visibleAngle);

        if (listener != null) {
            listener.onScroll(wheel, wheel.getFirstItemPosition(), wheel.getChildCount(), wheel.getItemCount());
        }

    }

    private boolean beginRotation(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Rotation starts only once the finger leaves the touchSlop square around the down point;
        // small jitter keeps the state at scrolling.
        if (x < (downX - touchSlop) || x > (downX + touchSlop) || y < (downY - touchSlop) || y > (downY + touchSlop)) {

            state = TOUCH_STATE_ROTATING;

            return true;
        }
        return false;
    }

    private void startTouch(MotionEvent event) {
        deltaAngle = 0;
        turns = 0;
        downX = (int) event.getX();
        downY = (int) event.getY();
        lastY = event.getY();
        lastX = event.getX();
        float xd = event.getX() - center.x;
        float yd = event.getY() - center.y;


        float rotateDegrees;
        if (!wheel.isCounterClocked()) {
            // atan2 angle in degrees, negated for counter-clockwise wheels to match the negated
            // angles used in drawing.
            rotateDegrees = (float) (Math.atan2(yd, xd) * 180 / Math.PI);

        } else {
            rotateDegrees = (float) (-Math.atan2(yd, xd) * 180 / Math.PI);

        }

        // Shifts negative angles into 0 to 360 and drops the fraction, e.g. -90 becomes 270 and
        // -0.5 becomes 359.
        if (rotateDegrees < 0) {
            rotateDegrees = (int) (rotateDegrees + 360);
        }
        downAngle = rotateDegrees;
        // Remembered so moves rotate the thumb from where it was, not from where the finger
        // landed.
        startAngle = angle;
        state = TOUCH_STATE_SCROLLING;
    }


    public void detach(){
        try {
            this.wheel = null;
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void draw(Canvas canvas) {

        if(wheel == null){
            return;
        }

        drawBackground(canvas);
        drawThumb(canvas);
    }

    public void drawBackground(Canvas canvas) {

        // Clears last frame's wedge from the offscreen bitmap before redrawing.
        bitmap.eraseColor(Color.TRANSPARENT);

        overlay.draw(canvas);


        canvas.save();

        background.draw(this.canvas);

        if (!wheel.isCounterClocked()) {
            // Erases a pie wedge from the thumb angle to maxAngle, leaving only the track between
            // minAngle and the thumb; e.g. angle -90 with maxAngle 30 clears a 120 degree wedge.
            this.canvas.drawArc(arcRect, angle, maxAngle - angle, true, paint);

        } else {
            // Negating both angles makes the wedge follow the thumb, whose angle drawThumb also
            // negates for counter-clockwise wheels.
            float start = (float) Math.toDegrees((float) -Math.toRadians(angle));
            float end = (float) Math.toDegrees((float) -Math.toRadians(maxAngle));
            this.canvas.drawArc(arcRect, start, end - start, true, paint);

        }


        // Drawn as a bitmapSize square centered on the wheel center, which is where arcRect's
        // middle lands.
        canvas.drawBitmap(bitmap, null,
                new Rect(center.x - bitmapSize / 2, center.y - bitmapSize / 2, center.x + bitmapSize / 2, center.y + bitmapSize / 2), null);


    }

    public void drawThumb(Canvas canvas) {

        // The thumb is square, baseSize * scale on a side, e.g. 20 * 2 = 40 px.
        int thumbSize = (int) (baseSize * scale);

        float tmpAngle;

        if (!wheel.isCounterClocked()) {
            tmpAngle = (float) Math.toRadians(angle);
        } else {
            tmpAngle = (float) -Math.toRadians(angle);
        }


        // Converts polar to screen coordinates around the center. With y pointing down, a
        // clockwise angle of -90 puts the thumb straight above the center.
        int xPosition = (int) (center.x + radius * Math.cos(tmpAngle));
        int yPosition = (int) (center.y + radius * Math.sin(tmpAngle));

        thumb.setBounds(xPosition - thumbSize / 2, yPosition - thumbSize / 2,
                xPosition + thumbSize / 2, yPosition + thumbSize / 2);
        thumb.draw(canvas);
    }

    public int getState() {
        return state;
    }

    public void setProgress(float progress) {
        int visibleAngle = Math.abs(minAngle - maxAngle);
        // Inverse of rotateTo's mapping, with no clamping and no redraw; 0.5 with the defaults
        // gives -90.
        angle = minAngle + visibleAngle * progress;
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (wheel == null) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:


                float x = event.getX();
                float y = event.getY();

                // A down is consumed only when it lands on the thumb; otherwise false is returned
                // and no drag starts.
                if (hitThumb(x, y)) {
                    startTouch(event);
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:

                // Early moves only check the slop; once rotating, every move turns the thumb.
                if (state == TOUCH_STATE_SCROLLING) {
                    beginRotation(event);
                }

                if (state == TOUCH_STATE_ROTATING) {


                    // Count full turns when the finger crosses the horizontal axis on the right side;
                    // a counter-clockwise angle runs the other way through 0.
                    if ((lastX > center.x || event.getX() > center.x) && lastY > 0) {
                        // Moving down across the center line, the angle jumps from near 360 to
                        // near 0, so 360 is added; e.g. down at 350, then at 10, gives 10 - 350 +
                        // 360 = 20 degrees. Moving up does the reverse.
                        if (lastY < center.y && event.getY() >= center.y) {
                            turns += wheel.isCounterClocked() ? -360 : 360;
                        } else if (lastY > center.y && event.getY() <= center.y) {
                            turns -= wheel.isCounterClocked() ? -360 : 360;
                        }
                    }

                    float xd = event.getX() - center.x;
                    float yd = event.getY() - center.y;

                    if (!wheel.isCounterClocked()) {
                        deltaAngle = (float) (Math.atan2(yd, xd) * 180 / Math.PI);
                    } else {
                        deltaAngle = (float) (-Math.atan2(yd, xd) * 180 / Math.PI);

                    }

                    if (deltaAngle < 0) {
                        deltaAngle = (int) (deltaAngle + 360);
                    }

                    // Rotation since touch down, with turns undoing wraps at the seam.
                    rotateTo(deltaAngle - downAngle + turns);

                    lastY = event.getY();
                    lastX = event.getX();

                    return true;
                }

                break;
            case MotionEvent.ACTION_UP:
            // Any other action, including up and cancel, ends the drag and notifies the listener,
            // even when no drag was under way.
            default:

                cancelScroll();
                break;
        }
        return false;
    }


    public void setOverlay(Drawable drawable) {
        overlay = drawable;
        // Recalculated first so the new drawable gets bounds before the relayout; wheel must still
        // be attached here.
        recalculate();
        wheel.requestLayout();
    }

    public void setBackground(Drawable drawable) {
        background = drawable;
        recalculate();
        wheel.requestLayout();
    }

    public void setThumb(Drawable drawable) {
        // No recalculate is needed, because drawThumb sets the thumb bounds on every draw.
        thumb = drawable;
    }


    public void recalculate() {
        if (wheel == null) {
            return;
        }
        // Radius of the thumb's path: radiusScale times half the circle size.
        radius = (int) (radiusScale * (wheel.getCircleSize() / 2));

        center = wheel.getCenterPoint();

        // Scales attribute sizes with the circle: a 640 px circle at density 2 gives 640 / 640 =
        // 1, so a 112 px width stays 112.
        scale = wheel.getCircleSize() / (2 * density * 160);

        scaledWidth = (int) (scale * width);
        scaledHeight = (int) (scale * height);


        // A square big enough for either side, so arcRect's center is the bitmap's center.
        bitmapSize = Math.max(scaledWidth, scaledHeight);

        // A zero size builds nothing and keeps the previous bitmap, canvas and arcRect.
        if (bitmapSize > 0) {
            bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            if (wheel instanceof PartialWheelListView) {
                if (((PartialWheelListView) wheel).getStickSide().equals(PartialWheelListView.STICK_RIGHT)) {

                    // For a right stick and for plain wheels, the overlay on the view canvas and
                    // the background on the bitmap both start at the square's top-left corner.
                    overlay.setBounds(center.x - bitmapSize / 2, center.y - bitmapSize / 2, center.x - bitmapSize / 2 + scaledWidth, center.y - bitmapSize / 2 + scaledHeight);

                    background.setBounds(0, 0, scaledWidth, scaledHeight);
                } else if (((PartialWheelListView) wheel).getStickSide().equals(PartialWheelListView.STICK_LEFT)) {
                    // For a left stick, the overlay starts at the center horizontally, and the
                    // background sits in the bitmap's bottom-right corner.
                    overlay.setBounds(center.x, center.y - bitmapSize / 2, scaledWidth + center.x, center.y - bitmapSize / 2 + scaledHeight);
                    background.setBounds(bitmapSize - scaledWidth, bitmapSize - scaledHeight, bitmapSize, bitmapSize);


                }
            } else {
                overlay.setBounds(center.x - bitmapSize / 2, center.y - bitmapSize / 2, center.x - bitmapSize / 2 + scaledWidth, center.y - bitmapSize / 2 + scaledHeight);
                background.setBounds(0, 0, scaledWidth, scaledHeight);
            }
            arcRect = new RectF(0, 0, bitmapSize, bitmapSize);
        }

    }

    public void setListener(WheelScrollListener listener) {
        this.listener = listener;
    }
}
