/*
 * Describes one withdrawal record decoded from a JSON array by parseList, and maps its numeric
 * type to a Chinese status label in getStatusText. The amount and the dtt time string are returned
 * as parsed.
 */
package com.ixnodor.unicorn.bean;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class WithdrawRecord {
    @SerializedName("dtt")
    private String dtt;
    @SerializedName("type")
    private int type;
    @SerializedName("amount")
    private double amount;

    /**
     * 将json解析成链表
     *
     * @param json
     * @return
     */
    public static List<WithdrawRecord> parseList(String json) {
        Type listTpye = new TypeToken<ArrayList<WithdrawRecord>>() {
        }.getType();
        return new Gson().fromJson(json, listTpye);
    }

    /**
     * 获取状态文本描述
     *
     * @return
     */
    public String getStatusText() {
        // Codes -1 through 2 each map to their own label, and any other value gets the fallback
        // label, so 3 and 99 show the same text. A record without a type key reads 0 and shows the
        // second label.
        if (type == -1) {
            return "驳回";
        }
        else if(type==0)
        {
            return "申请中";
        }
        else if(type==1)
        {
            return "审核中";
        }
        else if(type==2)
        {
            return "通过";
        }
        else
        {
            return "异常";
        }
    }

    /**
     * 获取时间
     *
     * @return
     */
    public String getDtt() {
        return dtt;
    }

    /**
     * 得到类型
     *
     * @return
     */
    public int getType() {
        return type;
    }

    /**
     * 得到金额
     *
     * @return
     */
    public double getAmount() {
        return amount;
    }
}
