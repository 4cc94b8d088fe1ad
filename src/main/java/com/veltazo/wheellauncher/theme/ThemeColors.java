/*
 * Reads three theme colors from AppPreferences under the keys color1, color2 and color3, falling
 * back to the same constants the fields start with.
 */
package com.veltazo.wheellauncher.theme;

import android.content.Context;

import com.veltazo.wheellauncher.AppPreferences;

public class ThemeColors {

    public int firstColor = 0xFF2196F3;
    public int secondColor = 0xFF212121;
    public int thirdColor = 0xFFFFFFFF;

    public ThemeColors(Context context) {
        // These calls overwrite the field initialisers, so the default here must be kept in step
        // with the one on the field.
        firstColor = AppPreferences.getInstance(context).getInt("color1", 0xFF2196F3);
        secondColor = AppPreferences.getInstance(context).getInt("color2", 0xFF212121);
        thirdColor = AppPreferences.getInstance(context).getInt("color3", 0xFFFFFFFF);
    }

}
