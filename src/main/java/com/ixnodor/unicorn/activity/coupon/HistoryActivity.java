/*
 * Shows the signed-in user's coupon list, fetched page by page from the "CollectList" call with
 * type "2", and opens a coupon's detail screen when it is tapped. onCreate finds the views,
 * installs pull-to-refresh and calls setupRecyclerView, which builds the adapter over the shared
 * coupons list and starts the first load behind a loading dialog. loadCoupons sends the page held
 * in nextPage and, on reply, appends the rows and moves the paging fields forward. The scroll
 * listener reads those fields to decide when to ask for the next page, and the refresh listener
 * resets them to start over from page 1.
 */
package com.ixnodor.unicorn.activity.coupon;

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
import com.ixnodor.unicorn.adapter.GoodsAdapter;
import com.ixnodor.unicorn.api.ApiClient;
import com.ixnodor.unicorn.api.BaseResponse;
import com.ixnodor.unicorn.api.PageResult;
import com.ixnodor.unicorn.api.RequestParams;
import com.ixnodor.unicorn.bean.Coupon;
import com.ixnodor.unicorn.customview.DividerItemDecoration;
import com.ixnodor.unicorn.global.GlobalState;
import com.ixnodor.unicorn.ui.LoadingDialog;
import com.ixnodor.unicorn.ui.StatusBarUtil;
import com.ixnodor.unicorn.ui.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class HistoryActivity extends AppCompatActivity {

    SwipeRefreshLayout refreshLayout;
    TextView emptyView;
    RecyclerView recyclerView;
    /**
     * The adapter's backing list: rows are only appended here and cleared on refresh, and the
     * adapter is notified after each change.
     */
    List<Coupon> coupons;
    GoodsAdapter adapter;

    private Context context;//上下文
    private int listMode = 2;//列表模式
    private String couponType = "2";

    /**
     * nextPage is what the next request asks for; lastPage and totalPages come from the last
     * non-empty reply, and the scroll listener loads more only while lastPage < totalPages.
     */
    private int nextPage = 1;//下一页
    private int lastPage = 0;//上一页
    private int totalPages = 0;//总页数
    /**
     * Refreshed in onScrolled, so the idle check in onScrollStateChanged sees the position where
     * the last scroll ended.
     */
    private int lastVisiblePosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        initToolbar();

        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefresh);
        emptyView = (TextView)findViewById(R.id.emptyView);
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);

        // Pull-to-refresh drops every loaded row and resets paging, so the next reply is treated
        // as page 1 again; the layout shows its own spinner, so none is turned on here.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                nextPage = 1;
                lastPage = 0;
                totalPages = 0;
                coupons.clear();
                adapter.notifyDataSetChanged();

                loadCoupons();
            }
        });

        // This creates coupons and adapter; the refresh listener above uses them but can only fire
        // after onCreate has returned.
        setupRecyclerView();
    }

    private void initToolbar(){
        // setupRecyclerView builds its layout manager, divider and adapter with this context, so
        // initToolbar has to run before it.
        context = this;
        StatusBarUtil.setup(this);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("浏览记录");
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);// 添加返回箭头
        }
    }

    void setupRecyclerView(){
        coupons = new ArrayList<>();
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.HORIZONTAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new GoodsAdapter(context, coupons, "coupon");
        adapter.setViewType(1);

        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // True when scrolling stops with the final row showing; for example, with 10 rows
                // loaded the last visible position is 9, and 9 + 1 == 10.
                if(newState == RecyclerView.SCROLL_STATE_IDLE &&
                        lastVisiblePosition +1 == adapter.getItemCount()){

                    if(lastPage < totalPages){//判断是否有下一页
                        // While the spinner is showing a load is taken to be running, so a second
                        // idle stop at the bottom does not request the same page again.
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

        // pos indexes coupons directly, since the adapter was built over that same list.
        adapter.setListener(new GoodsAdapter.GoodsClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                Intent intent = new Intent(context, CouponDetailActivity.class);
                intent.putExtra("coupon_bean", coupons.get(pos));
                startActivity(intent);
            }
        });

        // The first load shows the loading dialog instead of the refresh spinner; both are cleared
        // in either callback.
        LoadingDialog.show(context);
        loadCoupons();
    }

    private void setListVisible(final boolean visible){
        // Posts the visibility change to the UI thread, so the method can be called from any
        // thread.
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
        // Sends the user token with each request; pageSize 10 and the "type" value are the same
        // for every page.
        RequestParams requestParams = new RequestParams(GlobalState.userToken, "CollectList");
        requestParams.put("pageSize", 10);
        requestParams.put("currentPage", nextPage);
        requestParams.put("type", couponType);

        ApiClient.getService().postCollectApi(requestParams.toMap()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // Indicators are cleared before the reply is examined, so they stop even when the
                // reply is an error or parsing throws.
                refreshLayout.setRefreshing(false);
                LoadingDialog.dismiss();

                try {
                  if(response.isSuccessful()){
                      BaseResponse result = response.body();
                      Log.d("HistoryActivity", "请求返回  " + result.toJson(result));

                      if(result.isSuccess()){
                          PageResult pageResult = PageResult.parse(result.getDataJson());

                          // Example: a first reply with current page 1 of 3 gives lastPage 1,
                          // totalPages 3, nextPage 2; after page 3 arrives lastPage equals
                          // totalPages and scrolling loads no more.
                          if(pageResult.getCount() > 0){
                              setListVisible(true);
                              lastPage = pageResult.getCurrentPage();
                              totalPages = pageResult.getCountPage();
                              nextPage = lastPage + 1;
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
                    Log.e("HistoryActivity", e.toString());
                    e.printStackTrace();
                    ToastUtils.show("抱歉，出现异常");
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                refreshLayout.setRefreshing(false);
                LoadingDialog.dismiss();
                ToastUtils.show("网络异常，请重试");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow enabled in initToolbar closes this screen.
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
