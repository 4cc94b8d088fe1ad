/*
 * Both methods are empty defaults, so an implementer overrides only the event it needs.
 */
package com.veltazo.wheellauncher.view;

import wei.mark.standout.ui.Window;

/**
 * Events of the overlay views: a key reached an OverlayTipView, or the animation a ContentLayout
 * was running for a window has ended.
 */
public interface ViewCallback {

    default void onKeyEvent() {
    }

    default void onAnimationFinished(Window window, int id) {
    }
}
