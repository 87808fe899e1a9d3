/*
 * Drives the login screen and the WeChat sign-in flow against the test server. Password tests type
 * into the fields through the static logIn helper, then check toasts, the server session opened
 * for GlobalState.userToken, the values saved in YmPrefs and the broadcasts sent. WeChat's answer
 * is played by weChatAnswers, which routes a SendAuth response through the SDK's channel into
 * WXEntryActivity; the login screen only acts on an answer whose state equals the one it stored,
 * read here by reflection. The last test follows a WeChat account with no bound phone through the
 * two binding screens until it logs in.
 */
package com.ixnodor.unicorn.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.ServerTest;
import com.ixnodor.unicorn.bean.WechatUser;
import com.ixnodor.unicorn.global.GlobalState;
import com.ixnodor.unicorn.ui.YmPrefs;
import com.ixnodor.unicorn.util.WeChatShare;
import com.ixnodor.unicorn.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stub.server.State;

/** Login screen (J43-J46) and the WeChat sign-up it leads to (J50-J51). */
public class LoginActivityTest extends ServerTest {

    /**
     * Static and package-visible so it fills fields on any screen, including the binding screens
     * in the last test.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Unlike the two-argument logIn the other tests use, this one goes through the screen's own
     * fields and confirm button.
     */
    static void logIn(Activity activity, String account, String password) {
        type(activity, R.id.et_userName, account);
        type(activity, R.id.et_userPassword, password);
        activity.findViewById(R.id.btn_confirm).performClick();
    }

    /** The account the server opened this token's session for. */
    String sessionAccount(String token) {
        synchronized (server.state) {
            // Maps each session token to its user; a token with no session gives null.
            State.User user = server.state.sessions.get(token);
            return user == null ? null : user.account;
        }
    }

