package com.ixnodor.unicorn.bean;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/***
 * @desc：消息
 */
public class Message {
    @SerializedName("gid")
    private String gid;
    @SerializedName("title")
    private String title;
    @SerializedName("dtt")
    private String dtt;
    @SerializedName("type")
    private String type;
    @SerializedName("content")
    private String content;
    /**
     * A missing "read" key leaves the message unread (false).
     */
    @SerializedName("read")
    private boolean read;

    /**
     * 将json解析成对象
     *
     * @param json
     * @return
     */
    public static Message parse(String json) {
        // Returns null for a null or empty json string.
        return new Gson().fromJson(json, Message.class);
    }

    /**
     * 将json解析成链表
     *
     * @param json
     * @return
     */
    public static List<Message> parseList(String json) {
        // The TypeToken keeps the element type so Gson returns Message objects; a null or empty
        // json string returns null.
        Type listTpye = new TypeToken<ArrayList<Message>>() {
        }.getType();
        return new Gson().fromJson(json, listTpye);
    }

    /**
     * 获取组id
     *
     * @return
     */
    public String getGid() {
        return gid;
    }


    /**
     * 获取消息标题
     *
     * @return
     */
    public String getTitle() {
        return title;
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
     * 获取消息内容
     *
     * @return
     */
    public String getContent() {
        return content;
    }

    /**
     * 得到消息类型
     *
     * @return
     */
    public String getType() {
        return type;
    }

    /**
     * 是否已经读取
     *
     * @return
     */
    public boolean isRead() {
        return read;
    }
}
