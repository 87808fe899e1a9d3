/*
 * Stand-in for the Baichuan (Alibc) trade SDK's show options, which no registry serves.
 */
package com.alibaba.baichuan.android.trade.model;

public class AlibcShowParams {

    public AlibcShowParams(OpenType openType, boolean needCloseWhenBack) {
    }
}
