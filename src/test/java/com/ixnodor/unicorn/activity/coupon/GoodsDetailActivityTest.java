/*
 * Drives GoodsDetailActivity, opened with type ali, once with an Alimama search result and once
 * with a catalogue coupon. It checks the texts, the token the screen fetches, the clipboard, the
 * trade-page failure, the share intent and the collect records the server stores. Both tests log
 * in first and poll with idleUntil, because tokens and records come from the server after the
 * screen is built.
 */
package com.ixnodor.unicorn.activity.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.bean.Coupon;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import stub.server.State;

public class GoodsDetailActivityTest extends CouponScreenTest {

    /**
     * The type extra is always ali here. The coupon itself decides which token request is sent, as
     * the two halves of the first test show.
     */
    private GoodsDetailActivity open(Coupon coupon) {
        Intent intent = new Intent().putExtra("coupon_bean", coupon).putExtra("type", "ali");
        return Robolectric.buildActivity(GoodsDetailActivity.class, intent).setup().get();
    }

    // J34: a search-only result shows as in J28, gets its token from Tpwd3 and records the click
    @Test
    public void searchResultGetsTokenAndRecordsClick() throws Exception {
        logIn("13800000001", "123456");
        GoodsDetailActivity activity = open(alimama("蓝牙音箱"));
        assertEquals("T蓝牙音箱便携迷你", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("￥49.00", ((TextView) activity.findViewById(R.id.pre_price)).getText().toString());
        // tv_price shows the original price as the raw double 69.0, while pre_price shows 49.00
        // with two decimals.
        assertEquals("原价:69.0", ((TextView) activity.findViewById(R.id.tv_price)).getText().toString());
        TextView token = activity.findViewById(R.id.couponToken);
        assertTrue(idleUntil(() -> token.getVisibility() == View.VISIBLE));
        // The token has the same shape as on CouponDetailActivity: a 20-character prompt, then
        // eleven word characters between ￥ signs.
        assertTrue(token.getText().toString().matches("点击按钮复制口令后,打开手机淘宝领券购物￥\\w{11}￥"));
        assertTrue(idleUntil(() -> collects("13800000001", 2).stream()    // the seeded history holds catalogue rows without data
                .anyMatch(c -> c.data != null && "580002001".equals(c.data.get("id")))));

        GoodsDetailActivity discount = open(catalogue("皮带"));    // type 优惠: the token comes from Tpwd2
        TextView discountToken = discount.findViewById(R.id.couponToken);
        assertTrue(idleUntil(() -> discountToken.getVisibility() == View.VISIBLE));
        // This catalogue coupon has no badge, so coupon_money is hidden, just as on the coupon
        // detail screen.
        assertEquals(View.GONE, discount.findViewById(R.id.coupon_money).getVisibility());
    }

    // J35: copy, collect by coupon link (then the trade page fails) and share, as on the coupon detail
    @Test
    public void copyCollectAndShare() throws Exception {
        logIn("13800000001", "123456");
        GoodsDetailActivity activity = open(alimama("蓝牙音箱"));
        TextView token = activity.findViewById(R.id.couponToken);
        assertTrue(idleUntil(() -> token.getVisibility() == View.VISIBLE));

        activity.findViewById(R.id.btn_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // substring(20) strips the prompt, leaving only the ￥-wrapped token that was copied.
        assertEquals(token.getText().toString().substring(20), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        activity.findViewById(R.id.btn_collect).performClick();
        assertTrue(toastShown("打开淘宝失败,可能未安装手机淘宝"));
        assertTrue(idleUntil(() -> collects("13800000001", 3).size() == 2));    // the copy and the collect
        List<State.Collect> gone = collects("13800000001", 3);
        // Records are listed in server order, so index 1 is the collect click, made after the
        // copy; its data keeps the result's name.
        assertEquals("蓝牙音箱便携迷你", gone.get(1).data.get("name"));

        activity.findViewById(R.id.btn_share).performClick();
        assertTrue(idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreatShareActivity.class.getName(), share.getComponent().getClassName());
        // The link ends with the rid of the user's first type 4 record. This share click creates
        // that record, since the user starts this test with none, as the count of one in
        // shareOpensShareScreen shows.
        assertEquals(server.url() + "share/" + collects("13800000001", 4).get(0).rid, share.getStringExtra("share_url"));
    }
}
