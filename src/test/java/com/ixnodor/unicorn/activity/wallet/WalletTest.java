/*
 * Checks the wallet screen and the Alipay binding screen. For the wallet it covers the balance,
 * today's figures and the routing of its buttons. For the binding screen it covers showing the
 * bound account, sending an SMS code, checking the bind form and unbinding through the action
 * sheet. Where the app takes the phone from an earlier session, tests set GlobalState.userPhone
 * themselves. Expected figures are recomputed from server.state under its lock rather than
 * hard-coded.
 */
package com.ixnodor.unicorn.activity.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;
import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.ServerTest;
import com.ixnodor.unicorn.activity.user.BindPhoneActivity;
import com.ixnodor.unicorn.global.GlobalState;
import com.ixnodor.unicorn.ui.YmPrefs;

import java.time.LocalDate;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;

import stub.server.State;

/** The wallet and the Alipay binding screens (J71-J76). */
public class WalletTest extends ServerTest {

    // J71: balance from GetMemberInfo, today's figures from MonthStatistic
    @Test
    public void walletShowsBalanceAndTodaysFigures() throws Exception {
        logIn("13800000001", "123456");
        MyWalletActivity activity = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        TextView count = activity.findViewById(R.id.tv_today2_count);
        // Waits for both the balance and today's order count, because they arrive on separate
        // replies.
        assertTrue(idleUntil(() -> "268.50".equals(text(activity, R.id.tv_money)) && count.length() > 0));
        double income = 0;
        int orders = 0;
        synchronized (server.state) {
            // Today's figures are rebuilt from orders that meet three conditions: they carry an
            // earning for this user, their state is not 3, and their dtt starts with today's ISO
            // date. Each such order adds its earning and counts once.
            for (State.Order o : server.state.orders) {
                Double earn = o.earn.get("13800000001");
                if (earn != null && o.state != 3 && o.dtt.startsWith(LocalDate.now().toString())) {
                    income += earn;
                    orders++;
                }
            }
        }
        assertEquals(String.valueOf(orders), count.getText().toString());
        // With "%2.2f" the income always has two decimals, so 12.5 shows as "12.50". The fixed
        // locale keeps '.' as the separator.
        assertEquals(String.format(Locale.SIMPLIFIED_CHINESE, "%2.2f", income), text(activity, R.id.tv_today2_income));
    }

    // J72: withdraw opens the bind screen without a card and the withdraw screen with one
    @Test
    public void walletButtonsOpenTheirScreens() throws Exception {
        // This account has no bound card.
        logIn("13800000003", "123456");
        MyWalletActivity noCard = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        noCard.findViewById(R.id.btn_withdraw).performClick();
        // next consumes the started intent, so each check sees only the screen opened by the tap
        // just before it.
        assertEquals(BindAlipayActivity.class.getName(), next(noCard));
        noCard.findViewById(R.id.tv_record).performClick();
        assertEquals(WithdrawRecordActivity.class.getName(), next(noCard));
        noCard.findViewById(R.id.iv_back).performClick();
        assertTrue(noCard.isFinishing());

        // Logging in again switches the server session to the account that has a card.
        logIn("13800000001", "123456");
        MyWalletActivity withCard = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        View withdraw = withCard.findViewById(R.id.btn_withdraw);
        // taps until the card list has answered
        assertTrue(idleUntil(() -> {
            withdraw.performClick();
            return WithdrawActivity.class.getName().equals(next(withCard));
        }));
    }

    // J73: the bound account is shown
    @Test
    public void bindScreenShowsTheBoundAccount() throws Exception {
        logIn("13800000001", "123456");
        BindAlipayActivity activity = Robolectric.buildActivity(BindAlipayActivity.class).setup().get();
        View row = activity.findViewById(R.id.alipayLayout);
        // The account row becomes visible only once the card reply has filled it.
        assertTrue(idleUntil(() -> row.getVisibility() == View.VISIBLE));
        assertEquals("xiaoming@example.com", text(activity, R.id.tv_alipay));
        assertEquals("李小明", text(activity, R.id.tv_nickName));
    }

