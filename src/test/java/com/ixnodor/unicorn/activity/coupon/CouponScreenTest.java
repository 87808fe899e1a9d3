package com.ixnodor.unicorn.activity.coupon;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.TextView;

import com.ixnodor.unicorn.ServerTest;
import com.ixnodor.unicorn.api.ApiClient;
import com.ixnodor.unicorn.api.BaseResponse;
import com.ixnodor.unicorn.api.PageResult;
import com.ixnodor.unicorn.api.RequestParams;
import com.ixnodor.unicorn.bean.Coupon;

import java.util.ArrayList;
import java.util.List;

import stub.server.State;

/** Shared steps of the coupon screen tests: coupons as the app receives them, list rows as shown, a user's scroll. */
abstract class CouponScreenTest extends ServerTest {

    /** The first catalogue coupon matching the keyword, as CouponSearch hands it to the app. */
    Coupon catalogue(String keyword) throws Exception {
        RequestParams params = new RequestParams("CouponSearch");
        params.put("pageSize", 10);
        params.put("currentPage", 1);
        params.put("keyword", keyword);
        BaseResponse response = ApiClient.getService().postAppApi(params.toMap()).execute().body();
        return Coupon.parseList(PageResult.parse(response.getDataJson()).getDataJson()).get(0);
    }

    /** The first Alimama search result for the keyword (no collect id, as SearchCouponActivity gets it). */
    Coupon alimama(String key) throws Exception {
        RequestParams params = new RequestParams("SearchAlimama");
        params.put("perPageSize", 10);
        params.put("toPage", 1);
        params.put("key", key);
        BaseResponse response = ApiClient.getService().postAppApi(params.toMap()).execute().body();
        return Coupon.parseList(response.getDataJson()).get(0);
    }

    /** The text each row of the list shows in the given view, bound row by row as the adapter binds them. */
    @SuppressWarnings("unchecked")
    static List<String> rows(RecyclerView list, int viewId) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            out.add(((TextView) holder.itemView.findViewById(viewId)).getText().toString());
        }
        return out;
    }

    /** Scrolls to the last row, then drags the list up with a finger and lets go. */
    static void scrollToEnd(RecyclerView list) throws InterruptedException {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idleUntil(() -> true);
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = list.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y - 200, 0));
    }

    /** The collect records the server holds for this owner (null = anonymous) and type. */
    List<State.Collect> collects(String owner, int type) {
        List<State.Collect> out = new ArrayList<>();
        synchronized (server.state) {
            for (State.Collect c : server.state.collects) {
                if (c.type == type && (owner == null ? c.owner == null : owner.equals(c.owner))) {
                    out.add(c);
                }
            }
        }
        return out;
    }
}
