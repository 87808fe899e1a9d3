package com.ixnodor.unicorn.global;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * 全局状态类，用于管理跨Activity的共享状态变量。
 */

public class GlobalState {

    // 标识用户是否登录
    public static boolean loggedIn = false;

    // 用户登录 token
    public static String userToken;

    // 用户手机号
    public static String userPhone = "";

    // 用户账号
    public static String userAccount = "";

    // 用户头像
    public static String userAvatarUrl;

    // 用户昵称
    public static String userNickname;

    // 用户真实姓名
    public static String userRealName;

    // 用户性别
    public static String userGender;

    // 用户经验
    public static double experience = 0;

    // 用户等级
    public static String userLevel;

    // 余额
    public static double balance = 0;

    // 用户推荐人
    public static String referrer = "";

    // 用户等级名称
    public static String userLevelName = "";

    // 用户推荐码
    public static String recommendCode = "";

    // 用户收货地址
    public static String address = "";



    // 清除所有状态变量
    public static void clearUserData() {
        // Resets strings to "" rather than null. Before the first login userToken, userAvatarUrl and
        // the other uninitialised strings are null, while after logout they are empty.
        loggedIn = false;
        userToken = "";
        userPhone = "";
        userAccount = "";
        userAvatarUrl = "";
        userNickname = "";
        userRealName = "";
        userGender = "";
        // Money fields return to 0 along with the login flag, so a logged-out state never shows
        // the previous balance or experience.
        experience = 0;
        userLevel = "";
        balance = 0;
        referrer = "";
        userLevelName = "";
        recommendCode = "";
        address = "";
    }

    /*发送广播刷新用户数据*/
    public static void broadcastRefreshUser(Context context) {
        // The action strings here must match the receivers' IntentFilters exactly, or the
        // broadcast goes unheard.
        Intent intent = new Intent();
        intent.setAction("action_broadcast_refresh_user");
        context.sendBroadcast(intent);
    }

    /*发送广播刷新用户头像*/
    public static void broadcastRefreshUserIcon(Context context) {
        Intent intent = new Intent();
        intent.setAction("action_broadcast_refresh_user_icon");
        context.sendBroadcast(intent);
    }

    /*发送广播退出登录*/
    public static void broadcastLogoutUser(Context context) {
        Intent intent = new Intent();
        intent.setAction("action_broadcast_logout_user");
        context.sendBroadcast(intent);
    }

    /*发送广播领取优惠券*/
    public static void broadcastCollectCoupon(Context context, String couponId) {
        Intent intent = new Intent();
        intent.setAction("action_broadcast_collect_coupon");
        // Receivers read the id under "coupon_id". A null couponId is sent unchanged.
        intent.putExtra("coupon_id", couponId);
        context.sendBroadcast(intent);
    }

    /*发送广播传递微信登录 code*/
    public static void broadcastWxLoginCode(Context context, String code, String state) {
        Intent intent = new Intent();
        intent.setAction("action_broadcast_wx_login_code");
        // Only this broadcast goes through LocalBroadcastManager, so the login code stays inside
        // this app and no other app can send one in.
        intent.setPackage(context.getPackageName());
        intent.putExtra("wx_login_code", code);
        intent.putExtra("wx_login_state", state);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /*发送广播微信登录*/
    public static void broadcastWxLogin(Context context) {
        Intent intent = new Intent();
        intent.setAction("action_broadcast_wx_login");
        context.sendBroadcast(intent);
    }
}
