/*
 * Plain holder pairing a string key with a character-sequence value.
 */
package com.veltazo.wheellauncher;

public class LabelPair {
    public String key;
    public CharSequence value;
}
