/*
 * A banner image loader that passes each path object to GlideWith.with(context).load and draws the
 * result into the given ImageView.
 */
package com.ixnodor.unicorn.ui;

import android.content.Context;
import android.widget.ImageView;

import com.ixnodor.unicorn.global.GlideWith;
import com.youth.banner.loader.ImageLoader;

/**
 * 轮播图片加载器（Glide）
 */
public class BannerImageLoader extends ImageLoader {

    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        GlideWith.with(context).load(path).into(imageView);
    }
}
