/*
 * Shows a month's income entries in a pull-to-refresh list, with a total line headed by the month
 * passed in the launching intent under the key "month". onCreate reads that extra and sets the
 * context in initToolbar, binds the views, then initList fills the list with nine fixed sample
 * entries and writes the total. A pull on the refresh layout starts a worker thread that waits
 * three seconds and then, on the UI thread, swaps between the list and the empty view, so
 * successive refreshes alternate the two states.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.adapter.IncomeDetailAdapter;
import com.ixnodor.unicorn.bean.ConfigItem;
import com.ixnodor.unicorn.customview.DividerItemDecoration;
import com.ixnodor.unicorn.ui.StatusBarUtil;
import com.ixnodor.unicorn.ui.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 月收入明细
 */
public class MonthlyIncomeDetailActivity extends AppCompatActivity {
    /**
     * Set to this activity in initToolbar; initList reads it for the layout manager and divider,
     * so initToolbar must run before initList.
     */
    private Context context;

    RelativeLayout suspensionBar;
    SwipeRefreshLayout refreshLayout;
    TextView emptyView;
    RecyclerView recyclerView;
    TextView totalMoneyView;

    List<ConfigItem> items;
    IncomeDetailAdapter adapter;
    LinearLayoutManager layoutManager;

    String month;
    int pageIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monthly_income_detail);
        initToolbar();
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        emptyView = (TextView) findViewById(R.id.emptyView);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        suspensionBar = (RelativeLayout) findViewById(R.id.suspensionBar);
        totalMoneyView = (TextView) findViewById(R.id.tv_totalMoney);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
        // Runs after the views are bound because initList uses recyclerView and, through
        // updateTotalText, totalMoneyView.
        initList();
    }

    private void initToolbar() {
        context = this;
        StatusBarUtil.setup(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("月收入明细");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Null when the intent carries no "month" extra; updateTotalText then prints the text
        // "null" before the total, by Java string concatenation.
        month = getIntent().getStringExtra("month");
    }

    void initList() {
        items = new ArrayList<>();
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.HORIZONTAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new IncomeDetailAdapter(items);
        recyclerView.setAdapter(adapter);
        adapter.setListener(new IncomeDetailAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // position indexes items, the list handed to the adapter, and the toast shows that
                // entry's subtitle.
                ToastUtils.show(items.get(position).getSubtitle());
            }
        });

        // i runs from 1 to 9, so nine identical entries are added, each with level 2.
        for (int i = 1; i < 10; i++) {
            ConfigItem item = new ConfigItem();
            item.setTitle("佣金收入");
            item.setSubtitle("￥122.33");
            item.setIconUrl("2017-12-12 12:12:23");
            item.setLevel(2);
            item.setTag("2017年（总收入￥2233.44）");
            items.add(item);
        }
        updateTotalText();
    }

    private void updateTotalText() {
        // The amount is fixed text, not summed from items; only the month prefix changes with the
        // intent.
        totalMoneyView.setText(month +"（总收入￥2233.44）");
    }

    private void toggleEmptyView() {
        // Posted to the UI thread because refreshData calls this from a worker thread, and views
        // may only be changed on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                // The branch is chosen from the empty view's current visibility: visible brings
                // back the list and suspension bar, anything else hides them and shows the empty
                // view.
                if (emptyView.getVisibility() == View.VISIBLE) {
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    suspensionBar.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    suspensionBar.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                // Both branches end here, stopping the spinner that the swipe started.
                refreshLayout.setRefreshing(false);
            }
        });
    }

    private void refreshData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The three-second wait runs off the UI thread so the spinner keeps animating
                    // meanwhile.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Reached even after an interrupt, since the catch only prints the trace.
                toggleEmptyView();
            }
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home is the up arrow enabled in initToolbar; returning true marks the item handled so
        // super is not consulted.
        if (id == android.R.id.home) {
            // 点击左上角 <返回>
            finish();
            return true;
        }
        // Any id other than home and search falls through to super.
        if (id == R.id.action_search) {
            // 点击右上角 <搜索>
            ToastUtils.show(item.getTitle());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
