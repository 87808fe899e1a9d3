package com.ixnodor.unicorn.global;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;

import com.bumptech.glide.e_2;
import com.bumptech.glide.k;
import com.bumptech.glide.l;

/**
 * 程序定制的请求构建类，选项统一使用 GlideRequestOptions。
 */

public class GlideRequestBuilder<TranscodeType> extends k<TranscodeType> implements Cloneable  {
    /**
     * Same forwarding pattern as GlideRequestOptions. Named methods must call super, or the
     * single-letter overrides recurse.
     */
    @Override
    @CheckResult
    @NonNull
    public k a(@Nullable Bitmap bitmap) {
        return loadBitmap(bitmap);
    }

    @Override
    @CheckResult
    @NonNull
    public k a(@NonNull com.bumptech.glide.g.e options) {
        return applyOptionsRequest(options);
    }

    @Override
    @CheckResult
    @NonNull
    public k a(@Nullable @DrawableRes @RawRes Integer resourceId) {
        return loadResId(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public k a(@Nullable Object model) {
        return loadObject(model);
    }

    @Override
    @CheckResult
    @NonNull
    public k a(@Nullable String string) {
        return loadString(string);
    }

    @Override
    @CheckResult
    public k b() {
        return cloneRequest();
    }

    @Override
    @CheckResult
    public Object clone() throws CloneNotSupportedException {
        return cloneRequest();
    }

    /**
     * Package-private. GlideRequests.asResource builds builders directly through it.
     */
    GlideRequestBuilder(e_2 glide, l requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * If a() already yields GlideRequestOptions, it is updated directly. Otherwise a new
     * GlideRequestOptions is built from field b first. Either way b ends up holding a
     * GlideRequestOptions.
     */
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> placeholderId(@DrawableRes int imgDrawId) {
        if(this.a() instanceof GlideRequestOptions) {
            this.b = ((GlideRequestOptions)this.a()).placeholder(imgDrawId);
        } else {
            this.b = (new GlideRequestOptions()).applyOptions(this.b).placeholder(imgDrawId);
        }

        // Returns this after replacing b, so chaining continues on the same builder.
        return this;
    }

    /**
     * The parameter goes only to setOnlyRetrieveFromCache; nothing here changes animation.
     */
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> setAnimateFlag(boolean onlyRetrieveFromCache) {
        if(this.a() instanceof GlideRequestOptions) {
            this.b = ((GlideRequestOptions)this.a()).setOnlyRetrieveFromCache(onlyRetrieveFromCache);
        } else {
            this.b = (new GlideRequestOptions()).applyOptions(this.b).setOnlyRetrieveFromCache(onlyRetrieveFromCache);
        }

        return this;
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> centerCropRequest() {
        if(this.a() instanceof GlideRequestOptions) {
            this.b = ((GlideRequestOptions)this.a()).centerCrop();
        } else {
            this.b = (new GlideRequestOptions()).applyOptions(this.b).centerCrop();
        }

        return this;
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> applyOptionsRequest(@NonNull com.bumptech.glide.g.e options) {
        // The cast holds only while the superclass returns a GlideRequestBuilder.
        return (GlideRequestBuilder)super.a(options);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> loadObject(@Nullable Object model) {
        return (GlideRequestBuilder)super.a(model);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> loadBitmap(@Nullable Bitmap bitmap) {
        return (GlideRequestBuilder)super.a(bitmap);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> loadString(@Nullable String string) {
        return (GlideRequestBuilder)super.a(string);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> loadResId(@Nullable @DrawableRes @RawRes Integer resourceId) {
        return (GlideRequestBuilder)super.a(resourceId);
    }

    /**
     * Typed clone; clone() and b() both route here.
     */
    @CheckResult
    public GlideRequestBuilder<TranscodeType> cloneRequest() {
        return (GlideRequestBuilder)super.b();
    }
}
