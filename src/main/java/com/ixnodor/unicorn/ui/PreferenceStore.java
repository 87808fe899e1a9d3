/*
 * String cache with expiry, kept in one private preferences file. Each value has a companion key
 * ending in "#expire" that holds its deadline in epoch milliseconds.
 */
package com.ixnodor.unicorn.ui;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 带有效期的字符串缓存
 */
public class PreferenceStore {

    private final SharedPreferences prefs;

    private PreferenceStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("unicorn_cache", Context.MODE_PRIVATE);
    }

    public static PreferenceStore get(Context context) {
        return new PreferenceStore(context);
    }

    public void put(String key, String value, int seconds) {
        prefs.edit().putString(key, value)
                .putLong(key + "#expire", System.currentTimeMillis() + seconds * 1000L).apply();
    }

    /**
     * 过期或不存在时返回 null
     */
    public String getAsString(String key) {
        // A missing deadline reads as 0, so a key that was never put counts as expired. Expired
        // entries are removed when read.
        if (System.currentTimeMillis() > prefs.getLong(key + "#expire", 0)) {
            prefs.edit().remove(key).remove(key + "#expire").apply();
            return null;
        }
        return prefs.getString(key, null);
    }
}
