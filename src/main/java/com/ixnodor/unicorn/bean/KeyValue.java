/*
 * Pairs a name with a string value, both fixed at construction because there are no setters; the
 * SerializedName keys let Gson read or write it as an object with name and value fields.
 */
package com.ixnodor.unicorn.bean;

import com.google.gson.annotations.SerializedName;

/***
 * @desc：名称与值
 */
public class KeyValue {
    @SerializedName("name")
    private String name;
    @SerializedName("value")
    private String value;

    public KeyValue(String name, String value) {
        this.name = name;
        this.value = value;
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
     * 得到值
     *
     * @return
     */
    public String getValue() {
        return value;
    }
}
