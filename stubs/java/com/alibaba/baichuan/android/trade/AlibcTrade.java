/*
 * Stand-in for the Baichuan (Alibc) trade SDK's page opener, which no registry serves:
 * there is no Taobao app here, so every page reports failure as the SDK does when Taobao is absent.
 */
package com.alibaba.baichuan.android.trade;

import android.app.Activity;

import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.page.AlibcPage;

import java.util.Map;

public class AlibcTrade {

    public static void show(Activity activity, AlibcPage page, AlibcShowParams showParams, Object taokeParams,
                            Map<String, String> exParams, AlibcTradeCallback callback) {
        callback.onFailure(-1, "手机淘宝未安装");
    }
}
