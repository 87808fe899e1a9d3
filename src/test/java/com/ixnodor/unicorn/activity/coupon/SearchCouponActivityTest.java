package com.ixnodor.unicorn.activity.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.bean.Coupon;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchCouponActivityTest extends CouponScreenTest {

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
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 10));
        scrollToEnd(list);
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 13));
        assertTrue(rows(list, R.id.title).contains("TM保温杯316不锈钢大容量"));
    }

    // J25: past the last page the server's message is toasted and the rows stay; no hit at all shows the empty view
    @Test
    public void searchPastTheEndAndWithoutHits() throws Exception {
        SearchCouponActivity activity = search("充电宝");
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 2));
        scrollToEnd(list);
        assertTrue(toastShown("已经到底了，没有更多商品"));
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());

        ((EditText) activity.findViewById(R.id.et_keyword)).setText("没有这种东西");
        activity.findViewById(R.id.btn_search).performClick();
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
        int before = collects("13800000001", 2).size();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoodsDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ali", next.getStringExtra("type"));
        assertEquals("580002001", ((Coupon) next.getSerializableExtra("coupon_bean")).getId());
        assertTrue(idleUntil(() -> collects("13800000001", 2).size() == before + 1));
        assertEquals("蓝牙音箱便携迷你", collects("13800000001", 2).get(before).data.get("name"));
    }
}
