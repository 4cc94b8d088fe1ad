/*
 * Subclass of a Glide request manager whose request-building methods return GlideRequest objects
 * instead of the superclass type. j builds each GlideRequest from this manager and the inherited
 * fields b and c. The other methods call the superclass and then cast the result or return this.
 */
package com.veltazo.wheellauncher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

public class GlideRequests extends com.bumptech.glide.j {

    public GlideRequests(com.bumptech.glide.c_2 glide, com.bumptech.glide.n.h_2 lifecycle,
                         com.bumptech.glide.n.m treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    public synchronized GlideRequests addDefaultRequestListener(com.bumptech.glide.q.f_2 requestListener) {
        super.i(requestListener);
        return this;
    }

    @Override
    public <ResourceType> GlideRequest<ResourceType> j(Class<ResourceType> resourceClass) {
        // Passing this as the request manager ties each new request to this instance.
        return new GlideRequest<>(this.b, this, resourceClass, this.c);
    }

    @Override
    public GlideRequest<Bitmap> k() {
        return (GlideRequest<Bitmap>) super.k();
    }

    @Override
    public GlideRequest<Drawable> l() {
        return (GlideRequest<Drawable>) super.l();
    }

    public GlideRequest<Drawable> loadUri(Uri uri) {
        // The cast throws ClassCastException if super.q returns anything other than a
        // GlideRequest.
        return (GlideRequest<Drawable>) super.q(uri);
    }

    public GlideRequest<Drawable> loadString(String string) {
        return (GlideRequest<Drawable>) super.r(string);
    }

    // Stored options are always ImageOptions; plain options get wrapped first.
    @Override
    protected void w(com.bumptech.glide.q.f_2 requestListener) {
        if (requestListener instanceof ImageOptions) {
            super.w(requestListener);
        } else {
            super.w(new ImageOptions().b(requestListener));
        }
    }


}
