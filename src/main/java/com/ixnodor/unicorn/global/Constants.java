package com.ixnodor.unicorn.global;

/**
 * 全局常量
 */
public class Constants {

    /**
     * 服务名，即匿名请求的 "t"（同 RequestParams 的默认值）；此时服务端按登录时保存的会话 Cookie 识别用户。
     */
    public static final String SERVICE_NAME = "tlq";
}
