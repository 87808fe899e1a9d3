package com.ixnodor.unicorn.activity.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.ServerTest;
import com.ixnodor.unicorn.api.ApiClient;
import com.ixnodor.unicorn.api.BaseResponse;
import com.ixnodor.unicorn.api.RequestParams;
import com.ixnodor.unicorn.common.GsonHelper;
import com.ixnodor.unicorn.global.GlobalState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J39-J42: the team screens (F, D, C), and the commission rates screen. */
public class MyTeamActivityTest extends ServerTest {

    private static <T extends Activity> T open(Class<T> screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("maxGrade", 2);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The texts of one view in each shown row. */
    private static List<String> column(RecyclerView rv, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            out.add(((TextView) rv.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    // J39 J40: all grades list the 4 members and count them; 1级 lists the 3 direct members only, and recounts.
    @Test
    public void teamFListsMembersByGradeWithTheirCount() throws Exception {
        logIn("13800000004", "123456");
        MyTeamFActivity activity = open(MyTeamFActivity.class);
        RecyclerView rv = activity.findViewById(R.id.recyclerView);
        TextView total = activity.findViewById(R.id.tv_total);
        assertTrue(idleUntil(() -> rv.getChildCount() == 4 && total.getText().toString().startsWith("共4人（用券人数：")));
        assertEquals("罗丹", column(rv, R.id.tv_title).get(0));
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(1);
        assertTrue(idleUntil(() -> column(rv, R.id.tv_title).equals(List.of("马超", "郭涛", "何欢"))
                && total.getText().toString().startsWith("共3人（用券人数：")));
    }

    // J41: MyTeamD's 1级 lists only the direct members.
    @Test
    public void teamDLevelOneListsOnlyDirectMembers() throws Exception {
        logIn("13800000004", "123456");
        MyTeamDActivity activity = open(MyTeamDActivity.class);
        RecyclerView rv = activity.findViewById(R.id.recyclerView);
        assertTrue(idleUntil(() -> rv.getChildCount() == 4));
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(1);
        assertTrue(idleUntil(() -> column(rv, R.id.tv_title).equals(List.of("马超", "郭涛", "何欢"))));
    }

    // J39-J42: picking a grade empties the list at once, and the reply for a grade left while it was on its way is
    // dropped: the list and F's count show only the grade picked last.
    @Test
    public void aLateReplyForAGradeLeftIsDropped() throws Exception {
        logIn("13800000004", "123456");
        for (Class<? extends Activity> screen : List.of(MyTeamFActivity.class, MyTeamDActivity.class, MyTeamCActivity.class)) {
            Activity activity = open(screen);
            RecyclerView rv = activity.findViewById(R.id.recyclerView);
            Spinner spinner = activity.findViewById(R.id.spinner);
            assertTrue(idleUntil(() -> rv.getChildCount() == 4));
            server.holdReplies();
            spinner.setSelection(1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            int rowsLeftShown = rv.getChildCount();
            spinner.setSelection(2);
            shadowOf(Looper.getMainLooper()).idle();
            server.releaseReplies();
            idleUntilAnswered();
            assertEquals(screen.getSimpleName(), 0, rowsLeftShown);
            assertEquals(screen.getSimpleName(), 1, rv.getAdapter().getItemCount());
            assertTrue(idleUntil(() -> column(rv, R.id.tv_title).equals(List.of("罗丹"))));
            if (activity instanceof MyTeamFActivity) {
                assertTrue(((TextView) activity.findViewById(R.id.tv_total)).getText().toString().startsWith("共1人（"));
            }
        }
    }

    // J42: TeamList_C sends Constants.SERVICE_NAME as "t", so the user comes from the session cookie, also after
    // a restart, when the app holds only its saved token and checks it with GetSession (as MineFragment does).
    @Test
    public void teamCFindsTheUserThroughTheSessionAfterARestart() throws Exception {
        FormBody login = new FormBody.Builder().add("c", "Login2").add("t", "tlq")
                .add("d", "{\"account\":\"13800000002\",\"password\":\"123456\"}").build();
        String reply = new OkHttpClient().newCall(new Request.Builder().url(server.url() + "BaseAPI").post(login).build())
                .execute().body().string();
        GlobalState.userToken = GsonHelper.createGson().fromJson(reply, BaseResponse.class).getDataString();
        assertTrue(ApiClient.getService().postBaseApi(new RequestParams(GlobalState.userToken, "GetSession").toMap())
                .execute().body().isSuccess());

        // Replies held until the screen is laid out (the grade spinner's first callback), as on a slow network.
        server.holdReplies();
        RecyclerView rv = open(MyTeamCActivity.class).findViewById(R.id.recyclerView);
        server.releaseReplies();
        idleUntilAnswered();
        assertEquals(3, rv.getAdapter().getItemCount());
        assertTrue(idleUntil(() -> column(rv, R.id.tv_title).equals(List.of("郑爽", "宋佳", "梁晨"))));
    }

    // Mine's 佣金管理: the rates of the user's level, own purchases first.
    @Test
    public void commissionsListTheRatesOfTheUsersLevel() throws Exception {
        logIn("13800000001", "123456");
        RecyclerView rv = Robolectric.buildActivity(CommissionsActivity.class).setup().get().findViewById(R.id.recyclerView);
        assertTrue(idleUntil(() -> rv.getChildCount() == 3));
        assertEquals(List.of("自购佣金（普通会员）", "1级好友订单佣金", "2级好友订单佣金"), column(rv, R.id.title));
        assertEquals(List.of("30%", "10%", "5%"), column(rv, R.id.percentage));
    }
}
