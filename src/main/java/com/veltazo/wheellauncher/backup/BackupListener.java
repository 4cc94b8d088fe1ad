/*
 * Pair of callbacks reporting a finished backup, or its failure with a message string.
 */
package com.veltazo.wheellauncher.backup;

/**
 * Result of a BackupTask run. The error carries the name of the folder that could not be written.
 */
public interface BackupListener {
    void onBackupSuccess();

    void onBackupError(String error);
}
