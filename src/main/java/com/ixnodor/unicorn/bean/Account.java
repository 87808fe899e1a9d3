/*
 * Holds one account record read from JSON by Gson: parse builds an instance from the capitalised
 * keys named in each SerializedName, and the getters only read the result back. The class has no
 * setters, so its values come only from parsing. A key absent from the JSON leaves its field at
 * the Java default, null for the strings and zero for sex, amount and experience.
 */
package com.ixnodor.unicorn.bean;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/***
 * @desc：账户
 */
public class Account {
    @SerializedName("Account")
    private String account;
    @SerializedName("Number")
    private String number;
    @SerializedName("Nick")
    private String nick;
    @SerializedName("Sex")
    private int sex;
    @SerializedName("Phone")
    private String phone;
    @SerializedName("Amount")
    private double amount;
    @SerializedName("Experience")
    private double experience;
    @SerializedName("Invitation")
    private String invitation;
    @SerializedName("PlanSelect")
    private String planSelect;

    /**
     * 将json解析成对象
     *
     * @param json
     * @return
     */
    public static Account parse(String json) {
        // A new Gson is built on each call; a null string gives null rather than an account, and
        // text that does not match this object shape makes Gson throw.
        return new Gson().fromJson(json, Account.class);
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
     * 得到编号
     *
     * @return
     */
    public String getNumber() {
        return number;
    }

    /**
     * 获取昵称
     *
     * @return
     */
    public String getNick() {
        return nick;
    }

    /**
     * 得到性别
     *
     * @return
     */
    public int getSex() {
        return sex;
    }

    /**
     * 得到手机号码
     *
     * @return
     */
    public String getPhone() {
        return phone;
    }

    /**
     * 获取金额
     *
     * @return
     */
    public double getAmount() {
        return amount;
    }

    /**
     * 得到经验
     *
     * @return
     */
    public double getExperience() {
        return experience;
    }

    /**
     * 得到邀请
     *
     * @return
     */
    public String getInvitation() {
        return invitation;
    }

    /**
     * 获取方案
     *
     * @return
     */
    public String getPlanSelect() {
        return planSelect;
    }
}
