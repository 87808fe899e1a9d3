/*
 * Checks the feedback screen: submit() fills the content field and taps commit, then each test
 * reads the toast and the entries the server recorded in server.state.feedback, reading them under
 * that object's lock. Length checks run on the phone before any request, so only accepted
 * submissions reach the server.
 */
package com.ixnodor.unicorn.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.ServerTest;
import com.ixnodor.unicorn.global.GlobalState;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FeedbackActivityTest extends ServerTest {

    /**
     * Its length lies within the 6 to 200 range the screen accepts.
     */
    private static final String TEXT = "领券后下单返利没有到账，请帮忙看看";

    private void submit(FeedbackActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.et_content)).setText(text);
        activity.findViewById(R.id.btn_commit).performClick();
    }

    // J64: a logged-in user's feedback reaches the server with the account, then the screen closes.
    @Test
    public void sendsFeedback() throws Exception {
        logIn("13800000001", "123456");
        // The account saved with the entry comes from here; it must match the logged-in one.
        GlobalState.userAccount = "13800000001";
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        submit(activity, TEXT);
        assertTrue(toastShown("感谢您提交的宝贵意见"));
        assertTrue(activity.isFinishing());
        synchronized (server.state) {
            // The newest entry is the last in the list.
            Map<String, Object> entry = server.state.feedback.get(server.state.feedback.size() - 1);
            assertEquals(TEXT, entry.get("content"));
            assertEquals("13800000001", entry.get("account"));
        }
    }

    // J64 checks: blank, too short and too long text are refused before any request.
    @Test
    public void checksLength() throws Exception {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        submit(activity, "   ");
        assertEquals("请输入反馈信息", ShadowToast.getTextOfLatestToast());
        // Seven characters with the spaces but five once trimmed, so it is refused: the text is
        // trimmed before counting.
        submit(activity, " 五个字而已 ");
        assertEquals("内容长度：6~200字", ShadowToast.getTextOfLatestToast());
        // 201 characters is refused while 200 is accepted, so the upper bound is inclusive.
        submit(activity, new String(new char[201]).replace('\0', '好'));
        assertEquals("内容长度：6~200字", ShadowToast.getTextOfLatestToast());
        submit(activity, new String(new char[200]).replace('\0', '好'));
        assertTrue(toastShown("感谢您提交的宝贵意见"));
        synchronized (server.state) {
            // Exactly one entry: the refused submissions never reached the server, and with no
            // login the account is sent empty.
            assertEquals(1, server.state.feedback.size());
            assertEquals("", server.state.feedback.get(0).get("account"));
        }
    }
}
