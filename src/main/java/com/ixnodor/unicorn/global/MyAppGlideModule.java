package com.ixnodor.unicorn.global;

/**
 * 应用的 Glide 模块
 */

@com.bumptech.glide.annotation.GlideModule
public final class MyAppGlideModule extends com.bumptech.glide.module.AppGlideModule {
}
