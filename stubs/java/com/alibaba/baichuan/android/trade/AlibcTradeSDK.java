/*
 * Stand-in for the Baichuan (Alibc) trade SDK's entry point, which no registry serves:
 * there is no Taobao here, so init just reports success.
 */
package com.alibaba.baichuan.android.trade;

import android.app.Application;

import com.alibaba.baichuan.android.trade.callback.AlibcTradeInitCallback;

public class AlibcTradeSDK {

    public static void asyncInit(Application application, AlibcTradeInitCallback callback) {
        callback.onSuccess();
    }

    public static void destory() {
    }
}
