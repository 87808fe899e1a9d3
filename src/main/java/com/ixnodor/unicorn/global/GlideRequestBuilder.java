/*
 * Builds Glide load requests whose option-setting methods return GlideRequestBuilder, so calls
 * chain without casts. Each base override (the load overloads, apply and clone) hands off to a
 * method with a different name. That method calls the superclass and casts back to this type.
 * placeholder, onlyRetrieveFromCache and centerCrop write the builder's requestOptions field,
 * first converting it to GlideRequestOptions when it holds a plain RequestOptions. Instances come
 * from the package-private constructor, which GlideRequests.asResource calls, or from
 * cloneRequest.
 */
package com.ixnodor.unicorn.global;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

/**
 * 程序定制的请求构建类，选项统一使用 GlideRequestOptions。
 */

public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable  {
    /**
     * Same forwarding pattern as GlideRequestOptions. Named methods must call super, or the
     * overrides recurse.
     */
    @Override
    @CheckResult
    @NonNull
    public RequestBuilder load(@Nullable Bitmap bitmap) {
        return loadBitmap(bitmap);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder apply(@NonNull com.bumptech.glide.request.RequestOptions options) {
        // Passes the options to the superclass as given; unlike placeholder, onlyRetrieveFromCache
        // and centerCrop, it does not wrap them in GlideRequestOptions.
        return applyOptionsRequest(options);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder load(@Nullable @DrawableRes @RawRes Integer resourceId) {
        return loadResId(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder load(@Nullable Object model) {
        return loadObject(model);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder load(@Nullable String string) {
        return loadString(string);
    }

    @Override
    @CheckResult
    public RequestBuilder clone() {
        return cloneRequest();
    }

    /**
     * Package-private, so code outside this package gets builders from GlideRequests instead of
     * constructing them.
     */
    GlideRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * If getMutableOptions() already yields GlideRequestOptions, it is updated directly. Otherwise a
     * new GlideRequestOptions is built from field requestOptions first. Either way requestOptions
     * ends up holding a GlideRequestOptions.
     */
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> placeholder(@DrawableRes int imgDrawId) {
        if(this.getMutableOptions() instanceof GlideRequestOptions) {
            this.requestOptions = ((GlideRequestOptions)this.getMutableOptions()).placeholder(imgDrawId);
        } else {
            this.requestOptions = (new GlideRequestOptions()).applyOptions(this.requestOptions).placeholder(imgDrawId);
        }

        // Returns this after replacing requestOptions, so chaining continues on the same builder.
        return this;
    }

    /**
     * Same conversion as placeholder. Plain RequestOptions are first merged into a new
     * GlideRequestOptions, so earlier settings such as a placeholder carry over, and then the
     * cache-only flag is set on that object.
     */
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> onlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
        if(this.getMutableOptions() instanceof GlideRequestOptions) {
            this.requestOptions = ((GlideRequestOptions)this.getMutableOptions()).setOnlyRetrieveFromCache(onlyRetrieveFromCache);
        } else {
            this.requestOptions = (new GlideRequestOptions()).applyOptions(this.requestOptions).setOnlyRetrieveFromCache(onlyRetrieveFromCache);
        }

        return this;
    }

    /**
     * The crop is recorded on the options object, not on the builder itself, so it travels with
     * requestOptions into the request.
     */
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> centerCrop() {
        if(this.getMutableOptions() instanceof GlideRequestOptions) {
            this.requestOptions = ((GlideRequestOptions)this.getMutableOptions()).centerCrop();
        } else {
            this.requestOptions = (new GlideRequestOptions()).applyOptions(this.requestOptions).centerCrop();
        }

        return this;
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> applyOptionsRequest(@NonNull com.bumptech.glide.request.RequestOptions options) {
        // The cast relies on the superclass apply returning this builder; the four load methods
        // below rely on the same thing for load.
        return (GlideRequestBuilder)super.apply(options);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> loadObject(@Nullable Object model) {
        return (GlideRequestBuilder)super.load(model);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> loadBitmap(@Nullable Bitmap bitmap) {
        return (GlideRequestBuilder)super.load(bitmap);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> loadString(@Nullable String string) {
        return (GlideRequestBuilder)super.load(string);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> loadResId(@Nullable @DrawableRes @RawRes Integer resourceId) {
        return (GlideRequestBuilder)super.load(resourceId);
    }

    /**
     * Typed clone; clone() routes here.
     */
    @CheckResult
    public GlideRequestBuilder<TranscodeType> cloneRequest() {
        // Object.clone keeps the runtime class, so the copy is a GlideRequestBuilder and the cast
        // holds.
        return (GlideRequestBuilder)super.clone();
    }
}
