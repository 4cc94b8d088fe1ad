/*
 * scrollOffset is the only moving state. onLayoutChildren and scrollBy clamp it to the range from
 * 0 to maxScroll, and then fill rebuilds every visible child from scratch, so each scroll step
 * detaches and lays out the visible items again. All items are assumed to share the first item's
 * main-axis size, which fixes both the scroll range and which indices are visible.
 * scrollToPosition only sets the offset and requests a layout, where the clamp is then applied.
 */
package com.veltazo.wheellauncher.wheelrecycler;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lays equally sized items along an arc. Items scroll along the main axis (orientation); across
 * it, each item sits on a circle of the given radius whose centre lies on the parent edge named by
 * gravity, level with the middle of the list moved by offset. The item nearest that middle stands
 * furthest from the edge, and items beyond the radius hug the edge.
 */
public class WheelLayoutManager extends RecyclerView.LayoutManager {

    /**
     * Same values as RecyclerView's constants, so callers may pass either.
     */
    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;

    private final int orientation;
    private final int radius;
    private final int offset;
    private final boolean reverseLayout;
    /**
     * True when the circle's centre is on the right (vertical lists) or bottom (horizontal lists)
     * edge.
     */
    private final boolean atEndEdge;

    /**
     * Scrolled distance along the main axis, in pixels.
     */
    private int scrollOffset = 0;
    /**
     * Main-axis size of one item, taken from the first item measured.
     */
    private int itemExtent = 0;

