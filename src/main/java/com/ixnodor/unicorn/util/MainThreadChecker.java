/*
 * Reports whether the caller runs on the Android main thread.
 */
package com.ixnodor.unicorn.util;

import android.os.Looper;

/**
 * 主线程检查工具类
 */

public class MainThreadChecker {

    /*判断当前线程是否为主线程*/
    public static boolean isMainThread(){
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
