/*
 * Stand-in for the Baichuan (Alibc) trade SDK's open modes, which no registry serves.
 */
package com.alibaba.baichuan.android.trade.model;

public enum OpenType {
    Native
}
