package com.ixnodor.unicorn.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.ixnodor.unicorn.MainActivity;
import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.ServerTest;
import com.ixnodor.unicorn.activity.coupon.HistoryActivity;
import com.ixnodor.unicorn.activity.coupon.WebActivity;
import com.ixnodor.unicorn.activity.order.FindOrderActivity;
import com.ixnodor.unicorn.activity.order.OrderActivity;
import com.ixnodor.unicorn.activity.team.CommissionsActivity;
import com.ixnodor.unicorn.activity.team.MyTeamCActivity;
import com.ixnodor.unicorn.activity.team.MyTeamDActivity;
import com.ixnodor.unicorn.activity.team.MyTeamFActivity;
import com.ixnodor.unicorn.activity.user.LoginActivity;
import com.ixnodor.unicorn.activity.user.MemberRankActivity;
import com.ixnodor.unicorn.activity.user.MessageActivity;
import com.ixnodor.unicorn.activity.user.UserSettingActivity;
import com.ixnodor.unicorn.activity.wallet.BindAlipayActivity;
import com.ixnodor.unicorn.activity.wallet.FundDetailsActivity;
import com.ixnodor.unicorn.activity.wallet.MonthlyIncomeActivity;
import com.ixnodor.unicorn.activity.wallet.MyWalletActivity;
import com.ixnodor.unicorn.activity.wallet.WithdrawActivity;
import com.ixnodor.unicorn.bean.AppInfo;
import com.ixnodor.unicorn.global.GlobalState;
import com.ixnodor.unicorn.ui.YmPrefs;
import com.m7.imkfsdk.MyCustomerServiceActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stub.server.State;

/** The Mine tab (J2-J14), reached as a user reaches it: the launcher, then the 我的 tab. */
public class MineFragmentTest extends ServerTest {

    private MainActivity activity;
    private View mine;

