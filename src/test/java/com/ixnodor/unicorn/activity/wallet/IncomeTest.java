/*
 * Checks the monthly income list, its per-month detail and the fund details screen against the
 * stub server that ServerTest provides. Each test logs in, builds an activity with Robolectric,
 * idles until the server's replies have filled the list, then compares what is shown with figures
 * read from server.state under its lock. The fund details test only works in this order: hold
 * replies, refresh, pick another month, release replies. That order makes the refresh reply for
 * the old month arrive after the month has changed.
 */
package com.ixnodor.unicorn.activity.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.ServerTest;
import com.ixnodor.unicorn.bean.ConfigItem;
import com.ixnodor.unicorn.bean.Remark;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;

import stub.server.State;

/** Monthly income, its detail and the fund details (J81-J83). */
public class IncomeTest extends ServerTest {

    // J81, J82: each year row's total is the sum of its month rows; a month row opens the detail of its month
    @Test
    public void yearRowsAddUpTheirMonths() throws Exception {
        logIn("13800000001", "123456");
        MonthlyIncomeActivity activity = Robolectric.buildActivity(MonthlyIncomeActivity.class).setup().get();
        // The items fill from an asynchronous server reply, so the test idles until the list is
        // non-empty before reading it.
        assertTrue(idleUntil(() -> !activity.items.isEmpty()));
        // A year header title carries the year in group 1 and the year's total in group 2. Month
        // rows are not matched against this pattern and are summed from their subtitles instead.
        Pattern total = Pattern.compile("(\\d{4})年（总收入￥([\\d.]+)）");
        // The running month sum is compared with a year's total only when the next year row is
        // reached or the loop ends. For the very first row both values are still 0, so that first
        // comparison always passes.
        double yearTotal = 0, months = 0;
        int years = 0;
        for (ConfigItem item : activity.items) {
            if (item.getLevel() == 1) {
                // The 0.05 tolerance absorbs the rounding error of adding two-decimal amounts as
                // doubles.
                assertEquals(yearTotal, months, 0.05);
                Matcher m = total.matcher(item.getTitle());
                assertTrue(item.getTitle(), m.matches());
                yearTotal = Double.parseDouble(m.group(2));
                months = 0;
                years++;
            } else {
                // The subtitle starts with a one-character currency sign, which substring(1) drops
                // before parsing, so "￥12.50" adds 12.50.
                months += Double.parseDouble(item.getSubtitle().substring(1));
            }
        }
        // The last year has no following year row to trigger its check, so it is checked here.
        assertEquals(yearTotal, months, 0.05);
        // Two or more years guarantee that the between-years comparison inside the loop ran at
        // least once with real numbers.
        assertTrue(years >= 2);
        assertEquals(activity.items.get(0).getTitle(), text(activity, R.id.tv_totalMoney));

        // Position 0 is the first year header, so position 1 is the first month row beneath it.
        row(activity.recyclerView, 1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MonthlyIncomeDetailActivity.class.getName(), intent.getComponent().getClassName());
        Matcher first = total.matcher(activity.items.get(0).getTitle());
        assertTrue(first.matches());
        // The expected extra joins the header's year with the month row title after its 收入 part is
        // removed. For example, year 2020 with title 3月收入 gives 2020年3月.
        assertEquals(first.group(1) + "年" + activity.items.get(1).getTitle().replace("收入", ""), intent.getStringExtra("month"));
        MonthlyIncomeDetailActivity detail = Robolectric.buildActivity(MonthlyIncomeDetailActivity.class, intent).setup().get();
        assertEquals(9, detail.items.size());
        row(detail.recyclerView, 0).performClick();
        // Tapping a detail row toasts that row's amount.
        assertTrue(toastShown("￥122.33"));
    }

