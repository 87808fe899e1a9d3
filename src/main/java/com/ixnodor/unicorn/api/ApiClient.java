package com.ixnodor.unicorn.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.ixnodor.unicorn.common.GsonHelper;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * Holds one lazily built ApiService shared by every caller.
 */
public class ApiClient {

    private static ApiService service;

    /**
     * Builds the service on the first call and returns that same instance on every later call.
     */
    public static ApiService getService() {
        if (service == null) {
            OkHttpClient client = createHttpClient();

            service = new b.m.a_2()
                    .a("https://api.example/")  //设置网络请求的Url地址
                    .a(client)  //设置网络请求的HttpClient
                    .a(b.a.b.c.a())
                    .a(b.a.a.a_2.a(GsonHelper.createGson()))  //设置数据解析器，使用Gson转换器
                    .a()
                    .a(ApiService.class);
        }
        return service;
    }

    public static OkHttpClient createHttpClient() {
       return new OkHttpClient.Builder()
                .a(8, TimeUnit.SECONDS)
                .c(15,TimeUnit.SECONDS)
                .b(20, TimeUnit.SECONDS)
                .cookieJar(new CookieJar() {
                    // Cookies live only in memory, keyed by url.f(). Each save replaces the whole
                    // stored list for that key instead of merging with it.
                    private final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();
                    @Override public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                        cookieStore.put(url.f(), cookies);
                    }
                    @Override public List<Cookie> loadForRequest(HttpUrl url) {
                        List<Cookie> cookies = cookieStore.get(url.f());
                        // Returns an empty list instead of null when nothing is stored for the
                        // key.
                        return cookies != null ? cookies : new ArrayList<Cookie>();
                    }
                })
                .build();
    }
}
