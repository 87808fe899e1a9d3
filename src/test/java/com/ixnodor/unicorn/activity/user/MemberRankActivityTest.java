package com.ixnodor.unicorn.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.ServerTest;
import com.ixnodor.unicorn.global.GlobalState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.server.State;

/** J67-J70: the member rank screens and paying an upgrade with Alipay (which answers unpaid here). */
public class MemberRankActivityTest extends ServerTest {

    /** Logs in and keeps the level as MineFragment does from GetSession and GetRoleRemark. */
    private State.User logInWithLevel(String account, String levelName) throws Exception {
        logIn(account, "123456");
        State.User user = server.user(account);
        GlobalState.experience = user.experience;
        GlobalState.userLevel = user.role;
        GlobalState.userLevelName = levelName;
        return user;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the upgrade button until the fees have loaded and the dialog shows ("a tap only reloads them" before), then checks it and confirms. */
    private void confirmUpgrade(Activity activity, View button, String level, String price) throws Exception {
        FragmentManager fm = activity.getFragmentManager();
        assertTrue(idleUntil(() -> {
            button.performClick();
            fm.executePendingTransactions();
            return fm.findFragmentByTag("MemberUpgradeDialog") != null;
        }));
        View dialog = fm.findFragmentByTag("MemberUpgradeDialog").getView();
        assertEquals(level, text(dialog, R.id.tv_level));
        assertEquals(price, text(dialog, R.id.tv_price));
        dialog.findViewById(R.id.btn_confirm).performClick();
    }

    /** The payment failed: one unpaid AlipayAgencyFee order for the fee, and the role unchanged. */
    private void assertUnpaid(State.User user, String fee, String role) throws Exception {
        assertTrue(toastShown("支付失败"));
        synchronized (server.state) {
            assertEquals(1, server.state.upgrades.size());
            assertEquals(fee, server.state.upgrades.get(0).fee);
            assertFalse(server.state.upgrades.get(0).paid);
            assertEquals(role, user.role);
        }
    }

    // J67: the level text shows the experience still needed (1000 - 320), or the top level with no buttons.
    @Test
    public void levelTextShowsTheExperienceStillNeeded() throws Exception {
        logInWithLevel("13800000001", "普通会员");
        MemberRankActivity common = Robolectric.buildActivity(MemberRankActivity.class).setup().get();
        assertTrue(idleUntil(() -> text(common.getWindow().getDecorView(), R.id.tv_exs).equals("升级为代理商还需经验：680.0")));
        assertEquals(View.VISIBLE, common.findViewById(R.id.btn_upgrade_2).getVisibility());

        logInWithLevel("13800000004", "合伙人");
        MemberRankActivity partner = Robolectric.buildActivity(MemberRankActivity.class).setup().get();
        assertTrue(idleUntil(() -> text(partner.getWindow().getDecorView(), R.id.tv_exs).equals("您当前级别已是最高级别")));
        assertEquals(View.GONE, partner.findViewById(R.id.btn_upgrade_1).getVisibility());
        assertEquals(View.GONE, partner.findViewById(R.id.btn_upgrade_2).getVisibility());
    }

    // J68: confirming the 代理商 upgrade sends AlipayAgencyFee, and the unpaid Alipay answer ends in "支付失败".
    @Test
    public void upgradeSendsTheOrderToAlipayAndFailsUnpaid() throws Exception {
        State.User user = logInWithLevel("13800000001", "普通会员");
        MemberRankActivity activity = Robolectric.buildActivity(MemberRankActivity.class).setup().get();
        confirmUpgrade(activity, activity.findViewById(R.id.btn_upgrade_1), "代理商", "￥99.0");
        assertUnpaid(user, "MemberToProxy", "User_Common");
    }

    // J69: the C screen lists the levels joined or not; a joined level is refused, the other goes to Alipay.
    @Test
    public void rankCRefusesAJoinedLevelAndPaysTheOther() throws Exception {
        State.User user = logInWithLevel("13800000002", "代理商");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemberRankCActivity.class).putExtra("maxGrade", 2);
        MemberRankCActivity activity = Robolectric.buildActivity(MemberRankCActivity.class, intent).setup().get();
        RecyclerView rv = activity.findViewById(R.id.recyclerView);
        assertTrue(idleUntil(() -> rv.getChildCount() == 2));
        assertEquals("已加盟", text(rv.getChildAt(0), R.id.rankStatus));
        assertEquals("合伙人", text(rv.getChildAt(1), R.id.rankName));
        assertEquals("未加盟", text(rv.getChildAt(1), R.id.rankStatus));
        Spinner spinner = activity.findViewById(R.id.spinner);
        spinner.setSelection(1);
        assertTrue(toastShown("已加盟过该等级"));
        spinner.setSelection(2);
        confirmUpgrade(activity, activity.findViewById(R.id.btn_upgrade), "合伙人", "￥499.0");
        assertUnpaid(user, "JoinLevel2", "User_Agent");
    }

    // J70: the D screen shows the level name; spinner names come from GetGradeCode, position p pays AgentFeeList[p-1].
    // Without fees (the session expired) a picked level leaves the button off.
    @Test
    public void rankDPaysTheLevelChosenByName() throws Exception {
        MemberRankDActivity noFees = Robolectric.buildActivity(MemberRankDActivity.class).setup().get();
        idleUntilAnswered();
        Spinner names = noFees.findViewById(R.id.spinner);
        assertEquals(3, names.getCount());
        names.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(noFees.findViewById(R.id.btn_upgrade).isClickable());

        State.User user = logInWithLevel("13800000003", "普通会员");
        MemberRankDActivity activity = Robolectric.buildActivity(MemberRankDActivity.class).setup().get();
        assertEquals("普通会员", text(activity.getWindow().getDecorView(), R.id.user_level));
        Spinner spinner = activity.findViewById(R.id.spinner);
        idleUntilAnswered(); // the names and the fees
        assertEquals(3, spinner.getCount());
        assertEquals("合伙人", spinner.getItemAtPosition(2));
        spinner.setSelection(2);
        confirmUpgrade(activity, activity.findViewById(R.id.btn_upgrade), "合伙人", "￥499.0");
        assertUnpaid(user, "JoinLevel2", "User_Common");
    }
}
