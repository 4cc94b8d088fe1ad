/*
 * Lays adapter views out on an arc or full circle and rotates them by touch, fling or an external
 * scroll fraction. Each child's angle equals its logical position times angleSpacing, and
 * rotationOffset is added when it is placed. onMeasure fixes a square size and center, onLayout
 * calls layoutItems, which fills both ends from the adapter (reusing recycled views), trims
 * children beyond the recycle bounds and positions the rest by cos/sin. Touch handlers turn the
 * pointer into an angle, feed AngleTracker, and set rotationOffset through scrollByDelta; on
 * release a Dynamics fling is stepped every 16 ms. setVisibleAngleStart must run before
 * setVisibleAngleEnd, and computeLayout derives spacing and range from those and the item count.
 */
package com.veltazo.widget.wheel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.veltazo.widget.wheel.dynamics.Dynamics;
import com.veltazo.wheellauncherfull.R;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class WheelListView extends AdapterView<Adapter> {
    protected Adapter adapter;
    private boolean circularLayout = true;
    /**
     * Multiples of 360 added as the pointer crosses the horizontal line through the center on the
     * right half, so a drag past a full turn keeps growing instead of jumping back.
     */
    protected int angleWraps = 0;
    protected int circleSize;
    /**
     * Removed children that were still animating; recyclePendingView moves them into recycledViews
     * later.
     */
    protected final LinkedList<View> pendingViews = new LinkedList<>();
    protected Point centerPoint = new Point();
    /**
     * The arc as configured; computeLayout rebuilds visibleAngleStart/End from these because
     * centered and full-circle layouts overwrite the visible values.
     */
    private float configuredEnd;
    private float configuredStart;
    /**
     * Set when the adapter or its count changes and cleared at the end of layoutItems; the fling
     * and long-press runnables abandon their work while it is set.
     */
    protected boolean dataChanged;
    protected Dynamics dynamics;
    private Timer timer;
    //the rotation offset when the drag started
    protected float dragStartOffset;
    /**
     * Item indexes that setRelativeScroll snaps to; null makes it snap to the nearest item
     * instead.
     */
    private float[] snapPositions;
    //the old lastY
    protected float lastTouchY;
    protected float lastTouchX;
    protected float lastAngle = 0;
    protected float downAngle = 0;
    // the index of the first visible view
    protected int firstItemPosition;
    // absolute rotation offset
    protected float rotationOffset = -210;
    //the index of the last visible view
    protected int lastItemPosition;
    //the radius of the circle the items are laid out on
    protected int radius;
    //scale the radius
    protected float radiusScale = 1f;
    // The scale reset() puts back; the host sets the one its items ride on.
    public float defaultRadiusScale = 1f;
    /**
     * Fraction of the half-size inside which a down event does not count as touching the ring.
     */
    private float minimumTouchRadiusScale = 0.4f;
    //the difference from one view to the next in degrees
    protected float angleSpacing = 30f;
    /**
     * the angle where to start laying out views
     */
    protected float visibleAngleStart = -210;
    /**
     * the angle where to stop laying out views
     */
    protected float visibleAngleEnd = 30f;
    /**
     * Initial bounds only; computeLayout replaces them with one spacing beyond the visible arc
     * minus 1 degree.
     */
    protected float recycleTopBound = visibleAngleStart - angleSpacing;
    protected float recycleBottomBound = visibleAngleEnd + angleSpacing;
    /**
     * Last clamped per-move angle change, cleared by the reset timer 50 ms after the angle stops
     * changing.
     */
    private float angleStep;
    /**
     * Midpoint of the configured arc, used by computeLayout when alignCenter is set.
     */
    private float middleAngle;
    /**
     * Set by computeLayout when the items do not fit the arc at minimumAngle spacing; gates
     * dragging on a bounded wheel and the fast scroller.
     */
    protected boolean scrollable;
    protected Runnable scrollRunnable;
    private int itemCount;

    protected final LinkedList<View> recycledViews = new LinkedList<>();

    public WheelListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs, defStyle);
    }

    /**
     * Created only when fast scrolling is enabled by attribute or by initFastScroller; every use
     * checks it for null.
     */
    private WheelTouchController fastScroller;
    private Handler handler;
    private TimerTask timerTask;

    /**
     * Updated only by setRelativeScroll when snap positions are set.
     */
    private int snappedIndex;

    public WheelListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    /**
     * Does nothing unless the view was pending, so a repeated call or a view that was never
     * removed leaves recycledViews unchanged.
     */
    public void recyclePendingView(final WheelItemView wheelItemView) {
        if (pendingViews.remove(wheelItemView)) {
            recycledViews.addLast(wheelItemView);
        }
    }

    /**
     * resetLayout removes every child, and the requested layout pass refills them from the start
     * angle; with no children this skips both.
     */
    void refreshLayout() {
        //we don't need to run this if there are no elements yet
        if (getChildCount() > 0) {
            resetLayout();
            requestLayout();
        }
    }

    /**
     * Smallest spacing between items; if (itemCount - 1) items at this spacing do not fit the
     * configured arc, the wheel becomes scrollable.
     */
    protected float minimumAngle = 30f;
    protected boolean fullCircle;
    protected boolean fastScrollEnabled;
    private boolean infiniteScroll = true;

    /**
     * Used by onMeasure only when the size spec is not EXACTLY.
     */
    protected int desiredHeight = 320;
    protected int desiredWidth = 320;

    protected boolean trackingStart = false;
    protected int downX;
    protected int downY;
    // 0 resting, 1 touched inside the ring, 2 dragging, 3 long pressed
    protected int touchState;
    /**
     * When set, updateRingAnimation starts the ring animation and layoutItems positions children
     * itself.
     */
    protected boolean needsRefresh = true;

    //whether or not the drawing order is clockwise
    protected boolean counterClocked;
    /**
     * Passed to ringAnimation.animate when a refreshed layout starts the animation.
     */
    private int animationType = 0;

    // The function that animates the wheel
    protected WheelAnimator ringAnimation;
    /**
     * When set and the items fit, computeLayout centers them on middleAngle instead of spreading
     * them over the whole arc.
     */
    private boolean alignCenter = false;
    public void clearAdapter() {
        adapter = null;
        removeAllViewsInLayout();
    }

    /**
     * Fed with pointer angles during a drag; startFling scales its velocity by 15 as the fling's
     * start speed.
     */
    protected AngleTracker velocityTracker = new AngleTracker();
    protected Runnable longPressRunnable;

    /**
     * lastItemPosition -1 with no children makes the next layoutItems fill from position 0 at
     * rotationOffset, which computeLayout has just put back at visibleAngleStart.
     */
    protected void resetLayout() {
        if (null != ringAnimation) {
            ringAnimation.setAnimating(false);
        }
        //clear the current view positions and data
        lastItemPosition = -1;
        firstItemPosition = 0;
        computeLayout();
        removeAllViewsInLayout();
    }

    /**
     * Reused by findItemAt to avoid allocating on every touch; created on first use.
     */
    protected Rect childRect;
    protected Rect otherRect;

    /**
     * Instruct the {@link WheelListView} that the data backing it has changed. It will remove
     * and recreate all its children on the next layout.
     */
    public void reloadAdapterData(final boolean retainSelection) {
        if (null != adapter) {
            needsRefresh = true;
            dataChanged = true;
            itemCount = adapter.getCount();

            // The scroll is kept as a distance from the start angle, which a new count may move.
            final float scrolled = rotationOffset - visibleAngleStart;
            resetLayout();
            if (retainSelection) {
                rotationOffset += scrolled;
                updateFastScroller();
            }
            requestLayout();
        }
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    /**
     * index 1 prepends, as fillTop does; any other value appends, as fillBottom does. The new
     * child's angle is its neighbor's position times spacing, minus or plus one spacing, so angles
     * stay equal to logical position * angleSpacing; the very first child gets 0.
     */
    protected void addItemView(final View child, final int index) {
        //add the child view after we render the view
        //set a measured view in case it invokes requestLayout()
        ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        //if we're adding to the beginning, add it at position 0
        int addIndex = index == 1 ? 0 : -1;
        float childAngle = 0;
        // absolutely position the views
        if (getChildCount() > 0) {
            if (index == 1) {
                childAngle = firstItemPosition * angleSpacing - angleSpacing;
            } else {
                childAngle = lastItemPosition * angleSpacing + angleSpacing;
            }
        }

        ((WheelItemView) child).setAngle(childAngle);

        addViewInLayout(child, addIndex, layoutParams, true);
        // Both specs are 0, which is UNSPECIFIED mode, so the child takes its natural size;
        // positionItem centers it using these measured dimensions.
        child.measure(0, 0);
    }


    /**
     * Starts the ring animation only when a refresh is pending and none is running. Returns true
     * when there is no animator, otherwise the pending-refresh flag, and layoutItems positions
     * children only when it is true.
     */
    protected boolean updateRingAnimation() {
        boolean needsRequestLayout = needsRefresh;

        if (null != ringAnimation) {
            if (!ringAnimation.isAnimating() && needsRefresh) {
                //animate the ring if we are fresh
                ringAnimation.animate(animationType);
            }
        } else {
            needsRequestLayout = true;
        }

        return needsRequestLayout;
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * The default is 30f.
     *
     * @return the angular difference between each {@link WheelItemView}
     */
    public float getAngleBetweenItems() {
        return angleSpacing;
    }

    /**
     * Returns null when the pool is empty, so the adapter creates a new view.
     */
    protected View getCachedView() {
        return recycledViews.size() == 0 ? null : recycledViews.removeFirst();
    }

    /**
     * Returns the center point of the current view.
     *
     * @return the center point of the current view.
     */
    public Point getCenterPoint() {
        return centerPoint;
    }

    /**
     * The current size of the circle, which is also the square that the view is drawn in.
     */
    public int getCircleSize() {
        return circleSize;
    }

    public WheelTouchController getFastScroller() {
        return this.fastScroller;
    }

    /**
     * Returns the first visible item's index.
     *
     * @return the first visible item's index.
     */
    public int getFirstItemPosition() {
        return firstItemPosition;
    }

    public int getItemCount() {
        return itemCount;
    }

    public float getMinimumTouchRadiusScale() {
        return minimumTouchRadiusScale;
    }

    @Override
    public View getSelectedView() {
        //there is no 'selected' concept
        return null;
    }

    public int getSnappedIndex() {
        return snappedIndex;
    }

    public float getVisibleAngleStart() {
        return this.visibleAngleStart;
    }



    /**
     * Maps a tap to the child under it and reports an item click. Example: firstItemPosition -2,
     * child 0 and 5 items give ((-2 % 5) + 5) % 5 = 3.
     */
    protected void clickAt(final int x, final int y) {
        final int index = findItemAt(x, y);
        if (index != -1) {
            final View v = getChildAt(index);
            // Child indexes are offset by firstItemPosition to get the adapter position, wrapped
            // into range as the fill methods do on an infinite wheel.
            final int position = ((firstItemPosition + index) % itemCount + itemCount) % itemCount;
            final long id = adapter.getItemId(position);
            performItemClick(v, position, id);
        }
    }

    /**
     * Stops motion and detaches the fast scroller and animator; any exception is printed rather
     * than thrown.
     */
    public void resetState() {
        try {
            stopMotion();

            if (null != fastScroller) {
                fastScroller.detach();
                ringAnimation.detach();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the Dynamics at the current rotationOffset with the tracked velocity times 15, then
     * steps it in a runnable that is created once and reused. Each step reposts itself after 16 ms
     * until scrollByDelta reports a clamped extreme or the dynamics are at rest.
     */
    protected void startFling() {
        if (null == scrollRunnable) {
            scrollRunnable = new Runnable() {
                @Override
                public void run() {
                    final Dynamics dynamics = WheelListView.this.dynamics;
                    dynamics.update(AnimationUtils.currentAnimationTimeMillis());

                    // A data change mid-fling ends it and returns the touch state to resting.
                    if (dataChanged) {
                        WheelListView.this.touchState = 0;
                        return;
                    }

                    if (null == dynamics) {
                        return;
                    }
                    // This value is subtracted from the position below and added back inside
                    // scrollByDelta, so rotationOffset ends up equal to dynamics.position().
                    dragStartOffset = angleSpacing * firstItemPosition;
                    float offset = dynamics.position() - dragStartOffset;
                    final boolean doneXScrolling = scrollByDelta(offset);

                    final boolean notDone = !doneXScrolling && !dynamics.isAtRest(0.4f, 0.4f);
                    if (notDone) {
                        postDelayed(this, 16);
                    }
                }
            };
        }
        if (null != dynamics) {
            dynamics.start(rotationOffset, velocityTracker.velocity() * 15, AnimationUtils.currentAnimationTimeMillis());
            post(scrollRunnable);
        }
        // The touch state returns to resting right away, even while the fling runs.
        touchState = 0;
    }

    /**
     * Each edge is the on-screen angle of the outermost child: position * spacing +
     * rotationOffset.
     */
    protected void fillItems() {
        // Fill the bottom portion of the view first
        float bottomEdge = (lastItemPosition * angleSpacing + rotationOffset);
        fillBottom(bottomEdge);
        float topEdge = (firstItemPosition * angleSpacing + rotationOffset);
        fillTop(topEdge);
    }

    /**
     * Fills the empty space between the visible start angle and the first child.
     *
     * @param ringAngle The angle of the first child
     */
    protected void fillTop(final float ringAngle) {
        try {
            float topEdge = ringAngle;

            while (topEdge >= visibleAngleStart) {
                final int position = firstItemPosition - 1;
                // A bounded wheel stops at position 0; an infinite circular one wraps negative
                // positions to the adapter's range.
                if (!infiniteScroll || !circularLayout) {
                    if (position < 0) {
                        return;
                    }
                }
                int actualPosition = (position % itemCount + itemCount) % itemCount;
                final WheelItemView topView = (WheelItemView) adapter.getView(actualPosition, getCachedView(), this);

                addItemView(topView, 1);

                topEdge -= angleSpacing;
                firstItemPosition--;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the space between the last child and the visible end angle.
     *
     * @param ringAngle The angle of the last child
     */
    protected void fillBottom(final float ringAngle) {
        try {
            float bottomEdge = ringAngle;

            while (bottomEdge - 0.01f <= visibleAngleEnd) {
                final int position = lastItemPosition + 1;
                if (!infiniteScroll || !circularLayout) {
                    if (position >= itemCount) {
                        return;
                    }
                }

                int actualPosition = (position % itemCount + itemCount) % itemCount;

                // Stops if the adapter now has fewer items than the cached itemCount.
                if (actualPosition >= adapter.getCount()) {
                    return;
                }

                final View bottomView = adapter.getView(actualPosition, getCachedView(), this);
                addItemView(bottomView, 0);

                bottomEdge += angleSpacing;
                lastItemPosition++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the index of the child at the given point. Where two children overlap there,
     * the one whose center is closer wins.
     *
     * @return the child index, or -1 if no child contains the point
     */
    protected int findItemAt(final int x, final int y) {
        if (null == childRect) {
            childRect = new Rect();
            otherRect = new Rect();
        }
        //the view group is layed out in reverse
        for (int i = getChildCount() - 1; i >= 0; i--) {
            final WheelItemView child = (WheelItemView) getChildAt(i);
            childRect.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            if (childRect.contains(x, y)) {
                if (i - 1 >= 0) {
                    final WheelItemView otherChild = (WheelItemView) getChildAt(i - 1);
                    otherRect.set(otherChild.getLeft(), otherChild.getTop(),
                            otherChild.getRight(), otherChild.getBottom());
                    if (otherRect.contains(x, y)) {
                        //find out which one has its center closest
                        final boolean youCloser =
                                Math.hypot(x - childRect.centerX(), y - childRect.centerY()) >
                                Math.hypot(x - otherRect.centerX(), y - otherRect.centerY());
                        if (youCloser) {
                            return i - 1;
                        }
                    }
                }
                //The other child either doesn't contain the point,
                // it is farther than this one, or there isn't one below this
                return i;
            }
        }
        return -1;
    }



    /**
     * Hides every child; computeLayout also puts the rotation back at the visible start when an
     * adapter is set.
     */
    public void hide() {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            child.setVisibility(INVISIBLE);
        }
        computeLayout();
    }

    /**
     * The count is reread because the adapter may have changed while detached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (null != adapter) {
            dataChanged = true;
            itemCount = adapter.getCount();
        }
    }

    /**
     * Drops pooled views so they are not reused after the view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        clearRecycled();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // The scroller draws only when enabled and the current layout is scrollable.
        if (fastScroller != null && fastScrollEnabled && scrollable) {
            fastScroller.draw(canvas);
        }
    }

    @Override
    protected void onFocusChanged(final boolean gainFocus, final int direction,
                                  final Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (null != adapter) {
            dataChanged = true;
            itemCount = adapter.getCount();
        }
    }

    /**
     * A down is recorded but not intercepted, so children still receive it; a move is intercepted
     * once it leaves the touch slop box; any other action starts a fling.
     */
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        final int action = ev.getAction();

        // Act on the event
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                handleTouchDown(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                return handleTouchMove(ev);
            default:
                startFling();
                return false;
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top,
                            final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutItems();
    }

    /**
     * Uses the larger measured side for a square. Example: EXACTLY 480 wide, AT_MOST 400 high with
     * desired 320 gives 320 high, so circleSize 480, center (240, 240) and radius 240 at scale 1.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int widthSpec = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpec = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (widthSpec != MeasureSpec.EXACTLY) {
            if (widthSpec == MeasureSpec.AT_MOST) {
                width = Math.min(desiredWidth, width);
            } else {
                width = desiredWidth;
            }
        }

        if (heightSpec != MeasureSpec.EXACTLY) {
            if (heightSpec == MeasureSpec.AT_MOST) {
                height = Math.min(desiredHeight, height);
            } else {
                height = desiredHeight;
            }
        }

        //use the larger of the two lengths for both
        final int oldSize = circleSize;
        circleSize = width > height ? width : height;
        centerPoint.y = (int) (circleSize / 2f);
        centerPoint.x = (int) (circleSize / 2f);

        // The fast scroller recalculates only when the size changes.
        if (oldSize != circleSize && fastScroller != null) {
            fastScroller.recalculate();
        }

        setMeasuredDimension(circleSize, circleSize);
        radius = (int) (circleSize / 2 * radiusScale);
    }

    /**
     * The fast scroller gets the event first. A down is accepted only when it lands on the ring
     * (touchState 1); returning false there makes Android stop sending the rest of that gesture to
     * this view.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (getChildCount() == 0 || !isEnabled()) {
            return false;
        }

        if (fastScroller != null && fastScrollEnabled && scrollable && fastScroller.onTouchEvent(event)) {
            touchState = 0;
            return true;
        }
        final int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                handleTouchDown(event);
                final boolean handled = touchState == 1;
                trackingStart = true;
                return handled;
            case MotionEvent.ACTION_MOVE:

                if (touchState == 1) {
                    handleTouchMove(event);
                }
                // touchState 2 is a drag: the pointer position becomes an angle, feeds the
                // velocity tracker and rotates the wheel.
                if (touchState == 2) {
                    float touchAngle;

                    //only do the wrap calculation if we're right of the center
                    if (lastTouchX <= centerPoint.x && event.getX() <= centerPoint.x) {
                        // just allow the touchstate to be fast, but don't move through the angle
                    } else if (lastTouchY > 0) {
                        // A counter-clockwise angle runs the other way through 0, so it wraps the
                        // other way.
                        if (lastTouchY < centerPoint.y && event.getY() >= centerPoint.y) {
                            angleWraps += counterClocked ? -360 : 360;
                        } else if (lastTouchY > centerPoint.y && event.getY() <= centerPoint.y) {
                            angleWraps -= counterClocked ? -360 : 360;
                        }
                    }
                    // Coordinates are taken from the center; with y growing downward, atan2 gives
                    // clockwise-positive degrees in (-180, 180].
                    final float cviewX = event.getX() - centerPoint.x;
                    final float cviewY = event.getY() - centerPoint.y;
                    if (!counterClocked) {
                        touchAngle = (float) (Math.atan2(cviewY, cviewX) * 180 / Math.PI);
                    } else {
                        touchAngle = (float) (-Math.atan2(cviewY, cviewX) * 180 / Math.PI);
                        if (touchAngle < 0) {
                            // The int cast truncates, so -30.5 becomes 329.5 and then 329.
                            touchAngle = (int) (360 + touchAngle);
                        }
                    }
                    // A counter-clockwise angle is already in [0, 360) here, so its full turns are
                    // added to keep the samples, and the fling, from jumping where it passes 0.
                    final float trackedAngle = counterClocked ? touchAngle + angleWraps : touchAngle;
                    // The first move of a gesture sets the tracker's baseline; later moves add
                    // samples.
                    if (trackingStart) {
                        velocityTracker.startTracking(trackedAngle, System.currentTimeMillis());
                        trackingStart = false;
                    } else {
                        velocityTracker.addSample(trackedAngle, System.currentTimeMillis());
                    }

                    // Clockwise angles are mapped to [0, 360) only after sampling, so the tracker
                    // sees the (-180, 180] value.
                    if (!counterClocked) {
                        if (touchAngle < 0) {
                            touchAngle = (int) (360 + touchAngle);
                        }
                    }

                    //How far the angle last changed, only used internally
                    final float delta = touchAngle - lastAngle;

                    if (touchAngle != lastAngle) {
                        angleStep = delta;

                        //Avoid big jumps when the user goes past
                        //0/360 form 270 - 90
                        //We know we've passed 0 to 270
                        if (touchAngle > 270 && lastAngle < 90) {
                            angleStep = delta - 360;
                        } //We know we've passed 270 back to 0
                        else if (lastAngle > 270 && touchAngle < 90) {
                            angleStep = delta + 360;
                        }
                        //make sure we don't scroll too fast on regular turns either
                        if (angleStep > 85) {
                            angleStep = 85;
                        }
                        if (angleStep < -85) {
                            angleStep = -85;
                        }

                        lastAngle = touchAngle;
                        // Restarting the timer means angleStep is cleared 50 ms after the last
                        // angle change.
                        if (timer != null) {
                            timer.cancel();
                        }
                        if (timerTask != null) {
                            timerTask.cancel();
                        }

                        startResetTimer();
                    }

                    // The wheel follows the total angle moved since the down event. Example: down
                    // at 10 degrees, now 40 with no wraps: rotationOffset becomes dragStartOffset
                    // + 30.
                    scrollByDelta(lastAngle - downAngle + angleWraps);

                    lastTouchY = event.getY();
                    lastTouchX = event.getX();
                }
                return true;
            // State 1 is a tap and clicks, state 3 means the long press already fired, and a drag
            // in state 2 ends in a fling.
            case MotionEvent.ACTION_UP:
                if (touchState == 1) {
                    clickAt((int) event.getX(), (int) event.getY());
                    removeCallbacks(longPressRunnable);
                    touchState = 0;
                    return true;
                } else if (touchState == 3) {
                    removeCallbacks(longPressRunnable);
                    touchState = 0;
                    return true;
                } else {
                    removeCallbacks(longPressRunnable);
                    if (touchState != 0) {
                        startFling();
                    }
                    return true;
                }
            // Other actions, such as cancel, fling from the current state.
            default:
                startFling();
                break;
        }
        return true;
    }

    /**
     * Cancels a running fling and records the down point, its angle in [0, 360) and the rotation
     * to drag from. The touch counts as on the ring only when its distance from the center lies
     * between minimumTouchRadiusScale * circleSize / 2 and circleSize / 2; for size 400 and scale
     * 0.4 that is 80 to 200.
     */
    protected void handleTouchDown(final MotionEvent event) {
        removeCallbacks(scrollRunnable);

        // Save the starting angle
        lastAngle = 0;
        angleWraps = 0;

        lastTouchY = event.getY();
        lastTouchX = event.getX();

        downX = (int) event.getX();
        downY = (int) event.getY();

        final float cdownX = event.getX() - centerPoint.x;
        final float cdownY = event.getY() - centerPoint.y;

        //When the layout is counter clocked
        //we need negative angles
        if (!counterClocked) {
            downAngle = (float) (Math.atan2(cdownY, cdownX) * 180 / Math.PI);
        } else {
            downAngle = (float) -(Math.atan2(cdownY, cdownX) * 180 / Math.PI);
        }
        if (downAngle < 0) {
            downAngle = (int) (360 + downAngle);
        }
        lastAngle = downAngle;

        dragStartOffset = rotationOffset;

        // Items are pressed only when the wheel was resting.
        if (touchState == 0) {
            final int itemIndex = findItemAt(downX, downY);
            if (itemIndex != -1) {
                pressItem(itemIndex);
            }
        }

        postLongPress();

        //check if the point lies inside the circle
        final double distance = Math.sqrt(cdownX * cdownX + cdownY * cdownY);

        final float outerBound = minimumTouchRadiusScale * circleSize / 2;
        final float innerBound = circleSize / 2;
        //if the touch is in the circle
        if (outerBound < distance && distance < innerBound) {
            touchState = 1;
        }
    }

    /**
     * Stops any motion and puts back the defaults a page may have changed, before the wheel is
     * configured for another page.
     */
    public void reset() {
        stopMotion();
        setSnapPositions(null);
        setAnimationType(0);
        setAlignCenter(false);
        setRadiusScale(defaultRadiusScale);
    }

    /**
     * Cancels the reset timer, fling and ring animation, clears needsRefresh so the next layout
     * does not restart the animation, and rebuilds the children at the start angle.
     */
    public void stopMotion() {
        touchState = 0;
        if (null != timer) {
            timer.cancel();
        }
        if (null != timerTask) {
            timerTask.cancel();
        }

        removeCallbacks(scrollRunnable);
        if (null != ringAnimation) {
            ringAnimation.setAnimating(false);
        }
        needsRefresh = false;
        refreshLayout();
    }

    /**
     * The next layoutItems starts the ring animation and positions children.
     */
    public void requestRefresh() {
        needsRefresh = true;
        requestLayout();
    }

    /**
     * The runnable is created once and reused. After the system long-press timeout it fires only
     * if the gesture is still in state 1 over an item, then sets state 3 so the release does not
     * also click.
     */
    protected void postLongPress() {
        if (null == longPressRunnable) {
            longPressRunnable = new Runnable() {
                @Override
                public void run() {
                    if (dataChanged) {
                        return;
                    }

                    if (touchState == 1) {
                        final int index = findItemAt(downX, downY);
                        if (index != -1) {
                            fireLongPress(index);
                            touchState = 3;
                        }
                    }
                }
            };
        }
        postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
    }

    protected void pressItem(final int index) {
        final WheelItemView child = (WheelItemView) getChildAt(index);
        child.reset();
    }

    /**
     * Returns true and enters the drag state once the pointer leaves the box of touchSlop pixels
     * around the down point on either axis; this also cancels the pending long press.
     */
    protected boolean handleTouchMove(final MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        if (x < downX - touchSlop || x > downX + touchSlop) {
            removeCallbacks(longPressRunnable);
            touchState = 2;
            return true;
        }
        if (y < downY - touchSlop || y > downY + touchSlop) {
            removeCallbacks(longPressRunnable);
            touchState = 2;
            return true;
        }
        return false;
    }

    /**
     * The Timer thread fires after 50 ms and posts to a Handler made on the calling thread, which
     * clears angleStep and cancels both, so the 100 ms period does not repeat.
     */
    private void startResetTimer() {
        timer = new Timer();
        handler = new Handler();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        angleStep = 0;
                        timer.cancel();
                        timerTask.cancel();
                    }
                });
            }
        };

        timer.schedule(timerTask, 50, 100);
    }

    /**
     * Lays out the child on the circle at its angle.
     *
     * @param child The child
     */
    public void positionItem(final WheelItemView child) {
        final int childWidth = child.getMeasuredWidth();
        final int childHeight = child.getMeasuredHeight();

        float angle;

        if (!counterClocked) {
            angle = (float) Math.toRadians(child.getAngle() + rotationOffset);
        } else { //draw counter clockwise
            angle = -((float) Math.toRadians(child.getAngle() + rotationOffset));
        }
        // Recomputed here so a radiusScale change applies on the next layout; the half-size is
        // integer-divided before scaling.
        radius = (int) (circleSize / 2 * radiusScale);
        final int childCenterX = (int) (centerPoint.x + radius * Math.cos(angle));
        final int childCenterY = (int) (centerPoint.y + radius * Math.sin(angle));
        final int childLeft = childCenterX - childWidth / 2;
        final int childTop = childCenterY - childHeight / 2;
        final int childRight = childLeft + childWidth;
        final int childBottom = childTop + childHeight;
        child.layout(childLeft, childTop, childRight, childBottom);
    }

    /**
     * Fix the position of all the children. This iterates through all the
     * children and lays each one out.
     */
    protected void positionAllItems() {
        // Use this to access the child
        for (int i = 0; i < getChildCount(); i++) {
            final WheelItemView child = (WheelItemView) getChildAt(i);
            positionItem(child); // Update the position of the view
        }
    }

    /**
     * The start angle is read before the end because setVisibleAngleEnd computes middleAngle from
     * the configured start; rotationOffset is set last so it matches the final start angle.
     */
    protected void readAttributes(final AttributeSet attrs, final int defStyle) {
        final TypedArray a =
                getContext().obtainStyledAttributes(attrs, R.styleable.WheelListView, defStyle, 0);

        setMinimumAngle(a.getInt(R.styleable.WheelListView_UseMinimumAngle, 30));
        setRadiusScale(a.getFloat(R.styleable.WheelListView_RadiusScale, 1));
        setVisibleAngleStart(a.getInt(R.styleable.WheelListView_VisibleAngleStart, -210));
        setVisibleAngleEnd(a.getInt(R.styleable.WheelListView_VisibleAngleEnd, 30));

        final int dim = a.getDimensionPixelSize(R.styleable.WheelListView_DesiredWidth, 320);
        // touchSlop is static, so each constructed view overwrites the value shared by all
        // instances.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        setDesiredWidth(dim);
        setDesiredHeight(dim);

        setFullCircle(a.getBoolean(R.styleable.WheelListView_FullCircle, false));
        setFastScrollEnabled(a.getBoolean(R.styleable.WheelListView_FastScrollEnabled, false));
        setMinimumTouchRadiusScale(a.getFloat(R.styleable.WheelListView_MinimumTouchRadiusScale, .4f));
        if (fastScrollEnabled) {
            initFastScroller(attrs, defStyle);
        }
        setCounterClocked(a.getBoolean(R.styleable.WheelListView_CounterClocked, false));

        //this has to be done after the clock values are set up
        rotationOffset = visibleAngleStart;

        a.recycle();
    }

    /**
     * Computes the visible angles and the spacing between items.
     */
    protected void computeLayout() {
        if (adapter == null) {
            return;
        }
        circularLayout = true;
        if (fullCircle) {
            // Example: 6 items give 60 degrees spacing and an end 300 degrees after the start.
            angleSpacing = 360f / itemCount;
            visibleAngleEnd = visibleAngleStart + 360f - angleSpacing;
            scrollable = false;
        } else {
            if (alignCenter) {
                float totalDifference = configuredEnd - configuredStart;
                float itemWidth = (itemCount - 1) * minimumAngle;
                if (totalDifference < itemWidth) {
                    visibleAngleEnd = configuredEnd;
                    visibleAngleStart = configuredStart;
                    angleSpacing = minimumAngle;
                    scrollable = true;
                } else {
                    // Example: middle -90, 5 items, minimum 30: start -150, end -30, spacing 30; a
                    // single item makes start equal end, so spacing falls back to minimumAngle.
                    visibleAngleStart = middleAngle - (itemCount - 1) * minimumAngle / 2f;
                    visibleAngleEnd = middleAngle + (itemCount - 1) * minimumAngle / 2f;
                    if (visibleAngleStart == visibleAngleEnd){
                        angleSpacing = minimumAngle;
                    } else {
                        angleSpacing = (visibleAngleEnd - visibleAngleStart) / (itemCount - 1);
                    }
                    scrollable = false;
                    circularLayout = false;
                }
            } else {
                if (configuredEnd - configuredStart < (itemCount - 1) * minimumAngle) {
                    visibleAngleEnd = configuredEnd;
                    visibleAngleStart = configuredStart;
                    angleSpacing = minimumAngle;
                    scrollable = true;
                } else {
                    angleSpacing = (configuredEnd - configuredStart) / (itemCount - 1);
                    visibleAngleEnd = configuredEnd;
                    visibleAngleStart = configuredStart;
                    scrollable = false;
                }
            }
        }

        // Example: start -210, spacing 30: children at -239 or lower are trimmed, so one at -210
        // stays.
        recycleTopBound = visibleAngleStart - angleSpacing + 1;
        recycleBottomBound = visibleAngleEnd + angleSpacing - 1;

        // Any layout recompute puts the wheel back at its start.
        rotationOffset = visibleAngleStart;
        updateFastScroller();
    }

    public void initFastScroller(final AttributeSet attrs, final int defStyle) {
        if (null == fastScroller) {
            fastScroller = new WheelTouchController(getContext(), this, attrs, defStyle);
        }
    }

    /**
     * Progress is the distance scrolled over the overflow range. Example: spacing 30, 10 items,
     * arc -210 to 30: range 270 - 240 = 30, and offset -225 gives 15 / 30 = 0.5.
     */
    void updateFastScroller() {
        if (null != fastScroller) {
            int max = itemCount - 1;
            float progress = (visibleAngleStart - rotationOffset) /
                    (angleSpacing * max - Math.abs(visibleAngleStart - visibleAngleEnd));
            fastScroller.setProgress(progress);
        }
    }

    public void clearRecycled() {
        recycledViews.clear();
        pendingViews.clear();
    }

    /**
     * A null adapter is ignored here; clearAdapter removes one. itemCount is set before
     * computeLayout because spacing depends on it.
     */
    @Override
    public void setAdapter(final Adapter adapter) {
        if (null != adapter) {
            clearRecycled();
            this.adapter = adapter;
            dataChanged = true;
            itemCount = adapter.getCount();
            needsRefresh = true;
            firstItemPosition = 0;
            computeLayout();
            removeAllViewsInLayout();
            requestLayout();
            updateFastScroller();
        }
    }

    public void setAlignCenter(boolean alignCenter) {
        this.alignCenter = alignCenter;
    }

    public void setAnimationType(int type) {
        this.animationType = type;
    }

    public void setCounterClocked(final boolean counterClocked) {
        this.counterClocked = counterClocked;
        refreshLayout();
    }

    public void setDesiredHeight(final int desiredHeight) {
        this.desiredHeight = desiredHeight;
    }

    public void setDesiredWidth(final int desiredWidth) {
        this.desiredWidth = desiredWidth;
    }

    public void setDynamics(final Dynamics newDynamics) {
        if (null != dynamics) {
            newDynamics.start(dynamics.position(), dynamics.velocity(), AnimationUtils.currentAnimationTimeMillis());
        }
        dynamics = newDynamics;
        dynamics.reset(visibleAngleStart);
    }

    public void setFastScrollEnabled(final boolean fastScrollEnabled) {
        this.fastScrollEnabled = fastScrollEnabled;
        refreshLayout();
    }

    public void setFullCircle(final boolean fullCircle) {
        this.fullCircle = fullCircle;
        refreshLayout();
    }

    public void setInfiniteScroll(final boolean infiniteScroll) {
        this.infiniteScroll = infiniteScroll;
    }

    public void setMinimumAngle(final float angle) {
        this.minimumAngle = angle;
        refreshLayout();
    }

    public void setMinimumTouchRadiusScale(final float minimumTouchRadiusScale) {
        this.minimumTouchRadiusScale = minimumTouchRadiusScale;
    }

    /**
     * Equal or negative scales are ignored.
     */
    public void setRadiusScale(final float radiusScale) {
        if (this.radiusScale == radiusScale || radiusScale < 0) {
            return;
        }
        this.radiusScale = radiusScale;
        this.radius = (int) (circleSize / 2 * radiusScale);
        refreshLayout();
    }

    /**
     * Maps a fraction to a rotation, then snaps it to an item. Example: spacing 30, 10 items, arc
     * -210 to 30: 0.5 gives -225, Math.round(15 / 30) = 1, so -240; snap positions {0, 3, 7}
     * instead pick index 3, giving -300, which the clamp raises to -240.
     */
    public void setRelativeScroll(final float percentageScroll) {
        int max = itemCount - 1;
        float totalDegreesRelevantToSetting =
                angleSpacing * max - Math.abs(visibleAngleStart - visibleAngleEnd);
        rotationOffset = visibleAngleStart - (totalDegreesRelevantToSetting * percentageScroll);

        //adjust the rotation offset to the nearest view
        float snapAngle;
        if (null != snapPositions && snapPositions.length != 0) {
            final int snappedPosition = Math.round((snapPositions.length - 1) * percentageScroll);
            if (snappedPosition == 0) {
                //the start position
                snapAngle = 0;
                snappedIndex = 0;
            } else {
                snapAngle = snapPositions[snappedPosition];
                snappedIndex = (int) snapAngle;
            }
        } else {
            //round to the nearest index
            snapAngle = Math.round((visibleAngleStart - rotationOffset) / angleSpacing);
        }

        rotationOffset = visibleAngleStart - snapAngle * angleSpacing;

        // The clamp stops the last item from rotating past the end angle.
        if (rotationOffset < visibleAngleEnd - angleSpacing * (itemCount - 1)) {
            rotationOffset = visibleAngleEnd - angleSpacing * (itemCount - 1);
        }

        layoutItems();
    }

    public void setRingAnimation(final WheelAnimator ringAnimation) {
        this.ringAnimation = ringAnimation;
    }

    @Override
    public void setSelection(final int position) {
        // The relayout puts the wheel back at its start, so the offset is set after it.
        refreshLayout();
        //position all the views starting at this position
        rotationOffset = visibleAngleStart - angleSpacing * position;
    }

    /**
     * Integer values are copied into a new float array; null clears the snap positions.
     */
    public void setSnapPositions(final Integer[] snapPositions) {
        if (null != snapPositions) {
            this.snapPositions = new float[snapPositions.length];
            for (int i = 0; i < this.snapPositions.length; i++) {
                this.snapPositions[i] = snapPositions[i];
            }
        } else {
            this.snapPositions = null;
        }
    }

    public void setVisibleAngleEnd(final float visibleAngleEnd) {
        this.configuredEnd = visibleAngleEnd;
        this.visibleAngleEnd = visibleAngleEnd;
        // This uses the configured start, so setVisibleAngleStart must be called before this
        // setter for the centered layout to be right.
        this.middleAngle = (this.configuredStart + this.visibleAngleEnd) / 2;
        refreshLayout();
    }

    public void setVisibleAngleStart(final float visibleAngleStart) {
        this.configuredStart = visibleAngleStart;
        this.visibleAngleStart = visibleAngleStart;
        refreshLayout();
    }

    public boolean isCounterClocked() {
        return counterClocked;
    }

    /**
     * With no children, fills forward from rotationOffset starting at position 0; otherwise fills
     * both ends, then trims. When an animator exists and no refresh is pending, children are not
     * repositioned here.
     */
    protected void layoutItems() {
        if (adapter == null) {
            return;
        }

        // if the view got wider or taller, we may need more views
        if (getChildCount() == 0) {
            lastItemPosition = -1;
            fillBottom(rotationOffset);
            trimViews();
        } else {

            //if we have visible children, move them
            fillItems();
            trimViews();

        }

        final boolean needsRequestLayout = updateRingAnimation();

        if (needsRequestLayout) {
            positionAllItems();
            invalidate();
        }
        dataChanged = false;
    }


    /**
     * The child index is turned into an adapter position with the same wrap as clickAt.
     */
    protected void fireLongPress(final int position) {
        final View v = getChildAt(position);
        final int realPosition = ((position + firstItemPosition) % itemCount + itemCount) % itemCount;
        final long id = adapter.getItemId(realPosition);
        final OnItemLongClickListener listener = getOnItemLongClickListener();
        if (null != listener) {
            listener.onItemLongClick(this, v, realPosition, id);
        }
    }

    /**
     * Animated children wait in pendingViews so they are not reused mid-animation.
     */
    protected void recycleView(final WheelItemView child) {
        if (child.isAnimated()) {
            pendingViews.addLast(child);
        } else {
            recycledViews.addLast(child);
        }
    }

    /**
     * Removes children at or beyond the recycle bounds from both ends and moves firstItemPosition
     * and lastItemPosition inward. The checks on childCount > 1 mean the last remaining child is
     * never removed.
     */
    protected void trimViews() {
        //trim the top if we're past the visible angle of the view group
        int childCount = getChildCount();
        if (childCount > 1) {
            WheelItemView firstChild = (WheelItemView) getChildAt(0);
            while (null != firstChild && firstItemPosition * angleSpacing + rotationOffset <= recycleTopBound) {
                removeViewInLayout(firstChild);
                childCount--;
                recycleView(firstChild);
                firstItemPosition++;
                if (childCount > 1) {
                    firstChild = (WheelItemView) getChildAt(0);
                } else {
                    firstChild = null;
                }
            }
        }
        //trim the bottom
        if (childCount > 1) {
            WheelItemView lastChild = (WheelItemView) getChildAt(childCount - 1);
            while (null != lastChild && lastItemPosition * angleSpacing + rotationOffset >= recycleBottomBound) {
                removeViewInLayout(lastChild);
                childCount--;
                recycleView(lastChild);
                lastItemPosition--;
                if (childCount > 1) {
                    lastChild = (WheelItemView) getChildAt(childCount - 1);
                } else {
                    lastChild = null;
                }
            }
        }
    }

    /**
     * Sets rotationOffset to dragStartOffset plus the offset when the wheel is scrollable or
     * infinitely circular with more than one item. A bounded wheel is clamped between the start
     * and end - spacing * (itemCount - 1), and true is returned when it is clamped, which ends a
     * fling. Example: arc -210 to 30, spacing 30, 10 items: -260 is clamped to -240.
     */
    protected boolean scrollByDelta(final float offset) {
        boolean reachedExtreme = false;
        if (scrollable || (infiniteScroll && circularLayout && itemCount > 1)) {
            rotationOffset = dragStartOffset + offset;
            if (!(infiniteScroll && circularLayout)) {
                //check if we need to rebound
                // make sure the first views top is below the max
                if (rotationOffset > visibleAngleStart && firstItemPosition == 0) {
                    reachedExtreme = true;
                    rotationOffset = visibleAngleStart;
                }
                if (rotationOffset < visibleAngleEnd - angleSpacing * (itemCount - 1)) {
                    reachedExtreme = true;
                    rotationOffset = visibleAngleEnd - angleSpacing * (itemCount - 1);
                }
            }
            updateFastScroller();
            layoutItems();
        }
        return reachedExtreme;
    }

    /**
     * Default slop in pixels; readAttributes replaces it with the system's scaled touch slop.
     */
    protected static int touchSlop = 10;

}
