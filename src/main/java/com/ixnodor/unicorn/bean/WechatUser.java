/*
 * Holds the WeChat user profile fields that parse reads from JSON with capitalised keys such as
 * OpenId and HeadImgUrl. The key for unionId is spelled Unionid, and only that spelling fills the
 * field. Instances are read-only after parsing and are Serializable. Sex is an integer code that
 * stays zero when absent.
 */
package com.ixnodor.unicorn.bean;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/***
 * @desc：微信用户实体类
 */
public class WechatUser implements Serializable {
    @SerializedName("OpenId")
    private String openId;
    @SerializedName("NickName")
    private String nickName;
    @SerializedName("HeadImgUrl")
    private String headImgUrl;
    @SerializedName("Sex")
    private int sex;
    @SerializedName("Unionid")
    private String unionId;

    /**
     * 将json解析成对象
     *
     * @param json
     * @return
     */
    public static WechatUser parse(String json) {
        return new Gson().fromJson(json, WechatUser.class);
    }

    /**
     * 得到OpenId
     *
     * @return
     */
    public String getOpenId() {
        return openId;
    }

    /**
     * 得到昵称
     *
     * @return
     */
    public String getNickName() {
        return nickName;
    }

    /**
     * 得到微信头像地址
     *
     * @return
     */
    public String getHeadImgUrl() {
        return headImgUrl;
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
     * 得到UnionId
     *
     * @return
     */
    public String getUnionId() {
        return unionId;
    }
}
