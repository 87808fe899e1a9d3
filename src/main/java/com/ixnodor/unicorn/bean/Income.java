/*
 * Holds one income line parsed from a JSON array by parseList, with a name, a remark, a numeric
 * value and a paid flag. The JSON key ispaid fills the boolean read through isPaid. When that key
 * is absent the entry reads as unpaid, and a missing value reads as zero. Nothing here sums or
 * formats the values.
 */
package com.ixnodor.unicorn.bean;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Income {
    @SerializedName("remark")
    private String remark;
    @SerializedName("name")
    private String name;
    @SerializedName("value")
    private double value;
    @SerializedName("ispaid")
    private boolean paid;

    /**
     * 从json转换成链表
     *
     * @param json
     * @return
     */
    public static List<Income> parseList(String json) {
        Type listTpye = new TypeToken<ArrayList<Income>>() {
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
     * 得到名称
     *
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * 获取价值
     *
     * @return
     */
    public double getValue() {
        return value;
    }

    /**
     * 是否支付
     *
     * @return
     */
    public boolean isPaid() {
        return paid;
    }
}
