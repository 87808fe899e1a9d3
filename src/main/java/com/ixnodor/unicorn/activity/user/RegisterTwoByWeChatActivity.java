/*
 * Runs the second step of a WeChat sign-up: the user enters an SMS code, and the app posts it
 * together with the WeChat openid passed in through the "openid" extra. onCreate starts a
 * 60-second countdown at once. The CodeCountDownTimer inner class keeps the resend link disabled
 * until that countdown ends. Each resend asks the server for a new SMS and restarts the countdown
 * one minute longer than before. Confirming first validates the code into the verifyCode field and
 * only then calls bindWeChat, which on success stores the openid, broadcasts the WeChat login and
 * closes the activity.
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
import com.ixnodor.unicorn.ui.StatusBarUtil;
import com.ixnodor.unicorn.ui.ToastUtils;
import com.ixnodor.unicorn.ui.YmPrefs;
import com.ixnodor.unicorn.util.Validator;

public class RegisterTwoByWeChatActivity extends AppCompatActivity {

    private Context context;
    /**
     * Holds the most recent countdown. onDestroy cancels it so that no tick touches the views
     * after the activity is gone.
     */
    private CodeCountDownTimer countDownTimer;
    private Button confirmButton;
    private TextView sendCodeView;
    private EditText verifyCodeInput;

    // 记录已发送次数
    private int sendCount = 0;
    // 记录还剩余的秒数
    private String secondsLeft = "0";

    /**
     * Set by checkVerifyCode and read by bindWeChat, so the check must run before each bind
     * request.
     */
    private String verifyCode;
    private String openId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_two);
        initToolbar();
        verifyCodeInput = (EditText) findViewById(R.id.et_verifyCode); // 验证码
        sendCodeView = (TextView) findViewById(R.id.action_send_verify_code); // 发送验证码
        confirmButton = (Button) findViewById(R.id.btn_confirm);

        // 发送验证码
        sendCodeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendCount++;
                // The link is disabled while a countdown runs, so this only runs after the
                // previous countdown has finished. On the second click sendCount is 2 and the wait
                // is 2*60*1000 = 120000 ms; on the third it is 180000 ms.
                countDownTimer = new CodeCountDownTimer(sendCount*60*1000, 1000); // 时长随发送次数每次增加60秒，每秒一次
                countDownTimer.start();
                // The countdown starts before the request is sent, so a failed resend still locks
                // the link until the timer ends.
                requestResendSms();
            }

        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The code must pass the check before bindWeChat runs, because bindWeChat sends
                // the verifyCode value that the check stores.
                if (checkVerifyCode()) {
                    bindWeChat();
                }
            }
        });

        // 第一次倒计时一分钟
        sendCount++;
        // No request is made here, only the lock: sendCount becomes 1, so this wait is 60000 ms
        // and the first resend click will wait 120000 ms.
        countDownTimer = new CodeCountDownTimer(sendCount*60*1000, 1000); // 时长60秒，每秒一次
        countDownTimer.start();

        // Read after the listeners are set but before either of them can fire, so both requests
        // see it. If the extra is absent, openId is null.
        openId = getIntent().getStringExtra("openid");
    }

    /**
     * init toolbar
     */
    private void initToolbar() {
        // context is assigned here, so initToolbar must run before bindWeChat uses it for the
        // loading dialog and the broadcast.
        context = this;
        StatusBarUtil.setup(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("短信验证");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private boolean checkVerifyCode() {
        // Surrounding spaces are dropped before the check, and the trimmed value is what gets
        // sent.
        verifyCode = verifyCodeInput.getText().toString().trim();
        // 验证码
        if (!Validator.isVerifyCode(verifyCode)) {
            ToastUtils.show("请输入4~6位长度的验证码！");
            return false;
        }
        return true;
    }

    private void bindWeChat() {
        // Completes the binding by sending the type, the openid and the typed code. The loading
        // dialog shown below is dismissed in both callbacks.
        RequestParams params = new RequestParams("OAuthSMSComplete");
        params.put("type", "WeChatAndroid");
        params.put("openid", openId);
        params.put("code", verifyCode);
        LoadingDialog.show(context);
        ApiClient.getService().postBaseApi(params.toMap()).enqueue(new Callback<BaseResponse>(){

            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                LoadingDialog.dismiss();
                // If the body is null, resp.toJson throws and the catch shows the network toast.
                try {
                    if(response.isSuccessful()) {
                        BaseResponse resp = response.body();
                        Log.d("RegisterTwoActivity", "请求返回  " + resp.toJson(resp));
                        if(resp.isSuccess()) {
                            // The openid is saved and the login broadcast is sent only when the
                            // server reports success. On a refusal the server's message is shown
                            // and the screen stays open for another try.
                            YmPrefs.put("wx_openid", openId);
                            GlobalState.broadcastWxLogin(context);
                            finish();
                        }
                        else {
                            ToastUtils.show(resp.getMessage());
                        }
                    }
                    else {
                        ToastUtils.show("网络异常，请重试");
                    }
                } catch (final Exception e) {
                    ToastUtils.show("网络异常，请重试");
                    Log.e("RegisterTwoActivity", e.toString());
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

    private void requestResendSms() {
        RequestParams params = new RequestParams("OAuthRegisterSMSRepeat");
        params.put("openid", openId);
        // A success is silent; only a refusal, an HTTP error or a network failure is reported with
        // a toast, and no loading dialog is shown.
        ApiClient.getService().postBaseApi(params.toMap()).enqueue(new Callback<BaseResponse>(){

            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                try {
                    if(response.isSuccessful()) {
                        BaseResponse resp = response.body();
                        Log.d("RegisterTwoActivity", "请求返回  " + resp.toJson(resp));
                        if(!resp.isSuccess()) {
                            ToastUtils.show(resp.getMessage());
                        }
                    }
                    else {
                        ToastUtils.show("网络异常，请重试");
                    }
                } catch (final Exception e) {
                    ToastUtils.show("网络异常，请重试");
                    Log.e("RegisterTwoActivity", e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                ToastUtils.show("网络异常");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen without sending anything.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 倒计时记时类
     */
    class CodeCountDownTimer extends CountDownTimer {

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *   to {@link #start()} until the countdown is done and {@link #onFinish()}
         *   is called.
         * @param countDownInterval The interval along the way to receive
         *   {@link #onTick(long)} callbacks.
         */
        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            // The constructor itself locks the link, so creating a timer disables resending even
            // before start() is called.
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
            // millisUntilFinished / 1000 rounds down, so with 59999 ms left the text reads
            // "59秒后可重新发送".
            sendCodeView.setText(secondsLeft+"秒后可重新发送");
            // 字体变色
            SpannableString builder = new SpannableString(sendCodeView.getText());
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
            // The red span covers only the digits. With secondsLeft "59" it spans characters 0 to
            // 2, and the suffix keeps the gray set in the constructor.
            builder.setSpan(colorSpan, 0, secondsLeft.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            sendCodeView.setText(builder);
        }

        @Override
        public void onFinish() {
            // 恢复初始状态
            sendCodeView.setText("重新发送");
            // Colour, enabled, focusable and clickable are all restored, so the next click can
            // start a longer countdown.
            sendCodeView.setTextColor(Color.parseColor("#FF4081"));
            sendCodeView.setFocusable(true);
            sendCodeView.setEnabled(true);
            sendCodeView.setClickable(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // countDownTimer is null only if onCreate never reached the first timer.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
