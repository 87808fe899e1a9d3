/*
 * Builds a new Gson on each call that writes null fields out instead of omitting them.
 */
package com.ixnodor.unicorn.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * 创建统一配置的Gson
 */
public class GsonHelper {

    public static Gson createGson() {
        return new GsonBuilder().serializeNulls().create();
    }
}
