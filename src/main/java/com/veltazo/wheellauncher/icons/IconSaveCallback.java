/*
 * Completion-only callback that carries no result or error details.
 */
package com.veltazo.wheellauncher.icons;

/**
 * Called on the main thread when an IconSaveTask has finished writing its icons.
 */
public interface IconSaveCallback {
    void onFinished();
}
