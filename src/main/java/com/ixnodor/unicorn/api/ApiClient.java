package com.ixnodor.unicorn.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.ixnodor.unicorn.common.GsonHelper;
import com.ixnodor.unicorn.common.MainHandler;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Holds one lazily built ApiService shared by every caller.
 */
public class ApiClient {

    private static ApiService service;

    /**
     * The system property "unicorn.server" (e.g. http://127.0.0.1:8080/) points the app at another server.
     */
    private static String server() {
        return System.getProperty("unicorn.server");
    }

    /**
     * Builds the service on the first call and returns that same instance on every later call.
     */
    public static ApiService getService() {
        if (service == null) {
            OkHttpClient client = createHttpClient();

            service = new Retrofit.Builder()
                    .baseUrl(server() != null ? server() : "https://api.example/")  //设置网络请求的Url地址
                    .client(client)  //设置网络请求的HttpClient
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(GsonHelper.createGson()))  //设置数据解析器，使用Gson转换器
                    .callbackExecutor(runnable -> MainHandler.get().post(runnable))  //回调在主线程执行
                    .build()
                    .create(ApiService.class);
        }
        return service;
    }

    public static OkHttpClient createHttpClient() {
       return new OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .writeTimeout(15,TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    // With the server setting, every request goes to that scheme, host and port.
                    HttpUrl to = server() == null ? null : HttpUrl.parse(server());
                    if (to == null) {
                        return chain.proceed(chain.request());
                    }
                    HttpUrl url = chain.request().url().newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build();
                    // The item-description query holds a raw "{...}", which the JDK HTTP server there refuses (400).
                    if (url.encodedQuery() != null) {
                        url = url.newBuilder().encodedQuery(url.encodedQuery().replace("{", "%7B").replace("}", "%7D")).build();
                    }
                    return chain.proceed(chain.request().newBuilder().url(url).build());
                })
                .cookieJar(new CookieJar() {
                    // Cookies live only in memory, keyed by url.host(). Each save replaces the whole
                    // stored list for that key instead of merging with it.
                    private final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();
                    @Override public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                        cookieStore.put(url.host(), cookies);
                    }
                    @Override public List<Cookie> loadForRequest(HttpUrl url) {
                        List<Cookie> cookies = cookieStore.get(url.host());
                        // Returns an empty list instead of null when nothing is stored for the
                        // key.
                        return cookies != null ? cookies : new ArrayList<Cookie>();
                    }
                })
                .build();
    }
}
