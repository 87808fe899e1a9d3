package com.ixnodor.unicorn.global;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.d.h;
import com.bumptech.glide.d.m;
import com.bumptech.glide.e_2;
import com.bumptech.glide.k;
import com.bumptech.glide.l;

/**
 * 程序定制的请求管理类，返回 GlideRequestBuilder 并统一使用 GlideRequestOptions。
 */

public class GlideRequests extends l {
    /**
     * Same forwarding pattern as the other Glide classes. Named methods must call super or the
     * overrides recurse.
     */
    @Override
    @CheckResult
    @NonNull
    public k a(@Nullable Bitmap bitmap) {
        return load(bitmap);
    }

    @Override
    @CheckResult
    @NonNull
    public k a(@NonNull Class resourceClass) {
        return asResource(resourceClass);
    }

    @Override
    @CheckResult
    @NonNull
    public k a(@Nullable Integer resourceId) {
        return load(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public k a(@Nullable Object model) {
        return load(model);
    }

    @Override
    @CheckResult
    @NonNull
    public k a(@Nullable String string) {
        return load(string);
    }

    @Override
    @CheckResult
    @NonNull
    public k f() {
        return asBitmap();
    }

    @Override
    @CheckResult
    @NonNull
    public k g() {
        return asDrawable();
    }

    public GlideRequests(e_2 glide, h lifecycle, m requestTracker, Context context) {
        super(glide, lifecycle, requestTracker, context);
    }

    @CheckResult
    @NonNull
    public <ResourceType> GlideRequestBuilder<ResourceType> asResource(@NonNull Class<ResourceType> resourceClass) {
        // Built directly rather than through super, with this instance as the owning manager, so
        // the result is always a GlideRequestBuilder.
        return new GlideRequestBuilder<>(this.a, this, resourceClass, this.b);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<Bitmap> asBitmap() {
        // asBitmap, asDrawable and the load methods cast the superclass result. This fails with
        // ClassCastException unless it is a GlideRequestBuilder.
        return (GlideRequestBuilder)super.f();
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder)super.g();
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> load(@Nullable Bitmap bitmap) {
        return (GlideRequestBuilder)super.a(bitmap);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> load(@Nullable String string) {
        return (GlideRequestBuilder)super.a(string);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> load(@Nullable Integer resourceId) {
        return (GlideRequestBuilder)super.a(resourceId);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> load(@Nullable Object model) {
        return (GlideRequestBuilder)super.a(model);
    }

    /**
     * Keeps stored options always of type GlideRequestOptions. Other option objects are applied
     * onto a fresh GlideRequestOptions before being passed up.
     */
    @Override
    protected void a(@NonNull com.bumptech.glide.g.e options) {
        if(options instanceof GlideRequestOptions) {
            super.a(options);
        } else {
            super.a((new GlideRequestOptions()).applyOptions(options));
        }

    }
}
