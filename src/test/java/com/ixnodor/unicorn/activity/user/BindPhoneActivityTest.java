/*
 * Runs the phone-change screen end to end against the test server: open() logs in as the old
 * number and builds the screen, the tests type into its fields and click its buttons, then check
 * the toast, whether the activity finishes and the phone the server holds. The verification code
 * is read back from server.lastSmsCode after idling until the send request has landed, so sending
 * must always come before confirming. The last test runs the reset-password screen first, to show
 * that its send-code countdown leaves this screen's button enabled.
 */
package com.ixnodor.unicorn.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.ServerTest;
import com.ixnodor.unicorn.global.GlobalState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class BindPhoneActivityTest extends ServerTest {

    /**
     * The logged-in account and its starting phone; server.user(OLD) keeps finding the user by
     * this account even after the phone changes.
     */
    private static final String OLD = "13800000003";
    /**
     * Differs from OLD, so the same-number check does not refuse it.
     */
    private static final String NEW = "13700000009";

    private BindPhoneActivity open() throws Exception {
        logIn(OLD, "123456");
        // Set by hand so the screen starts with OLD as the current phone; changesPhone expects it
        // to be replaced by NEW.
        GlobalState.userPhone = OLD;
        Intent intent = new Intent().putExtra("action_type", "action_change_phone");
        return Robolectric.buildActivity(BindPhoneActivity.class, intent).setup().get();
    }

    private static void type(BindPhoneActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    // J54 + J55: code to the new phone, confirm, the phone is the new one here and on the server.
    @Test
    public void changesPhone() throws Exception {
        BindPhoneActivity activity = open();
        type(activity, R.id.et_userPhone, NEW);
        activity.findViewById(R.id.action_send_verify_code).performClick();
        // The code is only known once the send request has reached the server, so the test idles
        // until one is recorded for NEW.
        assertTrue(idleUntil(() -> server.lastSmsCode(NEW) != null));

        type(activity, R.id.et_verifyCode, server.lastSmsCode(NEW));
        activity.findViewById(R.id.btn_confirm).performClick();
        assertTrue(toastShown("成功设置手机号码"));
        assertTrue(activity.isFinishing());
        // Both the local GlobalState copy and the server's user record must show the new phone.
        assertEquals(NEW, GlobalState.userPhone);
        assertEquals(NEW, server.user(OLD).phone);
    }

    // J54/J55 checks: bad number, the same number, bad code, and a wrong code (server M, screen stays).
    @Test
    public void checksInput() throws Exception {
        BindPhoneActivity activity = open();
        // Ten digits starting with 2 is refused on the phone; these local checks are read at once
        // with getTextOfLatestToast, without idling, so they must toast during the click itself.
        type(activity, R.id.et_userPhone, "2370000000");
        activity.findViewById(R.id.action_send_verify_code).performClick();
        assertEquals("手机号码不正确", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.et_userPhone, OLD);
        activity.findViewById(R.id.action_send_verify_code).performClick();
        assertEquals("新手机号码跟旧手机号码一致", ShadowToast.getTextOfLatestToast());
        // Still enabled after the refusals, so no countdown was started by them.
        assertTrue(activity.findViewById(R.id.action_send_verify_code).isEnabled());

        type(activity, R.id.et_userPhone, NEW);
        // A two-digit code is refused before any request goes out.
        type(activity, R.id.et_verifyCode, "12");
        activity.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.action_send_verify_code).performClick();
        assertTrue(idleUntil(() -> server.lastSmsCode(NEW) != null));
        // Types a code that surely differs from the sent one: "000000", or "111111" if the server
        // happened to send "000000".
        type(activity, R.id.et_verifyCode, server.lastSmsCode(NEW).equals("000000") ? "111111" : "000000");
        activity.findViewById(R.id.btn_confirm).performClick();
        assertTrue(toastShown("验证码错误或已过期"));
        assertFalse(activity.isFinishing());
        assertEquals(OLD, server.user(OLD).phone);
    }

    // A countdown left by the reset-password screen is its own: this screen opens with sending enabled.
    @Test
    public void resetPasswordCountdownDoesNotCarryOver() throws Exception {
        ActivityController<ResetPasswordActivity> reset = Robolectric.buildActivity(ResetPasswordActivity.class,
                new Intent().putExtra("action", "findPwd")).setup();
        ((EditText) reset.get().findViewById(R.id.et_userName)).setText(OLD);
        reset.get().findViewById(R.id.action_send_verify_code).performClick();
        assertTrue(idleUntil(() -> server.lastSmsCode(OLD) != null));
        // The reset screen is fully destroyed before the bind screen opens, leaving its countdown
        // behind.
        reset.pause().stop().destroy();

        assertTrue(open().findViewById(R.id.action_send_verify_code).isEnabled());
    }
}
