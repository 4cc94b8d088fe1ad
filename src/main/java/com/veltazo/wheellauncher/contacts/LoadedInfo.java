/*
 * Icon and label a LoadInfoTask loads for one app.
 */
package com.veltazo.wheellauncher.contacts;

import android.graphics.drawable.Drawable;

class LoadedInfo {

    Drawable icon;
    CharSequence label;

}
