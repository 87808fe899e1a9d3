/*
 * Shows a short toast with the application instance as context, so callers need no activity.
 */
package com.ixnodor.unicorn.ui;

import android.widget.Toast;

import com.ixnodor.unicorn.global.MyApplication;

/**
 * Toast 工具类
 */
public class ToastUtils {

    public static void show(CharSequence text) {
        Toast.makeText(MyApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
    }
}
