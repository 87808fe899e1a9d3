// Written by hand in place of the GeneratedAppGlideModuleImpl that Glide's annotation processor would generate.
package com.bumptech.glide;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.ixnodor.unicorn.global.GlideRequests;
import com.ixnodor.unicorn.global.MyAppGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * 把 MyAppGlideModule 交给 Glide，并让 Glide.with() 返回 GlideRequests
 */

final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    /**
     * Single app module instance created with this object; applyOptions, registerComponents and
     * isManifestParsingEnabled below all forward to it unchanged, so its settings are the only
     * ones this class adds.
     */
    private final MyAppGlideModule appGlideModule = new MyAppGlideModule();

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    /**
     * An empty set excludes no module class; whether manifest modules are read at all is decided
     * by isManifestParsingEnabled.
     */
    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    /**
     * RequestManagerRetriever calls build whenever it needs a new request manager; each call
     * returns a fresh GlideRequests with the same four arguments, so every manager Glide hands out
     * is of that type.
     */
    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return new RequestManagerRetriever.RequestManagerFactory() {
            @NonNull
            @Override
            public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                    @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
                return new GlideRequests(glide, lifecycle, treeNode, context);
            }
        };
    }
}