    /** Starts the launcher and taps the 我的 tab. */
    private void openMine() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tab_mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        mine = activity.getSupportFragmentManager().findFragmentByTag("tab3").getView();
    }

    private String text(int id) {
        return ((TextView) mine.findViewById(id)).getText().toString();
    }

    private GridView grid() {
        return mine.findViewById(R.id.gridView);
    }

    /** Idles until the header shows this nick and the menu has loaded. */
    private boolean loaded(String nick) throws InterruptedException {
        return idleUntil(() -> nick.equals(text(R.id.user_phone)) && grid().getCount() > 0);
    }

    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private Class<?> nextClass() {
        Intent intent = next();
        return intent == null ? null : shadowOf(intent).getIntentClass();
    }

    /** Taps the menu grid item with this title. */
    private void tapMenu(String title) {
        GridView grid = grid();
        for (int i = 0; i < grid.getCount(); i++) {
            if (title.equals(((AppInfo) grid.getItemAtPosition(i)).getName())) {
                grid.performItemClick(grid.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Drags the page down with a finger and lets go; the spinner then calls the page's refresh listener. */
    private void pullToRefresh() throws Exception {
        SwipeRefreshLayout refresh = mine.findViewById(R.id.swipeRefresh);
        long t = SystemClock.uptimeMillis();
        float x = refresh.getWidth() / 2f;
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 60; y <= 600; y += 60) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 600, 0));
        assertTrue(refresh.isRefreshing());
        // the listener runs when the spinner's animation ends, in a drawn frame, which Robolectric does not draw
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    /** The server forgets every session (its tokens and cookies expire). */
    private void expireSessions() {
        synchronized (server.state) {
            server.state.sessions.clear();
        }
    }

    // J2: a saved token logs the tab in at start; without one, auto_login sends Login2 with the saved account and password
    @Test
    public void savedLoginLogsInAtStart() throws Exception {
        logIn("13800000001", "123456");
        openMine();
        assertTrue(loaded("小明"));
        assertTrue(GlobalState.loggedIn);

        GlobalState.clearUserData();
        YmPrefs.put("token", "");
        YmPrefs.put("account", "13800000002");
        YmPrefs.put("pwd", "123456");
        YmPrefs.put("auto_login", true);
        openMine();
        assertTrue(loaded("小红"));
        String token = YmPrefs.getString("token", "");
        synchronized (server.state) {
            assertEquals("13800000002", server.state.sessions.get(token).account);
        }
    }

    // J3: the header shows the nick, 推荐码 and the level name
    @Test
    public void headerShowsNickInviteCodeAndLevel() throws Exception {
        logIn("13800000002", "123456");
        openMine();
        assertTrue(loaded("小红"));
        assertTrue(idleUntil(() -> text(R.id.user_uid).equals("推荐码：U10002") && !text(R.id.user_level).isEmpty()));
        assertEquals(server.state.grade(server.user("13800000002").role).remark, text(R.id.user_level));
    }

    // J3 rules: an unknown token (S=-81) logs in again by the saved login mode; without saved credentials the server's message shows
    @Test
    public void expiredTokenLogsInAgain() throws Exception {
        YmPrefs.put("token", "expired");
        YmPrefs.put("account", "13800000001");
        YmPrefs.put("pwd", "123456");
        openMine();
        assertTrue(loaded("小明"));
        assertNotEquals("expired", YmPrefs.getString("token", ""));

        State.User guest = server.user("wx_guest01");
        expireSessions();
        YmPrefs.put("token", "expired");
        YmPrefs.put("login_mode", "login_WeChat");
        YmPrefs.put("wx_openid", guest.openid);
        YmPrefs.put("wx_unionid", guest.unionid);
        openMine();
        assertTrue(loaded("微信访客"));

        expireSessions();
        YmPrefs.put("token", "expired");
        YmPrefs.put("login_mode", "login_default");
        YmPrefs.put("account", "");
        openMine();
        assertTrue(toastShown("请输入账号和密码"));
        assertFalse(GlobalState.loggedIn);
    }

    // J4: pulling the page down reads the header again
    @Test
    public void pullToRefreshRereadsHeader() throws Exception {
        logIn("13800000001", "123456");
        openMine();
        assertTrue(loaded("小明"));
        synchronized (server.state) {
            server.user("13800000001").nick = "明明";
        }
        pullToRefresh();
        assertTrue(idleUntil(() -> "明明".equals(text(R.id.user_phone))));
    }

    // J5: the menu and the brand setting load when the tab is first shown, in the server's order for the plan
    @Test
    public void menuLoadsOnFirstShow() throws Exception {
        logIn("13800000004", "123456");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mine = activity.getSupportFragmentManager().findFragmentByTag("tab3").getView();
        assertTrue(idleUntil(() -> "阿芳".equals(text(R.id.user_phone))));
        assertEquals(0, grid().getCount());

        activity.findViewById(R.id.tab_mine).performClick();
        int expected = 0;
        synchronized (server.state) {
            for (State.Config c : server.state.mine) {
                if (c.plans.isEmpty() || c.plans.contains("F")) {
                    expected++;
                }
            }
        }
        int count = expected;
        assertTrue(idleUntil(() -> grid().getCount() == count));
        assertEquals("淘宝订单", ((AppInfo) grid().getItemAtPosition(0)).getName());
        assertEquals("新手教程", ((AppInfo) grid().getItemAtPosition(count - 1)).getName());
    }

    // J6: the avatar and the wallet open the settings and the wallet, or the login when logged out
    @Test
    public void avatarAndWalletRouteByLogin() throws Exception {
        openMine();
        mine.findViewById(R.id.user_icon).performClick();
        assertEquals(LoginActivity.class, nextClass());
        mine.findViewById(R.id.action_wallet).performClick();
        assertEquals(LoginActivity.class, nextClass());

        logIn("13800000001", "123456");
        openMine();
        assertTrue(loaded("小明"));
        mine.findViewById(R.id.user_icon).performClick();
        assertEquals(UserSettingActivity.class, nextClass());
        mine.findViewById(R.id.action_wallet).performClick();
        assertEquals(MyWalletActivity.class, nextClass());
    }

    // J7: the team block opens the team screen of the plan, with the brand's top grade
    @Test
    public void teamBlockRoutesByPlan() throws Exception {
        openMine();
        mine.findViewById(R.id.action_team).performClick();
        assertEquals(LoginActivity.class, nextClass());

        String[][] plans = {{"13800000001", "小明"}, {"13800000002", "小红"}, {"13800000004", "阿芳"}};
        Class<?>[] screens = {MyTeamDActivity.class, MyTeamCActivity.class, MyTeamFActivity.class};
        for (int i = 0; i < plans.length; i++) {
            GlobalState.clearUserData();
            logIn(plans[i][0], "123456");
            openMine();
            assertTrue(loaded(plans[i][1]));
            View team = mine.findViewById(R.id.action_team);
            Class<?> screen = screens[i];
            boolean maxGrade = i > 0;
            // the brand setting (maxgrade 2) arrives on its own reply
            assertTrue(idleUntil(() -> {
                team.performClick();
                Intent intent = next();
                return screen.equals(shadowOf(intent).getIntentClass()) && (!maxGrade || intent.getIntExtra("maxGrade", 0) == 2);
            }));
        }
    }

    // J8: the toolbar's message and settings items open their screens, or ask to log in
    @Test
    public void toolbarOpensMessagesAndSettings() throws Exception {
        openMine();
        activity.findViewById(R.id.action_message).performClick();
        assertTrue(toastShown("请先登录"));

        logIn("13800000001", "123456");
        openMine();
        assertTrue(loaded("小明"));
        activity.findViewById(R.id.action_message).performClick();
        assertEquals(MessageActivity.class, nextClass());
        activity.findViewById(R.id.action_setting).performClick();
        assertEquals(UserSettingActivity.class, nextClass());
    }

    // J9: each menu key opens its screen, a type-1 item its web page, an unknown key toasts; logged out a tap asks to log in
    @Test
    public void menuKeysOpenTheirScreens() throws Exception {
        State.Config soon = new State.Config();
        soon.name = "积分商城";
        soon.type = "0";
        soon.url = "menu_points";
        synchronized (server.state) {
            server.state.mine.add(soon);
        }
        logIn("13800000001", "123456");
        openMine();
        assertTrue(loaded("小明"));
        String[] titles = {"商城订单", "佣金管理", "浏览记录", "月收入", "资金明细", "找回订单", "登记支付宝", "立即提现", "会员等级", "我的团队"};
        Class<?>[] screens = {OrderActivity.class, CommissionsActivity.class, HistoryActivity.class, MonthlyIncomeActivity.class,
                FundDetailsActivity.class, FindOrderActivity.class, BindAlipayActivity.class, WithdrawActivity.class,
                MemberRankActivity.class, MyTeamDActivity.class};
        for (int i = 0; i < titles.length; i++) {
            tapMenu(titles[i]);
            assertEquals(titles[i], screens[i], nextClass());
        }
        tapMenu("淘宝订单");
        assertEquals("淘宝订单", next().getStringExtra("action"));
        tapMenu("新手教程");
        Intent web = next();
        assertEquals(WebActivity.class, shadowOf(web).getIntentClass());
        assertEquals("新手教程", web.getStringExtra("title"));
        assertTrue(web.getStringExtra("url").endsWith("page/tutorial"));
        tapMenu("积分商城");
        assertTrue(toastShown("暂未上线..."));

        server.stop();
        pullToRefresh();
        assertTrue(idleUntil(() -> !GlobalState.loggedIn && ShadowToast.showedToast("网络异常")));
        tapMenu("浏览记录");
        assertTrue(ShadowToast.showedToast("请先登录！"));
        assertEquals(null, next());
    }

    // J10: 分享赚钱 downloads the QR code and offers four targets; QQ is absent here, so the image share fails
    @Test
    public void shareOffersFourTargets() throws Exception {
        logIn("13800000001", "123456");
        openMine();
        assertTrue(loaded("小明"));
        tapMenu("分享赚钱");
        assertTrue(idleUntil(() -> activity.getFragmentManager().findFragmentByTag("ShareDialog") != null));
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("ShareDialog");
        assertTrue(idleUntil(() -> dialog.getDialog() != null));
        dialog.getDialog().findViewById(R.id.share_qq_image).performClick();
        assertTrue(toastShown("分享失败"));
        String day = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
        assertTrue(new File(activity.getExternalCacheDir(), day + "/unicorn.jpg").isFile());
    }

    // J11: customer service gets the nick and the invite number
    @Test
    public void customerServiceGetsNickAndUid() throws Exception {
        logIn("13800000001", "123456");
        openMine();
        assertTrue(loaded("小明"));
        tapMenu("联系客服");
        Intent intent = next();
        assertEquals(MyCustomerServiceActivity.class, shadowOf(intent).getIntentClass());
        assertEquals("小明", intent.getStringExtra("nickName"));
        assertEquals("U10001", intent.getStringExtra("uid"));
    }

    // J12: a collect_coupon broadcast records a click (SetCollect type 2) for the user
    @Test
    public void collectBroadcastRecordsClick() throws Exception {
        logIn("13800000001", "123456");
        openMine();
        assertTrue(loaded("小明"));
        String coupon = server.state.coupons.get(2).coupon;
        GlobalState.broadcastCollectCoupon(activity, coupon);
        assertTrue(idleUntil(() -> {
            synchronized (server.state) {
                return server.state.collects.stream().anyMatch(c -> c.type == 2 && "13800000001".equals(c.owner) && coupon.equals(c.coupon));
            }
        }));
    }

    // J13: the logout broadcast clears the header, the menu and the saved login
    @Test
    public void logoutBroadcastClearsHeaderAndPrefs() throws Exception {
        logIn("13800000001", "123456");
        YmPrefs.put("auto_login", true);
        YmPrefs.put("login_mode", "login_WeChat");
        YmPrefs.put("wx_openid", "o123");
        openMine();
        assertTrue(loaded("小明"));
        GlobalState.broadcastLogoutUser(activity);
        assertTrue(idleUntil(() -> "点击头像登录".equals(text(R.id.user_phone))));
        assertEquals("", text(R.id.user_level));
        assertEquals("", text(R.id.user_uid));
        assertEquals(0, grid().getCount());
        assertFalse(GlobalState.loggedIn);
        assertEquals("", YmPrefs.getString("token", null));
        assertEquals("login_default", YmPrefs.getString("login_mode", null));
        assertEquals("", YmPrefs.getString("wx_openid", null));
        assertFalse(YmPrefs.getBoolean("auto_login", true));
    }

    // J14: the wx_login broadcast logs in with OAuthLogin2 and the saved openid/unionid
    @Test
    public void wxLoginBroadcastLogsIn() throws Exception {
        openMine();
        State.User guest = server.user("wx_guest01");
        YmPrefs.put("wx_openid", guest.openid);
        YmPrefs.put("wx_unionid", guest.unionid);
        GlobalState.broadcastWxLogin(activity);
        assertTrue(loaded("微信访客"));
        synchronized (server.state) {
            assertEquals("wx_guest01", server.state.sessions.get(YmPrefs.getString("token", "")).account);
        }
    }
}
