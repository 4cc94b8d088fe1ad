/*
 * Callers get onScroll with the visible range on each move, then one onScrollFinished when
 * dragging stops.
 */
package com.veltazo.widget.wheel;

/**
 * Told by the fast scroller when it moves the wheel and when the drag ends.
 */
public interface WheelScrollListener {

    void onScroll(WheelListView wheel, int firstItemPosition, int childCount, int itemCount);

    void onScrollFinished();
}
