/*
 * A mutable box that carries a loaded icon between threads.
 */
package com.veltazo.wheellauncher.apps;

import android.graphics.drawable.Drawable;

class IconHolder {
    Drawable icon;
}
