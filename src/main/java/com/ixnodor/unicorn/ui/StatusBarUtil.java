/*
 * Sets the activity's status bar to a fixed color, skipped below Lollipop, where setStatusBarColor
 * does not exist.
 */
package com.ixnodor.unicorn.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;

/**
 * 状态栏工具类
 */
public class StatusBarUtil {

    public static void setup(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(Color.parseColor("#B71C1C"));
        }
    }
}
