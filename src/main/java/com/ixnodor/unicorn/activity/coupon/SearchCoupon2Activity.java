/*
 * Searches coupons by keyword through the "CouponSearch" call and shows the results in a
 * two-column grid that can switch to one item per row. A search, a sort change, pull-to-refresh or
 * a "pack" or "channel" value in the launch intent each reset paging and call loadCoupons. It
 * sends the current keyword, sort field, sort direction, pack and channel with the page to fetch,
 * and its reply appends rows and advances the paging fields that the scroll listener uses to load
 * further pages. Each load is numbered in requestCount so a reply to a replaced load is ignored.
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
import android.view.inputmethod.InputMethodManager;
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
import com.ixnodor.unicorn.api.PageResult;
import com.ixnodor.unicorn.api.RequestParams;
import com.ixnodor.unicorn.customview.DividerItemDecoration;
import com.ixnodor.unicorn.customview.SortBarView;
import com.ixnodor.unicorn.bean.Coupon;
import com.ixnodor.unicorn.global.GlobalState;
import com.ixnodor.unicorn.ui.LoadingDialog;
import com.ixnodor.unicorn.ui.StatusBarUtil;
import com.ixnodor.unicorn.ui.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchCoupon2Activity extends AppCompatActivity {
    SwipeRefreshLayout refreshLayout;
    TextView emptyView;

    /**
     * The views are found in onCreate after initToolbar; setupRecyclerView and every listener use
     * them afterwards.
     */
    private EditText keywordInput;
    private ImageButton searchButton, listModeButton;
    private SortBarView sortBar;
    private RecyclerView recyclerView;
    private List<Coupon> coupons;
    private GoodsAdapter adapter;
    /**
     * Kept as a field because onScrolled reads the last visible position from it and setSpanSize
     * swaps its span lookup.
     */
    private GridLayoutManager layoutManager;

    private Context context;//上下文
    private String keyword;//关键字
    /**
     * 2 is the two-column layout that setupRecyclerView starts with, 1 the layout where each item
     * fills the row; the button toggles between them.
     */
    private int listMode = 2;//列表模式
    /**
     * Sent as "sort" and "sortDirect"; each sort-bar callback sets them and reloads from page 1.
     */
    private String sortField = "0";
    private String sortDirection = "0";

    /**
     * Stay null unless the launch intent carries them; once set they go into every later request.
     */
    private String pack = null;
    private String channel = null;

    /**
     * currentPage is the page the next request asks for; lastPage and totalPages come from the
     * last non-empty reply.
     */
    private int currentPage = 1;//当前页
    private int lastPage = 0;//上一页
    private int totalPages = 0;//总页数
    private int lastVisiblePosition = 0;
    /**
     * Counts the loads sent. A reply to a load that a later one replaced is dropped.
     */
    private int requestCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_coupon2);

        initToolbar();
        // Also set inside initToolbar; setupRecyclerView below needs it.
        context = this;
        keywordInput = (EditText)findViewById(R.id.et_keyword);
        searchButton = (ImageButton)findViewById(R.id.btn_search);
        listModeButton = (ImageButton)findViewById(R.id.btn_list_mode);
        sortBar = (SortBarView)findViewById(R.id.sortBarView);
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefresh);
        emptyView = (TextView)findViewById(R.id.emptyView);

        //隐藏键盘
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null){
            imm.hideSoftInputFromWindow(keywordInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Builds coupons and adapter, which the button and refresh listeners below rely on.
        setupRecyclerView();

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyword is read only when the button is tapped; until then requests carry a
                // null keyword.
                keyword = keywordInput.getText().toString();

                currentPage = 1;
                lastPage = 0;
                totalPages = 0;
                coupons.clear();
                adapter.notifyDataSetChanged();
                // Unlike pull-to-refresh, a tap does not show the spinner by itself, so it is
                // turned on here.
                refreshLayout.setRefreshing(true);
                loadCoupons();
            }
        });

        listModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching to mode 2 gives every item span 1 of the grid's 2 columns, two per
                // row; mode 1 gives span 2, one per row.
                if(listMode == 1){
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
            public void onSynthesize(boolean downArrow) {
                sortField = "0";
                // Each sort callback maps the down arrow to "0" and any other state to "1".
                sortDirection = downArrow ? "0" : "1";
                reload();
            }

            @Override
            public void onSales(boolean downArrow) {
                sortField = "3";
                sortDirection = downArrow ? "0" : "1";
                reload();
            }

            @Override
            public void onPrice(boolean downArrow) {
                sortField = "1";
                sortDirection = downArrow ? "0" : "1";
                reload();
            }

            @Override
            public void onPopularity(boolean downArrow) {
                sortField = "4";
                sortDirection = downArrow ? "0" : "1";
                reload();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                currentPage = 1;
                lastPage = 0;
                totalPages = 0;
                coupons.clear();
                adapter.notifyDataSetChanged();
                loadCoupons();
            }
        });

        // The local pack shadows the field, so this.pack is needed to store it; an empty or absent
        // extra starts no load.
        String pack = getIntent().getStringExtra("pack");
        if (!TextUtils.isEmpty(pack)) {
            this.pack = pack;
           loadCoupons();
        }

        String channel = getIntent().getStringExtra("channel");
        // Like pack, a channel extra triggers a load of its own.
        if (!TextUtils.isEmpty(channel)) {
            this.channel = channel;
            loadCoupons();
        }
    }

    private void initToolbar(){
        context = this;
        StatusBarUtil.setup(this);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);// 添加返回箭头
        }
    }

    /**
     * Same reset as pull-to-refresh, but it also turns the spinner on, since no pull gesture has
     * done so.
     */
    private void reload(){
        currentPage = 1;
        lastPage = 0;
        totalPages = 0;
        coupons.clear();
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(true);
        loadCoupons();
    }

    private void setupRecyclerView(){
        // Two spans to match view type 2; no span lookup is set yet, so each item takes the
        // default one span.
        layoutManager = new GridLayoutManager(recyclerView.getContext(), 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.HORIZONTAL));
        coupons = new ArrayList<>();
        adapter = new GoodsAdapter(context, coupons, "coupon");
        adapter.setViewType(2);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Fires when scrolling stops with the final row showing, for example last visible
                // position 9 with 10 rows loaded.
                if(newState == RecyclerView.SCROLL_STATE_IDLE &&
                        lastVisiblePosition +1 == adapter.getItemCount()){

                    if(lastPage < totalPages){//判断是否有下一页
                        // A showing spinner means a load is running, so another page is not
                        // requested on top of it.
                        if(!refreshLayout.isRefreshing()){
                            refreshLayout.setRefreshing(true);
                            loadCoupons();//加载下一页
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });

        adapter.setListener(new GoodsAdapter.GoodsClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                // Passes the coupon's getCoupon value to GlobalState.broadcastCollectCoupon before
                // the detail screen is opened.
                GlobalState.broadcastCollectCoupon(context, coupons.get(pos).getCoupon());

                Intent intent = new Intent(context, CouponDetailActivity.class);
                intent.putExtra("coupon_bean", coupons.get(pos));
                startActivity(intent);
            }
        });
    }

    /**
     * The lookup returns the same size for every position, so the whole grid switches at once;
     * notifying the adapter redraws the rows with the view type just set.
     */
    private void setSpanSize(final int spanSize) {
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return spanSize;
            }
        });
        adapter.notifyDataSetChanged();
    }

    private void setListVisible(final boolean visible){
        // Runs the change on the UI thread, so the method can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(visible){
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }else{
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void loadCoupons(){
        RequestParams requestParams = new RequestParams("CouponSearch");
        requestParams.put("pageSize", 10);
        requestParams.put("currentPage", currentPage);
        requestParams.put("keyword", keyword);
        requestParams.put("sort", sortField);
        requestParams.put("sortDirect", sortDirection);
        requestParams.put("pack",pack);
        requestParams.put("channel",channel);

        Log.d("SearchCouponActivity", "loadCouponData: " + requestParams.toMap());
        // Example: page 2 is loading as number 4 when a sort tap sends number 5; the reply to 4
        // then finds requestCount at 5 and returns early.
        final int request = ++requestCount;

        ApiClient.getService().postAppApi(requestParams.toMap()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // A load replaced by a later one would add its old rows to the new list. Its
                // reply is dropped, and the later load's reply stops the spinner.
                if(request != requestCount){
                    return;
                }
                refreshLayout.setRefreshing(false);
                LoadingDialog.dismiss();
                try {
                    if(response.isSuccessful()){
                        BaseResponse result = response.body();

                        Log.d("SearchCouponActivity", "请求返回  " + result.toJson(result));

                        if(result.isSuccess()){
                            PageResult pageResult = PageResult.parse(result.getDataJson());

                            // Example: a reply with current page 1 of 4 sets lastPage 1,
                            // totalPages 4, currentPage 2; once page 4 arrives lastPage equals
                            // totalPages and scrolling stops loading.
                            if(pageResult.getCount() > 0){
                                setListVisible(true);
                                lastPage = pageResult.getCurrentPage();
                                totalPages = pageResult.getCountPage();
                                currentPage = lastPage + 1;
                                coupons.addAll(Coupon.parseList(pageResult.getDataJson()));
                                adapter.notifyDataSetChanged();
                            } else if(pageResult.getCurrentPage() <= 1){
                                setListVisible(false);
                            }
                        } else {
                            ToastUtils.show(result.getMessage());
                        }
                    } else {
                        ToastUtils.show("网络异常，请重试");
                    }
                }catch (Exception e){
                    Log.e("SearchCouponActivity", e.toString());
                    e.printStackTrace();
                    ToastUtils.show("抱歉，出现异常");
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A failed call clears the indicators and shows a toast; the paging fields keep
                // their values, so the same page is asked for again on the next load.
                refreshLayout.setRefreshing(false);
                LoadingDialog.dismiss();
                ToastUtils.show("网络异常，请重试");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow turned on in initToolbar closes this screen.
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
