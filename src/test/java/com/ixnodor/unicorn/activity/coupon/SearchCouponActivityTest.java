/*
 * Tests SearchCouponActivity, the Alimama keyword search. It covers paging by scroll, the
 * end-of-results and no-hit cases, the click record and GoodsDetailActivity intent that a tap
 * produces, and how reused rows bind after a new search. Each test starts through search, which
 * types the keyword and clicks the button, then polls the adapter or the laid-out children,
 * because results arrive after the click.
 */
package com.ixnodor.unicorn.activity.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.bean.Coupon;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchCouponActivityTest extends CouponScreenTest {

    /**
     * Builds and resumes the screen, sets the keyword and starts the search. Results are not
     * loaded yet when this returns.
     */
    private SearchCouponActivity search(String keyword) {
        SearchCouponActivity activity = Robolectric.buildActivity(SearchCouponActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_keyword)).setText(keyword);
        activity.findViewById(R.id.btn_search).performClick();
        return activity;
    }

    // J25: an Alimama keyword search, 10 per page; scrolling to the end loads the next page
    @Test
    public void keywordSearchPagesOnScroll() throws Exception {
        SearchCouponActivity activity = search("旗舰店");
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // 10 rows is one page.
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 10));
        scrollToEnd(list);
        // The drag loads the second page, which holds the remaining 3 matches for this keyword.
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 13));
        // rows binds every item through the adapter, so the title is found even if its row is off
        // screen.
        assertTrue(rows(list, R.id.title).contains("TM保温杯316不锈钢大容量"));
    }

    // J25: past the last page the server's message is toasted and the rows stay; no hit at all shows the empty view
    @Test
    public void searchPastTheEndAndWithoutHits() throws Exception {
        SearchCouponActivity activity = search("充电宝");
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Two matches, fewer than a full page.
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 2));
        scrollToEnd(list);
        assertTrue(toastShown("已经到底了，没有更多商品"));
        assertEquals(View.VISIBLE, list.getVisibility());
        // The request for a page past the end shows the server's message and leaves the list
        // visible with its 2 rows.
        assertEquals(2, list.getAdapter().getItemCount());

        ((EditText) activity.findViewById(R.id.et_keyword)).setText("没有这种东西");
        activity.findViewById(R.id.btn_search).performClick();
        // A search with no hit shows a toast and replaces the list with the empty view.
        assertTrue(toastShown("没有找到相关的商品"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    // J26: tapping a result records the click for the logged-in user and opens its detail screen
    @Test
    public void tapRecordsClickAndOpensDetail() throws Exception {
        logIn("13800000001", "123456");
        SearchCouponActivity activity = search("蓝牙音箱");
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 1));
        // Counted before the tap because the user's seeded history already holds type 2 records.
        int before = collects("13800000001", 2).size();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoodsDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ali", next.getStringExtra("type"));
        assertEquals("580002001", ((Coupon) next.getSerializableExtra("coupon_bean")).getId());
        // The click record is sent in the background, so its arrival is polled. It is appended at
        // index before and carries the result's name.
        assertTrue(idleUntil(() -> collects("13800000001", 2).size() == before + 1));
        assertEquals("蓝牙音箱便携迷你", collects("13800000001", 2).get(before).data.get("name"));
    }

    // J25, J28, J34: a new search binds the old rows again, each with its own title and original price (a 优惠 coupon
    // without amount hides it, a JDCOM coupon has no glyph); both detail screens show the JDCOM coupon's name
    @Test
    public void newSearchRowsShowTheirOwnTitleAndPrice() throws Exception {
        SearchCouponActivity activity = search("皮带");
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Waits on laid-out children rather than the adapter, so the next search has a row to
        // reuse.
        assertTrue(idleUntil(() -> list.getChildCount() == 1));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.tv_price).getVisibility());
        synchronized (server.state) {
            // Changing the stored coupon under the server's lock makes the second result a JDCOM
            // coupon before the search that returns it.
            server.state.coupons.stream().filter(c -> c.name.equals("充电宝迷你便携10000毫安")).findFirst().get().origin = "JDCOM";
        }
        ((EditText) activity.findViewById(R.id.et_keyword)).setText("充电宝");
        activity.findViewById(R.id.btn_search).performClick();
        // The first row reuses the holder that had tv_price hidden, so the loop shows that binding
        // resets the title and the visibility for each row.
        assertTrue(idleUntil(() -> list.getChildCount() == 2));
        String[] titles = {"T20000毫安充电宝快充", "充电宝迷你便携10000毫安"};
        for (int i = 0; i < 2; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.title)).getText().toString());
            assertEquals(View.VISIBLE, row.findViewById(R.id.tv_price).getVisibility());
        }

        // The intent from the tapped row is given to both detail screens, so each must show the
        // JDCOM coupon's plain name.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        GoodsDetailActivity goods = Robolectric.buildActivity(GoodsDetailActivity.class, next).setup().get();
        assertEquals(titles[1], ((TextView) goods.findViewById(R.id.title)).getText().toString());
        CouponDetailActivity coupon = Robolectric.buildActivity(CouponDetailActivity.class, next).setup().get();
        assertEquals(titles[1], ((TextView) coupon.findViewById(R.id.title)).getText().toString());
    }
}
