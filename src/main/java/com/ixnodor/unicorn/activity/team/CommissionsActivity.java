/*
 * Requests the commission table once when the screen is created and shows it as a vertical list.
 * The request carries GlobalState.userToken and the action name "Commissions". A successful
 * reply's data JSON is parsed into KeyValue rows and appended to the list the adapter reads, and
 * every other outcome ends in a toast.
 */
package com.ixnodor.unicorn.activity.team;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.gson.reflect.TypeToken;
import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.adapter.CommissionAdapter;
import com.ixnodor.unicorn.api.ApiClient;
import com.ixnodor.unicorn.api.BaseResponse;
import com.ixnodor.unicorn.api.RequestParams;
import com.ixnodor.unicorn.bean.KeyValue;
import com.ixnodor.unicorn.common.GsonHelper;
import com.ixnodor.unicorn.global.GlobalState;
import com.ixnodor.unicorn.ui.StatusBarUtil;
import com.ixnodor.unicorn.ui.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 佣金管理：自购和各级好友订单的佣金比例
 */
public class CommissionsActivity extends AppCompatActivity {

    /**
     * Shared by reference with the adapter; the callback only appends to it and then notifies.
     */
    private List<KeyValue> commissions = new ArrayList<>();
    private CommissionAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commissions);
        StatusBarUtil.setup(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("佣金管理");
        setSupportActionBar(toolbar);
        // setSupportActionBar has just run, so getSupportActionBar is expected to return the
        // toolbar's action bar here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CommissionAdapter(commissions);
        // 行点击无操作，但适配器点击时要求监听器不为空
        adapter.setListener((view, position) -> { });
        recyclerView.setAdapter(adapter);
        // Runs on each onCreate, so a recreated activity fetches again into its new empty list.
        loadCommissions();
    }

    private void loadCommissions() {
        RequestParams params = new RequestParams(GlobalState.userToken, "Commissions");
        ApiClient.getService().postBackApi(params.toMap()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                BaseResponse body = response.body();
                // An HTTP error status or a missing body gets the generic network message, the
                // same text as onFailure.
                if (!response.isSuccessful() || body == null) {
                    ToastUtils.show("网络异常，请重试");
                } else if (body.isSuccess()) {
                    // The TypeToken keeps the List element type so Gson builds KeyValue objects;
                    // GsonHelper supplies the shared configuration.
                    List<KeyValue> rows = GsonHelper.createGson().fromJson(body.getDataJson(),
                            new TypeToken<List<KeyValue>>() { }.getType());
                    commissions.addAll(rows);
                    adapter.notifyDataSetChanged();
                } else {
                    // A reply that arrives but reports failure shows the server's own message.
                    ToastUtils.show(body.getMessage());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                ToastUtils.show("网络异常，请重试");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
