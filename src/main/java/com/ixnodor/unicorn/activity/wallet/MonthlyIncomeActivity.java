/*
 * Fetches income statistics in one request and flattens them into a list. Each year becomes a
 * level-1 row, followed by one level-2 row per month. Every row carries its year's total text as
 * its tag, and the floating bar shows the tag of the first visible row, so it always shows the
 * total for the year being scrolled. It moves up when the next type-1 row reaches it. Tapping a
 * row opens the monthly detail screen for that year and month. Pull-to-refresh clears both lists
 * before reloading, because loadData appends to them.
 */
package com.ixnodor.unicorn.activity.wallet;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.adapter.IncomeAdapter;
import com.ixnodor.unicorn.api.ApiClient;
import com.ixnodor.unicorn.api.BaseResponse;
import com.ixnodor.unicorn.api.RequestParams;
import com.ixnodor.unicorn.bean.ConfigItem;
import com.ixnodor.unicorn.bean.MonthlyStat;
import com.ixnodor.unicorn.customview.DividerItemDecoration;
import com.ixnodor.unicorn.global.GlobalState;
import com.ixnodor.unicorn.ui.LoadingDialog;
import com.ixnodor.unicorn.ui.StatusBarUtil;
import com.ixnodor.unicorn.ui.ToastUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

// 月收入
public class MonthlyIncomeActivity extends AppCompatActivity {

  SwipeRefreshLayout refreshLayout;
  TextView emptyView;
  RecyclerView recyclerView;
  /**
   * Flattened rows built from yearlyIncomes: year rows and month rows in order.
   */
  List<ConfigItem> items;
  IncomeAdapter adapter;
  LinearLayoutManager layoutManager;
  RelativeLayout suspensionBar;
  TextView totalMoneyText;

  int suspensionHeight;
  /**
   * Parsed per-year statistics that loadData appends to.
   */
  private List<MonthlyStat> yearlyIncomes;
  private String year;
  private Context context;

  int currentPosition = 0;

  List<ConfigItem> cachedItems = new ArrayList<>();

