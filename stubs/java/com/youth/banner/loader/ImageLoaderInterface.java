/*
 * Stand-in for the youth Banner library's image loader contract (com.youth.banner 1.4), which no registry serves.
 */
package com.youth.banner.loader;

import android.content.Context;
import android.view.View;

public interface ImageLoaderInterface<T extends View> {

    void displayImage(Context context, Object path, T view);

    T createImageView(Context context);
}
