/*
 * Tests the forgotten-password screen, opened with the action extra findPwd; with that extra the
 * screen takes the find-password title. The flow is: enter the phone, request an SMS code (the
 * send button then locks into a countdown), enter the code and a new password, and confirm.
 * Success is proven by logging in with the new password through the inherited logIn, which returns
 * null when the server refuses the credentials. The countdown has to survive the screen being
 * destroyed and rebuilt.
 */
package com.ixnodor.unicorn.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ResetPasswordActivityTest extends ServerTest {

    /**
     * A seeded account whose starting password, as the settings tests show, is 123456.
     */
    private static final String PHONE = "13800000001";

    /**
     * setup() runs the screen through create, start and resume. The controller is returned so a
     * test can later tear the screen down.
     */
    private ActivityController<ResetPasswordActivity> open() {
        Intent intent = new Intent().putExtra("action", "findPwd");
        return Robolectric.buildActivity(ResetPasswordActivity.class, intent).setup();
    }

    private static void type(ResetPasswordActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    // J52 + J53: code to the phone, new password with it, then Login2 takes the new password.
    @Test
    public void resetsPasswordWithSmsCode() throws Exception {
        ResetPasswordActivity activity = open().get();
        assertEquals("找回密码", activity.getSupportActionBar().getTitle());
        type(activity, R.id.et_userName, PHONE);
        activity.findViewById(R.id.action_send_verify_code).performClick();
        // The send is asynchronous; the server has a code for the phone only once it has handled
        // the request.
        assertTrue(idleUntil(() -> server.lastSmsCode(PHONE) != null));
        // After a successful send the button stays disabled for the countdown.
        assertFalse(activity.findViewById(R.id.action_send_verify_code).isEnabled());

        type(activity, R.id.et_verifyCode, server.lastSmsCode(PHONE));
        type(activity, R.id.et_userPassword, "654321");
        activity.findViewById(R.id.btn_confirm).performClick();
        assertTrue(toastShown("密码修改成功"));
        assertTrue(activity.isFinishing());
        // The new password now logs in.
        assertNotNull(logIn(PHONE, "654321"));
    }

    // J52: the server refuses to send a code (unregistered number): its M is shown.
    @Test
    public void showsRefusedSend() throws Exception {
        ResetPasswordActivity activity = open().get();
        // An unregistered number; the toast shows the server's own refusal message.
        type(activity, R.id.et_userName, "13912345678");
        activity.findViewById(R.id.action_send_verify_code).performClick();
        assertTrue(toastShown("该账号未注册"));
    }

    // J52/J53 input checks, a wrong code (M toasted, screen stays) and the countdown kept across a restart.
    @Test
    public void checksInputAndKeepsCountdown() throws Exception {
        ActivityController<ResetPasswordActivity> controller = open();
        ResetPasswordActivity activity = controller.get();
        // Ten digits fails locally, so no code is sent and the button stays enabled.
        type(activity, R.id.et_userName, "1380000000");
        activity.findViewById(R.id.action_send_verify_code).performClick();
        // Local checks toast during the click itself, so reading the latest toast needs no
        // waiting.
        assertEquals("手机号码不正确", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.action_send_verify_code).isEnabled());

        type(activity, R.id.et_userName, PHONE);
        // The code length is checked before the password length, so each rule is triggered on its
        // own.
        type(activity, R.id.et_verifyCode, "12");
        activity.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请输入4~6位长度的验证码", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.et_verifyCode, "123456");
        type(activity, R.id.et_userPassword, "12345");
        activity.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请输入6位至12位长度的密码", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.action_send_verify_code).performClick();
        assertTrue(idleUntil(() -> server.lastSmsCode(PHONE) != null));
        // Picks a 6-digit code that cannot equal the sent one.
        String wrong = server.lastSmsCode(PHONE).equals("000000") ? "111111" : "000000";
        type(activity, R.id.et_verifyCode, wrong);
        type(activity, R.id.et_userPassword, "654321");
        activity.findViewById(R.id.btn_confirm).performClick();
        assertTrue(toastShown("验证码错误或已过期"));
        assertFalse(activity.isFinishing());
        // The password is unchanged, so the new one still fails to log in.
        assertNull(logIn(PHONE, "654321"));

        // Destroys the screen in mid-countdown. The fresh instance can only show the remaining
        // time if that state outlives the activity.
        controller.pause().stop().destroy();
        TextView send = open().get().findViewById(R.id.action_send_verify_code);
        assertFalse(send.isEnabled());
        // The label counts down in seconds instead of showing the send text.
        assertTrue(idleUntil(() -> send.getText().toString().endsWith("秒后可重新发送")));
    }
}
