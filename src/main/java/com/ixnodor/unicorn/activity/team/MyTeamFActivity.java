/*
 * Shows a team member list that can be paged and filtered by grade, with a headcount line above
 * it. onCreate wires the views, builds the grade spinner and the list, then sends one count
 * request and one first-page request. Pull-to-refresh, a grade change and scrolling to the end all
 * go through loadTeamList, which appends each accepted page to the members list shared with the
 * adapter. The paging fields are reset by a refresh or a grade change and move forward only on a
 * non-empty page reply. gradeFilter is read by both requests, so a grade change reloads both.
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
import com.ixnodor.unicorn.global.GlobalState;
import com.ixnodor.unicorn.ui.LoadingDialog;
import com.ixnodor.unicorn.ui.StatusBarUtil;
import com.ixnodor.unicorn.ui.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyTeamFActivity extends AppCompatActivity {

    private TextView totalText;
    private Spinner gradeSpinner;
    SwipeRefreshLayout refreshLayout;
    TextView emptyView;
    RecyclerView recyclerView;
    private ArrayList<String> gradeItems; //档位筛选列表
    private ArrayAdapter<String> gradeAdapter;
    private Context context;

    /**
     * Page number sent with the next list request; set to one past the page the server last
     * returned.
     */
    private int nextPage = 1; //下一页
    /**
     * Page the server last returned; the scroll listener compares it with totalPages to decide
     * whether more can be loaded.
     */
    private int currentPage = 1; //当前页
    /**
     * Page count from the last non-empty reply; while it is 0 the scroll listener never loads
     * more.
     */
    private int totalPages = 0; //总页数
    /**
     * Adapter index of the last row on screen; onScrolled keeps it current and it is read when
     * scrolling stops.
     */
    private int lastVisiblePosition = 0;
    /**
     * Grade sent with both requests; empty means all grades, otherwise it is the spinner position
     * as text.
     */
    private String gradeFilter = ""; //档位筛选
    /**
     * The first selection callback only sets this flag, so only later selections reset and reload
     * the list.
     */
    private boolean gradeReady = false;
    // Counts the list requests sent; a reply to any but the latest is dropped.
    private int requestCount = 0;

    MemberAdapter adapter;
    /**
     * Backing list shared with the adapter; cleared on refresh or grade change and grown only by
     * appendMembers.
     */
    List<Friend> members;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_team_f);

        initToolbar();
        totalText = (TextView) findViewById(R.id.tv_total);
        gradeSpinner = (Spinner) findViewById(R.id.spinner);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        emptyView = (TextView) findViewById(R.id.emptyView);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears the rows and the paging so the reply to the next loadTeamList is taken as
                // a fresh first page; the reply or failure turns the swipe indicator off.
                members.clear();
                nextPage = 1;
                currentPage = 0;
                totalPages = 0;
                lastVisiblePosition = 0;
                adapter.notifyDataSetChanged();
                loadTeamList();
            }
        });

        // initToolbar must run before these two calls and before LoadingDialog.show, because it is
        // where context is set.
        initGradeFilter();
        initRecyclerView();

        // Only the list request's reply or failure dismisses this dialog; the count request never
        // does.
        LoadingDialog.show(context);
        loadStatistics();
        loadTeamList();
    }

    private void initToolbar() {
        context = this;
        StatusBarUtil.setup(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("我的团队");
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initRecyclerView() {
        // Must exist before any reply can append to it; the adapter keeps this same list, so
        // notifyDataSetChanged after each change is what redraws it.
        members = new ArrayList<>();
        // Final so the scroll listener below can read the last visible position from it.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.HORIZONTAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new MemberAdapter(members);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Loads the next page when scrolling stops with the last row on screen: with 10 rows
            // and last visible index 9, 9 + 1 equals the count of 10. The isRefreshing check stops
            // a second request from starting while one is shown as running, and
            // setRefreshing(true) marks this one.
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //停止滚动时，若最后可见条目是列表末尾、还有下一页且未在刷新，则加载下一页
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && (lastVisiblePosition + 1) == adapter.getItemCount()
                        && currentPage < totalPages
                        && !refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(true);
                    loadTeamList();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                //判断滚动的时候，获取最后一个条目的位置
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });
    }

    private void initGradeFilter() {
        gradeItems = new ArrayList<>();
        gradeItems.add("全部");
        // The maxGrade extra sets how many grade entries follow 全部: with 3 the list is 全部, 1级, 2级,
        // 3级, and with the default 0 only 全部 is left.
        int maxGrade = getIntent().getIntExtra("maxGrade", 0);
        for (int i = 1; i <= maxGrade; i++) {
            gradeItems.add(i + "级");
        }
        gradeAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, gradeItems);
        gradeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gradeSpinner.setAdapter(gradeAdapter);
        gradeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The position maps straight to the grade sent: position 2 (2级) gives "2", and
                // position 0 gives the empty all-grades filter.
                if (gradeReady) {
                    if (position == 0) {
                        gradeFilter = "";
                    } else {
                        gradeFilter = String.valueOf(position);
                    }
                    // Same reset as pull-to-refresh, after which both the count and the first page
                    // are reloaded for the new grade.
                    members.clear();
                    nextPage = 1;
                    currentPage = 0;
                    totalPages = 0;
                    lastVisiblePosition = 0;
                    adapter.notifyDataSetChanged();
                    refreshLayout.setRefreshing(true);
                    loadStatistics();
                    loadTeamList();
                } else {
                    gradeReady = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void showContent(final boolean show) {
        // Runs through runOnUiThread so callers on any thread can use it, since view visibility
        // must be changed on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) { //显示列表
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                } else {  //显示空背景
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 追加成员数据并刷新列表
     */
    private void appendMembers(List<Friend> datas) {
        // Rows are only appended, never replaced; callers that start over must clear members
        // first.
        members.addAll(datas);
        adapter.notifyDataSetChanged();
    }

    //加载[团队列表]数据
    private void loadTeamList() {
        // Each call asks for page nextPage, with 10 rows, for the current gradeFilter.
        RequestParams params = new RequestParams(GlobalState.userToken, "TeamList_F");
        params.put("pageSize", 10);
        params.put("currentPage", nextPage);
        params.put("grade", gradeFilter);
        params.put("isvalid", null);
        // Taking a new number here makes the replies to every earlier request that is still
        // pending stale.
        final int request = ++requestCount;
        ApiClient.getService().postBackApi(params.toMap()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> apiCall, Response<BaseResponse> apiResponse) {
                // A reply for a grade or list already left is dropped; the newer request stops
                // both indicators.
                if (request != requestCount) {
                    return;
                }
                // Both indicators are stopped before the body is checked, so every later return or
                // exception leaves them off.
                refreshLayout.setRefreshing(false);
                LoadingDialog.dismiss();
                try {
                    if (!apiResponse.isSuccessful()) {
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }
                    BaseResponse response = apiResponse.body();
                    Log.d("MyTeamFActivity", "请求返回" + "  " + response.toJson(response));
                    if (response.isSuccess()) {
                        PageResult result = PageResult.parse(response.getDataJson());
                        // A non-empty page moves the paging forward: a reply for page 2 of 5 sets
                        // currentPage 2, totalPages 5 and nextPage 3. An empty reply on a later
                        // page changes nothing and keeps the rows already shown.
                        if (result.getLength() > 0) {
                            // 显示列表
                            showContent(true);
                            currentPage = result.getCurrentPage();
                            totalPages = result.getCountPage();
                            nextPage = currentPage + 1;
                            appendMembers(Friend.parseList(result.getDataJson()));
                        } else if (result.getCurrentPage() <= 1) {
                            // 显示空背景
                            showContent(false);
                        }
                    } else {  //请求失败
                        ToastUtils.show(response.getMessage());
                    }
                } catch (Exception e) {
                    // A null body or data that cannot be parsed throws into this handler; any
                    // paging fields already updated keep their new values.
                    Log.e(MyTeamFActivity.class.getSimpleName(), e.toString());
                    e.printStackTrace();
                    ToastUtils.show("抱歉，出现异常");
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> apiCall, Throwable throwable) {
                if (request != requestCount) {
                    return;
                }
                refreshLayout.setRefreshing(false);
                LoadingDialog.dismiss();
                ToastUtils.show("网络异常，请重试");
            }
        });
    }

    //加载[团队人数]数据
    private void loadStatistics() {
        RequestParams params = new RequestParams(GlobalState.userToken, "TeamStatistic_F");
        params.put("grade", gradeFilter);
        params.put("isvalid", null);
        // Captured so the reply can be checked against the filter that is current when it arrives.
        final String grade = gradeFilter;
        ApiClient.getService().postBackApi(params.toMap()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> apiCall, Response<BaseResponse> apiResponse) {
                // A count for a grade already left is dropped.
                if (!grade.equals(gradeFilter)) {
                    return;
                }
                try {
                    if (!apiResponse.isSuccessful()) {
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }
                    BaseResponse response = apiResponse.body();
                    Log.d("MyTeamFActivity", "请求返回[团队人数]" + "  " + response.toJson(response));
                    // The count line changes only when both flags hold. Missing keys read as 0, so
                    // count 12 and validcount 5 show 共12人（用券人数：5人）.
                    if (response.isSuccess() && response.isMore()) {
                        JSONObject object = new JSONObject(response.getDataJson());
                        int total = object.optInt("count", 0);
                        int validCount = object.optInt("validcount", 0);
                        totalText.setText(String.format("共%s人（用券人数：%s人）", total, validCount));
                    }
                } catch (Exception e) {
                    Log.e(MyTeamFActivity.class.getSimpleName(), e.toString());
                    e.printStackTrace();
                    ToastUtils.show("抱歉，出现异常");
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> apiCall, Throwable throwable) {
                // Failures are reported whatever grade is now selected, unlike replies, which are
                // checked against the grade.
                ToastUtils.show("网络异常，请重试");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every menu item is reported as handled; only home does anything, by closing the screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return true;
    }

}
