/*
 * Formats the current moment with the caller's pattern in the China locale, building a new
 * formatter on each call.
 */
package com.ixnodor.unicorn.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具类
 */
public class DateUtils {

    public static String formatNow(String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date());
    }
}