    // J74: without a phone the code cannot be sent; with one it goes to that phone
    @Test
    public void bindCodeNeedsABoundPhone() throws Exception {
        logIn("13800000003", "123456");
        BindAlipayActivity activity = Robolectric.buildActivity(BindAlipayActivity.class).setup().get();
        TextView send = activity.findViewById(R.id.action_send_verify_code);
        send.performClick();
        assertTrue(toastShown("请先绑定手机号码"));
        // The missing-phone branch also opens the bind-phone screen, and action_type tells that
        // screen which action it was opened for.
        Intent bindPhone = shadowOf(activity).getNextStartedActivity();
        assertEquals(BindPhoneActivity.class.getName(), bindPhone.getComponent().getClassName());
        assertEquals("action_bind_phone", bindPhone.getStringExtra("action_type"));

        // Setting the phone directly stands in for the session that would otherwise have stored
        // it.
        GlobalState.userPhone = "13800000003"; // the phone MineFragment keeps from GetSession
        send.performClick();
        // The send button is disabled once the code request is accepted.
        assertFalse(send.isEnabled());
        assertTrue(toastShown("短信已发送成功"));
        assertNotNull(server.lastSmsCode("13800000003"));
    }

    // J75: name, account and code are checked; a good bind shows the account
    @Test
    public void bindingChecksNameAccountAndCode() throws Exception {
        logIn("13800000003", "123456");
        GlobalState.userPhone = "13800000003";
        BindAlipayActivity activity = Robolectric.buildActivity(BindAlipayActivity.class).setup().get();
        activity.findViewById(R.id.action_send_verify_code).performClick();
        assertTrue(toastShown("短信已发送成功"));
        // The real code is read from the server so that the final bind can succeed.
        String code = server.lastSmsCode("13800000003");
        View confirm = activity.findViewById(R.id.btn_confirm);

        // The checks fire in order: name, then account, then code length. Each step keeps the
        // other fields valid so that only one rule fails at a time.
        type(activity, R.id.et_realName, "王");
        type(activity, R.id.et_alipay_account, "wang@example.com");
        type(activity, R.id.et_verifyCode, code);
        confirm.performClick();
        assertTrue(toastShown("请输入真实姓名"));
        type(activity, R.id.et_realName, "王大锤");
        type(activity, R.id.et_alipay_account, "wang@example");
        confirm.performClick();
        assertTrue(toastShown("请输入支付宝账户"));
        type(activity, R.id.et_alipay_account, "wang@example.com");
        type(activity, R.id.et_verifyCode, "12");
        confirm.performClick();
        assertTrue(toastShown("请输入验证码"));
        // The wrong code is chosen so that it can never equal the real one. If the real code is
        // 000000, the test uses 111111.
        type(activity, R.id.et_verifyCode, code.equals("000000") ? "111111" : "000000");
        confirm.performClick();
        assertTrue(toastShown("验证码错误或已过期"));

        type(activity, R.id.et_verifyCode, code);
        confirm.performClick();
        assertTrue(toastShown("成功绑定支付宝"));
        // The shown account updates only after the bind reply, hence the idle.
        assertTrue(idleUntil(() -> "wang@example.com".equals(text(activity, R.id.tv_alipay))));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alipayLayout).getVisibility());
        assertEquals("王大锤", text(activity, R.id.tv_nickName));
    }

    // J76: the sheet's unbind entry removes the card, hides the row and clears the bound flag a bind stored
    @Test
    public void unbindingHidesTheAccount() throws Exception {
        logIn("13800000001", "123456");
        // The flag is preset to true so that its clearing can be observed. The later getBoolean
        // defaults to true, so it passes only if false was actually stored.
        YmPrefs.put("isBindAlipay", true);
        BindAlipayActivity activity = Robolectric.buildActivity(BindAlipayActivity.class).setup().get();
        View row = activity.findViewById(R.id.alipayLayout);
        assertTrue(idleUntil(() -> row.getVisibility() == View.VISIBLE));
        row.performClick();
        assertTrue(idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("actionSheet") != null));
        ActionSheet sheet = (ActionSheet) activity.getSupportFragmentManager().findFragmentByTag("actionSheet");
        // The sheet entry is found by its label, searched through the sheet's view tree.
        withText(sheet.getView(), "解绑支付宝账号").performClick();
        assertTrue(toastShown("已成功解除绑定"));
        assertEquals(View.GONE, row.getVisibility());
        synchronized (server.state) {
            assertTrue(server.state.cards.stream().noneMatch(c -> c.owner.equals("13800000001")));
        }
        assertFalse(YmPrefs.getBoolean("isBindAlipay", true));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns null when no activity has been started since the last call.
     */
    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Searches depth-first and returns the first TextView whose text equals the given string, in
     * child order. Returns null when none matches. contentEquals compares the CharSequence text,
     * including styled text.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
