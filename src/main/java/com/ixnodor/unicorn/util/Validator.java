/*
 * Static checks on user input strings using regular expressions and length tests, plus phone
 * masking for display.
 */
package com.ixnodor.unicorn.util;

import java.util.regex.Pattern;

/**
 * 数据校验工具类
 */

public class Validator {

    /*检验手机号是否有效*/
    public static boolean isMobile(String mobile) {
        String regex = "^1[3-9][0-9]{9}$";
        // Requires exactly 11 digits, a leading 1 and a second digit from 3 to 9; for example,
        // 13812345678 passes and 12812345678 fails. A null argument throws NullPointerException.
        return Pattern.matches(regex, mobile);
    }

    /*检验密码长度是否有效：6-12位*/
    public static boolean isPasswordLength(String password) {
        // Bounds are inclusive and count UTF-16 chars: lengths 6 and 12 pass, 5 and 13 fail.
        return password.length() >= 6 && password.length() <= 12;
    }

    /*检验验证码是否有效：4-6位数字*/
    public static boolean isVerifyCode(String code) {
        String regex = "^\\d{4,6}$";
        return Pattern.matches(regex, code);
    }

    /*检查字符串是否只包含数字*/
    public static boolean isDigits(String str) {
        String regex = "^[0-9]+$";
        return Pattern.matches(regex, str);
    }

    /*检查中文姓名是否有效（2-9个字符，不支持名字含.）*/
    public static boolean isChineseName(String name) {
        String regex = "^[\u4E00-\u9FA5]{2,9}$";
        return Pattern.matches(regex, name);
    }

    /*检查邮箱或手机号是否有效*/
    public static boolean isEmailOrMobile(String account) {
        String regex = "(^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$)|(^1[3-9][0-9]{9}$)";
        return Pattern.matches(regex, account);
    }

    /*检查是否为合法的金额(小数点前为1-n位数字，小数点后为1-2位数字)*/
    public static boolean isMoneyAmount(String amount) {
        // Three alternatives: a number without a leading zero and up to two decimals, such as
        // 12.50; a bare 0; or one digit followed by one or two decimals, such as 0.05. Inputs such
        // as 012 and 1.234 fail.
        String regex = "(^[1-9]([0-9]+)?(\\.[0-9]{1,2})?$)|(^(0){1}$)|(^[0-9]\\.[0-9]([0-9])?$)";
        return Pattern.matches(regex, amount);
    }

    /*将手机号中间四位替换为****，只支持11位手机号*/
    public static String maskPhone(String phoneNumber) {
        if(phoneNumber != null && phoneNumber.length() == 11) {
            // Keeps the first three and last four characters, so 13812345678 becomes 138****5678;
            // null or any other length returns the unbound-phone text.
            return phoneNumber.substring(0 , 3) + "****" + phoneNumber.substring(7 , 11);
        } else {
            return "未绑定手机号";
        }
    }
}
