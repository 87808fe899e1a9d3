/*
 * Sends the user's written feedback to the server. A submit tap checks the trimmed text, then
 * submitFeedback posts it, adding the account when GlobalState marks the user as logged in. A
 * loading dialog shows until either callback runs. Success thanks the user and closes the screen;
 * any other outcome leaves the text in place for another try.
 */
package com.ixnodor.unicorn.activity.user;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.api.ApiClient;
import com.ixnodor.unicorn.api.BaseResponse;
import com.ixnodor.unicorn.api.RequestParams;
import com.ixnodor.unicorn.global.GlobalState;
import com.ixnodor.unicorn.ui.LoadingDialog;
import com.ixnodor.unicorn.ui.StatusBarUtil;
import com.ixnodor.unicorn.ui.ToastUtils;

public class FeedbackActivity extends AppCompatActivity {

    EditText contentInput;
    Button submitButton;
    /**
     * Trimmed text from the last submit tap; validateContent sets it and submitFeedback reads it.
     */
    String content;

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        initToolbar();

        contentInput = (EditText) findViewById(R.id.et_content);
        submitButton = (Button) findViewById(R.id.btn_commit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateContent()) {
                    submitFeedback();
                }
            }
        });
    }

    private void initToolbar() {
        context = this;
        StatusBarUtil.setup(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("意见反馈");

        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean validateContent() {
        content = contentInput.getText().toString().trim();
        // The empty check comes first so a blank entry gets its own message instead of the length
        // message.
        if (TextUtils.isEmpty(content)) {
            ToastUtils.show("请输入反馈信息");
            return false;
        }
        // Length is counted on the trimmed text: 5 characters are rejected, and anything from 6 to
        // 200 passes.
        if (content.length() < 6 || content.length() > 200) {
            ToastUtils.show("内容长度：6~200字");
            return false;
        }
        return true;
    }

    //提交反馈数据
    private void submitFeedback() {
        LoadingDialog.show(context);
        // No token is passed to this RequestParams; the account field is what ties the feedback to
        // a user, and type is fixed at 0.
        RequestParams params = new RequestParams("IssuePush");
        params.put("type", 0);
        params.put("content", content);
        // 当用户已登录，添加用户账号
        if (GlobalState.loggedIn) {
            params.put("account", GlobalState.userAccount);
        } else {
            params.put("account", null);
        }
        ApiClient.getService().postBaseApi(params.toMap()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> apiCall, Response<BaseResponse> apiResponse) {
                // Both callbacks dismiss the dialog first, so no outcome leaves it showing.
                LoadingDialog.dismiss();
                try {
                    if (!apiResponse.isSuccessful()) {
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }
                    BaseResponse response = apiResponse.body();
                    Log.d(FeedbackActivity.class.getSimpleName(), "请求返回" + "  " + response.toJson(response));
                    if (response.isSuccess()) {
                        ToastUtils.show("感谢您提交的宝贵意见");
                        finish();
                    } else {
                        ToastUtils.show(response.getMessage());
                    }
                } catch (Exception e) {
                    Log.e(FeedbackActivity.class.getSimpleName(), e.toString());
                    e.printStackTrace();
                    ToastUtils.show("抱歉，出现异常");
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> apiCall, Throwable throwable) {
                LoadingDialog.dismiss();
                ToastUtils.show("网络异常，请重试");
            }
        });
    }
}
