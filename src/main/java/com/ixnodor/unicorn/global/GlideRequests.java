/*
 * Request manager that hands out GlideRequestBuilder instances and keeps its default options as
 * GlideRequestOptions. The base as(Class) is overridden to construct a GlideRequestBuilder, and
 * the asBitmap, asDrawable and load methods cast the superclass result to that type.
 * setRequestOptions converts any plain RequestOptions before storing it.
 */
package com.ixnodor.unicorn.global;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

/**
 * 程序定制的请求管理类，返回 GlideRequestBuilder 并统一使用 GlideRequestOptions。
 */

public class GlideRequests extends RequestManager {
    @Override
    @CheckResult
    @NonNull
    public RequestBuilder as(@NonNull Class resourceClass) {
        // Routing as() here means builders the superclass creates through as() are
        // GlideRequestBuilder instances, which the casts below rely on.
        return asResource(resourceClass);
    }

    public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode requestTracker, Context context) {
        super(glide, lifecycle, requestTracker, context);
    }

    @CheckResult
    @NonNull
    public <ResourceType> GlideRequestBuilder<ResourceType> asResource(@NonNull Class<ResourceType> resourceClass) {
        // Each call makes a new builder bound to this manager and its context.
        return new GlideRequestBuilder<>(this.glide, this, resourceClass, this.context);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<Bitmap> asBitmap() {
        return (GlideRequestBuilder)super.asBitmap();
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder)super.asDrawable();
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> load(@Nullable Bitmap bitmap) {
        // Typed as Drawable to match the superclass, whose load methods produce drawable requests.
        return (GlideRequestBuilder)super.load(bitmap);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> load(@Nullable String string) {
        return (GlideRequestBuilder)super.load(string);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> load(@Nullable Integer resourceId) {
        return (GlideRequestBuilder)super.load(resourceId);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> load(@Nullable Object model) {
        return (GlideRequestBuilder)super.load(model);
    }

    @Override
    protected void setRequestOptions(@NonNull com.bumptech.glide.request.RequestOptions options) {
        // Plain options are copied into a fresh GlideRequestOptions; for example, a RequestOptions
        // with a placeholder becomes a GlideRequestOptions with the same placeholder. Either
        // branch stores a GlideRequestOptions.
        if(options instanceof GlideRequestOptions) {
            super.setRequestOptions(options);
        } else {
            super.setRequestOptions((new GlideRequestOptions()).applyOptions(options));
        }

    }
}
