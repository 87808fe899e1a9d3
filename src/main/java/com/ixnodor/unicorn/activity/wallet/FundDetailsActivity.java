/*
 * Shows one month's fund records as a paged list whose row 0 is a month header. A bar floating
 * over the list shows the label of the first visible row and is pushed up when the next type-1 row
 * reaches it. The month can change through pull-to-refresh, the month picker or scrolling to the
 * bottom, and each path ends in loadData. Refresh and month change first reset items to the header
 * row, currentPosition to 0 and pageNumber to 1. loadData appends each page to the shared items
 * list, and requestCount keeps a late reply from an earlier request out of it.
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
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.adapter.DetailAdapter;
import com.ixnodor.unicorn.api.ApiClient;
import com.ixnodor.unicorn.api.BaseResponse;
import com.ixnodor.unicorn.api.PageResult;
import com.ixnodor.unicorn.api.RequestParams;
import com.ixnodor.unicorn.bean.ConfigItem;
import com.ixnodor.unicorn.bean.Remark;
import com.ixnodor.unicorn.customview.DividerItemDecoration;
import com.ixnodor.unicorn.global.GlobalState;
import com.ixnodor.unicorn.ui.LoadingDialog;
import com.ixnodor.unicorn.ui.MonthPickerDialog;
import com.ixnodor.unicorn.ui.StatusBarUtil;
import com.ixnodor.unicorn.ui.ToastUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

// 资金明细
public class FundDetailsActivity extends AppCompatActivity {

  SwipeRefreshLayout refreshLayout;
  TextView emptyView;
  RecyclerView recyclerView;
  List<Remark> items;
  DetailAdapter adapter;
  LinearLayoutManager layoutManager;
  RelativeLayout suspensionBar;
  TextView monthText;
  ImageButton selectDateButton;

  /**
   * Height of the floating bar, read in onScrollStateChanged; it stays 0 until the first
   * scroll-state change.
   */
  int suspensionHeight;
  private String year;
  private String month;
  private Context context;

  /**
   * Index of the first visible row, whose label the floating bar shows; it must stay a valid index
   * into items.
   */
  int currentPosition = 0;

  List<ConfigItem> pendingItems = new ArrayList<>();

  int loadCount = 0;

  /**
   * Next page to request: reset to 1 on refresh or month change, otherwise set to the returned
   * page plus one (a reply for page 2 makes it 3).
   */
  private int pageNumber = 1;
  /**
   * Taken from the last non-empty reply; more pages load only while currentPage < totalPages.
   */
  private int currentPage = 1;
  private int totalPages = 0;
  private int lastVisiblePosition = 0;
  // Counts the requests sent; a reply to any but the latest is dropped.
  private int requestCount = 0;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_fund_details);
    // Runs first because it sets context, which initRecyclerView and LoadingDialog.show below use.
    initToolbar();

    refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
    emptyView = (TextView) findViewById(R.id.emptyView);
    recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    suspensionBar = (RelativeLayout) findViewById(R.id.suspensionBar);
    monthText = (TextView) findViewById(R.id.tv_month);
    selectDateButton = (ImageButton) findViewById(R.id.btn_selectDate);

    selectDateButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        showDatePicker();
      }
    });

    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override public void onRefresh() {
        // Rebuilds the list as the header row alone, so index 0 is a header and currentPosition 0
        // stays valid before the new page arrives.
        items.clear();
        items.add(new Remark(year + "年" + month + "月", 1, year + "年" + month + "月"));
        currentPosition = 0;
        pageNumber = 1;
        adapter.notifyDataSetChanged();
        loadData();
      }
    });

    // Creates items and adapter, which the refresh listener above needs before it can fire.
    initRecyclerView();

    LoadingDialog.show(context);
    loadData();
  }

  private void initToolbar() {
    context = this;
    StatusBarUtil.setup(this);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle("资金明细");
    setSupportActionBar(toolbar);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  private void initRecyclerView() {
    items = new ArrayList<>();
    layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setHasFixedSize(true);
    recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.HORIZONTAL));
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    adapter = new DetailAdapter(items);
    recyclerView.setAdapter(adapter);

    adapter.setListener(new DetailAdapter.DetailClickListener() {
      @Override public void onItemClick(View v, int position) {
        ToastUtils.show(items.get(position).getValue());
      }
    });

    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // With only the header row there is nothing to scroll past.
        if(items.size() <= 1) return;

        // Stored here so onScrollStateChanged can tell whether the last row is showing.
        lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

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
          updateMonthText();
          adapter.getItemViewType(currentPosition);
        }
      }

      @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // 获取悬浮条高度
        suspensionHeight = suspensionBar.getHeight();

        // 到底部加载数据
        if (newState == RecyclerView.SCROLL_STATE_IDLE
            && lastVisiblePosition + 1 == adapter.getItemCount()) {
          // The spinner doubles as an in-flight flag, so a second bottom hit cannot start another
          // load while one is running.
          if(currentPage < totalPages && !refreshLayout.isRefreshing()){
            refreshLayout.setRefreshing(true);
            loadData();
          }
        }
      }
    });

    // 获取第一条为标题
    year = currentYear();
    month = currentMonth();
    items.add(new Remark(year + "年" + month + "月", 1, year + "年" + month + "月"));

    suspensionBar.setVisibility(View.VISIBLE);

    // 设置首项
    updateMonthText();
  }

  private String currentYear(){
    Calendar calendar = Calendar.getInstance();
    return String.valueOf(calendar.get(Calendar.YEAR));
  }

  private String currentMonth(){
    Calendar calendar = Calendar.getInstance();
    // Calendar.MONTH counts from 0, so one is added; the result is not zero-padded.
    return String.valueOf(calendar.get(Calendar.MONTH) + 1);
  }

  private void showDatePicker() {
    MonthPickerDialog pd = new MonthPickerDialog();
    pd.setOnDateSelectedListener(new MonthPickerDialog.OnDateSelectedListener() {
      @Override public void onDateSelected(View view, String date) {
        // Splits the picked value on "-", taking the first part as year and the second as month,
        // both kept as strings and sent as they are.
        String[] arr = date.split("-");
        year = arr[0];
        month = arr[1];
        items.clear();
        currentPosition = 0;
        items.add(new Remark(year + "年" + month + "月", 1, year + "年" + month + "月"));
        updateMonthText();
        pageNumber = 1;
        // Setting the spinner before the load also blocks the bottom-of-list load until this reply
        // returns.
        refreshLayout.setRefreshing(true);
        adapter.notifyDataSetChanged();
        loadData();
      }
    });
    pd.show(getFragmentManager(), "MyDatePickerDialog");
  }

  // 更新月份
  private void updateMonthText() {
    // Needs currentPosition to be a valid index into items.
    monthText.setText(items.get(currentPosition).getLabel());
  }

  private void showEmptyState(final boolean hasData) {
    // Visibility changes are posted to the UI thread.
    runOnUiThread(new Runnable() {
      @Override public void run() {
        if (hasData) {
          emptyView.setVisibility(View.GONE);
          recyclerView.setVisibility(View.VISIBLE);
        } else {
          recyclerView.setVisibility(View.GONE);
          emptyView.setVisibility(View.VISIBLE);
        }
      }
    });

  }

  private void loadData() {
    RequestParams params = new RequestParams(GlobalState.userToken, "FundDetails");
    // Pages hold 10 records; type is sent empty.
    params.put("pageSize", 10);
    params.put("currentPage", pageNumber);
    params.put("type", "");
    params.put("year", year);
    params.put("month", month);
    // Captures this call's number so its callbacks can compare it with requestCount when they run.
    final int request = ++requestCount;
    Call<BaseResponse> call = ApiClient.getService().postBaseApi(params.toMap());
    call.enqueue(new Callback<BaseResponse>() {
      @Override public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
        // A reply for a month or list already left is dropped; the newer one clears the spinner.
        if (request != requestCount) return;
        refreshLayout.setRefreshing(false);
        LoadingDialog.dismiss();
        try {
          if (response.isSuccessful()) {
            BaseResponse info = response.body();
            Log.d("FundDetailsActivity", "请求返回  " + info.toJson(info));
            if (info.isSuccess()) {
              JSONObject obj = new JSONObject(info.getDataJson());
              // The page envelope comes as a string under DataList inside the data JSON.
              PageResult pageResult = PageResult.parse(obj.getString("DataList"));
              if (pageResult.getLength() > 0) {
                showEmptyState(true);
                currentPage = pageResult.getCurrentPage();
                totalPages = pageResult.getCountPage();
                pageNumber = currentPage + 1;
                items.addAll(Remark.parseList(pageResult.getDataJson()));

                // Walks every row from index 1, old and new, giving each the selected month as
                // label, count 2 and a dark note colour; row 0, the header, keeps its own values.
                for (int i = 1; i < items.size(); i ++) {
                  items.get(i).setLabel(year + "年" + month + "月");
                  items.get(i).setCount(2);
                  items.get(i).setNote("#333333");
                }
                adapter.notifyDataSetChanged();
              } else {
                // An empty first page shows the empty view, while an empty later page leaves the
                // list as it is.
                if (pageResult.getCurrentPage() <= 1)
                  showEmptyState(false);
              }
            } else
              ToastUtils.show(info.getMessage());
          } else
            ToastUtils.show("网络异常，请重试");
        } catch (Exception e) {
          Log.e("FundDetailsActivity", e.toString());
          e.printStackTrace();
          ToastUtils.show("抱歉，出现异常");
        }
      }

      @Override public void onFailure(Call<BaseResponse> call, Throwable t) {
        if (request != requestCount) return;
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
