/*
 * Describes an app entry parsed from JSON with Gson, either one object through parse or a whole
 * array through parseList; the lowercase SerializedName keys must match the JSON. Only name and
 * remark have setters, so code holding a parsed entry can replace those two values while the rest
 * stay as parsed. Missing keys leave the strings null and sign zero.
 */
package com.ixnodor.unicorn.bean;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/***
 * @desc：应用信息
 */
public class AppInfo {

    @SerializedName("name")
    private String name;
    @SerializedName("type")
    private String type;
    @SerializedName("url")
    private String url;
    @SerializedName("icon")
    private String icon;
    @SerializedName("pack")
    private String pack;
    @SerializedName("remark")
    private String remark;
    @SerializedName("sign")
    private int sign;

    /**
     * 将json解析成对象
     *
     * @param json
     * @return
     */
    public static AppInfo parse(String json) {
        return new Gson().fromJson(json, AppInfo.class);
    }

    /**
     * 将json解析成链表
     *
     * @param json
     * @return
     */
    public static List<AppInfo> parseList(String json) {
        // The anonymous TypeToken subclass keeps the generic ArrayList<AppInfo> type at runtime,
        // so Gson builds AppInfo elements instead of plain maps. The JSON must be an array, and a
        // null string yields null, not an empty list.
        Type listTpye = new TypeToken<ArrayList<AppInfo>>() {
        }.getType();
        return new Gson().fromJson(json, listTpye);
    }

    /**
     * 得到名字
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

    /**
     * 得到类型
     *
     * @return
     */
    public String getType() {
        return type;
    }

    /**
     * 得到url
     *
     * @return
     */
    public String getUrl() {
        return url;
    }

    /**
     * 得到图标url
     *
     * @return
     */
    public String getIcon() {
        return icon;
    }

    /**
     * 得到包名
     *
     * @return
     */
    public String getPack() {
        return pack;
    }

    /**
     * 得到备注
     *
     * @return
     */
    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * 得到签署
     *
     * @return
     */
    public int getSign() {
        return sign;
    }
}
