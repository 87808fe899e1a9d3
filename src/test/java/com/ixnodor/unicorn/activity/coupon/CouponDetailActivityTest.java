/*
 * Drives CouponDetailActivity and CreatShareActivity under Robolectric against the server that
 * ServerTest starts for each test. Each test fetches a coupon through the inherited catalogue
 * helper and starts the screen with that coupon as the coupon_bean extra. It then clicks buttons
 * and checks views, toasts, started intents, the clipboard and the collect records the server
 * holds. Replies arrive on other threads, so any result that depends on a request is polled
 * through idleUntil or toastShown instead of being read once. Where a test needs a user, logIn
 * runs before the screen is built.
 */
package com.ixnodor.unicorn.activity.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.bean.Coupon;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CouponDetailActivityTest extends CouponScreenTest {

    /**
     * Builds the activity through create, start and resume with the coupon under coupon_bean, so
     * its views exist before the test reads them. Requests the screen sends on creation may still
     * be in flight when this returns.
     */
    private CouponDetailActivity open(Coupon coupon) {
        Intent intent = new Intent().putExtra("coupon_bean", coupon);
        return Robolectric.buildActivity(CouponDetailActivity.class, intent).setup().get();
    }

    /**
     * Reads the current text of a TextView. An id missing from the layout ends in a
     * NullPointerException, and an id that is not a TextView ends in a ClassCastException.
     */
    private static String text(CouponDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // J28: the coupon's title with its origin glyph, prices, badge and sales; J30: its description loads
    @Test
    public void showsCoupon() throws Exception {
        CouponDetailActivity activity = open(catalogue("普洱茶饼"));
        assertEquals("TM云南古树普洱茶饼357g", text(activity, R.id.title));
        // The same price shows with two decimals in pre_price and as the raw double 268.0 in
        // tv_price, so these two checks pin two different formats.
        assertEquals("￥268.00", text(activity, R.id.pre_price));
        assertEquals("天猫价：￥268.0", text(activity, R.id.tv_price));
        assertEquals("买一送一", text(activity, R.id.coupon_money));
        assertEquals("月销量310件", text(activity, R.id.monthly_sales));
        RecyclerView desc = activity.findViewById(R.id.recyclerView10);
        // The description list fills only after its request answers, so the item count is polled
        // rather than read once.
        assertTrue(idleUntil(() -> desc.getAdapter().getItemCount() > 0));

        CouponDetailActivity discount = open(catalogue("皮带"));    // type 优惠: no badge, a buy button
        assertEquals(View.GONE, discount.findViewById(R.id.coupon_money).getVisibility());
        assertEquals("立即购买", text(discount, R.id.btn_collect));
    }

    // J28: started without a coupon, the screen opens empty; its header and buttons do nothing
    @Test
    public void opensWithoutCoupon() throws Exception {
        // Logging in first means the clicks below meet the empty coupon rather than stopping at
        // the login check that the share button shows in shareOpensShareScreen.
        logIn("13800000001", "123456");
        // Built from an Intent with no coupon_bean extra, unlike open.
        CouponDetailActivity activity = Robolectric.buildActivity(CouponDetailActivity.class, new Intent()).setup().get();
        assertEquals("", text(activity, R.id.title));
        ((AppBarLayout) activity.findViewById(R.id.appbarLayout)).setExpanded(false, false);
        activity.findViewById(R.id.btn_collect).performClick();
        activity.findViewById(R.id.btn_share).performClick();
        activity.findViewById(R.id.btn_copy).performClick();
        // Of the three clicks, only the copy button gives visible feedback; the other two are
        // checked by the absence of any started activity.
        assertTrue(toastShown("没有淘口令"));
        // Waits out every request the clicks may have sent, so that a late callback cannot start
        // an activity after the check below.
        idleUntilAnswered();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // J29: a coupon without token gets one from Tpwd; J31: copying puts it on the clipboard and offers to open Taobao
    @Test
    public void tokenArrivesAndCopies() throws Exception {
        CouponDetailActivity activity = open(catalogue("衬衫"));
        TextView token = activity.findViewById(R.id.couponToken);
        assertTrue(idleUntil(() -> token.getVisibility() == View.VISIBLE));
        // The text is a fixed prompt followed by exactly eleven word characters between two ￥
        // signs. In Java, \w matches only ASCII letters, digits and underscore.
        assertTrue(token.getText().toString().matches("点击按钮复制口令后,打开手机淘宝领券购物￥\\w{11}￥"));

        activity.findViewById(R.id.btn_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // substring(20) drops the 20-character prompt (9 characters, a comma, then 10 characters),
        // so the clipboard must hold only the ￥-wrapped token.
        assertEquals(token.getText().toString().substring(20), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The confirm dialog is added as a DialogFragment under a tag and can appear after the
        // click returns, so it is polled for.
        assertTrue(idleUntil(() -> activity.getFragmentManager().findFragmentByTag("ConfirmDialog") != null));
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("ConfirmDialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // No Taobao app exists under Robolectric, so the positive button ends in the not-installed
        // toast.
        assertTrue(toastShown("未安装淘宝"));
        assertTrue(idleUntil(() -> collects(null, 3).size() == 1));    // logged out: the copy is recorded anonymously
    }

    // J32: getting the coupon records the collect, then the Taobao page fails as Taobao is absent
    @Test
    public void collectRecordsThenTradePageFails() throws Exception {
        logIn("13800000001", "123456");
        // A fresh screen is opened after logging in, so the collect click runs with the user's
        // token.
        CouponDetailActivity activity = open(catalogue("衬衫"));
        activity.findViewById(R.id.btn_collect).performClick();
        assertTrue(toastShown("打开淘宝失败,可能未安装手机淘宝"));
        // The record is read without further waiting, so it must already be stored by the time the
        // failure toast shows; the count of one shows the click stores it once.
        assertEquals(1, collects("13800000001", 3).size());
        // The record keeps the coupon value that the share test below reads back through
        // getCoupon.
        assertEquals("1006", collects("13800000001", 3).get(0).coupon);
    }

    // J33: sharing asks for a share link once, then opens the share screen with it
    @Test
    public void shareOpensShareScreen() throws Exception {
        CouponDetailActivity loggedOut = open(catalogue("衬衫"));
        loggedOut.findViewById(R.id.btn_share).performClick();
        // When logged out, sharing stops at the login toast and sends no request.
        assertTrue(toastShown("请先登录"));

        logIn("13800000001", "123456");
        // A new activity is built after logging in, so no share link carries over from the
        // logged-out one.
        CouponDetailActivity activity = open(catalogue("衬衫"));
        activity.findViewById(R.id.btn_share).performClick();
        // peek leaves the intent queued, so that getNextStartedActivity below can take it.
        assertTrue(idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreatShareActivity.class.getName(), share.getComponent().getClassName());
        String url = share.getStringExtra("share_url");
        // The link is the server URL, then share/, then the rid of the user's type 4 record, which
        // ties the URL to the record the share click created.
        assertEquals(server.url() + "share/" + collects("13800000001", 4).get(0).rid, url);
        assertEquals("1006", ((Coupon) share.getSerializableExtra("CouponData")).getCoupon());

        activity.findViewById(R.id.btn_share).performClick();    // the link is kept: no second record
        assertEquals(url, shadowOf(activity).getNextStartedActivity().getStringExtra("share_url"));
        // There is still one type 4 record, because the second click reused the kept URL without
        // sending a request.
        assertEquals(1, collects("13800000001", 4).size());

        // The share screen is built from the exact intent the detail screen sent, so it sees the
        // same extras the app passes.
        CreatShareActivity shareScreen = Robolectric.buildActivity(CreatShareActivity.class, share).setup().get();
        RecyclerView pictures = shareScreen.findViewById(R.id.recyclerView);
        assertNotNull(pictures.getAdapter());
        shareScreen.findViewById(R.id.btn_share_image).performClick();
        // Nothing is ticked yet, so sharing images asks the user to pick a picture.
        assertTrue(toastShown("请选择要分享的图片"));
        shareScreen.findViewById(R.id.btn_share_link).performClick();
        assertTrue(toastShown("分享失败"));
    }

    // J33: a ticked picture stays ticked alone when its row is reused for another picture while scrolling
    @Test
    public void tickFollowsThePictureWhileScrolling() throws Exception {
        Coupon coupon = catalogue("夏季新款碎花连衣裙");
        synchronized (server.state) {
            // Thirty copies of one image are added under the server's state lock, so the list is
            // far longer than the 640dp screen and its rows must be recycled.
            server.state.item(coupon.getId()).desc.addAll(Collections.nCopies(30, "img/desc.png"));
        }
        // Opens the share screen directly with coupon and share_url extras, without going through
        // the detail screen.
        Intent intent = new Intent().putExtra("CouponData", coupon).putExtra("share_url", "https://share.example/1");
        CreatShareActivity activity = Robolectric.buildActivity(CreatShareActivity.class, intent).setup().get();
        RecyclerView pictures = activity.findViewById(R.id.recyclerView);
        // 34 is the 30 added images plus whatever the item already supplies. The second condition
        // waits until the first rows are laid out, so getChildAt(0) exists.
        assertTrue(idleUntil(() -> pictures.getAdapter().getItemCount() == 34 && pictures.getChildCount() > 0));
        pictures.getChildAt(0).findViewById(R.id.checkbox).performClick();
        // Scrolling 500 px in five steps makes the list recycle holders, so holders that showed
        // early pictures get bound to later ones.
        for (int i = 0; i < 5; i++) {
            pictures.scrollBy(0, 100);
        }
        for (int i = 0; i < pictures.getChildCount(); i++) {
            View child = pictures.getChildAt(i);
            // A visible row must be checked exactly when it sits at adapter position 0. If row 0
            // has scrolled away, every visible row must be unchecked.
            assertEquals(pictures.getChildAdapterPosition(child) == 0, ((CheckBox) child.findViewById(R.id.iv_circle_icon)).isChecked());
        }
    }
}