    static boolean broadcastSent(String action) {
        // Scans every broadcast the app has sent so far, so one match is enough and repeats do not
        // matter.
        for (Intent intent : shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** The state the login screen put in its auth request, which WeChat hands back. */
    static String wxState(LoginActivity activity) {
        // Read by reflection, so renaming that private field on LoginActivity breaks these tests.
        return ReflectionHelpers.getField(activity, "wxState");
    }

    /** Plays WeChat: answers the auth request through the SDK's own channel to .wxapi.WXEntryActivity. */
    static void weChatAnswers(int errCode, String code, String state) {
        Application app = RuntimeEnvironment.getApplication();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = state;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp?appid=" + WeChatShare.appId;
        args.bundle = bundle;
        // The send must succeed and start exactly WXEntryActivity; building that activity with the
        // delivered intent makes it handle the response, after which it finishes at once.
        assertTrue(MMessageActV2.send(app, args));
        Intent delivered = shadowOf(app).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), delivered.getComponent().getClassName());
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, delivered).setup().get();
        assertTrue(entry.isFinishing());
    }

    // J43
    @Test
    public void passwordLoginStoresAccountAndFinishes() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A ten-digit number is refused first; then a five-character password is refused, below
        // the six minimum.
        logIn(activity, "1380000000", "123456");
        assertTrue(toastShown("手机号码不正确！"));
        logIn(activity, "13800000001", "12345");
        assertTrue(toastShown("请输入6位至12位长度的密码！"));
        assertNull(ShadowDialog.getLatestDialog()); // no request went out

        logIn(activity, "13800000001", "123456");
        assertTrue(idleUntil(activity::isFinishing));
        // The session the server opened for the saved token belongs to the account typed.
        assertEquals("13800000001", sessionAccount(GlobalState.userToken));
        assertEquals("13800000001", YmPrefs.getString("account", ""));
        assertEquals("123456", YmPrefs.getString("pwd", ""));
        assertTrue(YmPrefs.getBoolean("auto_login", false));
        assertEquals("login_default", YmPrefs.getString("login_mode", ""));
        assertTrue(broadcastSent("action_broadcast_refresh_user"));
    }

    // J44
    @Test
    public void wrongPasswordAsksForImageCaptcha() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View captchaRow = activity.findViewById(R.id.layout_verify_code);
        ImageView captchaImage = activity.findViewById(R.id.action_send_verify_code);
        // The captcha row stays hidden until a password is wrong.
        assertEquals(View.GONE, captchaRow.getVisibility());

        logIn(activity, "13800000001", "654321");
        assertTrue(toastShown("账号或密码错误，请输入图片验证码后重试"));
        assertEquals(View.VISIBLE, captchaRow.getVisibility());
        // The image arrives with a later request, so the test idles until a drawable is set.
        assertTrue(idleUntil(() -> captchaImage.getDrawable() != null));

        // a wrong captcha (S=-2) fetches a new image
        Object firstImage = captchaImage.getDrawable();
        String first = server.lastCaptcha();
        // Types a captcha that surely differs from the server's: "0000", or "1111" if the server's
        // is "0000".
        type(activity, R.id.et_verifyCode, first.equals("0000") ? "1111" : "0000");
        logIn(activity, "13800000001", "123456");
        assertTrue(toastShown("图片验证码错误，请重新输入"));
        // A new drawable object must replace the first, showing that a fresh image was fetched.
        assertTrue(idleUntil(() -> captchaImage.getDrawable() != null && captchaImage.getDrawable() != firstImage));
        assertFalse(activity.isFinishing());

        // The server's current captcha with the right password now logs in.
        type(activity, R.id.et_verifyCode, server.lastCaptcha());
        logIn(activity, "13800000001", "123456");
        assertTrue(idleUntil(activity::isFinishing));
        assertEquals("13800000001", sessionAccount(GlobalState.userToken));
    }

    // J45
    @Test
    public void weChatLoginThroughWxEntry() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.action_wxLogin).performClick();
        // No WeChat app is present under the test, so the tap only toasts; the answers below are
        // delivered directly.
        assertTrue(toastShown("手机未安装微信"));

        weChatAnswers(-2, "wx-code-xiaoming", wxState(activity)); // 用户取消：no code is passed on
        assertFalse(broadcastSent("action_broadcast_wx_login_code"));

        weChatAnswers(0, "wx-code-xiaoming", "better0"); // an answer to another request: no login
        idleUntilAnswered();
        assertFalse(activity.isFinishing());

        // The stored state with a known code logs in, saves the WeChat ids and switches the login
        // mode.
        weChatAnswers(0, "wx-code-xiaoming", wxState(activity));
        assertTrue(idleUntil(activity::isFinishing));
        assertEquals("13800000001", sessionAccount(GlobalState.userToken));
        assertEquals(server.user("13800000001").openid, YmPrefs.getString("wx_openid", ""));
        assertEquals(server.user("13800000001").unionid, YmPrefs.getString("wx_unionid", ""));
        assertEquals("login_WeChat", YmPrefs.getString("login_mode", ""));
        assertTrue(broadcastSent("action_broadcast_refresh_user"));
    }

    // J46
    @Test
    public void linksOpenFindPasswordAndRegister() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.action_findPwd).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The reset screen is named as a string, and opened in its findPwd mode.
        assertEquals("com.ixnodor.unicorn.activity.user.ResetPasswordActivity", intent.getComponent().getClassName());
        assertEquals("findPwd", intent.getStringExtra("action"));
        activity.findViewById(R.id.action_register).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // J45 (WeChat not yet bound) -> J50 -> J51
    @Test
    public void newWeChatUserBindsPhoneThenLogsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // This code belongs to a WeChat user with no bound phone, so the login screen toasts,
        // finishes and starts the binding screen with a WechatUser in the "bean" extra.
        weChatAnswers(0, "wx-code-newcomer", wxState(login));
        assertTrue(toastShown("该微信尚未绑定手机号码，请先绑定"));
        assertTrue(login.isFinishing());
        Intent toBind = shadowOf(login).getNextStartedActivity();
        WechatUser user = (WechatUser) toBind.getSerializableExtra("bean");
        assertNotNull(user.getOpenId());

        RegisterByWeChatActivity bind = Robolectric.buildActivity(RegisterByWeChatActivity.class, toBind).setup().get();
        type(bind, R.id.et_userName, "13700000008");
        bind.findViewById(R.id.btn_confirm).performClick();
        // After the phone is sent, the binding screen finishes and passes the openid on to the
        // code screen.
        assertTrue(idleUntil(bind::isFinishing));
        Intent toCode = shadowOf(bind).getNextStartedActivity();
        assertEquals(user.getOpenId(), toCode.getStringExtra("openid"));

        RegisterTwoByWeChatActivity code = Robolectric.buildActivity(RegisterTwoByWeChatActivity.class, toCode).setup().get();
        // The code typed is the one the server sent to the phone being bound.
        type(code, R.id.et_verifyCode, server.lastSmsCode("13700000008"));
        code.findViewById(R.id.btn_confirm).performClick();
        assertTrue(idleUntil(code::isFinishing));
        assertEquals(user.getOpenId(), YmPrefs.getString("wx_openid", ""));
        assertTrue(broadcastSent("action_broadcast_wx_login"));
        // The server now links the openid to the newly bound account.
        assertEquals(user.getOpenId(), server.user("13700000008").openid);
    }
}
