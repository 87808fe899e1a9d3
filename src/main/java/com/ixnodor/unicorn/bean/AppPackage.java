/*
 * Pairs a package name with a display name, read as a JSON array through parseList, which uses a
 * TypeToken so Gson creates AppPackage elements. The name can be overwritten afterwards through
 * setName while pack stays as parsed. A null input string gives a null list, not an empty one.
 */
package com.ixnodor.unicorn.bean;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/***
 * @desc：APP包
 */
public class AppPackage {
    @SerializedName("pack")
    private String pack;
    @SerializedName("name")
    private String name;

    /**
     * 将json转换成List
     *
     * @param json
     * @return
     */
    public static List<AppPackage> parseList(String json) {
        Type listTpye = new TypeToken<ArrayList<AppPackage>>() {
        }.getType();
        return new Gson().fromJson(json, listTpye);
    }

    /**
     * 得到包
     *
     * @return
     */
    public String getPack() {
        return pack;
    }

    /**
     * 获取名字
     *
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * 设置名字
     *
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }
}
