/*
 * Holds a remark entry built in one of two ways. parseList fills value, dtt and remark from a JSON
 * array, or the three-argument constructor builds an entry from a remark text, a count and a
 * label. count, label and note carry no SerializedName and can be changed after creation through
 * their setters.
 */
package com.ixnodor.unicorn.bean;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/***
 * @desc：备注
 */
public class Remark {
    @SerializedName("value")
    private String value;
    @SerializedName("dtt")
    private String dtt;
    @SerializedName("remark")
    private String remark;
    /**
     * Gson fills these unannotated fields only from keys spelled exactly note, count and label;
     * otherwise they keep the constructor values or the defaults of null and zero.
     */
    private String note;
    private int count;
    private String label;

    /**
     * The no-argument constructor lets Gson create instances with every field at its default until
     * the JSON fills them.
     */
    public Remark() {
    }

    /**
     * This constructor leaves value, dtt and note null, so the entry comes from local data rather
     * than from JSON.
     */
    public Remark(String remark, int count, String label) {
        this.remark = remark;
        this.count = count;
        this.label = label;
    }

    /**
     * 从json转换成List
     *
     * @param json
     * @return
     */
    public static List<Remark> parseList(String json) {
        Type listTpye = new TypeToken<ArrayList<Remark>>() {
        }.getType();
        return new Gson().fromJson(json, listTpye);
    }

    /**
     * 得到备注
     *
     * @return
     */
    public String getRemark() {
        return remark;
    }

    /**
     * 得到值
     * @return
     */
    public String getValue() {
        return value;
    }

    /**
     * 得到时间
     *
     * @return
     */
    public String getDtt() {
        return dtt;
    }

    /**
     * 得到计数
     *
     * @return
     */
    public int getCount() {
        return count;
    }

    /**
     * 设置计数
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * 得到标签
     *
     * @return
     */
    public String getLabel() {
        return label;
    }

    /**
     * 设置标签
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * 设置note
     * @param note
     */
    public void setNote(String note) {
        this.note = note;
    }

    /**
     * 得到note
     * @return
     */
    public String getNote() {
        return note;
    }
}
