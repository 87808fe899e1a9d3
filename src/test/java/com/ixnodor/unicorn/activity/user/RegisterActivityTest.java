/*
 * Tests phone sign-up and the phone binding of a social-login profile against the ServerTest
 * server. Sign-up spans two screens. RegisterActivity validates the form and, once the server
 * accepts it, finishes and starts RegisterTwoActivity with the phone in the account extra; the SMS
 * code is entered there. Each next screen is built from the intent the previous one started, and
 * server.lastSmsCode supplies the code the server generated. Resend countdowns are driven by
 * idling the main looper for fixed numbers of seconds.
 */
package com.ixnodor.unicorn.activity.user;

import static com.ixnodor.unicorn.activity.user.LoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.ServerTest;
import com.ixnodor.unicorn.bean.WechatUser;
import com.ixnodor.unicorn.ui.YmPrefs;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Phone sign-up (J47-J49) and the checks of the WeChat phone binding (J50-J51). */
public class RegisterActivityTest extends ServerTest {

    /**
     * Rewrites all four fields and taps confirm, so each call re-runs every check. This lets one
     * activity be reused across several cases.
     */
    private static void fill(Activity activity, String phone, String password, String confirm, String invite) {
        type(activity, R.id.et_userName, phone);
        type(activity, R.id.et_userPassword, password);
        type(activity, R.id.et_userConfirmPassword, confirm);
        type(activity, R.id.et_inviteCode, invite);
        activity.findViewById(R.id.btn_confirm).performClick();
    }

    /**
     * Shared by both code screens, which use the same field and button ids.
     */
    private static void submitCode(Activity activity, String code) {
        type(activity, R.id.et_verifyCode, code);
        activity.findViewById(R.id.btn_confirm).performClick();
    }

    /**
     * Advances the main looper's clock, firing every countdown tick due within that span.
     */
    private static void waitSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Step 1 for a new phone; returns the intent it starts step 2 with. */
    private Intent stepOne(String phone, String invite) throws Exception {
        // The password and its confirmation are the same 6 characters, which passes both the
        // length rule and the match rule.
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        fill(activity, phone, "abc123", "abc123", invite);
        // The screen finishes itself only after the server accepts step 1, so isFinishing signals
        // success.
        assertTrue(idleUntil(activity::isFinishing));
        return shadowOf(activity).getNextStartedActivity();
    }

