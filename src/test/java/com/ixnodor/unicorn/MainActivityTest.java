package com.ixnodor.unicorn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnodor.unicorn.activity.coupon.CouponDetailActivity;
import com.ixnodor.unicorn.activity.coupon.SearchCoupon2Activity;
import com.ixnodor.unicorn.activity.coupon.SearchCouponActivity;
import com.ixnodor.unicorn.activity.coupon.WebActivity;
import com.ixnodor.unicorn.activity.user.MessageActivity;
import com.ixnodor.unicorn.bean.Coupon;
import com.ixnodor.unicorn.global.GlobalState;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;

import stub.server.State;

/** The launcher and its Home, Coupon and 9.9 Postage tabs (J15-J24), started as a user starts the app. */
public class MainActivityTest extends ServerTest {

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Class<?> next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : shadowOf(intent).getIntentClass();
    }

    /** The titles the list shows, bound row by row as the adapter binds them (the origin glyph stripped). */
    @SuppressWarnings("unchecked")
    private static List<String> titles(RecyclerView list) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            out.add(((TextView) holder.itemView.findViewById(R.id.title)).getText().toString().replaceFirst("^(TM|T)", ""));
        }
        return out;
    }

    /** Catalogue names in catalogue order with this channel ("" any) and pack ("" any). */
    private List<String> catalogue(String channel, String pack) {
        List<String> out = new ArrayList<>();
        synchronized (server.state) {
            for (State.Item c : server.state.coupons) {
                if (!c.alimama && (channel.isEmpty() || c.channels.contains(channel)) && (pack.isEmpty() || pack.equals(c.pack))) {
                    out.add(c.name);
                }
            }
        }
        return out;
    }

    private static RecyclerView list(Activity activity, int tab) {
        View page = ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(tab);
        return page.findViewById(tab == 0 ? R.id.recyclerView_vertical : R.id.recyclerView);
    }

    /** Scrolls to the last row, then drags the list up with a finger and lets go. */
    private static void scrollToEnd(RecyclerView list) throws InterruptedException {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idleUntil(() -> true);
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = list.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y - 200, 0));
    }

    private static TabLayout packTabs(Activity activity, int tab) {
        return ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(tab).findViewById(R.id.tabLayout);
    }

    // J15: the home config fills the banner, the grid (items without icon dropped) and three channels; it is cached
    @Test
    public void homeConfigFillsBannerGridAndChannels() throws Exception {
        MainActivity activity = launch();
        GridView grid = activity.findViewById(R.id.gridView);
        assertTrue(idleUntil(() -> grid.getAdapter().getCount() == 8));
        assertEquals("帮助中心", ((TextView) grid.getAdapter().getView(6, null, grid).findViewById(R.id.title)).getText());
        ImageView channel3 = activity.findViewById(R.id.iv_channel3);
        assertTrue(idleUntil(() -> channel3.getDrawable() != null));
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.banner)).getChildCount());

        synchronized (server.state) {
            server.state.home.clear();
        }
        MainActivity again = launch();    // within 300 s the config comes from the cache
        GridView grid2 = again.findViewById(R.id.gridView);
        assertTrue(idleUntil(() -> grid2.getAdapter().getCount() == 8));
    }

    // J16: a banner (turning every 5 s), grid item or channel opens its pack search or its web page
    @Test
    public void tapsOpenPackSearchOrWebPage() throws Exception {
        MainActivity activity = launch();
        GridView grid = activity.findViewById(R.id.gridView);
        assertTrue(idleUntil(() -> grid.getAdapter().getCount() == 8));
        View bannerPage = ((ViewGroup) activity.findViewById(R.id.banner)).getChildAt(0);
        bannerPage.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchCoupon2Activity.class, shadowOf(intent).getIntentClass());
        assertEquals("p01", intent.getStringExtra("pack"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        bannerPage.performClick();
        assertEquals("p03", shadowOf(activity).getNextStartedActivity().getStringExtra("pack"));

        grid.performItemClick(null, 6, 6);    // 帮助中心, type 1
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class, shadowOf(intent).getIntentClass());
        assertEquals("帮助中心", intent.getStringExtra("title"));
        assertTrue(intent.getStringExtra("url").endsWith("page/help"));
        activity.findViewById(R.id.iv_channel2).performClick();    // 数码好物, type 0
        assertEquals("p04", shadowOf(activity).getNextStartedActivity().getStringExtra("pack"));
    }

    // J17: today's popular coupons, 10 a page; the next page loads at the bottom of the scroll view; none shows the empty view
    @Test
    public void feedPagesAtBottomAndShowsEmptyView() throws Exception {
        MainActivity activity = launch();
        RecyclerView feed = list(activity, 0);
        assertTrue(idleUntil(() -> feed.getAdapter().getItemCount() == 10));
        List<String> popular = catalogue("today_popular", "");
        assertEquals(popular.subList(0, 10), titles(feed));

        NestedScrollView scroll = activity.findViewById(R.id.nestedScrollView);
        assertTrue(idleUntil(() -> scroll.getChildAt(0).getMeasuredHeight() > scroll.getMeasuredHeight()));
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        assertTrue(idleUntil(() -> feed.getAdapter().getItemCount() == popular.size()));
        assertEquals(popular, titles(feed));

        synchronized (server.state) {
            for (State.Item c : server.state.coupons) {
                c.channels.remove("today_popular");
            }
        }
        MainActivity empty = launch();
        assertTrue(idleUntil(() -> empty.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, list(empty, 0).getVisibility());
    }

    // J17: the next page binds the first rows again, each with its own title and original price (a 优惠 coupon
    // without amount hides it, a JDCOM coupon has no glyph)
    @Test
    public void nextPageRowsShowTheirOwnTitleAndPrice() throws Exception {
        List<State.Item> popular = new ArrayList<>();
        synchronized (server.state) {
            for (State.Item c : server.state.coupons) {
                if (!c.alimama && c.channels.contains("today_popular")) {
                    popular.add(c);
                }
            }
            popular.get(9).type = "优惠";
            popular.get(9).amount = 0;
            popular.get(10).origin = "JDCOM";
        }
        MainActivity activity = launch();
        RecyclerView feed = list(activity, 0);
        assertTrue(idleUntil(() -> feed.getChildCount() == 10));
        NestedScrollView scroll = activity.findViewById(R.id.nestedScrollView);
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        assertTrue(idleUntil(() -> feed.getChildCount() == popular.size()));
        for (int i = 0; i < popular.size(); i++) {
            State.Item c = popular.get(i);
            View row = feed.findViewHolderForAdapterPosition(i).itemView;
            String glyph = "Tmall".equals(c.origin) ? "TM" : "TaoBao".equals(c.origin) ? "T" : "";
            assertEquals(glyph + c.name, ((TextView) row.findViewById(R.id.title)).getText().toString());
            assertEquals(i == 9 ? View.GONE : View.VISIBLE, row.findViewById(R.id.tv_price).getVisibility());
        }
    }

    // J18: tapping a feed coupon records the click (J12 through the Mine tab) and opens its detail
    @Test
    public void feedTapRecordsClickAndOpensDetail() throws Exception {
        logIn("13800000001", "123456");
        MainActivity activity = launch();
        RecyclerView feed = list(activity, 0);
        assertTrue(idleUntil(() -> feed.findViewHolderForAdapterPosition(0) != null));
        feed.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CouponDetailActivity.class, shadowOf(intent).getIntentClass());
        Coupon coupon = (Coupon) intent.getSerializableExtra("coupon_bean");
        assertEquals(catalogue("today_popular", "").get(0), coupon.getCouponName());
        assertTrue(idleUntil(() -> {
            synchronized (server.state) {
                return server.state.collects.stream().anyMatch(c -> c.type == 2 && "13800000001".equals(c.owner)
                        && coupon.getCoupon().equals(c.coupon));
            }
        }));
    }

    // J19: the 分享赚钱 grid item downloads the QR code and offers four targets; QQ is absent here, so the share fails
    @Test
    public void qrShareOffersFourTargets() throws Exception {
        logIn("13800000001", "123456");
        MainActivity activity = launch();
        GridView grid = activity.findViewById(R.id.gridView);
        assertTrue(idleUntil(() -> grid.getAdapter().getCount() == 8 && "U10001".equals(GlobalState.recommendCode)));
        grid.performItemClick(null, 7, 7);
        assertTrue(idleUntil(() -> activity.getFragmentManager().findFragmentByTag("ShareDialog") != null));
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("ShareDialog");
        idleUntil(() -> dialog.getDialog() != null);
        dialog.getDialog().findViewById(R.id.share_qq_image).performClick();
        assertTrue(toastShown("分享失败"));
        String day = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
        assertTrue(new File(activity.getExternalCacheDir(), day + "/unicorn.jpg").isFile());
    }

    // J20: logged in, the unread count (4) shows the badge and a tap opens the messages; logged out, a tap asks to log in
    @Test
    public void unreadBadge() throws Exception {
        MainActivity guest = launch();
        View guestBadge = guest.findViewById(R.id.btn_message);
        guestBadge.performClick();
        assertTrue(toastShown("请先登录"));
        assertEquals(View.GONE, ((ViewGroup) guestBadge).getChildAt(1).getVisibility());

        logIn("13800000001", "123456");
        MainActivity activity = launch();
        ViewGroup badge = activity.findViewById(R.id.btn_message);
        assertTrue(idleUntil(() -> badge.getChildAt(1).getVisibility() == View.VISIBLE));
        badge.performClick();
        assertEquals(MessageActivity.class, next(activity));
    }

    // J21 (and the search buttons of J23, J24): each opens the keyword search
    @Test
    public void searchOpensSearchCoupon() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.action_search).performClick();
        assertEquals(SearchCouponActivity.class, next(activity));
        for (int tab = 1; tab <= 2; tab++) {
            ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(tab).findViewById(R.id.btn_search).performClick();
            assertEquals(SearchCouponActivity.class, next(activity));
        }
    }

    // J22: the first show of the coupon tab loads the packs behind a local 全部; the down arrow jumps to a pack; packs are cached
    @Test
    public void couponTabPacksAndPicker() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.tab_coupon).performClick();
        TabLayout tabs = packTabs(activity, 1);
        assertTrue(idleUntil(() -> tabs.getTabCount() == 7));
        assertEquals("全部", tabs.getTabAt(0).getText());
        assertEquals("美食", tabs.getTabAt(3).getText());

        activity.findViewById(R.id.btn_pull_down).performClick();
        assertTrue(idleUntil(() -> activity.getFragmentManager().findFragmentByTag("SwitchPackDialog") != null));
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("SwitchPackDialog");
        idleUntil(() -> dialog.getDialog() != null);
        GridView names = dialog.getDialog().findViewById(R.id.gv_pack);
        assertEquals(7, names.getCount());
        names.performItemClick(null, 3, 3);
        assertEquals(3, tabs.getSelectedTabPosition());
        RecyclerView list = list(activity, 1);
        List<String> food = catalogue("", "p03");
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == food.size()));
        assertEquals(food, titles(list));

        synchronized (server.state) {
            server.state.packs.clear();
        }
        MainActivity again = launch();
        again.findViewById(R.id.tab_coupon).performClick();
        assertEquals(7, packTabs(again, 1).getTabCount());    // built from the cache at once
    }

    // J23: 全部 lists every pack and pages on scroll; a pack tab lists only that pack; a visited tab comes back from its cache
    @Test
    public void couponTabListsPerPack() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.tab_coupon).performClick();
        TabLayout tabs = packTabs(activity, 1);
        RecyclerView list = list(activity, 1);
        SwipeRefreshLayout refresh = ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(1).findViewById(R.id.swipeRefresh);
        assertTrue(idleUntil(() -> tabs.getTabCount() == 7 && list.getAdapter().getItemCount() == 10));
        List<String> all = catalogue("", "");
        scrollToEnd(list);
        assertTrue(idleUntil(() -> !refresh.isRefreshing() && list.getAdapter().getItemCount() == 20));
        assertEquals(all.subList(0, 20), titles(list));

        tabs.getTabAt(2).select();    // 男装
        List<String> men = catalogue("", "p02");
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == men.size()));
        assertEquals(men, titles(list));

        synchronized (server.state) {
            server.state.coupons.clear();
        }
        tabs.getTabAt(0).select();    // no request: the 20 loaded before
        assertEquals(all.subList(0, 20), titles(list));
    }

    // J24: the 9.9 tab sends channel99: only channel99 coupons, per pack too
    @Test
    public void postageTabListsChannel99() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.tab_postage).performClick();
        assertTrue(idleUntil(() -> ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(2).isShown()));
        TabLayout tabs = packTabs(activity, 2);
        RecyclerView list = list(activity, 2);
        List<String> cheap = catalogue("channel99", "");
        assertTrue(idleUntil(() -> tabs.getTabCount() == 7 && list.getAdapter().getItemCount() == Math.min(10, cheap.size())));
        assertEquals(cheap.subList(0, list.getAdapter().getItemCount()), titles(list));

        tabs.getTabAt(5).select();    // 居家
        List<String> home = catalogue("channel99", "p05");
        assertTrue(home.size() < catalogue("", "p05").size());
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == home.size()));
        assertEquals(home, titles(list));
    }

    // J23, J24: a page that arrives after its pack tab was left is not added to the tab shown now
    @Test
    public void lateReplyOfLeftPackTabIsDropped() throws Exception {
        MainActivity activity = launch();
        int[] buttons = {R.id.tab_coupon, R.id.tab_postage};
        String[] channels = {"", "channel99"};
        for (int tab = 1; tab <= 2; tab++) {
            activity.findViewById(buttons[tab - 1]).performClick();
            TabLayout tabs = packTabs(activity, tab);
            RecyclerView list = list(activity, tab);
            List<String> all = catalogue(channels[tab - 1], "");
            List<String> first = all.subList(0, Math.min(10, all.size()));
            assertTrue(idleUntil(() -> tabs.getTabCount() == 7 && list.getAdapter().getItemCount() == first.size()));

            server.holdReplies();
            tabs.getTabAt(5).select();    // 居家: its first page is on its way
            tabs.getTabAt(0).select();    // back to 全部, from its cache
            server.releaseReplies();
            idleUntilAnswered();
            assertEquals(first, titles(list));
        }
    }

    // A dead network: the home feed shows its empty view and a toast
    @Test
    public void serverDownShowsEmptyFeed() throws Exception {
        server.stop();
        MainActivity activity = launch();
        assertTrue(toastShown("网络异常，请重试"));
        assertTrue(idleUntil(() -> activity.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE));
    }
}