    // J83: the current month first; a pull to refresh empties the list at once; picking another month reloads that
    // month's entries, and the late refresh reply for the month left is dropped
    @Test
    public void fundDetailsReloadTheChosenMonth() throws Exception {
        logIn("13800000001", "123456");
        // A ledger entry dated today keeps the current month from being empty. It is added under
        // the server.state lock because the server thread reads the ledger.
        State.Entry today = new State.Entry();
        today.owner = "13800000001";
        today.remark = "活动奖励";
        today.value = 1;
        today.kind = "reward";
        today.dtt = LocalDate.now() + " 09:00:00";
        synchronized (server.state) {
            server.state.ledger.add(today);
        }
        FundDetailsActivity activity = Robolectric.buildActivity(FundDetailsActivity.class).setup().get();
        YearMonth now = YearMonth.now();
        // getMonthValue is not zero-padded, so the label has no leading zero on single-digit
        // months.
        assertEquals(now.getYear() + "年" + now.getMonthValue() + "月", text(activity, R.id.tv_month));
        // A child count above 1 means the header and at least one ledger row have been laid out.
        assertTrue(idleUntil(() -> shows(activity, now) && activity.recyclerView.getChildCount() > 1));

        // With replies held, the refresh request stays unanswered until releaseReplies.
        server.holdReplies();
        // the spinner calls this listener when its animation ends, in a frame Robolectric does not draw
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.refreshLayout)).onRefresh();
        // The list is emptied as soon as refresh starts, without waiting for a reply. The count
        // taken here is checked later to be 1, the header alone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int rowsShown = activity.recyclerView.getChildCount();

        activity.findViewById(R.id.btn_selectDate).performClick();
        assertTrue(idleUntil(() -> activity.getFragmentManager().findFragmentByTag("MyDatePickerDialog") != null));
        View picker = activity.getFragmentManager().findFragmentByTag("MyDatePickerDialog").getView();
        // Going 90 days back always lands in an earlier month than the current one.
        YearMonth chosen = YearMonth.from(LocalDate.now().minusDays(90)); // holds a seeded withdrawal
        ((NumberPicker) picker.findViewById(R.id.np_year)).setValue(chosen.getYear());
        ((NumberPicker) picker.findViewById(R.id.np_month)).setValue(chosen.getMonthValue());
        picker.findViewById(R.id.btn_confirm).performClick();
        // Releasing lets both the stale refresh reply and the chosen month's reply through, and
        // idleUntilAnswered waits for both.
        server.releaseReplies();
        idleUntilAnswered();
        assertEquals(1, rowsShown);
        // shows fails if any row outside the chosen month remains, so it passes only when the late
        // reply for the current month was dropped.
        assertTrue(shows(activity, chosen));
        assertEquals(chosen.getYear() + "年" + chosen.getMonthValue() + "月", text(activity, R.id.tv_month));

        row(activity.recyclerView, 1).performClick();
        assertTrue(toastShown(activity.items.get(1).getValue()));
    }

    /** Whether the list holds the header and exactly the month's ledger rows (first page). */
    private boolean shows(FundDetailsActivity activity, YearMonth month) {
        // Counts this user's ledger entries whose dtt starts with YearMonth's yyyy-MM form.
        long entries;
        synchronized (server.state) {
            entries = server.state.ledger.stream()
                    .filter(e -> e.owner.equals("13800000001") && e.dtt.startsWith(month.toString())).count();
        }
        // A month with no entries must show the empty view instead of rows.
        if (entries == 0) {
            return activity.emptyView.getVisibility() == View.VISIBLE;
        }
        // Only the first page is loaded, capped at 10 rows plus the header. For example, 14
        // entries give 11 items.
        if (activity.items.size() != 1 + Math.min(10, entries)) {
            return false;
        }
        // Index 0 is the header, so the check starts at 1.
        for (Remark remark : activity.items.subList(1, activity.items.size())) {
            if (!remark.getDtt().startsWith(month.toString())) {
                return false;
            }
        }
        return true;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A list row's view, once the list has been laid out. */
    private static View row(RecyclerView list, int position) {
        // Idling 100 ms lets the RecyclerView lay out. Until then findViewHolderForAdapterPosition
        // returns null and itemView would throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