    // J47, J48
    @Test
    public void registersNewPhoneThenLogsIn() throws Exception {
        // U10001 is an existing invite code; it ends up stored on the new user after step 2.
        Intent next = stepOne("13700000009", "U10001");
        assertEquals(RegisterTwoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13700000009", next.getStringExtra("account"));

        RegisterTwoActivity two = Robolectric.buildActivity(RegisterTwoActivity.class, next).setup().get();
        // lastSmsCode returns the code the server generated for this phone.
        submitCode(two, server.lastSmsCode("13700000009"));
        assertTrue(idleUntil(two::isFinishing));
        assertEquals("U10001", server.user("13700000009").invitation);
        assertEquals("", YmPrefs.getString("account", "")); // no auto-login

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Logging in with the new password proves the account was created with it.
        LoginActivityTest.logIn(login, "13700000009", "abc123");
        assertTrue(idleUntil(login::isFinishing));
    }

    // J47
    @Test
    public void registerFormChecks() throws Exception {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Each call breaks one local rule in turn: a letter in the phone, a 5-character password,
        // then a mismatched confirmation.
        fill(activity, "1370000000a", "abc123", "abc123", "");
        assertTrue(toastShown("手机号码不正确"));
        fill(activity, "13700000009", "abc12", "abc12", "");
        assertTrue(toastShown("请输入6位至12位长度的密码"));
        fill(activity, "13700000009", "abc123", "abc124", "");
        assertTrue(toastShown("两次输入的密码不一样"));
        assertNull(ShadowDialog.getLatestDialog()); // nothing sent yet

        // The next two rules need the server: a phone that is already registered, then an unknown
        // invite code. Neither one lets the screen finish.
        fill(activity, "13800000001", "abc123", "abc123", "");
        assertTrue(toastShown("该手机号码已注册，请直接登录"));
        fill(activity, "13700000009", "abc123", "abc123", "X999");
        assertTrue(toastShown("推荐码不存在"));
        assertFalse(activity.isFinishing());

        // The login link simply closes the sign-up screen.
        activity.findViewById(R.id.action_login).performClick();
        assertTrue(activity.isFinishing());
    }

    // J48, J49
    @Test
    public void codeStepChecksCodeAndResendsAfterLongerCountdowns() throws Exception {
        // Starts from a real step 1, so a code has already been sent and the first resend
        // countdown is running.
        RegisterTwoActivity two = Robolectric.buildActivity(RegisterTwoActivity.class, stepOne("13700000009", "")).setup().get();
        TextView resend = two.findViewById(R.id.action_send_verify_code);
        // A 2-digit code fails the 4 to 6 length rule before anything is sent.
        submitCode(two, "12");
        assertTrue(toastShown("请输入4~6位长度的验证码！"));
        String sent = server.lastSmsCode("13700000009");
        // Picks a 6-digit code that cannot equal the one sent, so the server must reject it.
        submitCode(two, sent.equals("000000") ? "111111" : "000000");
        assertTrue(toastShown("验证码错误或已过期"));

        // The resend link stays disabled through the first 60-second countdown; 61 s of idling
        // carries past it.
        assertFalse(resend.isEnabled());
        waitSeconds(61);
        assertTrue(resend.isEnabled());
        assertEquals("重新发送", resend.getText().toString());
        resend.performClick();
        // The resend reaches the server when lastSmsCode changes to a new code.
        assertTrue(idleUntil(() -> !sent.equals(server.lastSmsCode("13700000009"))));
        waitSeconds(61);
        assertFalse(resend.isEnabled()); // the second wait is 120 s
        // 61 + 60 = 121 s, just past the 120-second second countdown.
        waitSeconds(60);
        assertTrue(resend.isEnabled());

        // The newest code, from the resend, completes registration.
        submitCode(two, server.lastSmsCode("13700000009"));
        assertTrue(idleUntil(two::isFinishing));
    }

    // J50, J51
    @Test
    public void weChatBindingChecks() throws Exception {
        // Without the bean extra there is no profile to bind, so the screen toasts and closes at
        // once.
        RegisterByWeChatActivity noProfile = Robolectric.buildActivity(RegisterByWeChatActivity.class).setup().get();
        assertTrue(toastShown("操作失败，请重新授权"));
        assertTrue(noProfile.isFinishing());

        // The profile is parsed from JSON; its OpenId must end up on the bound user.
        WechatUser user = WechatUser.parse("{\"OpenId\":\"o-test-1\",\"NickName\":\"新朋友\",\"Sex\":1,\"Unionid\":\"u-test-1\"}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterByWeChatActivity.class).putExtra("bean", user);
        RegisterByWeChatActivity bind = Robolectric.buildActivity(RegisterByWeChatActivity.class, intent).setup().get();
        // Ten digits fails the phone format check.
        type(bind, R.id.et_userName, "1370000000");
        bind.findViewById(R.id.btn_confirm).performClick();
        assertTrue(toastShown("手机号码不正确！"));
        // The server refuses a phone that is already bound to another account.
        type(bind, R.id.et_userName, "13800000001");
        bind.findViewById(R.id.btn_confirm).performClick();
        assertTrue(toastShown("该手机号码已绑定其他微信"));
        // An unused phone passes, and the screen finishes after starting the code step.
        type(bind, R.id.et_userName, "13700000007");
        bind.findViewById(R.id.btn_confirm).performClick();
        assertTrue(idleUntil(bind::isFinishing));

        RegisterTwoByWeChatActivity two = Robolectric.buildActivity(RegisterTwoByWeChatActivity.class,
                shadowOf(bind).getNextStartedActivity()).setup().get();
        // A 3-digit code fails the 4 to 6 length rule.
        submitCode(two, "123");
        assertTrue(toastShown("请输入4~6位长度的验证码！"));
        String sent = server.lastSmsCode("13700000007");
        // Once the 60-second first countdown has passed, the resend link can be used.
        waitSeconds(61);
        two.findViewById(R.id.action_send_verify_code).performClick();
        assertTrue(idleUntil(() -> !sent.equals(server.lastSmsCode("13700000007"))));
        submitCode(two, server.lastSmsCode("13700000007"));
        assertTrue(idleUntil(two::isFinishing));
        // The profile's openid is stored on the user created for this phone.
        assertEquals("o-test-1", server.user("13700000007").openid);
    }
}
