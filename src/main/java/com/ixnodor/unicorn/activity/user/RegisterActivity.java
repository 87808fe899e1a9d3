/*
 * Handles the first registration step: it reads a phone number, password, password confirmation
 * and optional invite code, checks them, then asks the server to send a registration SMS.
 * validateForm stores the trimmed values in fields, and requestRegisterSms and its callback read
 * those fields afterwards, so validation has to run before each request. When the server accepts
 * the request, the screen opens RegisterTwoActivity with the account and closes itself. Otherwise
 * it stays open and shows a toast.
 */
package com.ixnodor.unicorn.activity.user;

import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.api.ApiClient;
import com.ixnodor.unicorn.api.BaseResponse;
import com.ixnodor.unicorn.api.RequestParams;
import com.ixnodor.unicorn.ui.LoadingDialog;
import com.ixnodor.unicorn.ui.StatusBarUtil;
import com.ixnodor.unicorn.ui.ToastUtils;
import com.ixnodor.unicorn.util.Validator;

public class RegisterActivity extends AppCompatActivity { // 注册
    private Context context;
    private EditText phoneEditText;
    private EditText passwordEditText;
    private EditText confirmPasswordEditText;
    private EditText inviteCodeEditText;
    private Button confirmButton;
    private TextView loginTextView;
    /**
     * These four values are set only by validateForm. The request parameters and the account extra
     * passed to the next screen are built from them.
     */
    private String phone;
    private String password;
    private String confirmPassword;
    private String inviteCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        context = this;
        StatusBarUtil.setup(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("注册");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The up arrow enabled here is reported to onOptionsItemSelected as android.R.id.home,
        // which closes this screen.
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        phoneEditText = findViewById(R.id.et_userName);
        passwordEditText = findViewById(R.id.et_userPassword);
        confirmPasswordEditText = findViewById(R.id.et_userConfirmPassword);
        inviteCodeEditText = findViewById(R.id.et_inviteCode);
        confirmButton = findViewById(R.id.btn_confirm);
        loginTextView = findViewById(R.id.action_login);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click that fails validation sends nothing. The toast from validateForm is the
                // only feedback the user gets.
                if (validateForm()) {
                    requestRegisterSms();
                }
            }
        });
        loginTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The login link just closes this screen and returns to whichever activity started
                // it.
                finish();
            }
        });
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

    /**
     * Checks run in a fixed order: phone, then password length, then confirmation match. The first
     * failure shows its own toast and returns false, and later fields are not read. Each value is
     * trimmed, so leading or trailing spaces never count.
     */
    private boolean validateForm() {
        phone = phoneEditText.getText().toString().trim();
        // The phone must be accepted by Validator.isDigits and be exactly 11 characters. For
        // example, "12345678901" passes the length check, while a 10-character entry falls through
        // to the wrong-number toast.
        if (Validator.isDigits(phone) && phone.length() == 11) {
            password = passwordEditText.getText().toString().trim();
            if (Validator.isPasswordLength(password)) {
                confirmPassword = confirmPasswordEditText.getText().toString().trim();
                // The comparison uses the trimmed strings, so "abc123 " and "abc123" count as a
                // match.
                if (!password.equals(confirmPassword)) {
                    ToastUtils.show("两次输入的密码不一样");
                    return false;
                } else {
                    inviteCode = inviteCodeEditText.getText().toString().trim();
                    // An empty invite field is sent as null rather than as an empty string.
                    if(TextUtils.isEmpty(inviteCode))
                        inviteCode = null;
                    return true;
                }
            } else {
                ToastUtils.show("请输入6位至12位长度的密码");
                return false;
            }
        } else {
            ToastUtils.show("手机号码不正确");
            return false;
        }
    }

    private void requestRegisterSms() {
        // The request is named "RegisterSMSSend". It carries the account, password and invite
        // code, with type 0 and an empty data value.
        RequestParams params = new RequestParams("RegisterSMSSend");
        params.put("data", "");
        params.put("invitation", inviteCode);
        params.put("account", phone);
        params.put("password", password);
        params.put("type", 0);
        // The loading dialog opens before the call is queued, and both callbacks dismiss it. That
        // way it closes on any completed or failed call.
        LoadingDialog.show(context);
        ApiClient.getService().postBaseApi(params.toMap()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                LoadingDialog.dismiss();
                try {
                    // This is an HTTP-level success check. The server's own verdict is read from
                    // the body with isSuccess, and a rejection shows the server's message.
                    if (response.isSuccessful()) {
                        BaseResponse responseEntity = response.body();
                        Log.d("RegisterActivity", "请求返回  " + responseEntity.toJson(responseEntity));
                        if (responseEntity.isSuccess()) {
                            Intent intent = new Intent(context, RegisterTwoActivity.class);
                            // The next screen needs the account to resend and verify the SMS code.
                            intent.putExtra("account", phone);
                            startActivity(intent);
                            // Closing this screen means pressing back from the code screen does
                            // not return to the filled-in form.
                            finish();
                        } else {
                            ToastUtils.show(responseEntity.getMessage());
                        }
                    } else {
                        ToastUtils.show("网络异常，请重试");
                    }
                } catch (Exception e) {
                    ToastUtils.show("网络异常，请重试");
                    Log.e("RegisterActivity", e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                LoadingDialog.dismiss();
                ToastUtils.show("网络异常");
            }
        });
    }
}
