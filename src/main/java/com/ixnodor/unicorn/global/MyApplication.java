/*
 * Application subclass that records itself in a static field and, when the process starts,
 * initialises preferences, crash reporting, the trade SDK and Glide.
 */
package com.ixnodor.unicorn.global;

import android.app.Application;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.alibaba.baichuan.android.trade.AlibcTradeSDK;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeInitCallback;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.ixnodor.unicorn.ui.YmPrefs;

/**
 * 自定义Application类，用于全局初始化任务。
 */

public class MyApplication extends Application {

    /**
     * Set in onCreate; getInstance returns null until then.
     */
    public static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        // Runs right after instance is set and before any SDK starts.
        YmPrefs.init(this);

        // 设置为false，关闭自动检查更新
        Beta.autoCheckUpgrade = false;

        // 初始化Bugly
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        // 初始化阿里百川
        AlibcTradeSDK.asyncInit(this, new AlibcTradeInitCallback() {
            @Override
            public void onSuccess() {
                //调用成功
                Log.i("阿里百川", "初始化成功");
            }

            @Override
            public void onFailure(int code, String msg) {
                //调用失败：code为错误码值，msg为此错误码的描述
                Log.i("阿里百川", "初始化失败  " + code + "&" + msg);
            }
        });

        // The returned manager is discarded. The call starts Glide early and performs the
        // GlideRequests cast at launch, so a mismatch fails at startup instead of at the first
        // image load.
        GlideWith.with(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 使用空的 VmPolicy
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            // A policy built with no detect calls replaces any earlier one, so from API 24 on, VM
            // violations are neither detected nor penalised.
            StrictMode.setVmPolicy(builder.build());
        }

    }

    public static MyApplication getInstance() {
        return instance;
    }


}
