/*
 * Runs a paged coupon search against a remote API and shows the results in a two-column grid. A
 * search click, pull-to-refresh, sort-bar change or scroll to the bottom each end in loadCoupons,
 * which appends one page to the shared coupons list. The paging state (page, loadedPage, hasMore)
 * and the refresh spinner tie these triggers together, and the spinner also stops a second load
 * from starting while one is running. A button switches between one and two items per row. Tapping
 * an item records the click when a user token exists, then opens the detail screen.
 */
package com.ixnodor.unicorn.activity.coupon;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.adapter.GoodsAdapter;
import com.ixnodor.unicorn.api.ApiClient;
import com.ixnodor.unicorn.api.BaseResponse;
import com.ixnodor.unicorn.api.RequestParams;
import com.ixnodor.unicorn.bean.Coupon;
import com.ixnodor.unicorn.customview.DividerItemDecoration;
import com.ixnodor.unicorn.customview.SortBarView;
import com.ixnodor.unicorn.global.GlobalState;
import com.ixnodor.unicorn.ui.LoadingDialog;
import com.ixnodor.unicorn.ui.StatusBarUtil;
import com.ixnodor.unicorn.ui.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 搜索优惠券
 */

public class SearchCouponActivity extends AppCompatActivity {

    private Context context;

    SwipeRefreshLayout refreshLayout;

    private RecyclerView recyclerView;

    private GridLayoutManager layoutManager;

    private List<Coupon> coupons;

    private GoodsAdapter adapter;

    /**
     * Value 2 pairs with adapter view type 2 and span size 1, which puts two items in each row of
     * the two-column grid. Value 1 pairs with span size 2, which puts one item in each row. The
     * start value matches the adapter default set in initRecyclerView.
     */
    private int listMode = 2; //列表模式

    private EditText keywordInput;

    /**
     * Read from the input only on a search click or a pull-to-refresh, so it stays null until
     * then, and a load started by the pack extra sends a null key.
     */
    private String keyword;

