/*
 * Shows the user's notification messages in a paged list with pull-to-refresh and load-more on
 * scroll. loadMessages requests the page in currentPage, appends its items to messages and sets
 * the counters from the server's page info. The scroll listener calls it again when the last row
 * is visible and pages remain. The refresh indicator also serves as the in-flight flag, so
 * scrolling starts no load while one runs. Tapping a row opens the message detail for its gid.
 */
package com.ixnodor.unicorn.activity.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.adapter.MessageAdapter;
import com.ixnodor.unicorn.api.ApiClient;
import com.ixnodor.unicorn.api.BaseResponse;
import com.ixnodor.unicorn.api.PageResult;
import com.ixnodor.unicorn.api.RequestParams;
import com.ixnodor.unicorn.bean.Message;
import com.ixnodor.unicorn.global.GlobalState;
import com.ixnodor.unicorn.ui.StatusBarUtil;
import com.ixnodor.unicorn.ui.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知消息列表
 */
public class MessageActivity extends AppCompatActivity {

    private Context context;
    /**
     * Next page to request, starting at 1. It is set to loadedPage + 1 after each non-empty page.
     */
    private int currentPage = 1;
    /**
     * Page number the server last returned items for; 0 means nothing has loaded yet.
     */
    private int loadedPage = 0;
    /**
     * Page count reported by the server. Example: with 3 pages, loading page 2 sets currentPage to
     * 3, and 2 < 3 allows one more load. After page 3, 3 < 3 fails and loading stops.
     */
    private int totalPages = 0;
    /**
     * Updated on every scroll callback and compared with the item count when scrolling stops.
     */
    private int lastVisiblePosition = 0;

    SwipeRefreshLayout refreshLayout;
    TextView emptyView;
    RecyclerView recyclerView;
    MessageAdapter messageAdapter;
    List<Message> messages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        StatusBarUtil.setup(this);
        context = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        emptyView = (TextView) findViewById(R.id.emptyView);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        toolbar.setTitle("消息中心");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // reset
                currentPage = 1;
                // Clearing before the request leaves the list empty while page 1 reloads. The
                // reset counters make loadMessages start again from page 1.
                loadedPage = 0;
                totalPages = 0;
                messages.clear();
                messageAdapter.notifyDataSetChanged();
                loadMessages();
            }
        });
        initRecyclerView();
    }

    void initRecyclerView() {
        messages = new ArrayList<>();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        messageAdapter = new MessageAdapter(messages);
        recyclerView.setAdapter(messageAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Checked only when scrolling settles with the last item visible, so one fling
                // leads to at most one check.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition + 1 == messageAdapter.getItemCount()) {
                    // isRefreshing keeps a second request from starting while one is pending,
                    // including a pull-to-refresh.
                    if (loadedPage < totalPages && !refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(true);
                        loadMessages();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
            }
        });
        messageAdapter.setListener(new MessageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(context, MessageContentActivity.class);
                // Passes the clicked message's gid for MessageContentActivity to load.
                intent.putExtra("gid", messages.get(position).getGid());
                startActivity(intent);
            }
        });
        refreshLayout.setRefreshing(true);
        loadMessages();
    }

    private void setListVisible(final boolean isVisible) {
        // Wrapped in runOnUiThread so it can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isVisible) {
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void loadMessages() {
        RequestParams params = new RequestParams(GlobalState.userToken, "MessageGetList");
        // Ten items per page.
        params.put("pageSize", 10);
        params.put("currentPage", currentPage);
        params.put("titleMax", 20);
        params.put("suffix", null);
        ApiClient.getService().postBaseApi(params.toMap())
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        // Cleared on every response, which also releases the load-more guard in
                        // the scroll listener.
                        refreshLayout.setRefreshing(false);
                        try {
                            if (!response.isSuccessful()) {
                                ToastUtils.show("网络异常，请重试");
                                return;
                            }
                            BaseResponse responseJson = response.body();
                            Log.d("MessageActivity", "请求返回  " + responseJson.toJson(responseJson));
                            if (responseJson.isSuccess()) {
                                PageResult pageResult = PageResult.parse(responseJson.getDataJson());
                                int currentPageItemCount = pageResult.getLength();
                                // An empty page with a current page above 1 changes nothing on
                                // screen and leaves the counters as they were.
                                if (currentPageItemCount > 0) {
                                    setListVisible(true);
                                    // The counters come from the response rather than from a local
                                    // increment.
                                    loadedPage = pageResult.getCurrentPage();
                                    totalPages = pageResult.getCountPage();
                                    currentPage = loadedPage + 1;
                                    messages.addAll(Message.parseList(pageResult.getDataJson()));
                                    messageAdapter.notifyDataSetChanged();
                                } else if (pageResult.getCurrentPage() <= 1) {
                                    // 没有消息提醒
                                    setListVisible(false);
                                }
                            } else {
                                // A server-side error hides the list even if earlier pages were
                                // shown.
                                setListVisible(false);
                                ToastUtils.show(responseJson.getMessage());
                            }
                        } catch (Exception e) {
                            Log.e("MessageActivity", e.toString());
                            e.printStackTrace();
                            ToastUtils.show("抱歉，出现异常");
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        refreshLayout.setRefreshing(false);
                        ToastUtils.show("网络异常，请重试");
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
