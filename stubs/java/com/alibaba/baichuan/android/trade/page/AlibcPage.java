/*
 * Stand-in for the Baichuan (Alibc) trade SDK's page by URL, which no registry serves.
 */
package com.alibaba.baichuan.android.trade.page;

public class AlibcPage {

    public AlibcPage(String url) {
    }
}
