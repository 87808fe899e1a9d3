package com.ixnodor.unicorn.activity.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.bean.Coupon;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchCoupon2ActivityTest extends CouponScreenTest {

    private static double price(String shown) {
        return Double.parseDouble(shown.substring(1));
    }

    // J27: a keyword search sorted by price lists the matches in price order, page 2 loads on scroll, a tap opens the detail
    @Test
    public void keywordSearchSortedByPrice() throws Exception {
        SearchCoupon2Activity activity = Robolectric.buildActivity(SearchCoupon2Activity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefresh);
        ((EditText) activity.findViewById(R.id.et_keyword)).setText("旗舰店");
        activity.findViewById(R.id.btn_search).performClick();
        assertTrue(idleUntil(() -> !refresh.isRefreshing() && list.getAdapter().getItemCount() == 10));

        ((ViewGroup) activity.findViewById(R.id.sortBarView)).getChildAt(2).performClick();    // 价格, arrow down
        assertTrue(idleUntil(() -> !refresh.isRefreshing() && list.getAdapter().getItemCount() == 10));
        scrollToEnd(list);
        assertTrue(idleUntil(() -> !refresh.isRefreshing() && list.getAdapter().getItemCount() == 12));
        List<String> prices = rows(list, R.id.pre_price);
        for (int i = 1; i < prices.size(); i++) {
            assertTrue(prices.toString(), price(prices.get(i - 1)) >= price(prices.get(i)));
        }
        assertEquals("￥268.00", prices.get(0));    // 普洱茶饼, type 3: the plain price

        ((ViewGroup) activity.findViewById(R.id.sortBarView)).getChildAt(2).performClick();    // arrow up: cheapest first
        assertTrue(idleUntil(() -> !refresh.isRefreshing() && list.getAdapter().getItemCount() == 10));
        assertEquals("￥29.90", rows(list, R.id.pre_price).get(0));    // 抽纸巾 49.9 - 20

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CouponDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1022", ((Coupon) next.getSerializableExtra("coupon_bean")).getCoupon());
    }

    // J27: opened with a pack, the pack's coupons load at once, and once only after quick sorts; a pack with nothing shows the empty view
    @Test
    public void packExtraLoadsAtOnce() throws Exception {
        Intent intent = new Intent().putExtra("pack", "p03");
        SearchCoupon2Activity activity = Robolectric.buildActivity(SearchCoupon2Activity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 6));

        server.holdReplies();    // two sorts in a row on a slow network: only the last one's rows
        ViewGroup sortBar = activity.findViewById(R.id.sortBarView);
        sortBar.getChildAt(2).performClick();
        sortBar.getChildAt(2).performClick();
        server.releaseReplies();
        idleUntilAnswered();
        assertEquals(6, list.getAdapter().getItemCount());

        intent = new Intent().putExtra("channel", "no_such_channel");
        SearchCoupon2Activity empty = Robolectric.buildActivity(SearchCoupon2Activity.class, intent).setup().get();
        assertTrue(idleUntil(() -> empty.findViewById(R.id.emptyView).isShown()));
    }
}
