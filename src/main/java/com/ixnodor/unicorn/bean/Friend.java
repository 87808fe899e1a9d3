/*
 * Represents one friend entry from a JSON array, decoded by parseList with Gson and then only read
 * through getters. The lowercase keys buycount and childcount map onto the camel-case fields.
 * Absent counts stay zero and absent strings stay null. dtt is kept as the raw JSON string, with
 * no date parsing here.
 */
package com.ixnodor.unicorn.bean;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Friend {
    @SerializedName("account")
    private String account;
    @SerializedName("dtt")
    private String dtt;
    @SerializedName("buycount")
    private int buyCount;
    @SerializedName("photo")
    private String photo;
    @SerializedName("childcount")
    private int childCount;
    @SerializedName("nick")
    private String nick;

    /**
     * 从json转换成链表
     *
     * @param json
     * @return
     */
    public static List<Friend> parseList(String json) {
        // The TypeToken subclass carries the element type, so each array element becomes a Friend;
        // a null string gives back null.
        Type listTpye = new TypeToken<ArrayList<Friend>>() {
        }.getType();
        return new Gson().fromJson(json, listTpye);
    }

    /**
     * 得到账号
     *
     * @return
     */
    public String getAccount() {
        return account;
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
     * 得到购买计数
     *
     * @return
     */
    public int getBuyCount() {
        return buyCount;
    }

    /**
     * 得到照片
     *
     * @return
     */
    public String getPhoto() {
        return photo;
    }

    /**
     * 得到下级数量
     *
     * @return
     */
    public int getChildCount() {
        return childCount;
    }

    /**
     * 得到昵称
     *
     * @return
     */
    public String getNick() {
        return nick;
    }
}
