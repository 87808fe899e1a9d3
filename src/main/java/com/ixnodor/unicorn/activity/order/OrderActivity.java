/*
 * Shows a paged, tab-filtered list of the user's orders that grows as the user scrolls to the end.
 * onCreate builds the toolbar, which also picks the origin filter from the launch intent. It then
 * adds the tabs and the pull-to-refresh listener, and initRecyclerView makes the first request.
 * Tab selection, pull refresh and end-of-list scrolling all reset or advance the shared paging
 * fields (currentPage, loadedPage, totalPages) and then call loadOrders. loadOrders appends each
 * reply's orders to the list the adapter shares, and only the reply to the newest request may
 * change that state.
 */
package com.ixnodor.unicorn.activity.order;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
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
import com.ixnodor.unicorn.adapter.OrderAdapter;
import com.ixnodor.unicorn.api.ApiClient;
import com.ixnodor.unicorn.api.BaseResponse;
import com.ixnodor.unicorn.api.PageResult;
import com.ixnodor.unicorn.api.RequestParams;
import com.ixnodor.unicorn.bean.OrderInfo;
import com.ixnodor.unicorn.customview.SpacingItemDecoration;
import com.ixnodor.unicorn.global.GlobalState;
import com.ixnodor.unicorn.ui.LoadingDialog;
import com.ixnodor.unicorn.ui.StatusBarUtil;
import com.ixnodor.unicorn.ui.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener {

    private Context context;
    private String actionTitle;
    /**
     * Tab positions 0 to 3 map to an orderstate of empty, "1", "2" and "3" in onTabSelected, so
     * reordering this list changes which filter each label sends.
     */
    private List<String> tabTitles = Arrays.asList("全部", "待结算", "已结算", "无效");

    /**
     * Filters sent with every request; orderState follows the selected tab, and origin is set only
     * in setupToolbar from the launch title.
     */
    private String orderState = "";
    private String origin = "";
    private String keyword = "";
    /**
     * Backing list shared with orderAdapter; it is only cleared and appended in place, so the
     * adapter always sees the same reference.
     */
    List<OrderInfo> orders;
    OrderAdapter orderAdapter;
    /**
     * Next page to request; after a reply it is set to loadedPage + 1.
     */
    private int currentPage = 1;
    /**
     * loadedPage and totalPages come from the last reply; more pages remain while loadedPage <
     * totalPages.
     */
    private int loadedPage = 0;
    private int totalPages = 0;
    /**
     * Adapter position of the last visible row, updated on every scroll and compared with the item
     * count to detect the end of the list.
     */
    private int lastVisiblePosition = 0;
    // Counts the requests sent; a reply to any but the latest is dropped.
    private int requestCount = 0;

    SwipeRefreshLayout refreshLayout;
    TextView emptyView;
    RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        setupToolbar();

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        emptyView = (TextView) findViewById(R.id.emptyView);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        for (String title : tabTitles) {
            tabLayout.addTab(tabLayout.newTab().setText(title));
        }
        tabLayout.addOnTabSelectedListener(this);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull refresh restarts paging at page 1 for the current tab and origin. Rows are
                // cleared first so the reply is not appended to stale ones.
                currentPage = 1;
                totalPages = 0;
                loadedPage = 0;
                lastVisiblePosition = 0;
                orders.clear();
                orderAdapter.notifyDataSetChanged();
                loadOrders();
            }
        });

        initRecyclerView();
    }

    private void setupToolbar() {
        context = this;
        StatusBarUtil.setup(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The title passed in the intent doubles as the origin selector: only the exact Taobao
        // title narrows requests to that origin, and any other title leaves origin empty.
        actionTitle = this.getIntent().getStringExtra("action");
        toolbar.setTitle(actionTitle);
        if ("淘宝订单".equals(actionTitle)) {
            origin = "TaoBao";
        }

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    void initRecyclerView() {

        // The list and adapter are created here, before the first load; the refresh and tab
        // callbacks use them and fire only after onCreate returns.
        orders = new ArrayList<>();
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new SpacingItemDecoration(20));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        orderAdapter = new OrderAdapter(orders, context);

        recyclerView.setAdapter(orderAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The next page loads when scrolling stops on the final row. For example, 10 rows
                // with lastVisiblePosition 9, loadedPage 1 and totalPages 3 request page 2. The
                // isRefreshing check stops a second request while one is pending.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition + 1 == orderAdapter.getItemCount() &&
                        loadedPage < totalPages && !refreshLayout.isRefreshing()) {
                    // The indicator is turned on before loading, so the isRefreshing guard blocks
                    // repeat triggers until the reply turns it off.
                    refreshLayout.setRefreshing(true);
                    loadOrders();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });

        // Only this first load shows the blocking dialog; later loads rely on the swipe indicator.
        LoadingDialog.show(context);
        loadOrders();
    }

    private void showContent(final boolean flag) {
        // Visibility is switched on the UI thread, so the method is safe to call from the response
        // handler.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (flag) {
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void loadOrders() {
        RequestParams params = new RequestParams(GlobalState.userToken, "OrderList");
        // The page size is fixed at 10, which is the step by which the list grows on each load.
        params.put("pageSize", 10);
        params.put("currentPage", currentPage);
        params.put("keyword", keyword);
        params.put("origin", origin);
        params.put("orderstate", orderState);
        // Each call takes a fresh sequence number before it is enqueued, so after quick tab
        // switches only the last request can touch the list or the indicators.
        final int request = ++requestCount;
        ApiClient.getService()
                .postBackApi(params.toMap())
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        // A reply for a tab already left is dropped; the newer request clears the
                        // indicator.
                        if (request != requestCount) {
                            return;
                        }
                        refreshLayout.setRefreshing(false);
                        LoadingDialog.dismiss();
                        try{
                            if (!response.isSuccessful()) {
                                ToastUtils.show("网络异常，请重试");
                                return;
                            }
                            BaseResponse br = response.body();
                            Log.d("OrderActivity", "请求返回  "+ br.toJson(br));
                            if(br.isSuccess()){
                                PageResult pageResult = PageResult.parse(br.getDataJson());
                                // A page with at least one group replaces the empty view with the
                                // list and advances paging.
                                if (pageResult.getLength() > 0) {

                                    showContent(true);

                                    loadedPage = pageResult.getCurrentPage();
                                    totalPages = pageResult.getCountPage();
                                    // With page 2 of 5 received, loadedPage becomes 2, totalPages
                                    // 5 and currentPage 3 for the next scroll load.
                                    currentPage = loadedPage + 1;
                                    // The page data is an array of groups. Each group holds a
                                    // datalist of order JSON strings plus fields shared by all its
                                    // orders.
                                    JSONArray groups = new JSONArray(pageResult.getDataJson());
                                    for (int i = 0; i < groups.length(); i++) {
                                        JSONObject jsonObject = groups.getJSONObject(i);
                                        JSONArray datalist = jsonObject.getJSONArray("datalist");
                                        for (int j = 0; j < datalist.length(); j++) {
                                            OrderInfo order = OrderInfo.parse(datalist.getString(j));

                                            // Group-level fields are copied onto each parsed
                                            // order: orderdtt becomes the shop name, origin both
                                            // title and note, and ordernum the dtt value.
                                            order.setShopName(jsonObject.getString("orderdtt"));
                                            order.setTitle(jsonObject.getString("origin"));
                                            order.setNote(jsonObject.getString("origin"));
                                            order.setDtt(jsonObject.getString("ordernum"));
                                            // A missing or non-numeric payamount becomes 0 instead
                                            // of throwing, unlike the getString calls above.
                                            order.setPayAmount(jsonObject.optDouble("payamount", 0));
                                            orders.add(order);
                                        }
                                    }
                                    orderAdapter.notifyDataSetChanged();
                                } else {
                                    // An empty page shows the empty view only at page 1 or below,
                                    // so an empty later page keeps the rows already loaded.
                                    if (pageResult.getCurrentPage() <= 1) {
                                        /* 空数据 */
                                        showContent(false);
                                    }
                                }
                            }else{
                                // A server-side failure leaves the paging state and the list
                                // unchanged.
                                ToastUtils.show(br.getMessage());
                            }
                        }catch (Exception e){
                            // JSON parsing errors, such as a group lacking datalist, land here and
                            // show a generic error toast.
                            Log.e("OrderActivity", e.toString());
                            e.printStackTrace();
                            ToastUtils.show("抱歉，出现异常");
                        }
                    }
                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        // Stale failures are dropped for the same reason as stale replies, so an
                        // old error cannot hide the newer request's indicator.
                        if (request != requestCount) {
                            return;
                        }
                        refreshLayout.setRefreshing(false);
                        LoadingDialog.dismiss();
                        ToastUtils.show("网络异常，请重试");
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {

        // The indicator stays on until the new tab's reply arrives and turns it off.
        refreshLayout.setRefreshing(true);

        // Paging and rows are reset before the request, so the reply for the new tab fills an
        // empty list.
        currentPage = 1;
        totalPages = 0;
        loadedPage = 0;
        lastVisiblePosition = 0;
        orders.clear();
        orderAdapter.notifyDataSetChanged();

        // Only tab positions 0 to 3 set a filter and load; any other position leaves orderState
        // unchanged and sends no request.
        switch (tab.getPosition()) {
            case 0:
                orderState = "";
                loadOrders();
                break;
            case 1:
                orderState = "1";
                loadOrders();
                break;
            case 2:
                orderState = "2";
                loadOrders();
                break;
            case 3:
                orderState = "3";
                loadOrders();
                break;
            default:
                break;
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
