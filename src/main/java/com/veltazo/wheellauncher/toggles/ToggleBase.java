/*
 * Base toggle holding a context, one icon name per state and the current state index; subclasses
 * override open, close, toggle and refreshState, each a no-op here.
 */
package com.veltazo.wheellauncher.toggles;

import android.content.Context;

import com.veltazo.wheellauncher.wrapper.WrapperBase;

public class ToggleBase extends WrapperBase {
    protected StateListener listener;
    protected final Context context;
    final String[] iconNames;
    int state;

    public ToggleBase(Context context, String[] iconNames) {
        this.context = context;
        this.iconNames = iconNames;
        // Subclass overrides run here before the subclass's own field initializers.
        refreshState();
    }

    public int getState() {
        return state;
    }

    public String getIconName() {
        return iconNames[state];
    }


    public void close() {

    }

    public void open() {

    }

    public void setStateListener(StateListener listener) {
        this.listener = listener;
    }

    public void toggle() {

    }

    public void refreshState() {

    }
}
