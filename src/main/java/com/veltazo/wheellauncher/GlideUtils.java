package com.veltazo.wheellauncher;

import android.content.Context;

/**
 * Entry point for Glide image loads from the wheel pages and lists.
 */
public class GlideUtils {

    /**
     * The generated request manager for the context, which carries the loaders registered in
     * MyAppGlideModule.
     */
    public static GlideRequests getRequestManager(Context context) {
        return GlideApp.with(context);
    }
}
