/*
 * Stand-in for the youth Banner widget (com.youth.banner 1.4), which no registry serves: one page at a
 * time, drawn by the given loader, turning by itself every delay ms when auto-play is on, reporting
 * clicks with the page position. Style and indicator settings are accepted and not drawn.
 */
package com.youth.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoaderInterface;

import java.util.ArrayList;
import java.util.List;

public class Banner extends FrameLayout {

    private ImageLoaderInterface imageLoader;
    private List<?> images = new ArrayList<>();
    private boolean autoPlay;
    private int delayTime = 2000;
    private OnBannerListener listener;
    private View page;
    private int position;

    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            showPage((position + 1) % images.size());
            postDelayed(this, delayTime);
        }
    };

    public Banner(Context context) {
        super(context);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Banner setBannerStyle(int bannerStyle) {
        return this;
    }

    public Banner setIndicatorGravity(int gravity) {
        return this;
    }

    public Banner setImageLoader(ImageLoaderInterface imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    /** Keeps a copy: the caller may clear its list while these pages still show. */
    public Banner setImages(List<?> images) {
        this.images = new ArrayList<>(images);
        return this;
    }

    public Banner isAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        return this;
    }

    public Banner setDelayTime(int delayTime) {
        this.delayTime = delayTime;
        return this;
    }

    public Banner setOnBannerListener(OnBannerListener listener) {
        this.listener = listener;
        return this;
    }

    /** Shows the first image and, with auto-play and more than one image, starts turning. */
    public Banner start() {
        removeCallbacks(turn);
        removeAllViews();
        page = imageLoader.createImageView(getContext());
        addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        page.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.OnBannerClick(position);
                }
            }
        });
        if (!images.isEmpty()) {
            showPage(0);
        }
        if (autoPlay && images.size() > 1) {
            postDelayed(turn, delayTime);
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    private void showPage(int position) {
        this.position = position;
        imageLoader.displayImage(getContext(), images.get(position), page);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(turn);
        super.onDetachedFromWindow();
    }
}
