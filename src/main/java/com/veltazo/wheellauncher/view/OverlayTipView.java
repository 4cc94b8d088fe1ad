/*
 * Relative layout that tells a ViewCallback about each key event before the normal dispatch, whose
 * result it returns unchanged.
 */
package com.veltazo.wheellauncher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

public class OverlayTipView  extends RelativeLayout {

    private ViewCallback callback;

    public OverlayTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverlayTipView(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When no callback is set, the event is simply dispatched.
        if(callback != null) callback.onKeyEvent();
        return super.dispatchKeyEvent(event);
    }

    public void setCallback(ViewCallback callback){
        this.callback = callback;
    }
}