  int itemCount = 0;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_monthly_income);
    initToolbar();

    refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
    emptyView = (TextView) findViewById(R.id.emptyView);
    recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    suspensionBar = (RelativeLayout) findViewById(R.id.suspensionBar);
    totalMoneyText = (TextView) findViewById(R.id.tv_totalMoney);

    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override public void onRefresh() {
        // Both lists are cleared, since loadData appends and a reload would otherwise duplicate
        // every year.
        items.clear();
        yearlyIncomes.clear();
        adapter.notifyDataSetChanged();
        loadData();
      }
    });

    initRecyclerView();
    year = currentYearIndex();

    // context is set by initToolbar, which has already run.
    LoadingDialog.show(context);
    loadData();
  }

  private void initToolbar() {
    context = this;
    StatusBarUtil.setup(this);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle("月收入");
    setSupportActionBar(toolbar);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  private void initRecyclerView() {
    yearlyIncomes = new ArrayList<>();
    items = new ArrayList<>();
    layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setHasFixedSize(true);
    recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.HORIZONTAL));
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    adapter = new IncomeAdapter(items);
    recyclerView.setAdapter(adapter);

    adapter.setListener(new IncomeAdapter.OnItemClickListener() {
      @Override public void onItemClick(android.view.View view, int position) {
        // Only month rows take clicks; they carry their year and month.
        ConfigItem item = items.get(position);
        // The extra is built from the row's version (year) and ordinal (month), for example
        // "Y年M月".
        startActivity(new Intent(context, MonthlyIncomeDetailActivity.class)
            .putExtra("month", item.getVersion() + "年" + item.getOrdinal() + "月"));
      }
    });

    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // 获取悬浮条高度
        suspensionHeight = suspensionBar.getHeight();
      }

      @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // With one row or none there is nothing to track.
        if(items.size() <= 1) return;

        // 滚动时下个为标题,则悬浮条跟着移动
        if (adapter.getItemViewType(currentPosition + 1) == 1) {
          View view = layoutManager.findViewByPosition(currentPosition + 1);
          if (view != null) {
            if (view.getTop() <= suspensionHeight) {
              suspensionBar.setY(-(suspensionHeight - view.getTop()));
            } else {
              suspensionBar.setY(0);
            }
          }
        }
        // 第一个可见项变化时才进行更换，保证只执行一次
        if (currentPosition != layoutManager.findFirstVisibleItemPosition()) {
          currentPosition = layoutManager.findFirstVisibleItemPosition();
          suspensionBar.setY(0);
          updateTotalText();
          adapter.getItemViewType(currentPosition);
        }
      }

    });
  }

  private String currentYearIndex(){
    Calendar calendar = Calendar.getInstance();
    // Counts years from 2017 as 1, so 2017 gives "1" and each later year adds one.
    return String.valueOf(calendar.get(Calendar.YEAR) - 2017 + 1);
  }

  // 更新总收入
  private void updateTotalText() {
    // Year rows and month rows share their year's tag, so the bar text depends only on which year
    // currentPosition falls in.
    totalMoneyText.setText(items.get(currentPosition).getTag());
  }

  /**
   * On an empty result the floating bar is hidden together with the list.
   */
  private void showEmptyState(final boolean hasData) {
    runOnUiThread(new Runnable() {
      @Override public void run() {
        if (hasData) {
          emptyView.setVisibility(View.GONE);
          recyclerView.setVisibility(View.VISIBLE);
          suspensionBar.setVisibility(View.VISIBLE);
        } else {
          recyclerView.setVisibility(View.GONE);
          suspensionBar.setVisibility(View.GONE);
          emptyView.setVisibility(View.VISIBLE);
        }
      }
    });

  }

  private void loadData() {
    RequestParams params = new RequestParams(GlobalState.userToken, "IncomeStatistic");
    // Asks for statistics covering 10 years.
    params.put("years", 10);
    Call<BaseResponse> call = ApiClient.getService().postBaseApi(params.toMap());
    call.enqueue(new Callback<BaseResponse>() {
      @Override public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
        refreshLayout.setRefreshing(false);
        LoadingDialog.dismiss();
        try {
          if (response.isSuccessful()) {
            BaseResponse info = response.body();
            Log.d("MonthlyIncomeActivity", "请求返回  " + info.toJson(info));
            if (info.isSuccess()) {
              // Appends to yearlyIncomes, which relies on the refresh listener having cleared it
              // first.
              yearlyIncomes.addAll(MonthlyStat.parseList(info.getDataJson()));

              if(yearlyIncomes.size() > 0) {
                showEmptyState(true);
                // For each year one level-1 row is added, then its months as level-2 rows, so a
                // year's months always follow its header.
                for (MonthlyStat yearlyStat: yearlyIncomes) {
                  ConfigItem yearItem = new ConfigItem();
                  yearItem.setTitle(String.format("%s年（总收入￥%s）", yearlyStat.getYearNum(), yearlyStat.getYearTotal()));
                  yearItem.setTag(String.format("%s年（总收入￥%s）", yearlyStat.getYearNum(), yearlyStat.getYearTotal()));
                  yearItem.setLevel(1); // 1 年
                  items.add(yearItem);

                  // A year without month data adds only its header row.
                  if(yearlyStat.getMonthStatistic() != null) {
                    for (int i = 0; i < yearlyStat.getMonthStatistic().size(); i++) {
                      ConfigItem item = new ConfigItem();
                      item.setVersion(yearlyStat.getYearNum());
                      item.setOrdinal(yearlyStat.getMonthStatistic().get(i).getMonthNum());
                      item.setTitle(String.format("%s月收入", yearlyStat.getMonthStatistic().get(i).getMonthNum()));
                      item.setSubtitle("￥" + yearlyStat.getMonthStatistic().get(i).getMonthTotal());
                      item.setTag(String.format("%s年（总收入￥%s）", yearlyStat.getYearNum(), yearlyStat.getYearTotal()));
                      item.setLevel(2); //  2 月
                      items.add(item);
                    }
                  }
                }

                // Sets the bar text from the row at currentPosition before the adapter redraws.
                updateTotalText();
                adapter.notifyDataSetChanged();
              } else
              showEmptyState(false);
            } else
              ToastUtils.show(info.getMessage());
          } else
            ToastUtils.show("网络异常，请重试");
        } catch (Exception e) {
          Log.e("MonthlyIncomeActivity", e.toString());
          e.printStackTrace();
          ToastUtils.show("抱歉，出现异常");
        }
      }

      @Override public void onFailure(Call<BaseResponse> call, Throwable t) {
        // The spinner and loading dialog are cleared on failure too, so a retry by pull is
        // possible.
        refreshLayout.setRefreshing(false);
        LoadingDialog.dismiss();
        ToastUtils.show("网络异常，请重试");
      }
    });
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Home closes the screen and search only shows its title; both return true as handled.
    if (id == android.R.id.home) {
      finish();
    } else if (id == R.id.action_search)
      ToastUtils.show(item.getTitle());
    else
      return super.onOptionsItemSelected(item);
    return true;
  }

}
