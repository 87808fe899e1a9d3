/*
 * Models one coupon or product offer parsed from a JSON array by Gson, and computes the price
 * shown after the coupon in getDisplayPrice. Most fields come only from JSON. couponUrl,
 * couponToken and collectCoupon also have setters, so callers can fill or change them after
 * parsing. The class is Serializable, so a whole instance can be written through Java
 * serialization.
 */
package com.ixnodor.unicorn.bean;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/***
 * @desc：优惠券
 */
public class Coupon implements Serializable {
    @SerializedName("coupon")
    private String coupon;
    /**
     * Gson accepts either name or couponname for this field, so feeds using either key fill the
     * same value; type and coupontype work the same way below.
     */
    @SerializedName(value = "name", alternate = "couponname")
    private String couponName;
    @SerializedName("origin")
    private String origin;
    @SerializedName("sales")
    private int sales;
    @SerializedName(value = "type", alternate = "coupontype")
    private String type;
    @SerializedName("shop")
    private String shop;
    @SerializedName("price")
    private double price;
    @SerializedName("amount")
    private double amount;
    @SerializedName("discount")
    private double discount;
    @SerializedName("couponurl")
    private String couponUrl;
    @SerializedName("pictureurl")
    private String pictureUrl;
    @SerializedName("id")
    private String id;
    @SerializedName("detailurl")
    private String detailUrl;
    @SerializedName("coupontoken")
    private String couponToken;
    @SerializedName("validstart")
    private String validStart;
    @SerializedName("validend")
    private String validEnd;
    @SerializedName("commissionrate")
    private String commissionRate;
    @SerializedName("shelfdtt")
    private String shelfTime;
    @SerializedName("couponId")
    private String couponId;
    @SerializedName("seller")
    private String seller;
    @SerializedName("shareurl")
    private String shareUrl;

    /**
     * With no SerializedName, Gson fills this field only from a JSON key spelled exactly extra; no
     * method in this class assigns it.
     */
    private String extra;        //扩展信息

    /**
     * Also unannotated, so besides the setter only a JSON key spelled collectCoupon fills it.
     */
    private String collectCoupon;        //领券记录用的标识（商品详情页为优惠券链接）

    /**
     * 将json解析成链表
     *
     * @param json
     * @return
     */
    public static List<Coupon> parseList(String json) {
        Type listTpye = new TypeToken<ArrayList<Coupon>>() {
        }.getType();
        return new Gson().fromJson(json, listTpye);
    }

    /**
     * 得到价格
     *
     * @return
     */
    public String getDisplayPrice() {
        // The 0.00 pattern always prints two decimals and at least one integer digit, rounding
        // half-even, with the default locale's decimal separator.
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        // Types are checked in order, first as the codes 0, 1 and 2, then as Chinese labels; any
        // other value, or a null type, falls through to the plain price. The subtraction is not
        // clamped: price 19.9 with amount 5 prints 14.90, while price 3 with amount 5 prints
        // -2.00.
        if ("0".equals(type)) {
            //满减
            return decimalFormat.format(price - amount);
        }
        // The discount is used as a multiplying factor, so price 100 with discount 0.85 prints
        // 85.00; a discount absent from the JSON stays 0 and prints 0.00.
        if ("1".equals(type)) {
            //折扣
            return decimalFormat.format(price * discount);
        }
        // Code 2 shows the original price unchanged, the same result as the final fallback.
        if ("2".equals(type)) {
            return decimalFormat.format(price);
        }

        if ("满减".equals(type)) {
            //满减
            return decimalFormat.format(price - amount);
        }
        // This label subtracts only when amount is positive; with amount 0 or below, control falls
        // through to the plain price, so price 50 with amount 0 prints 50.00.
        if ("优惠".equals(type)) {
            //优惠
            if (amount > 0) {
                return decimalFormat.format(price - amount);
            }
        }
        return decimalFormat.format(price);
    }

    /**
     * 得到coupon
     *
     * @return
     */
    public String getCoupon() {
        return coupon;
    }

    /**
     * 得到名字
     *
     * @return
     */
    public String getCouponName() {
        return couponName;
    }

    /**
     * 得到来源
     *
     * @return
     */
    public String getOrigin() {
        return origin;
    }

    /**
     * 得到销量
     *
     * @return
     */
    public int getSales() {
        return sales;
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
     * 得到原始价格
     *
     * @return
     */
    public double getPrice() {
        return price;
    }

    /**
     * 得到金额
     *
     * @return
     */
    public double getAmount() {
        return amount;
    }

    /**
     * 得到折扣值
     *
     * @return
     */
    public double getDiscount() {
        return discount;
    }

    /**
     * 得到优惠券url
     *
     * @return
     */
    public String getCouponUrl() {
        return couponUrl;
    }

    /**
     * 设置优惠券url
     */
    public void setCouponUrl(String couponUrl) {
        this.couponUrl = couponUrl;
    }

    /**
     * 获取商品图片url
     *
     * @return
     */
    public String getPictureUrl() {
        return pictureUrl;
    }

    /**
     * 获取店铺
     *
     * @return
     */
    public String getShop() {
        return shop;
    }

    /**
     * 得到id
     *
     * @return
     */
    public String getId() {
        return id;
    }

    /**
     * 得到优惠券token
     *
     * @return
     */
    public String getCouponToken() {
        return couponToken;
    }

    /**
     * 设置优惠券token
     */
    public void setCouponToken(String couponToken) {
        this.couponToken = couponToken;
    }

    /**
     * 得到detail url
     *
     * @return
     */
    public String getDetailUrl() {
        return detailUrl;
    }

    /**
     * 得到扩展信息
     *
     * @return
     */
    public String getExtra() {
        return extra;
    }

    /**
     * 获取开始时间
     *
     * @return
     */
    public String getValidStart() {
        return validStart;
    }

    /**
     * 获取结束时间
     *
     * @return
     */
    public String getValidEnd() {
        return validEnd;
    }

    /**
     * 获取佣金比例
     *
     * @return
     */
    public String getCommissionRate() {
        return commissionRate;
    }

    /**
     * 得到卖家
     *
     * @return
     */
    public String getSeller() {
        return seller;
    }

    /**
     * 得到上架时间
     *
     * @return
     */
    public String getShelfTime() {
        return shelfTime;
    }

    /**
     * 得到优惠券id
     *
     * @return
     */
    public String getCouponId() {
        return couponId;
    }

    /**
     * 获取分享url
     *
     * @return
     */
    public String getShareUrl() {
        return shareUrl;
    }

    /**
     * 得到领券记录标识
     *
     * @return
     */
    public String getCollectCoupon() {
        return collectCoupon;
    }

    /**
     * 设置领券记录标识
     */
    public void setCollectCoupon(String collectCoupon) {
        this.collectCoupon = collectCoupon;
    }
}
