/*
 * Narrows the return types of a Glide request class's chainable methods, so every call on a
 * GlideRequest yields a GlideRequest of the same TranscodeType. Most overrides call the superclass
 * method and cast its result. i0, w0, x0 and y0 instead call super and return this, discarding
 * whatever super returned. addListener is an extra entry point that forwards to v0 and casts its
 * result.
 */
package com.veltazo.wheellauncher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

public class GlideRequest<TranscodeType> extends com.bumptech.glide.i_2<TranscodeType> implements Cloneable {
    /**
     * Package-private, so only classes in this package, such as GlideRequests, can create one; all
     * four arguments go unchanged to the superclass.
     */
    GlideRequest(com.bumptech.glide.c_2 glide, com.bumptech.glide.j requestManager,
                 Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public GlideRequest<TranscodeType> i0(com.bumptech.glide.q.e_2 listener) {
        // Returning this keeps the chain on this same object, whatever super.i0 returns.
        super.i0(listener);
        return this;
    }

    @Override
    public GlideRequest<TranscodeType> b(com.bumptech.glide.q.a requestOptions) {
        // The unchecked cast succeeds only if super.b returns a GlideRequest; any other type
        // throws ClassCastException here.
        return (GlideRequest<TranscodeType>) super.b(requestOptions);
    }

    @SuppressWarnings("unchecked")
    @SuppressLint("CheckResult")
    @Override
    public GlideRequest<TranscodeType> clone() {
        // The cast holds only when super.clone returns an object of this runtime class; the
        // annotations silence the unchecked-cast and check-result warnings.
        return (GlideRequest<TranscodeType>) super.clone();
    }

    @Override
    public GlideRequest<TranscodeType> f(Class resourceClass) {
        return (GlideRequest<TranscodeType>) super.f(resourceClass);
    }

    @Override
    public GlideRequest<TranscodeType> g(com.bumptech.glide.load.engine.j diskCacheStrategy) {
        return (GlideRequest<TranscodeType>) super.g(diskCacheStrategy);
    }

    @Override
    public GlideRequest<TranscodeType> h(com.bumptech.glide.load.resource.bitmap.l downsampleStrategy) {
        return (GlideRequest<TranscodeType>) super.h(downsampleStrategy);
    }

    @Override
    public GlideRequest<TranscodeType> i(Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.i(drawable);
    }

    public GlideRequest<TranscodeType> addListener(com.bumptech.glide.q.e_2 listener) {
        // Goes through v0 rather than i0, so it returns super's result instead of this.
        return (GlideRequest<TranscodeType>) super.v0(listener);
    }

    @Override
    public GlideRequest<TranscodeType> w0(Uri uri) {
        super.w0(uri);
        return this;
    }

    @Override
    public GlideRequest<TranscodeType> x0(Object model) {
        // Same pattern as w0 and y0: the model goes to super and this object is returned for
        // chaining.
        super.x0(model);
        return this;
    }

    @Override
    public GlideRequest<TranscodeType> y0(String string) {
        super.y0(string);
        return this;
    }

    @Override
    public GlideRequest<TranscodeType> M() {
        return (GlideRequest<TranscodeType>) super.M();
    }

    @Override
    public GlideRequest<TranscodeType> N() {
        return (GlideRequest<TranscodeType>) super.N();
    }

    @Override
    public GlideRequest<TranscodeType> O() {
        return (GlideRequest<TranscodeType>) super.O();
    }

    @Override
    public GlideRequest<TranscodeType> S(int width, int height) {
        // width and height go to super.S unchanged, with no range check here.
        return (GlideRequest<TranscodeType>) super.S(width, height);
    }

    @Override
    public GlideRequest<TranscodeType> T(Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.T(drawable);
    }

    @Override
    public GlideRequest<TranscodeType> U(com.bumptech.glide.g_2 priority) {
        return (GlideRequest<TranscodeType>) super.U(priority);
    }

    @Override
    public <Y> GlideRequest<TranscodeType> Y(com.bumptech.glide.load.h_2<Y> option, Y y) {
        return (GlideRequest<TranscodeType>) super.Y(option, y);
    }

    @Override
    public GlideRequest<TranscodeType> Z(com.bumptech.glide.load.f_2 signature) {
        return (GlideRequest<TranscodeType>) super.Z(signature);
    }

    @Override
    public GlideRequest<TranscodeType> a0(float sizeMultiplier) {
        return (GlideRequest<TranscodeType>) super.a0(sizeMultiplier);
    }

    @Override
    public GlideRequest<TranscodeType> b0(boolean skipMemoryCache) {
        return (GlideRequest<TranscodeType>) super.b0(skipMemoryCache);
    }

    @Override
    public GlideRequest<TranscodeType> c0(com.bumptech.glide.load.m theme) {
        return (GlideRequest<TranscodeType>) super.c0(theme);
    }

    @Override
    public GlideRequest<TranscodeType> h0(boolean isEnabled) {
        return (GlideRequest<TranscodeType>) super.h0(isEnabled);
    }

}
