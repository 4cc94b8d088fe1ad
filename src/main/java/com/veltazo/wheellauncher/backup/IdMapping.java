/*
 * Holds one pairing of an old numeric id with the new id that replaces it.
 */
package com.veltazo.wheellauncher.backup;

public class IdMapping {

    long oldId;
    long newId;

    public IdMapping(long oldId, long newId) {
        this.oldId = oldId;
        this.newId = newId;
    }
}
