/*
 * Stand-in for the youth Banner library's click listener (com.youth.banner 1.4), which no registry serves.
 */
package com.youth.banner.listener;

public interface OnBannerListener {

    void OnBannerClick(int position);
}
