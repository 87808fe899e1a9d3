/*
 * Adds up the file bytes under the app cache dir and Glide's photo cache dir, counting the latter
 * only when it lies outside the former, and formats the total with Formatter.
 */
package com.ixnodor.unicorn.ui;

import android.content.Context;
import android.text.format.Formatter;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * 缓存大小：Glide 磁盘缓存目录 + 应用缓存目录
 */
public class CacheUtil {

    private static final CacheUtil INSTANCE = new CacheUtil();

    public static CacheUtil getInstance() {
        return INSTANCE;
    }

    public String getCacheSize(Context context) {
        File cacheDir = context.getCacheDir();
        long size = dirSize(cacheDir);
        File glideDir = Glide.getPhotoCacheDir(context);
        // Glide 默认把磁盘缓存放在应用缓存目录下，那时已算过
        if (glideDir != null && !glideDir.getPath().startsWith(cacheDir.getPath())) {
            size += dirSize(glideDir);
        }
        return Formatter.formatFileSize(context, size);
    }

    private static long dirSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        // Recurses through directories; a missing file counts 0 and a directory whose listFiles
        // returns null adds nothing, e.g. files of 100 and 50 bytes plus a subfolder holding 25
        // bytes give 175.
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += dirSize(child);
            }
        }
        return size;
    }
}
