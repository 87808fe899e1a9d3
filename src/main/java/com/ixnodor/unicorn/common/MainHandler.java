/*
 * Hands out one shared Handler on the main Looper through a synchronized get(), so any thread can
 * post work to the UI thread.
 */
package com.ixnodor.unicorn.common;

import android.os.Handler;
import android.os.Looper;

/**
 * 绑定主线程Looper的Handler单例
 */
public class MainHandler extends Handler {

    private static MainHandler instance;

    private MainHandler() {
        super(Looper.getMainLooper());
    }

    public static synchronized MainHandler get() {
        if (instance == null || instance.getLooper() != Looper.getMainLooper()) {
            instance = new MainHandler();
        }
        return instance;
    }
}
