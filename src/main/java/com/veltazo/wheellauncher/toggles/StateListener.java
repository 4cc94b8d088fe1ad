/*
 * Listener a toggle calls so that its bound view rereads the state.
 */
package com.veltazo.wheellauncher.toggles;

/**
 * Told by a toggle that its state may have changed, so the bound view can reread it.
 */
public interface StateListener {
    void notifyStateChanged();
}
