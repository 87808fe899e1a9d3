package com.ixnodor.unicorn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixnodor.unicorn.api.ApiClient;
import com.ixnodor.unicorn.api.BaseResponse;
import com.ixnodor.unicorn.api.RequestParams;
import com.ixnodor.unicorn.global.GlobalState;
import com.ixnodor.unicorn.ui.YmPrefs;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Retrofit;

import stub.server.StubServer;

/** Base of the job tests: a fresh stand-in server per test, the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class ServerTest {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        System.setProperty("unicorn.server", server.url());
        GlobalState.clearUserData();
    }

    @After
    public void stopServer() {
        server.releaseReplies(); // a failed test may leave replies held, which stop() would wait on
        server.stop();
    }

    /** Idles the main looper until the condition holds (replies arrive on other threads), at most 5 s. */
    protected static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < deadline);
        return false;
    }

    /** Idles until every call the app sent has been answered and its callback has run. */
    protected static void idleUntilAnswered() throws Exception {
        // Retrofit's service proxy holds its Retrofit, whose call factory is the app's OkHttpClient; a call
        // leaves the dispatcher only after its callback was posted to the main looper.
        Object handler = Proxy.getInvocationHandler(ApiClient.getService());
        Field retrofit = handler.getClass().getDeclaredField("this$0");
        retrofit.setAccessible(true);
        Dispatcher dispatcher = ((OkHttpClient) ((Retrofit) retrofit.get(handler)).callFactory()).dispatcher();
        idleUntil(() -> dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until a toast with this text is shown. */
    protected static boolean toastShown(String text) throws InterruptedException {
        return idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Logs a seeded account in through the app's own Login2 request, as MineFragment's auto-login stores it. */
    protected String logIn(String account, String password) throws Exception {
        RequestParams params = new RequestParams("Login2");
        params.put("account", account);
        params.put("password", password);
        BaseResponse response = ApiClient.getService().postBaseApi(params.toMap()).execute().body();
        GlobalState.userToken = response.getDataString();
        GlobalState.loggedIn = true;
        YmPrefs.put("token", GlobalState.userToken);
        return GlobalState.userToken;
    }
}