    TextView emptyView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_coupon);

        initToolbar();

        context = this;
        keywordInput = (EditText) findViewById(R.id.et_keyword);
        searchButton = (ImageButton) findViewById(R.id.btn_search);
        listModeButton = (ImageButton) findViewById(R.id.btn_list_mode);
        sortBar = (SortBarView) findViewById(R.id.sortBarView);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        emptyView = (TextView) findViewById(R.id.emptyView);

        initRecyclerView();

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Paging state is reset before loading so results start again from page 1 and the
                // old items are removed. Resetting lastVisiblePosition stops the scroll check from
                // acting on a position in the cleared list. Turning the spinner on first makes the
                // scroll listener's isRefreshing guard skip extra loads.
                keyword = keywordInput.getText().toString();
                page = 1;
                loadedPage = 0;
                loadedCount = 0;
                lastVisiblePosition = 0;
                coupons.clear();
                adapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(true);
                loadCoupons();
            }
        });

        listModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listMode == 1) {
                    listMode = 2;
                    adapter.setViewType(2);
                    listModeButton.setImageResource(R.mipmap.ic_list_mode_one_line);
                    setSpanSize(1);
                } else {
                    listMode = 1;
                    adapter.setViewType(1);
                    listModeButton.setImageResource(R.mipmap.ic_list_mode_two_line);
                    setSpanSize(2);
                }
            }
        });

        sortBar.setOnItemClickListener(new SortBarView.OnSortChangeListener() {
            @Override
            public void onSynthesize(boolean asc) {
                // Each sort callback stores a field code and a direction ("0" when ascending, "1"
                // otherwise), then reloads from page 1.
                sortField = "0";
                sortOrder = asc ? "0" : "1";
                reloadCoupons();
            }

            @Override
            public void onSales(boolean asc) {
                sortField = "3";
                sortOrder = asc ? "0" : "1";
                reloadCoupons();
            }

            @Override
            public void onPrice(boolean asc) {
                sortField = "1";
                sortOrder = asc ? "0" : "1";
                reloadCoupons();
            }

            @Override
            public void onPopularity(boolean asc) {
                sortField = "4";
                sortOrder = asc ? "0" : "1";
                reloadCoupons();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The layout already shows its spinner when it calls onRefresh, so there is no
                // setRefreshing(true) here. Unlike the search click, lastVisiblePosition is left
                // as it is.
                keyword = keywordInput.getText().toString();
                page = 1;
                loadedPage = 0;
                loadedCount = 0;
                coupons.clear();
                adapter.notifyDataSetChanged();
                loadCoupons();
            }
        });

        // Only a non-empty extra starts a load when the screen opens; otherwise the list stays
        // empty until the user searches.
        String pack = getIntent().getStringExtra("pack");
        if (!TextUtils.isEmpty(pack)) {
            packName = pack;
            loadCoupons();
        }
    }

    private ImageButton searchButton;

    private ImageButton listModeButton;

    private SortBarView sortBar;

    /**
     * 初始化Toolbar
     */
    private void initToolbar() {
        context = this;
        StatusBarUtil.setup(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow enabled here is handled in onOptionsItemSelected, which finishes the
            // activity.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * 重新加载数据
     */
    private void reloadCoupons() {
        // Uses the same reset as a search click but keeps the current keyword instead of reading
        // the input again.
        page = 1;
        loadedPage = 0;
        loadedCount = 0;
        coupons.clear();
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(true);
        loadCoupons();
    }

    /**
     * 初始化RecyclerView
     */
    private void initRecyclerView() {
        // Two spans per row; the span size lookup set in setSpanSize decides whether an item takes
        // one span or both.
        layoutManager = new GridLayoutManager(recyclerView.getContext(), 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.HORIZONTAL));

        // Created once; afterwards it is only cleared or appended to, each time followed by
        // notifyDataSetChanged.
        coupons = new ArrayList<>();

        adapter = new GoodsAdapter(context, coupons, "coupon");
        adapter.setViewType(2); //默认列表模式
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //0是停止滑动
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition + 1 == adapter.getItemCount() && hasMore && !refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(true);
                    loadCoupons();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Saved here on every scroll step so the idle check above can compare it with the
                // item count.
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });

        adapter.setListener(new GoodsAdapter.GoodsClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The click is recorded before the detail screen opens; collectCoupon returns at
                // once when there is no token.
                collectCoupon(coupons.get(position));
                Intent intent = new Intent(context, GoodsDetailActivity.class);
                intent.putExtra("coupon_bean", coupons.get(position));
                intent.putExtra("type", "ali");
                startActivity(intent);
            }
        });
    }

    /**
     * 设置一行显示数量
     */
    private void setSpanSize(final int spanSize) {
        // Replaces the lookup with one that gives every position the same span size. For example,
        // setSpanSize(2) makes each item fill both columns. notifyDataSetChanged makes the grid
        // lay out again with the new sizes.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return spanSize;
            }
        });
        adapter.notifyDataSetChanged();
    }

    /**
     * 设置空数据视图
     *
     * @param visible 是否显示内容
     */
    private void setContentVisible(final boolean visible) {
        // The visibility change is posted to the UI thread, so callers on any thread can use this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private String packName = "";

    /**
     * Next page number to request; it moves forward only after a page returns items.
     */
    private int page = 1;

    /**
     * Last page that returned items; 0 means nothing has loaded since the last reset, and this
     * decides whether the empty view replaces the list.
     */
    private int loadedPage = 0;

    private int loadedCount = 0;

    private int lastVisiblePosition = 0;

    /**
     * Starts false, so scrolling does nothing until a load has set it.
     */
    private boolean hasMore = false;

    private String sortField = "0"; //排序字段

    private String sortOrder = "0"; //排序方向

    /**
     * 加载优惠券
     */
    private void loadCoupons() {
        // Asks for 10 coupons per page at the current page number, filtered by the keyword.
        RequestParams params = new RequestParams("SearchAlimama");
        params.put("perPageSize", 10);
        params.put("toPage", page);
        params.put("key", keyword);
        params.put("platform", null);
        ApiClient.getService().postAppApi(params.toMap()).enqueue(new Callback<BaseResponse>() {

            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // Spinner and loading dialog are turned off first, so every branch below leaves
                // them off.
                refreshLayout.setRefreshing(false);
                LoadingDialog.dismiss();
                try {
                    if (!response.isSuccessful()) {
                        // page is not advanced, so with hasMore true the next scroll to the bottom
                        // asks for the same page again.
                        hasMore = true;
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }
                    BaseResponse baseResponse = response.body();
                    Log.d("SearchCouponActivity", "请求返回  " + baseResponse.toJson(baseResponse));
                    // Items are appended only when the response reports both success and more
                    // data; any other answer takes the else branch below.
                    if (baseResponse.isSuccess() && baseResponse.isMore()) {
                        JSONArray array = new JSONArray(baseResponse.getDataJson());
                        if (array.length() > 0) {
                            setContentVisible(true);
                            hasMore = true;
                            // For example, a load of page 1 leaves loadedPage 1 and page 2 for the
                            // next scroll.
                            loadedPage = page;
                            page = loadedPage + 1;
                            coupons.addAll(Coupon.parseList(array.toString()));
                            adapter.notifyDataSetChanged();
                        } else {
                            hasMore = false;
                            // loadedPage is 0 before any success and 1 after the first page, so
                            // the empty view replaces the list only when no page has been loaded.
                            if (loadedPage < 1) {
                                setContentVisible(false);
                            }
                        }
                    } else {
                        // With no page loaded yet, the empty view is shown. Otherwise the loaded
                        // items stay and a toast explains the stop. Status -82 shows the server's
                        // message, and when pages are already loaded it keeps hasMore true so
                        // scrolling can try again.
                        hasMore = false;
                        if (loadedPage < 1) {
                            setContentVisible(false); //没有任何内容
                            if (baseResponse.getStatus() == -82) {
                                ToastUtils.show(baseResponse.getMessage());
                            }
                        } else { //还有内容
                            if (baseResponse.getStatus() == -82) {
                                hasMore = true;
                                ToastUtils.show(baseResponse.getMessage());
                            } else {
                                ToastUtils.show("已经到底了！");
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("SearchCouponActivity", e.toString());
                    e.printStackTrace();
                    // Any exception, including a null body or bad JSON, hides the list even when
                    // earlier pages were loaded, and it stops further scroll loads.
                    hasMore = false;
                    ToastUtils.show("抱歉，出现异常");
                    setContentVisible(false);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                refreshLayout.setRefreshing(false);
                // page is unchanged and hasMore stays true, so a later scroll to the bottom
                // retries the same page.
                hasMore = true;
                LoadingDialog.dismiss();
                ToastUtils.show("网络异常，请重试");
            }
        });
    }

    /**
     * 记录优惠券点击数据
     *
     * @param coupon 优惠券实体bean
     */
    private void collectCoupon(Coupon coupon) {
        // Clicks are recorded only when a user token is set.
        if (TextUtils.isEmpty(GlobalState.userToken)) {
            return;
        }
        // Sends the tapped coupon's fields with type "2" under the user's token.
        RequestParams params = new RequestParams(GlobalState.userToken, "SetCollect2");
        params.put("type", "2");
        params.put("name", coupon.getCouponName());
        params.put("origin", coupon.getOrigin());
        params.put("sales", coupon.getSales());
        params.put("couponType", coupon.getType());
        params.put("price", coupon.getPrice());
        params.put("amount", coupon.getAmount());
        params.put("discount", coupon.getDiscount());
        params.put("couponurl", coupon.getCouponUrl());
        params.put("pictureurl", coupon.getPictureUrl());
        params.put("shop", coupon.getShop());
        params.put("id", coupon.getId());
        params.put("detailurl", coupon.getDetailUrl());
        params.put("validstart", coupon.getValidStart());
        params.put("validend", coupon.getValidEnd());
        params.put("commissionrate", coupon.getCommissionRate());
        params.put("seller", coupon.getSeller());
        params.put("shelfdtt", coupon.getShelfTime());

        ApiClient.getService().postCollectApi(params.toMap()).enqueue(new Callback<BaseResponse>() {

            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                try {
                    if (!response.isSuccessful()) {
                        return;
                    }
                    BaseResponse baseResponse = response.body();
                    Log.d("SearchCouponActivity", "请求返回[点击]  " + baseResponse.toJson(baseResponse));
                    // The collect result is only logged; its outcome does not affect navigation to
                    // the detail screen.
                    baseResponse.isSuccess();
                } catch (Exception e) {
                    Log.e("SearchCouponActivity", e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                Log.e("SearchCouponActivity", "", t);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the toolbar up arrow enabled in initToolbar by closing the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
