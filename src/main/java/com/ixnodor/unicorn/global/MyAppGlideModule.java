package com.ixnodor.unicorn.global;

/**
 * 应用的 Glide 模块
 */

public final class MyAppGlideModule extends com.bumptech.glide.e.a_2 {
}
