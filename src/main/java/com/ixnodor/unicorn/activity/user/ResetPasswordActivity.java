/*
 * Drives the code-then-password flow with two requests. The send link validates the number, starts
 * a ResetCodeCountDownTimer and posts SetPasswordSMSSend. The confirm button runs validateInput,
 * which fills the account, verifyCode and newPassword fields that resetPassword then posts. The
 * countdown shares secondsLeft with onDestroy, which writes it to a PreferenceStore under "second"
 * when at least 20 seconds remain. onCreate reads that entry back and resumes the lock, so
 * reopening the screen with 20 or more seconds left keeps resending blocked.
 */
package com.ixnodor.unicorn.activity.user;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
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
import com.ixnodor.unicorn.global.GlobalState;
import com.ixnodor.unicorn.ui.LoadingDialog;
import com.ixnodor.unicorn.ui.PreferenceStore;
import com.ixnodor.unicorn.ui.StatusBarUtil;
import com.ixnodor.unicorn.ui.ToastUtils;
import com.ixnodor.unicorn.util.Validator;

/**
 * Sends an SMS code to an 11-digit phone number, then sets a new password with that code. The
 * "action" extra chooses the mode: "findPwd" takes the number typed by the user, and any other
 * value uses GlobalState.userPhone.
 */
public class ResetPasswordActivity extends AppCompatActivity {

    private Context context;
    /**
     * Holds the "second" entry that carries the remaining countdown from one activity instance to
     * the next.
     */
    private PreferenceStore cacheStore;
    private ResetCodeCountDownTimer countDownTimer;
    private Button confirmButton;
    private TextView sendCodeView;
    private EditText accountInput;
    private EditText passwordInput;
    private EditText verifyCodeInput;

    // 记录已发送次数
    private int sendCount = 0;
    // 记录还剩余的秒数
    private String secondsLeft = "0";

    private String action;
    /**
     * Set again on every send click and on every confirm. In "findPwd" mode the number sent with
     * the code request and the one sent with the reset can therefore differ if the user edits the
     * field in between.
     */
    private String account;
    private String verifyCode;
    private String newPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        StatusBarUtil.setup(this);
        context = this;
        cacheStore = PreferenceStore.get(context);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        accountInput = (EditText) findViewById(R.id.et_userName);
        passwordInput = (EditText) findViewById(R.id.et_userPassword);
        verifyCodeInput = (EditText) findViewById(R.id.et_verifyCode); // 验证码
        sendCodeView = (TextView) findViewById(R.id.action_send_verify_code); // 发送验证码
        confirmButton = (Button) findViewById(R.id.btn_confirm);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        action = getIntent().getStringExtra("action");
        if (actionBar != null) {
            // The comparison is done on the literal, so a null extra does not throw. With a value
            // other than "findPwd" or "resetPwd", the title is not changed and the account field
            // stays editable, yet what the user types there is ignored.
            if ("findPwd".equals(action)) {
                actionBar.setTitle(getString(R.string.activity_title_find_pwd));
            }
            // In reset mode the field shows only the masked number and cannot be edited. The real
            // number is always read from GlobalState.userPhone instead.
            if ("resetPwd".equals(action)) {
                actionBar.setTitle(getString(R.string.activity_title_reset_pwd));
                accountInput.setText(Validator.maskPhone(GlobalState.userPhone));
                accountInput.setFocusable(false);
                accountInput.setFocusableInTouchMode(false);
                accountInput.setClickable(false);
            }
        }

