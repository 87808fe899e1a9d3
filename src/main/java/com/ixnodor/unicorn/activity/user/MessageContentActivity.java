/*
 * Shows one notification message, identified by the gid extra from the launching intent.
 * loadMessage posts that gid with the user token, parses the reply into a Message, and writes its
 * title, time and typed content into the three text views. Pull-to-refresh reruns the same request
 * with the same gid.
 */
package com.ixnodor.unicorn.activity.user;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.api.ApiClient;
import com.ixnodor.unicorn.api.BaseResponse;
import com.ixnodor.unicorn.api.RequestParams;
import com.ixnodor.unicorn.bean.Message;
import com.ixnodor.unicorn.global.GlobalState;
import com.ixnodor.unicorn.ui.StatusBarUtil;
import com.ixnodor.unicorn.ui.ToastUtils;

/**
 * 消息通知内容
 */
public class MessageContentActivity extends AppCompatActivity {

    private Context context;

    private TextView titleView;
    private TextView timeView;
    private TextView contentView;

    SwipeRefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_content);
        initToolbar();
        // Final so the refresh listener can reuse it. getStringExtra returns null if the extra is
        // absent.
        final String gid = getIntent().getStringExtra("gid");

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        titleView = (TextView) findViewById(R.id.tv_title);
        timeView = (TextView) findViewById(R.id.tv_time);
        contentView = (TextView) findViewById(R.id.tv_content);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMessage(gid);
            }
        });

        loadMessage(gid);
    }

    private void initToolbar() {
        // context is set here, so initToolbar must run before anything that uses it.
        context = this;
        StatusBarUtil.setup(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("消息详情");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void showMessage(Message message) {
        titleView.setText(message.getTitle());
        timeView.setText(message.getDtt());
        // The type is shown in brackets before the content, so type 系统 and content 你好 give
        // "[系统]你好".
        contentView.setText("[" + message.getType() + "]" + message.getContent());
    }

    private void loadMessage(String messageGid) {
        RequestParams params = new RequestParams(GlobalState.userToken, "MessageGetContent");
        params.put("gid", messageGid);
        ApiClient.getService().postBaseApi(params.toMap())
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        // The refresh indicator is cleared on response and on failure, whether or
                        // not parsing succeeds.
                        refreshLayout.setRefreshing(false);
                        try {
                            if (!response.isSuccessful()) {
                                ToastUtils.show("网络异常，请重试");
                                return;
                            }
                            BaseResponse responseJson = response.body();
                            Log.d("MessageContentActivity", "请求返回  " + responseJson.toJson(responseJson));
                            if (responseJson.isSuccess()) {
                                // Parse errors fall into the catch and leave the previous text on
                                // screen.
                                showMessage(Message.parse(responseJson.getDataJson()));
                            } else {
                                ToastUtils.show(responseJson.getMessage());
                            }
                        } catch (Exception e) {
                            Log.e("MessageContentActivity", e.toString());
                            e.printStackTrace();
                            ToastUtils.show("抱歉，出现异常");
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        refreshLayout.setRefreshing(false);
                        ToastUtils.show("网络异常，请重试");
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
