/*
 * Checks HistoryActivity's list for a user with recorded clicks and for one without. Rows are read
 * through the shared rows and scrollToEnd helpers, and both the server's type 2 records and the
 * adapter count are polled, because they change only after replies arrive.
 */
package com.ixnodor.unicorn.activity.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.bean.Coupon;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HistoryActivityTest extends CouponScreenTest {

    // J36: a coupon opened earlier shows first in the history, more load on scroll, a tap opens the detail
    @Test
    public void openedCouponShowsInHistory() throws Exception {
        logIn("13800000001", "123456");
        Intent intent = new Intent().putExtra("coupon_bean", alimama("蓝牙音箱")).putExtra("type", "ali");
        Robolectric.buildActivity(GoodsDetailActivity.class, intent).setup();
        // Waiting for 13 type 2 records makes sure the new click is stored before the history is
        // fetched, so it can appear as row 0.
        assertTrue(idleUntil(() -> collects("13800000001", 2).size() == 13));

        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The first page holds 10 of the 13 records, and the click just recorded comes first.
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 10));
        assertEquals("T蓝牙音箱便携迷你", rows(list, R.id.title).get(0));
        scrollToEnd(list);
        // The drag past the last row loads the remaining 3 records.
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 13));

        list.scrollToPosition(0);
        // After jumping back, the holder for row 0 exists only once the list has laid it out
        // again.
        idleUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CouponDetailActivity.class.getName(), next.getComponent().getClassName());
        // A history row opens CouponDetailActivity, even though the click was recorded from
        // GoodsDetailActivity.
        assertEquals("580002001", ((Coupon) next.getSerializableExtra("coupon_bean")).getId());
    }

    // J36: a user with no history sees the empty view
    @Test
    public void emptyHistory() throws Exception {
        // This account's history comes back empty, so the list gives way to the empty view.
        logIn("13800000003", "123456");
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        assertTrue(idleUntil(() -> activity.findViewById(R.id.emptyView).isShown()));
    }
}
