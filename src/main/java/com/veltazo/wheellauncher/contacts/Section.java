package com.veltazo.wheellauncher.contacts;

/**
 * A run of contacts sharing a first letter. start is the index of the first contact and count is
 * how many belong to the run. The text is not stored.
 */
public class Section {
    public int start;
    public int count;

    public Section(String text, int start) {
        this.start = start;
    }
}
