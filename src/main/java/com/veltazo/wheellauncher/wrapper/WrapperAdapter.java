/*
 * Thin ArrayAdapter subclass that gives the wheel adapters a common base type without adding any
 * behaviour.
 */
package com.veltazo.wheellauncher.wrapper;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Base of the adapters that fill a wheel page.
 */
public class WrapperAdapter<T> extends ArrayAdapter<T> {

    public WrapperAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }
}
