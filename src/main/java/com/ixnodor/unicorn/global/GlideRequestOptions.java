/*
 * Request options whose setters return GlideRequestOptions, so chains of option calls keep this
 * type. Some overridden base setters (set, transform, apply, priority, skipMemoryCache,
 * diskCacheStrategy, format, decode, onlyRetrieveFromCache and clone) forward to final methods
 * with other names. placeholder, centerCrop, override and similar methods override under the same
 * name. Every path ends in the superclass implementation followed by a cast. GlideRequestBuilder
 * and GlideRequests use applyOptions to turn a plain RequestOptions into one of these by merging
 * it into a fresh instance.
 */
package com.ixnodor.unicorn.global;

import android.graphics.Bitmap;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

/**
 * 程序定制的请求选项，各方法返回本类型以便链式调用。
 */

public final class GlideRequestOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {
    /**
     * Each override forwards to a differently named method of this class; named methods sharing
     * the real name (placeholder, centerCrop, ...) are overrides themselves. Each named method
     * calls the superclass version and casts the result back. The named methods must keep calling
     * super: an unqualified call would dispatch back to these overrides and recurse without end.
     */
    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.request.RequestOptions set(@NonNull Option option, @NonNull Object value) {
        return setOption(option, value);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.request.RequestOptions transform(@NonNull Transformation transformation) {
        // The raw Transformation reaches transformBitmap's Transformation<Bitmap> parameter
        // through an unchecked conversion, so the resource type is not checked here.
        return transformBitmap(transformation);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.request.RequestOptions apply(@NonNull com.bumptech.glide.request.RequestOptions options) {
        // Merges the given options into this object through super.apply. For example, new
        // GlideRequestOptions().applyOptions(existing) yields a GlideRequestOptions that carries
        // existing's settings.
        return applyOptions(options);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.request.RequestOptions priority(@NonNull Priority priority) {
        return setPriority(priority);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.request.RequestOptions skipMemoryCache(boolean skip) {
        return setSkipMemoryCache(skip);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.request.RequestOptions diskCacheStrategy(@NonNull com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
        return setDiskCacheStrategy(diskCacheStrategy);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.request.RequestOptions format(@NonNull DecodeFormat format) {
        // Calling format() or decode() still works, but their declared return type is the base
        // RequestOptions; setDecodeOption and setResourceClass return GlideRequestOptions for
        // chaining.
        return setDecodeOption(format);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.request.RequestOptions decode(@NonNull Class resourceClass) {
        return setResourceClass(resourceClass);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.request.RequestOptions onlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
        return setOnlyRetrieveFromCache(onlyRetrieveFromCache);
    }

    @Override
    @CheckResult
    public com.bumptech.glide.request.RequestOptions clone() {
        // clone() and copyOptions share one path; copyOptions is the typed variant.
        return copyOptions();
    }

    /**
     * The annotation limits sizeMultiplier to 0.0 through 1.0, for example 0.5 for half-size
     * loading; this method adds no check of its own.
     */
    @CheckResult
    @NonNull
    public final GlideRequestOptions sizeMultiplier(@FloatRange(from = 0.0D,to = 1.0D) float sizeMultiplier) {
        // The cast assumes the superclass setter returns this object or a clone of it; either one
        // keeps the runtime class GlideRequestOptions. The same assumption covers every cast
        // below.
        return (GlideRequestOptions)super.sizeMultiplier(sizeMultiplier);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions setSkipMemoryCache(boolean skip) {
        return (GlideRequestOptions)super.skipMemoryCache(skip);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions setDiskCacheStrategy(@NonNull com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequestOptions)super.diskCacheStrategy(diskCacheStrategy);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions setPriority(@NonNull Priority priority) {
        return (GlideRequestOptions)super.priority(priority);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions placeholder(@DrawableRes int id) {
        return (GlideRequestOptions)super.placeholder(id);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions setOnlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
        return (GlideRequestOptions)super.onlyRetrieveFromCache(onlyRetrieveFromCache);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions override(int width, int height) {
        return (GlideRequestOptions)super.override(width, height);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions setDecodeOption(@NonNull DecodeFormat format) {
        return (GlideRequestOptions)super.format(format);
    }

    @CheckResult
    public final GlideRequestOptions copyOptions() {
        // Object.clone underneath preserves the subclass, which keeps this cast valid.
        return (GlideRequestOptions)super.clone();
    }

    @CheckResult
    @NonNull
    public final <T> GlideRequestOptions setOption(@NonNull Option<T> option, @NonNull T value) {
        return (GlideRequestOptions)super.set(option, value);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions setResourceClass(@NonNull Class<?> resourceClass) {
        return (GlideRequestOptions)super.decode(resourceClass);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions downsample(@NonNull DownsampleStrategy strategy) {
        return (GlideRequestOptions)super.downsample(strategy);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions dontAnimate() {
        return (GlideRequestOptions)super.dontAnimate();
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions dontTransform() {
        return (GlideRequestOptions)super.dontTransform();
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions onlyRetrieveFromCache() {
        // The no-argument form always sets true; clearing the flag needs
        // setOnlyRetrieveFromCache(false).
        return (GlideRequestOptions)super.onlyRetrieveFromCache(true);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions centerCrop() {
        return (GlideRequestOptions)super.centerCrop();
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions transformBitmap(@NonNull Transformation<Bitmap> transformation) {
        // Receives raw Transformation values from the transform override as well as from typed
        // callers.
        return (GlideRequestOptions)super.transform(transformation);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions applyOptions(@NonNull com.bumptech.glide.request.RequestOptions options) {
        return (GlideRequestOptions)super.apply(options);
    }

    @NonNull
    public final GlideRequestOptions fitCenter() {
        return (GlideRequestOptions)super.fitCenter();
    }

    @NonNull
    public final GlideRequestOptions circleCrop() {
        return (GlideRequestOptions)super.circleCrop();
    }
}
