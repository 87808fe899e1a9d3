/*
 * Drives the message list and message detail screens under Robolectric against the server from
 * ServerTest, logging in first so the screens load that account's messages. Each test builds an
 * activity and waits on the main looper with idleUntil until the asynchronous load lands. It then
 * checks adapter counts, row text and view visibility. The unread count is read from the API
 * through unread, so the assertions see the server's count rather than anything on screen.
 */
package com.ixnodor.unicorn.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.ServerTest;
import com.ixnodor.unicorn.api.ApiClient;
import com.ixnodor.unicorn.api.RequestParams;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J65-J66: the message list and a message's detail. */
public class MessageActivityTest extends ServerTest {

    /**
     * Casts the view found by id to TextView, so an id naming a different view type throws
     * ClassCastException.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Posts MessageNotReadCount synchronously with the given token. The callers compare the result
     * with 4.0 and 3.0, so the data must come back as a Double for those assertions to pass.
     */
    private static Object unread(String token) throws Exception {
        return ApiClient.getService().postBaseApi(new RequestParams(token, "MessageNotReadCount").toMap()).execute().body().getData();
    }

    // J65 J66: the seeded messages are listed newest first; opening the first shows it and marks it read.
    @Test
    public void listShowsMessagesAndOpeningOneMarksItRead() throws Exception {
        String token = logIn("13800000001", "123456");
        MessageActivity list = Robolectric.buildActivity(MessageActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        // Waits until rows exist, because findViewHolderForAdapterPosition(0) returns null before
        // the first page is laid out.
        assertTrue(idleUntil(() -> rv.getChildCount() > 0));
        // Ten is the first page; the paging test shows this account has 13 messages in all.
        assertEquals(10, rv.getAdapter().getItemCount());
        View first = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("系统通知", text(first, R.id.tv_title));
        assertEquals("欢迎加入，新人专享券已发放到您的账户", text(first, R.id.tv_content));

        // Under Robolectric the click only records the start intent, so the detail activity is
        // built from that intent by hand.
        first.performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(MessageContentActivity.class.getName(), next.getComponent().getClassName());
        // The count is still 4 after the click. The drop to 3 once the detail screen loads shows
        // that opening the detail, not the list click, marks the message read.
        assertEquals(4.0, unread(token));
        MessageContentActivity detail = Robolectric.buildActivity(MessageContentActivity.class, next).setup().get();
        TextView content = detail.findViewById(R.id.tv_content);
        // The detail content starts with the bracketed title, while tv_title holds the message
        // body.
        assertTrue(idleUntil(() -> content.getText().toString().startsWith("[系统通知]欢迎加入")));
        assertEquals("欢迎加入，新人专享券已发放到您的账户", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(3.0, unread(token));
    }

    // J65 paging: scrolling to the end loads page 2 (13 messages); a user without messages sees the empty view.
    @Test
    public void scrollLoadsNextPageAndNoMessagesShowsEmptyView() throws Exception {
        logIn("13800000001", "123456");
        RecyclerView rv = Robolectric.buildActivity(MessageActivity.class).setup().get().findViewById(R.id.recyclerView);
        assertTrue(idleUntil(() -> rv.getChildCount() > 0));
        // Scrolling to position 9, the last of the 10 loaded rows, is what triggers the next-page
        // request.
        rv.smoothScrollToPosition(9);
        // Idling 2 s lets the smooth-scroll animation finish so the end of the list is reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // 13 is the 10 rows of page 1 plus 3 rows on page 2.
        assertTrue(idleUntil(() -> rv.getAdapter().getItemCount() == 13));

        // Switches to a second seeded account that has no messages.
        logIn("13800000003", "123456");
        MessageActivity empty = Robolectric.buildActivity(MessageActivity.class).setup().get();
        assertTrue(idleUntil(() -> empty.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE));
        // The empty state hides the RecyclerView instead of leaving an empty list on screen.
        assertEquals(View.GONE, empty.findViewById(R.id.recyclerView).getVisibility());
    }
}
