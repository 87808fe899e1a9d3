/*
 * Lists team members from the "TeamList_D" backend call in pages of ten, narrowed by a grade
 * picked in a spinner. onCreate sets up the toolbar, the refresh listener, the spinner and the
 * list, then opens a loading dialog and requests the first page. A swipe refresh, a changed grade
 * and an idle scroll that ends on the last row all call loadTeamList with the current page and
 * grade. The reply moves loadedPage, totalPages and currentPage forward and adds rows to teamList,
 * which the adapter renders. requestCount tags every request so that replies to superseded ones
 * are dropped.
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
public class MyTeamDActivity extends AppCompatActivity {

    SwipeRefreshLayout refreshLayout;
    TextView emptyView;
    RecyclerView recyclerView;

    private Context context;

    /**
     * currentPage is what the next request asks for. loadedPage and totalPages are taken from the
     * last reply that had rows, and scrolling loads more only while loadedPage is below
     * totalPages. The start values 1 and 0 make that test false before any reply, so no page can
     * be requested twice at startup.
     */
    private int currentPage = 1;
    private int loadedPage = 1, totalPages = 0;
    /**
     * The adapter is built around this exact list, so it is cleared and filled in place rather
     * than reassigned; a new list would leave the adapter drawing the old one.
     */
    List<Friend> teamList;
    MemberAdapter adapter;
    /**
     * Last on-screen row index, written by onScrolled and compared against the item count once
     * scrolling stops.
     */
    private int lastVisiblePosition = 0;
    /**
     * Request value for grade: an empty string means every grade, otherwise the selected spinner
     * index, such as "3" for the fourth item.
     */
    private String grade = "";
    private Spinner gradeSpinner;
    /**
     * Kept as fields along with the item list they show, filled once in initGradeSpinner.
     */
    private ArrayAdapter<String> gradeAdapter;
    private ArrayList<String> gradeItems;
    // 跳过 Spinner 初始化时触发的第一次选中回调
    private boolean spinnerInitialized = false;
    // Counts the requests sent; a reply to any but the latest is dropped.
    private int requestCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_team_d);
        initToolbar();
        gradeSpinner = (Spinner) findViewById(R.id.spinner);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        emptyView = (TextView) findViewById(R.id.emptyView);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        //list刷新监听器
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe refresh starts over at page one: the rows are cleared and both page
                // counters are set to 0, which blocks scroll loads until the new first page comes
                // back. The gesture itself shows the indicator, so no dialog is opened.
                teamList.clear();
                currentPage = 1;
                loadedPage = 0;
                totalPages = 0;
                lastVisiblePosition = 0;
                adapter.notifyDataSetChanged();
                loadTeamList();
            }
        });
        // initRecyclerView creates teamList and adapter, so direct uses such as the loadTeamList
        // call below must come after it.
        initGradeSpinner();

        initRecyclerView();
        // Only this first load opens the dialog; later loads rely on the refresh indicator, and
        // the callbacks dismiss both.
        LoadingDialog.show(context);
        loadTeamList();
    }

    private void initToolbar() {
        // context is assigned here, which is why initToolbar runs before the spinner setup, the
        // list setup and LoadingDialog.show, all of which use it.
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
                    // True when the final row is visible: with 20 rows the last index is 19, and
                    // 19 + 1 equals the count of 20.
                    if (lastVisiblePosition + 1 == adapter.getItemCount()) {
                        // Setting the indicator before loading makes it a busy flag, so a second
                        // idle scroll before the reply sees isRefreshing true and does not fetch
                        // the same page again.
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
        gradeItems = new ArrayList<String>();
        gradeItems.add("全部");
        // Without a maxGrade extra only "全部" is offered. With maxGrade 2 the items are 全部, 1级, 2级,
        // so positions 1 and 2 map straight to grades 1 and 2.
        int maxGrade = getIntent().getIntExtra("maxGrade", 0);
        for (int i = 1; i <= maxGrade; i++) {
            gradeItems.add(i + "级");
        }

        gradeAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_dropdown_item, gradeItems);
        gradeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gradeSpinner.setAdapter(gradeAdapter);
        gradeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first callback only sets the flag, because onCreate already loads page one;
                // every later choice reloads the list for the new grade.
                if (spinnerInitialized) {
                    if (position == 0) {
                        grade = "";
                    } else {
                        grade = String.valueOf(position);
                    }

                    // Same reset as a swipe refresh, except the indicator is turned on by hand
                    // since no gesture did it; this also keeps the scroll trigger from firing
                    // during the load.
                    teamList.clear();
                    currentPage = 1;
                    loadedPage = 0;
                    totalPages = 0;
                    lastVisiblePosition = 0;
                    adapter.notifyDataSetChanged();
                    refreshLayout.setRefreshing(true);
                    loadTeamList();
                }else{
                    spinnerInitialized = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void showContent(final boolean hasData) {
        // The visibility switch is posted to the UI thread, so callers on any thread can use it.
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
        // Adds the new rows to the adapter's own list and refreshes every item.
        teamList.addAll(newTeams);
        adapter.notifyDataSetChanged();
    }

    private void loadTeamList() {
        RequestParams params = new RequestParams(Constants.SERVICE_NAME, "TeamList_D");
        params.put("pageSize", 10);
        params.put("currentPage", currentPage);
        params.put("grade", grade);
        // The isvalid key is added with a null value alongside the paging and grade keys.
        params.put("isvalid", null);
        // The number is taken before sending; any newer load raises requestCount, so both
        // callbacks can tell this reply is out of date.
        final int request = ++requestCount;
        ApiClient.getService().postBackApi(params.toMap()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // A reply for a grade or list already left is dropped; the newer request clears
                // the indicator and the dialog.
                if (request != requestCount) {
                    return;
                }
                // Done ahead of every other check so the indicator and dialog stop on all paths,
                // including the early return and the catch block.
                refreshLayout.setRefreshing(false);
                LoadingDialog.dismiss();
                try {
                    if (!response.isSuccessful()) {
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }
                    BaseResponse body = response.body();
                    Log.d("MyTeamDActivity", "请求返回  " + body.toJson(body));
                    if (body.isSuccess()) {
                        PageResult pageResult = PageResult.parse(body.getDataJson());
                        if (pageResult.getLength() > 0) {//有数据
                            showContent(true);
                            // For a reply for page 1 of 4, loadedPage becomes 1, totalPages 4 and
                            // currentPage 2, so three more scroll loads remain.
                            loadedPage = pageResult.getCurrentPage();
                            totalPages = pageResult.getCountPage();
                            currentPage = loadedPage + 1;
                            appendTeams(Friend.parseList(pageResult.getDataJson()));//解析json和添加数据
                        } else {//无数据
                            // Only an empty first page switches to the empty view; an empty later
                            // page keeps the existing rows and counters as they were.
                            if (pageResult.getCurrentPage() <= 1) {
                                showContent(false);
                            }
                        }
                    } else {
                        ToastUtils.show(body.getMessage());
                    }
                } catch (Exception e) {
                    Log.e("MyTeamDActivity", e.toString());
                    e.printStackTrace();
                    ToastUtils.show("抱歉，出现异常");
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A failure for a superseded request is dropped for the same reason as a stale
                // reply.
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
        // Up navigation finishes the activity; all other items are also reported as handled.
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else {
            return true;
        }
    }
}
