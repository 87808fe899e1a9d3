/*
 * Combines order fields that parse reads from lowercase JSON keys (couponName, pictureUrl, price,
 * orderState) with fields that callers fill through setters afterwards. quantity has a getter but
 * no setter, while title and payAmount have setters but no getters here. Absent values stay null
 * or zero.
 */
package com.ixnodor.unicorn.bean;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class OrderInfo {
    @SerializedName("couponname")
    private String couponName;
    @SerializedName("pictureurl")
    private String pictureUrl;
    @SerializedName("price")
    private double price;
    @SerializedName("orderstate")
    private String orderState;            //状态

    /**
     * These fields have no SerializedName, so Gson fills them only from keys spelled exactly like
     * the field names; otherwise they hold whatever the setters put there.
     */
    private String shopName;
    private int quantity;
    private String title;
    private String dtt;
    private String note;
    private double payAmount;

    /**
     * 将json解析成对象
     *
     * @param json
     * @return
     */
    public static OrderInfo parse(String json) {
        return new Gson().fromJson(json, OrderInfo.class);
    }

    /**
     * 得到标题
     *
     * @return
     */
    public String getCouponName() {
        return couponName;
    }

    /**
     * 得到价格
     *
     * @return
     */
    public double getPrice() {
        return price;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getShopName() {
        return shopName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setDtt(String dtt) {
        this.dtt = dtt;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getDtt() {
        return dtt;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }

    public String getOrderState() {
        return orderState;
    }

    public void setPayAmount(double payAmount) {
        this.payAmount = payAmount;
    }
}
