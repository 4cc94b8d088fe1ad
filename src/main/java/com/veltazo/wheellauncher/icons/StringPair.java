/*
 * Plain holder for two strings, assigned once by the constructor.
 */
package com.veltazo.wheellauncher.icons;

public class StringPair {
    public String first = "";
    public String second = "";

    public StringPair(String first, String second){
        this.first = first;
        this.second = second;
    }
}