    /**
     * @param gravity       edge holding the circle's centre: START/LEFT or END/RIGHT for vertical
     *                      lists, TOP or BOTTOM for horizontal ones
     * @param orientation   VERTICAL (1) or HORIZONTAL (0) scrolling
     * @param radius        radius of the arc in pixels
     * @param offset        shift of the circle's centre along the main axis from the middle, in
     *                      pixels
     * @param reverseLayout when true the last adapter item comes first
     */
    public WheelLayoutManager(Context context, int gravity, int orientation, int radius, int offset, boolean reverseLayout) {
        this.orientation = orientation;
        this.radius = radius;
        this.offset = offset;
        this.reverseLayout = reverseLayout;
        if (orientation == VERTICAL) {
            // Gravity.END carries the RIGHT bits, so END counts as the right edge whatever the
            // layout direction. START, LEFT and other gravities put the centre on the left.
            atEndEdge = (gravity & Gravity.RIGHT) == Gravity.RIGHT;
        } else {
            // Gravity values without the BOTTOM bits, TOP among them, put the centre on the top
            // edge.
            atEndEdge = (gravity & Gravity.BOTTOM) == Gravity.BOTTOM;
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollVertically() {
        return orientation == VERTICAL;
    }

    @Override
    public boolean canScrollHorizontally() {
        return orientation == HORIZONTAL;
    }

    private int mainSize() {
        return orientation == VERTICAL ? getHeight() - getPaddingTop() - getPaddingBottom()
                : getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int crossSize() {
        return orientation == VERTICAL ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private int maxScroll() {
        // For example, 20 items of 100 px in an 800 px list give 1200. When all items fit, the
        // result is 0 and nothing scrolls.
        return Math.max(0, getItemCount() * itemExtent - mainSize());
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getItemCount() == 0) {
            // Old views go to scrap and the offset is reset, so a list that is filled again starts
            // at its first item.
            detachAndScrapAttachedViews(recycler);
            scrollOffset = 0;
            return;
        }
        // Measured only once. itemExtent is never reset afterwards, so later size changes of the
        // items are not picked up.
        if (itemExtent == 0) {
            View first = recycler.getViewForPosition(0);
            measureChildWithMargins(first, 0, 0);
            itemExtent = orientation == VERTICAL ? getDecoratedMeasuredHeight(first) : getDecoratedMeasuredWidth(first);
            // Given back to the recycler so that fill can reuse the view for position 0.
            recycler.recycleView(first);
            if (itemExtent <= 0) {
                // A zero extent would divide by zero in fill when the first and last visible
                // indices are computed.
                itemExtent = 1;
            }
        }
        // Clamped again because the item count or the list size may have shrunk since the last
        // scroll.
        scrollOffset = Math.min(Math.max(scrollOffset, 0), maxScroll());
        fill(recycler);
    }

    /**
     * Lays out only the items that intersect the visible main-axis range.
     */
    private void fill(RecyclerView.Recycler recycler) {
        detachAndScrapAttachedViews(recycler);

        int mainSize = mainSize();
        int crossSize = crossSize();
        int count = getItemCount();
        // With scrollOffset 250, extent 100 and mainSize 800: first is 2 and last is min(count-1,
        // 10). Slot 10 starts at 750, so it is partly visible.
        int first = Math.max(0, scrollOffset / itemExtent);
        int last = Math.min(count - 1, (scrollOffset + mainSize) / itemExtent);
        // Main-axis point level with the circle's centre, in the same padding-free coordinates as
        // mainStart.
        int arcCentre = mainSize / 2 + offset;

        for (int i = first; i <= last; i++) {
            // i is the layout slot; reversing maps slot 0 to the last adapter item.
            int adapterPosition = reverseLayout ? count - 1 - i : i;
            View child = recycler.getViewForPosition(adapterPosition);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int width = getDecoratedMeasuredWidth(child);
            int height = getDecoratedMeasuredHeight(child);
            int childCross = orientation == VERTICAL ? width : height;

            int mainStart = i * itemExtent - scrollOffset;
            // With radius 300, an item whose centre lies 180 px from the arc centre gets
            // sqrt(90000 - 32400) = 240 px from the edge. At 300 px or more the square is not
            // positive, and the item starts from 0 before the clamp.
            int distance = mainStart + itemExtent / 2 - arcCentre;
            // Distance of the item's centre from the edge: the circle's height at this point.
            double squared = (double) radius * radius - (double) distance * distance;
            int fromEdge = squared > 0 ? (int) Math.sqrt(squared) : 0;
            // Keep the whole item inside the parent.
            fromEdge = Math.max(childCross / 2, Math.min(fromEdge, crossSize - childCross / 2));
            // Turns the centre distance into a left or top. On the far edge it is mirrored from
            // crossSize: with crossSize 400, fromEdge 240 and a 100 px child, the result is 110 at
            // the end edge and 190 at the start edge.
            int crossStart = atEndEdge ? crossSize - fromEdge - childCross / 2 : fromEdge - childCross / 2;

            if (orientation == VERTICAL) {
                // Padding is added only here, so all of the arc arithmetic above works in content
                // coordinates.
                int left = getPaddingLeft() + crossStart;
                int top = getPaddingTop() + mainStart;
                layoutDecoratedWithMargins(child, left, top, left + width, top + height);
            } else {
                int left = getPaddingLeft() + mainStart;
                int top = getPaddingTop() + crossStart;
                layoutDecoratedWithMargins(child, left, top, left + width, top + height);
            }
        }
    }

    private int scrollBy(int delta, RecyclerView.Recycler recycler) {
        if (getChildCount() == 0 || delta == 0) {
            // With nothing laid out there is no extent yet. Returning 0 tells RecyclerView that
            // none of the delta was consumed.
            return 0;
        }
        int target = Math.min(Math.max(scrollOffset + delta, 0), maxScroll());
        // Can be smaller than delta at either end. Returning the clamped amount lets RecyclerView
        // know that the rest was not used.
        int consumed = target - scrollOffset;
        scrollOffset = target;
        fill(recycler);
        return consumed;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // A scroll along the cross axis is never consumed.
        return orientation == VERTICAL ? scrollBy(dy, recycler) : 0;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return orientation == HORIZONTAL ? scrollBy(dx, recycler) : 0;
    }

    @Override
    public void scrollToPosition(int position) {
        // Converts the adapter position into a layout slot, the inverse of the mapping in fill.
        int index = reverseLayout ? getItemCount() - 1 - position : position;
        // Puts the item at the leading edge. The clamp in onLayoutChildren stops positions past
        // the end at maxScroll. Before the first layout itemExtent is 0, so the offset becomes 0.
        scrollOffset = Math.max(0, index) * itemExtent;
        requestLayout();
    }
}
