/*
 * Checks the withdraw form and the withdraw records. For the form it covers the card shown, the
 * balance, the masked SMS phone, amount input limits, amount and code checks, and the server-side
 * balance drop. For the records it covers status texts, newest-first order, paging and the empty
 * view. open sets the GlobalState values that other screens would have stored before it builds the
 * activity. The server's user balance is read after each submit to confirm whether the withdrawal
 * took effect.
 */
package com.ixnodor.unicorn.activity.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.ServerTest;
import com.ixnodor.unicorn.global.GlobalState;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import stub.server.State;

/** The withdraw form and the withdraw records (J77-J80). */
public class WithdrawTest extends ServerTest {

    /**
     * The phone and balance are set before the activity is built, so its setup already sees them.
     */
    private WithdrawActivity open(String account, String phone, double balance) throws Exception {
        logIn(account, "123456");
        GlobalState.userPhone = phone;           // kept by MineFragment from GetSession
        GlobalState.balance = balance;  // kept by MyWalletActivity from GetMemberInfo
        return Robolectric.buildActivity(WithdrawActivity.class).setup().get();
    }

    // J77: card, real name, balance and masked phone; "全部" fills in the balance; 提现记录 opens the records
    @Test
    public void formShowsCardBalanceAndPhone() throws Exception {
        WithdrawActivity activity = open("13800000001", "13800000001", 268.5);
        assertTrue(idleUntil(() -> "xiaoming@example.com".equals(text(activity, R.id.tv_aliPayAccount))));
        assertEquals("李小明", text(activity, R.id.tv_realName));
        assertEquals("268.50", text(activity, R.id.tv_totalMoney));
        // The phone is masked to its first three and last four digits.
        assertEquals("短信验证码接收手机号：138****0001", text(activity, R.id.lbl_hint_code));
        activity.findViewById(R.id.btn_allMoney).performClick();
        assertEquals("268.50", text(activity, R.id.et_money));
        activity.findViewById(R.id.action_record).performClick();
        assertEquals(WithdrawRecordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // An account without a card toasts right after opening the form.
        open("13800000003", "13800000003", 0);
        assertTrue(toastShown("请先去绑定支付宝"));
    }

    // J78: the code goes only to a valid profile phone
    @Test
    public void withdrawCodeNeedsAValidPhone() throws Exception {
        // An empty phone is rejected locally, so the send button stays enabled for another try.
        WithdrawActivity activity = open("13800000001", "", 268.5);
        TextView send = activity.findViewById(R.id.action_send_verify_code);
        send.performClick();
        assertTrue(toastShown("手机号码不正确"));
        assertTrue(send.isEnabled());
        GlobalState.userPhone = "13800000001";
        send.performClick();
        assertFalse(send.isEnabled());
        // The code reaches the server asynchronously, so the test polls for it.
        assertTrue(idleUntil(() -> server.lastSmsCode("13800000001") != null));
    }

    // J79, J80: amount and code checks, then the balance drops and the request heads the records as 申请中
    @Test
    public void withdrawChecksAmountAndCodeThenLowersBalance() throws Exception {
        WithdrawActivity activity = open("13800000001", "13800000001", 268.5);
        assertTrue(idleUntil(() -> "xiaoming@example.com".equals(text(activity, R.id.tv_aliPayAccount))));
        EditText money = activity.findViewById(R.id.et_money);
        EditText code = activity.findViewById(R.id.et_verifyCode);
        View withdraw = activity.findViewById(R.id.btn_withdraw);
        // A code alone does not enable the button while the amount is empty.
        code.setText("123");
        assertFalse(withdraw.isEnabled());
        // The amount field refuses a third decimal digit, so appending 5 to 12.34 leaves 12.34.
        money.setText("12.34");
        money.append("5");
        assertEquals("12.34", money.getText().toString());

        money.setText("300");
        // An amount and a four-digit code together enable the button, even with an amount over the
        // balance, which is only checked on submit.
        code.setText("1234");
        assertTrue(withdraw.isEnabled());
        withdraw.performClick();
        // The over-balance message quotes the balance as a plain double, 268.5.
        assertTrue(toastShown("提现金额不能大于余额：268.5"));
        money.setText("0");
        withdraw.performClick();
        assertTrue(toastShown("提现金额必须大于零"));

        activity.findViewById(R.id.action_send_verify_code).performClick();
        assertTrue(idleUntil(() -> server.lastSmsCode("13800000001") != null));
        String sms = server.lastSmsCode("13800000001");
        money.setText("100");
        // The wrong code is picked so that it can never equal the code sent.
        code.setText(sms.equals("000000") ? "111111" : "000000");
        withdraw.performClick();
        assertTrue(toastShown("验证码错误或已过期"));
        // A rejected code leaves the server balance unchanged.
        assertEquals(268.5, server.user("13800000001").balance, 0.001);

        code.setText(sms);
        withdraw.performClick();
        assertTrue(idleUntil(() -> activity.getFragmentManager().findFragmentByTag("ConfirmDialog") != null));
        // The server has already deducted 100 by the time the confirm dialog appears, giving 268.5
        // - 100 = 168.5.
        assertEquals(168.5, server.user("13800000001").balance, 0.001);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("ConfirmDialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(activity::isFinishing));

        WithdrawRecordActivity records = Robolectric.buildActivity(WithdrawRecordActivity.class).setup().get();
        // The new request joins the user's earlier records, and the list settles at four.
        assertTrue(idleUntil(() -> records.records.size() == 4));
        // Amounts show as ￥ plus the double's string form, so 100 becomes ￥100.0.
        assertEquals("￥100.0", cell(records, 0, R.id.tv_amount));
        assertEquals("申请中", cell(records, 0, R.id.tv_status));
    }

    // J80: newest first with status texts; paging at the bottom; no records shows the empty view
    @Test
    public void recordsPageNewestFirst() throws Exception {
        logIn("13800000001", "123456");
        synchronized (server.state) {
            // Adds twelve type-2 withdrawals with amounts 1 to 12.
            for (int i = 0; i < 12; i++) {
                State.Withdraw w = new State.Withdraw();
                w.owner = "13800000001";
                w.dtt = "2020-01-" + (10 + i) + " 10:00:00";
                w.amount = 1 + i;
                w.type = 2;
                server.state.withdraws.add(w);
            }
        }
        WithdrawRecordActivity activity = Robolectric.buildActivity(WithdrawRecordActivity.class).setup().get();
        // The first page stops at ten records.
        assertTrue(idleUntil(() -> activity.records.size() == 10));
        assertEquals("审核中", cell(activity, 0, R.id.tv_status));
        assertEquals("驳回", cell(activity, 1, R.id.tv_status));
        assertEquals("通过", cell(activity, 2, R.id.tv_status));
        // Position 0 shows 20.0, which is larger than any amount added here, so the newest rows
        // come from records the server already held.
        assertEquals("￥20.0", cell(activity, 0, R.id.tv_amount));
        // Scrolling to the last loaded row asks for the next page. A total of 15 means a second
        // page of five followed the first ten.
        activity.recyclerView.smoothScrollToPosition(9);
        assertTrue(idleUntil(() -> {
            // Advancing the clock inside the poll lets the smooth scroll run to the bottom.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return activity.records.size() == 15;
        }));

        logIn("13800000003", "123456");
        WithdrawRecordActivity empty = Robolectric.buildActivity(WithdrawRecordActivity.class).setup().get();
        // An account with no records shows the empty view.
        assertTrue(idleUntil(() -> empty.emptyView.getVisibility() == View.VISIBLE));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of a view in a list row, once the list has been laid out. */
    private static String cell(WithdrawRecordActivity activity, int position, int id) {
        // Idling 100 ms lets the list lay out, so the view holder for the position exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView.ViewHolder holder = activity.recyclerView.findViewHolderForAdapterPosition(position);
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }
}
