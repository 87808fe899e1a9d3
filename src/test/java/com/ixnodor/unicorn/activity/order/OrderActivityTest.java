package com.ixnodor.unicorn.activity.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.ServerTest;
import com.ixnodor.unicorn.bean.OrderInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J37-J38: the order list and reclaiming a lost order. */
public class OrderActivityTest extends ServerTest {

    // J37: the 已结算 tab lists only settled orders (the newest orders are 待结算), each row with its number and state.
    @Test
    public void settledTabListsOnlySettledOrders() throws Exception {
        logIn("13800000001", "123456");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class).putExtra("action", "商城订单");
        OrderActivity activity = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
        RecyclerView rv = activity.findViewById(R.id.recyclerView);
        assertTrue(idleUntil(() -> rv.getChildCount() > 0));
        assertEquals("待结算", text(rv, 0, R.id.tv_status));
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(2).select();
        assertTrue(idleUntil(() -> rv.getChildCount() > 0 && "已结算".equals(text(rv, 0, R.id.tv_status))));
        for (int i = 0; i < rv.getChildCount(); i++) {
            assertEquals("已结算", text(rv, i, R.id.tv_status));
            assertTrue(text(rv, i, R.id.tv_orderNum).matches("订单编号：\\d{18}"));
        }
    }

    // J37: the reply for a tab left while it was on its way is dropped, not added to the new tab's list.
    @Test
    public void aLateReplyForATabLeftIsDropped() throws Exception {
        logIn("13800000001", "123456");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class).putExtra("action", "商城订单");
        OrderActivity activity = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
        idleUntilAnswered();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        server.holdReplies();
        tabs.getTabAt(1).select();
        tabs.getTabAt(2).select();
        server.releaseReplies();
        idleUntilAnswered();
        assertFalse(activity.orders.isEmpty());
        for (OrderInfo order : activity.orders) {
            assertEquals("已结算", order.getOrderState());
        }
    }

    private static String text(RecyclerView rv, int child, int id) {
        return ((TextView) rv.getChildAt(child).findViewById(id)).getText().toString();
    }

    // J38: a non-digit number is refused on the phone; an unowned order is claimed once, a second try is refused.
    @Test
    public void findOrderChecksTheNumberAndClaimsAnUnownedOrder() throws Exception {
        logIn("13800000001", "123456");
        FindOrderActivity activity = Robolectric.buildActivity(FindOrderActivity.class).setup().get();
        EditText number = activity.findViewById(R.id.et_order_number);
        number.setText("26000abc");
        activity.findViewById(R.id.btn_find).performClick();
        assertTrue(toastShown("请输入订单号！"));

        number.setText(" 260000001358214501 ");
        activity.findViewById(R.id.btn_find).performClick();
        assertTrue(toastShown("订单找回成功"));
        synchronized (server.state) {
            assertTrue(server.state.orders.stream().anyMatch(o -> o.ordernum.equals("260000001358214501") && o.owner.equals("13800000001")));
        }
        activity.findViewById(R.id.btn_find).performClick();
        assertTrue(toastShown("该订单已在您的订单列表中"));
    }
}
