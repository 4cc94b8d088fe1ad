/*
 * Callback contract through which a restore reports its progress back to whoever started it.
 */
package com.veltazo.wheellauncher.backup;

/**
 * Progress of a restore by RestoreTask: the saved icon pack has been applied again, and the
 * restore itself has finished.
 */
public interface TaskCallback {
    void onIconsApplied();

    void onTaskFinished();
}
