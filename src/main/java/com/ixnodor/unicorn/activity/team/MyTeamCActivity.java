/*
 * Shows the team members returned by the "TeamList_C" backend call, ten rows per page, filtered by
 * an optional grade chosen in a spinner. onCreate builds the toolbar, views, pull-to-refresh
 * listener, spinner and list, then shows a loading dialog and requests page one. Pull-to-refresh,
 * a new spinner choice and scrolling to rest on the last row all call loadTeamList, which sends
 * currentPage and grade. Its callback updates loadedPage, totalPages and currentPage and appends
 * rows to teamList, the list the adapter draws. requestCount numbers each request so only the
 * newest reply changes the screen.
 */
package com.ixnodor.unicorn.activity.team;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.adapter.MemberAdapter;
import com.ixnodor.unicorn.api.ApiClient;
import com.ixnodor.unicorn.api.BaseResponse;
import com.ixnodor.unicorn.api.PageResult;
import com.ixnodor.unicorn.api.RequestParams;
import com.ixnodor.unicorn.bean.Friend;
import com.ixnodor.unicorn.customview.DividerItemDecoration;
import com.ixnodor.unicorn.global.Constants;
import com.ixnodor.unicorn.ui.LoadingDialog;
import com.ixnodor.unicorn.ui.StatusBarUtil;
import com.ixnodor.unicorn.ui.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的团队
 */
public class MyTeamCActivity extends AppCompatActivity {

    SwipeRefreshLayout refreshLayout;
    TextView emptyView;
    RecyclerView recyclerView;

