/*
 * Rebuilds the text the edit would produce and rejects the edit when more than two characters
 * follow the first dot.
 */
package com.ixnodor.unicorn.ui;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * 金额输入过滤：小数点后最多两位，多出的输入被拒绝
 */
public class DecimalInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // E.g. "12.3" plus typed "45" gives "12.345", with three digits after the dot, so
        // returning "" drops the input; returning null keeps the edit as typed.
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        int dot = result.indexOf('.');
        if (dot >= 0 && result.length() - dot - 1 > 2) {
            return "";
        }
        return null;
    }
}
