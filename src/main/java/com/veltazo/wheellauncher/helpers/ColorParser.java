package com.veltazo.wheellauncher.helpers;

public class ColorParser {
    public static int parseColor(String colorString) {
        // Hex digits without '#'. Non-hex text throws NumberFormatException before the length
        // check; only lengths 6 and 8 pass, and 6 digits get full alpha.
        long color = Long.parseLong(colorString, 16);
        if (colorString.length() == 6)
            color |= 0x00000000ff000000;
        else if (colorString.length() != 8)
            throw new IllegalArgumentException("Unknown color");
        return (int) color;
    }
}