    private Context context;
    private Spinner gradeSpinner;
    private int pendingCount = 0;
    /**
     * currentPage is the page the next request asks for. loadedPage and totalPages come from the
     * last reply that had rows, and more pages are fetched only while loadedPage is below
     * totalPages. They start at 1 and 0, so that test fails until the first reply arrives and
     * scrolling cannot send a second request early.
     */
    private int currentPage = 1;
    private int loadedPage = 1, totalPages = 0;
    /**
     * Created once in initRecyclerView and handed to the adapter; it is only cleared and appended
     * to, never replaced, so the adapter always sees the current rows.
     */
    List<Friend> teamList;
    MemberAdapter adapter;
    /**
     * Index of the last row on screen, updated on every scroll event and read when scrolling stops
     * to decide whether to load the next page.
     */
    private int lastVisiblePosition = 0;
    /**
     * Sent as the grade parameter: empty for all grades, otherwise the spinner position as text,
     * so position 2 sends "2".
     */
    private String grade= "";
    // 跳过 Spinner 初始化时触发的第一次选中回调，onCreate 已加载第一页
    private boolean spinnerInitialized = false;
    // Counts the requests sent; a reply to any but the latest is dropped.
    private int requestCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_team_c);
        initToolbar();
        gradeSpinner = (Spinner) findViewById(R.id.spinner);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        emptyView = (TextView) findViewById(R.id.emptyView);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        //list刷新监听器
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh restarts from page one. Rows are dropped, and loadedPage and
                // totalPages are set to 0 so the scroll trigger stays off until the new first page
                // arrives; the swipe gesture already shows the indicator, so no dialog is opened.
                teamList.clear();
                currentPage = 1;
                loadedPage = 0;
                totalPages = 0;
                lastVisiblePosition = 0;
                teamList.clear();
                adapter.notifyDataSetChanged();
                loadTeamList();
            }
        });
        // teamList and adapter are created in initRecyclerView, so code that uses them directly
        // must come after it, as the first loadTeamList below does.
        initGradeSpinner();

        initRecyclerView();
        // The dialog covers only this first load; later loads show the refresh indicator instead,
        // and the callbacks dismiss both.
        LoadingDialog.show(context);
        loadTeamList();
    }

    private void initToolbar() {
        // context is set here, so initToolbar must run before initGradeSpinner, initRecyclerView
        // and LoadingDialog.show, which all read it.
        context = this;
        StatusBarUtil.setup(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("我的团队");
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initRecyclerView() {
        teamList = new ArrayList<Friend>();
        final LinearLayoutManager layoutManager = new LinearLayoutManager(
                context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.HORIZONTAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new MemberAdapter(teamList);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {//停止滚动
                    // Loads more only when the last row is on screen: with 10 rows the last index
                    // is 9, and 9 + 1 equals the item count of 10.
                    if (lastVisiblePosition + 1 == adapter.getItemCount()) {
                        // The refresh indicator doubles as a busy flag: it is switched on before
                        // the request and off when the latest reply arrives, so another idle
                        // scroll while waiting does not request the same page again.
                        if (loadedPage < totalPages && !refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(true);
                            loadTeamList();
                        }
                    }
                }
                //加载更多
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                //获取最后一个可见view的位置
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });
    }

    private void initGradeSpinner() {
        final ArrayList<String> tempList = new ArrayList<String>();
        tempList.add("全部");
        // maxGrade defaults to 0, which leaves only "全部". With maxGrade 3 the items are 全部, 1级,
        // 2级, 3级, so each spinner position equals its grade number.
        int maxGrade = getIntent().getIntExtra("maxGrade",0);
        for (int i = 1; i <= maxGrade; i++) {
            tempList.add(i + "级");
        }
        ArrayAdapter<String> gradeAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_dropdown_item, tempList);
        gradeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gradeSpinner.setAdapter(gradeAdapter);
        gradeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!spinnerInitialized) {
                    spinnerInitialized = true;
                    return;
                }
                if(position == 0 ){
                    grade= "";
                }else {
                    grade= String.valueOf(position);
                }
                // Same reset as pull-to-refresh, but the indicator is switched on by hand because
                // no swipe started it; this also keeps the scroll trigger from firing during the
                // load.
                teamList.clear();
                currentPage = 1;
                loadedPage = 0;
                totalPages = 0;
                lastVisiblePosition = 0;
                teamList.clear();
                adapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(true);
                loadTeamList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void showContent(final boolean hasData) {
        // Posts the visibility change to the UI thread, so it works whichever thread the caller
        // runs on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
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

    private void appendTeams(List<Friend> newTeams) {
        // Appends to the list the adapter already holds and redraws the whole list.
        teamList.addAll(newTeams);
        adapter.notifyDataSetChanged();
    }

    private void loadTeamList() {
        RequestParams params = new RequestParams(Constants.SERVICE_NAME, "TeamList_C");
        params.put("pageSize", 10);
        params.put("currentPage", currentPage);
        params.put("grade", grade);
        // Each load takes a new number before sending. Any load started afterwards raises
        // requestCount, which marks this reply stale in both callbacks.
        final int request = ++requestCount;
        ApiClient.getService().postBackApi(params.toMap()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // A reply for a grade or list already left is dropped; the newer request clears
                // the indicator and the dialog.
                if (request != requestCount) {
                    return;
                }
                // Cleared before any other check, so every outcome stops the refresh indicator and
                // the dialog, including the early return and a thrown exception.
                refreshLayout.setRefreshing(false);
                LoadingDialog.dismiss();
                try {
                    if (!response.isSuccessful()) {
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }
                    BaseResponse body = response.body();
                    Log.d("MyTeamActivity", "请求返回  " + body.toJson(body));
                    if (body.isSuccess()) {
                        PageResult pageResult = PageResult.parse(body.getDataJson());
                        // Page bookkeeping: for example, a reply for page 2 of 3 sets loadedPage
                        // 2, totalPages 3 and currentPage 3, so one more scroll load is allowed.
                        if (pageResult.getLength() > 0) {//有数据
                            showContent(true);
                            loadedPage = pageResult.getCurrentPage();
                            totalPages = pageResult.getCountPage();
                            currentPage = loadedPage + 1;
                            appendTeams(Friend.parseList(pageResult.getDataJson()));//解析json和添加数据
                        } else {//无数据
                            // An empty reply for page one shows the empty view. An empty later
                            // page leaves the rows already shown and the page counters unchanged.
                            if (pageResult.getCurrentPage() <= 1) {
                                showContent(false);
                            }
                        }
                    } else {
                        ToastUtils.show(body.getMessage());
                    }
                } catch (Exception e) {
                    Log.e("MyTeamActivity", e.toString());
                    e.printStackTrace();
                    ToastUtils.show("抱歉，出现异常");
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A failed call that is no longer the latest is ignored, just like a stale reply.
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
        // Up navigation closes the screen; every other item is also reported as handled by
        // returning true.
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else {
            return true;
        }
    }
}
