/*
 * Plain settings holder whose constructor stamps CURRENT_VERSION into version, turns bootStart on
 * and sets hue to 0.
 */
package com.veltazo.wheellauncher.data;

public class BackupData {
    public static final int CURRENT_VERSION = 1;

    public int version;

    public boolean bootStart;

    public int hue;

    public BackupData() {
        this.version = CURRENT_VERSION;
        bootStart = true;
        hue = 0;
    }
}
