package com.ixnodor.unicorn.global;

import android.graphics.Bitmap;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;

import com.bumptech.glide.c.d.a.j;
import com.bumptech.glide.c.h;
import com.bumptech.glide.c.i;
import com.bumptech.glide.c.m;
import com.bumptech.glide.i_2;

/**
 * 程序定制的请求选项，各方法返回本类型以便链式调用。
 */

public final class GlideRequestOptions extends com.bumptech.glide.g.e implements Cloneable {
    /**
     * Each single-letter override forwards to a named method of this class. Each named method
     * calls the superclass version and casts the result back. The named methods must keep calling
     * super: an unqualified call would dispatch back to these overrides and recurse without end.
     */
    @Override
    @CheckResult
    public com.bumptech.glide.g.e a() {
        return copyOptions();
    }

    /**
     * sizeMultiplier must stay within 0.0–1.0, as annotated.
     */
    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e a(@FloatRange(from = 0.0D,to = 1.0D) float sizeMultiplier) {
        return sizeMultiplier(sizeMultiplier);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e a(@DrawableRes int id) {
        return placeholder(id);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e a(int width, int height) {
        return override(width, height);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e a(@NonNull j strategy) {
        return downsample(strategy);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e a(@NonNull i option, @NonNull Object value) {
        return setOption(option, value);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e a(@NonNull m transformation) {
        return transformBitmap(transformation);
    }

    /**
     * GlideRequestBuilder and GlideRequests call this on a fresh instance with another options
     * object, to obtain this type.
     */
    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e a(@NonNull com.bumptech.glide.g.e options) {
        return applyOptions(options);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e a(@NonNull i_2 transformation) {
        return setTransformation(transformation);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e a(boolean animate) {
        return setAnimateEnabled(animate);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e b(@NonNull com.bumptech.glide.c.b.i diskCacheStrategy) {
        return setDiskCacheStrategy(diskCacheStrategy);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e b(@NonNull h format) {
        return setDecodeOption(format);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e b(@NonNull Class resourceClass) {
        return setResourceClass(resourceClass);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e b(boolean onlyRetrieveFromCache) {
        return setOnlyRetrieveFromCache(onlyRetrieveFromCache);
    }

    /**
     * Returns copyOptions, so a successful clone is always typed as GlideRequestOptions.
     */
    @Override
    @CheckResult
    public Object clone() throws CloneNotSupportedException {
        return copyOptions();
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e d() {
        return dontAnimate();
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e e() {
        return dontTransform();
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e f() {
        return onlyRetrieveFromCache();
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e g() {
        return centerCrop();
    }

    @Override
    @NonNull
    public com.bumptech.glide.g.e h() {
        return fitCenter();
    }

    @Override
    @NonNull
    public com.bumptech.glide.g.e i() {
        return circleCrop();
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions sizeMultiplier(@FloatRange(from = 0.0D,to = 1.0D) float sizeMultiplier) {
        return (GlideRequestOptions)super.a(sizeMultiplier);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions setAnimateEnabled(boolean animate) {
        return (GlideRequestOptions)super.a(animate);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions setDiskCacheStrategy(@NonNull com.bumptech.glide.c.b.i diskCacheStrategy) {
        return (GlideRequestOptions)super.b(diskCacheStrategy);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions setTransformation(@NonNull i_2 transformation) {
        return (GlideRequestOptions)super.a(transformation);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions placeholder(@DrawableRes int id) {
        return (GlideRequestOptions)super.a(id);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions setOnlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
        return (GlideRequestOptions)super.b(onlyRetrieveFromCache);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions override(int width, int height) {
        return (GlideRequestOptions)super.a(width, height);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions setDecodeOption(@NonNull h format) {
        return (GlideRequestOptions)super.b(format);
    }

    @CheckResult
    public final GlideRequestOptions copyOptions() {
        return (GlideRequestOptions)super.a();
    }

    /**
     * The type parameter ties value to the option's type. The untyped override above cannot check
     * this.
     */
    @CheckResult
    @NonNull
    public final <T> GlideRequestOptions setOption(@NonNull i<T> option, @NonNull T value) {
        return (GlideRequestOptions)super.a(option, value);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions setResourceClass(@NonNull Class<?> resourceClass) {
        return (GlideRequestOptions)super.b(resourceClass);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions downsample(@NonNull j strategy) {
        return (GlideRequestOptions)super.a(strategy);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions dontAnimate() {
        return (GlideRequestOptions)super.d();
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions dontTransform() {
        return (GlideRequestOptions)super.e();
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions onlyRetrieveFromCache() {
        return (GlideRequestOptions)super.f();
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions centerCrop() {
        return (GlideRequestOptions)super.g();
    }

    /**
     * Only Bitmap transformations are accepted. The raw-typed override passes any transformation
     * through unchecked.
     */
    @CheckResult
    @NonNull
    public final GlideRequestOptions transformBitmap(@NonNull m<Bitmap> transformation) {
        return (GlideRequestOptions)super.a(transformation);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions applyOptions(@NonNull com.bumptech.glide.g.e options) {
        return (GlideRequestOptions)super.a(options);
    }

    @NonNull
    public final GlideRequestOptions fitCenter() {
        return (GlideRequestOptions)super.h();
    }

    @NonNull
    public final GlideRequestOptions circleCrop() {
        return (GlideRequestOptions)super.i();
    }
}
