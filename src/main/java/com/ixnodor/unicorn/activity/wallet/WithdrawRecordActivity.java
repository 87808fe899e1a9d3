/*
 * Shows the user's withdrawal history as a paged list, ten records per request. loadRecords asks
 * for page nextPage, appends what it gets to the records list, and takes currentPage, totalPages
 * and nextPage from the server's page info. Two paths call it after the first load:
 * pull-to-refresh, which resets the counters and clears the list first, and the scroll listener,
 * which asks for the next page once the last item is visible and pages remain. The refreshing
 * state of the SwipeRefreshLayout serves as the in-flight flag that keeps the scroll listener from
 * starting a second load.
 */
package com.ixnodor.unicorn.activity.wallet;

import android.content.Context;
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
import com.ixnodor.unicorn.adapter.WithdrawRecordAdapter;
import com.ixnodor.unicorn.api.ApiClient;
import com.ixnodor.unicorn.api.BaseResponse;
import com.ixnodor.unicorn.api.PageResult;
import com.ixnodor.unicorn.api.RequestParams;
import com.ixnodor.unicorn.bean.WithdrawRecord;
import com.ixnodor.unicorn.customview.DividerItemDecoration;
import com.ixnodor.unicorn.global.GlobalState;
import com.ixnodor.unicorn.ui.LoadingDialog;
import com.ixnodor.unicorn.ui.StatusBarUtil;
import com.ixnodor.unicorn.ui.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class WithdrawRecordActivity extends AppCompatActivity {
    private Context context;

    /**
     * Page number sent in the next request, one past the last page received.
     */
    private int nextPage = 1;
    /**
     * Last page received and the total page count the server reported; the scroll listener loads
     * more only while currentPage < totalPages.
     */
    private int currentPage = 0;
    private int totalPages = 0;
    /**
     * Updated in onScrolled and read when scrolling stops.
     */
    private int lastVisiblePosition = 0;

    SwipeRefreshLayout refreshLayout;
    TextView emptyView;
    RecyclerView recyclerView;
    /**
     * Changed in place, with each change followed by notifyDataSetChanged.
     */
    List<WithdrawRecord> records;
    WithdrawRecordAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_record);

        initToolbar();

        refreshLayout = findViewById(R.id.swipeRefresh);
        emptyView = findViewById(R.id.emptyView);
        recyclerView = findViewById(R.id.recyclerView);

        initRecyclerView();

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Counters go back to their start values and the list is emptied, so page 1 is not
                // appended after the old rows.
                nextPage = 1;
                currentPage = 0;
                totalPages = 0;
                records.clear();
                adapter.notifyDataSetChanged();

                loadRecords();
            }
        });

        // Dismissed in both callbacks of loadRecords.
        LoadingDialog.show(context);
        loadRecords();
    }

    private void initToolbar() {
        context = this;

        StatusBarUtil.setup(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("提现记录");
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initRecyclerView() {
        records = new ArrayList<>();
        final LinearLayoutManager layoutManager = new LinearLayoutManager(
                context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.HORIZONTAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new WithdrawRecordAdapter(records);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 滚动到底部且还有下一页时加载更多
                if(newState == RecyclerView.SCROLL_STATE_IDLE
                        && (lastVisiblePosition + 1) == adapter.getItemCount()
                        && currentPage < totalPages
                        && !refreshLayout.isRefreshing()) {
                    // Set before the request so further idle events fail the isRefreshing check
                    // until a reply or failure clears it.
                    refreshLayout.setRefreshing(true);
                    loadRecords();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });
    }

    private void setListVisible(final boolean visible) {
        // Posts the visibility change to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(visible) {
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
                else {
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void loadRecords() {
        RequestParams params = new RequestParams(GlobalState.userToken, "ExtractList");
        params.put("pageSize", 10);
        params.put("currentPage", nextPage);
        params.put("type", null);
        Call<BaseResponse> call = ApiClient.getService().postBackApi(params.toMap());
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> apiCall, Response<BaseResponse> apiResponse) {
                // Every reply clears both the refresh spinner and the loading dialog, which also
                // releases the scroll guard.
                refreshLayout.setRefreshing(false);
                LoadingDialog.dismiss();
                try {
                    if (!apiResponse.isSuccessful()) {
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }
                    BaseResponse body = apiResponse.body();
                    Log.d("WithdrawRecordActivity", "请求返回  " + body.toJson(body));
                    if(body.isSuccess()) {
                        PageResult result = PageResult.parse(body.getDataJson());
                        // Example: a reply for page 2 of 3 sets currentPage 2, totalPages 3 and
                        // nextPage 3, then appends its rows.
                        if(result.getLength() > 0) {
                            setListVisible(true);
                            currentPage = result.getCurrentPage();
                            totalPages = result.getCountPage();
                            nextPage = currentPage + 1;
                            records.addAll(WithdrawRecord.parseList(result.getDataJson()));
                            adapter.notifyDataSetChanged();
                        }
                        else if(result.getCurrentPage() <= 1) {
                            setListVisible(false);
                        }
                    }
                    else {
                        // An unsuccessful reply hides the list and shows the server message.
                        setListVisible(false);
                        ToastUtils.show(body.getMessage());
                    }
                }
                catch (Exception e) {
                    Log.e("WithdrawRecordActivity", e.toString());
                    e.printStackTrace();
                    ToastUtils.show("抱歉，出现异常");
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> apiCall, Throwable t) {
                refreshLayout.setRefreshing(false);
                LoadingDialog.dismiss();
                ToastUtils.show("网络异常，请重试");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