        // 发送验证码
        sendCodeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if ("findPwd".equals(action)) {
                    account = accountInput.getText().toString().trim();
                } else {
                    account = GlobalState.userPhone;
                }
                // A number that fails Validator.isDigits or is not exactly 11 characters long
                // starts no countdown and sends nothing.
                if (!Validator.isDigits(account) || account.length() != 11) {
                    ToastUtils.show("手机号码不正确");
                    return;
                }
                sendCount++;
                // sendCount starts at 0, so the first click waits 60000 ms and the second 120000
                // ms. A countdown restored in onCreate does not raise sendCount.
                countDownTimer = new ResetCodeCountDownTimer(sendCount*60*1000, 1000); // 时长随发送次数每次增加60秒，每秒一次
                countDownTimer.start();
                // sendSmsCode reads the account field set above, so it must run after that
                // assignment.
                sendSmsCode();
            }

        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateInput()) {
                    resetPassword();
                }
            }
        });

        // 判断是都有倒计时时长
        String lastTime = cacheStore.getAsString("second");
        // onDestroy writes this entry when 20 or more seconds remain. For example, a stored "45"
        // becomes a 45000 ms countdown that locks the link right away.
        if (lastTime != null) {
            int millis = Integer.parseInt(lastTime) * 1000;
            countDownTimer = new ResetCodeCountDownTimer(millis, 1000);
            countDownTimer.start();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            // secondsLeft still holds the last tick's value, or "0" if no tick ever ran. Values
            // under 20 are not saved, so a short remaining wait is dropped. The count is passed
            // both as the stored text and as the third argument.
            if (Integer.parseInt(secondsLeft) >= 20) {
                cacheStore.put("second", secondsLeft, Integer.parseInt(secondsLeft));
            }
        }
    }

    private boolean validateInput() {
        // Re-reads the number instead of using the value from the last send click. It then checks
        // number, code and password in that order, stopping at the first failure with that
        // failure's own toast.
        if ("findPwd".equals(action)) {
            account = accountInput.getText().toString().trim();
        } else {
            account = GlobalState.userPhone;
        }
        if (!Validator.isDigits(account) || account.length() != 11) {
            ToastUtils.show("手机号码不正确");
            return false;
        }
        verifyCode = verifyCodeInput.getText().toString().trim();
        // 验证码
        if (!Validator.isVerifyCode(verifyCode)) {
            ToastUtils.show("请输入4~6位长度的验证码");
            return false;
        }
        // Trimmed, so leading or trailing spaces never become part of the new password.
        newPassword = passwordInput.getText().toString().trim();
        // 密码
        if (!Validator.isPasswordLength(newPassword)) {
            ToastUtils.show("请输入6位至12位长度的密码");
            return false;
        }
        return true;
    }

    private void sendSmsCode() {
        // Requests a code for the account chosen in the click handler. A success is silent; only
        // refusals and failures show a toast.
        RequestParams params = new RequestParams("SetPasswordSMSSend");
        params.put("account", account);
        params.put("type", 0);
        ApiClient.getService().postBaseApi(params.toMap()).enqueue(new Callback<BaseResponse>(){

            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                try {
                    if(response.isSuccessful()) {
                        BaseResponse resp = response.body();
                        Log.d("ResetPasswordActivity", "请求返回  " + resp.toJson(resp));
                        if(!resp.isSuccess()) {
                            ToastUtils.show(resp.getMessage());
                        }
                    }
                    else {
                        ToastUtils.show("网络异常，请重试");
                    }
                } catch (final Exception e) {
                    ToastUtils.show("网络异常，请重试");
                    Log.e("ResetPasswordActivity", e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                ToastUtils.show("网络异常");
            }
        });
    }

    private void resetPassword() {
        // Posts the number, code and new password gathered by validateInput, so validateInput must
        // return true first.
        RequestParams params = new RequestParams("SetPasswordSMSComplete");
        params.put("account", account);
        params.put("type", 0);
        params.put("code", verifyCode);
        params.put("newpas", newPassword);
        LoadingDialog.show(context);
        ApiClient.getService().postBaseApi(params.toMap()).enqueue(new Callback<BaseResponse>(){

            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                LoadingDialog.dismiss();
                // The dialog is already dismissed at this point. If the body is null, resp.toJson
                // throws and the catch shows the network toast.
                try {
                    if(response.isSuccessful()) {
                        BaseResponse resp = response.body();
                        Log.d("ResetPasswordActivity", "请求返回  " + resp.toJson(resp));
                        // The server's message is shown whether the reset succeeded or not, and
                        // only a success closes the screen.
                        ToastUtils.show(resp.getMessage());
                        if(resp.isSuccess()) {
                            finish();
                        }
                    }
                    else {
                        ToastUtils.show("网络异常，请重试");
                    }
                } catch (final Exception e) {
                    ToastUtils.show("网络异常，请重试");
                    Log.e("ResetPasswordActivity", e.toString());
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

    /**
     * 倒计时记时类
     */
    class ResetCodeCountDownTimer extends CountDownTimer {

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *   to {@link #start()} until the countdown is done and {@link #onFinish()}
         *   is called.
         * @param countDownInterval The interval along the way to receive
         *   {@link #onTick(long)} callbacks.
         */
        public ResetCodeCountDownTimer(long millisInFuture, long countDownInterval) {
            // The constructor itself locks the link, so the countdown restored in onCreate blocks
            // sending before its first tick.
            super(millisInFuture, countDownInterval);
            sendCodeView.setFocusable(false);
            sendCodeView.setEnabled(false);
            sendCodeView.setClickable(false);
            sendCodeView.setTextColor(Color.GRAY);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // 每次间隔的时间
            secondsLeft = String.valueOf(millisUntilFinished / 1000);
            // Whole seconds are rounded down: with 44999 ms left, the text starts with "44".
            sendCodeView.setText(secondsLeft+"秒后可重新发送");
            // 字体变色
            SpannableString builder = new SpannableString(sendCodeView.getText());
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
            // Only the leading digits turn red, for example characters 0 to 2 for "44".
            builder.setSpan(colorSpan, 0, secondsLeft.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            sendCodeView.setText(builder);
        }

        @Override
        public void onFinish() {
            // 恢复初始状态
            sendCodeView.setText("重新发送");
            // Restoring enabled, focusable and clickable lets the next click start a countdown one
            // minute longer than the previous one.
            sendCodeView.setTextColor(Color.parseColor("#FF4081"));
            sendCodeView.setFocusable(true);
            sendCodeView.setEnabled(true);
            sendCodeView.setClickable(true);
        }
    }
}
