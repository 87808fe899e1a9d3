/*
 * Stand-in for the Baichuan (Alibc) trade SDK's trade result, which no registry serves (never produced here).
 */
package com.alibaba.baichuan.android.trade.model;

public class TradeResult {
}
