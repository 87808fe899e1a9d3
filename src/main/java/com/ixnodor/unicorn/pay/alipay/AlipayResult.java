/*
 * Pulls the "resultStatus" entry out of a raw result map; a null map or a missing key leaves the
 * status null.
 */
package com.ixnodor.unicorn.pay.alipay;

import java.util.Map;

/**
 * 支付宝 PayTask.payV2 的返回结果，resultStatus 为 "9000" 表示支付成功
 */
public class AlipayResult {

    private String resultStatus;

    public AlipayResult(Map<String, String> rawResult) {
        if (rawResult != null) {
            resultStatus = rawResult.get("resultStatus");
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
