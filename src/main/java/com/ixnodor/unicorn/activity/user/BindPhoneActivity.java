/*
 * Binds or changes the user's phone number with an SMS code. Tapping send checks the number,
 * starts a lock-out countdown on the send text and asks the server to text a code, recording the
 * number in sentPhone. Tapping confirm checks both fields and submits only the code; on success
 * the number goes into GlobalState.userPhone and the screen closes. onDestroy saves the
 * countdown's remaining seconds and a timestamp in PreferenceStore, and onCreate reads them back,
 * so reopening the screen soon after resumes the lock-out.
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
import com.ixnodor.unicorn.ui.PreferenceStore;
import com.ixnodor.unicorn.ui.StatusBarUtil;
import com.ixnodor.unicorn.ui.ToastUtils;
import com.ixnodor.unicorn.util.Validator;

public class BindPhoneActivity extends AppCompatActivity {

    private EditText phoneInput;
    private EditText codeInput;
    private TextView sendCodeText;
    private Button confirmButton;

    /**
     * Number from the last send or confirm tap; validateInputs overwrites it.
     */
    private String phone;
    private String sentPhone; // 验证码发往的号码，绑定成功的是它
    /**
     * Filled by validateInputs and read by bindPhone.
     */
    private String code;
    /**
     * Sends made by this screen instance, starting from 0; each send makes the next lock-out one
     * minute longer.
     */
    private int sendCount = 0;
    /**
     * Whole seconds left, as text, written on each tick and parsed in onDestroy; it stays "0"
     * until the first tick.
     */
    private String remainingSeconds = "0";
    /**
     * Latest timer; replaced on each send, and the one that onDestroy cancels and saves.
     */
    private CodeCountDownTimer countDownTimer;
    private PreferenceStore prefs;

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);

        context = this;
        initToolbar();

        prefs = PreferenceStore.get(context);

        phoneInput = (EditText) findViewById(R.id.et_userPhone);
        codeInput = (EditText) findViewById(R.id.et_verifyCode);
        sendCodeText = (TextView) findViewById(R.id.action_send_verify_code);
        confirmButton = (Button) findViewById(R.id.btn_confirm);

        sendCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phone = phoneInput.getText().toString().trim();
                if (!Validator.isMobile(phone)) {
                    ToastUtils.show("手机号码不正确");
                    return;
                }
                // A number equal to GlobalState.userPhone is rejected before any SMS is sent.
                if (phone.equals(GlobalState.userPhone)) {
                    ToastUtils.show("新手机号码跟旧手机号码一致");
                    return;
                }
                // The lock-out grows with each send: 60 s for the first, 120 s for the second, 180
                // s for the third. Building the timer locks the send text before the request goes
                // out, so it stays locked even if sending fails.
                sendCount += 1;
                countDownTimer = new CodeCountDownTimer(sendCount * 60 * 1000, 1000);
                countDownTimer.start();
                sendSmsCode();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm only checks the format of the two fields; it does not check whether a
                // code was sent.
                if (validateInputs()) {
                    bindPhone();
                }
            }
        });

        //读取本地文件中的数据
        String second = prefs.getAsString("second3");
        // A saved count means an earlier screen closed during a countdown, and the time since then
        // is subtracted: 45 saved seconds with 15 seconds elapsed gives 30000 ms. Both values are
        // stored as strings and parsed here, so secondStop is read whenever second3 is present.
        if (second != null) { //如果存在这个值
            long millisStop = Long.parseLong(prefs.getAsString("secondStop"));
            int secondsElapsed = Integer.parseInt(String.valueOf((System.currentTimeMillis() - millisStop) / 1000));
            int millisLeft = (Integer.parseInt(second) - secondsElapsed) * 1000;
            countDownTimer = new CodeCountDownTimer(millisLeft, 1000);
            countDownTimer.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the ticks. With 20 or more seconds left, the count and the current time
        // are saved for the next onCreate, and the same count is passed with both entries; with
        // fewer, nothing new is written.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            if (Integer.parseInt(remainingSeconds) >= 20) {
                prefs.put("second3", remainingSeconds, Integer.parseInt(remainingSeconds));
                prefs.put("secondStop", String.valueOf(System.currentTimeMillis()), Integer.parseInt(remainingSeconds));
            }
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

    private void initToolbar() {
        context = this;
        StatusBarUtil.setup(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The title follows the action_type extra; any other value leaves the toolbar's own title
        // unchanged.
        String action = getIntent().getStringExtra("action_type");
        if ("action_bind_phone".equals(action)) {
            toolbar.setTitle("绑定手机号码");
        } else if ("action_change_phone".equals(action)) {
            toolbar.setTitle("更换手机号码");
        }

        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    private boolean validateInputs() {
        // Both fields are trimmed before they are checked; the phone is checked first, so at most
        // one toast shows.
        phone = phoneInput.getText().toString().trim();
        if (!Validator.isMobile(phone)) {
            ToastUtils.show("手机号码不正确");
            return false;
        }
        code = codeInput.getText().toString().trim();
        if (!Validator.isVerifyCode(code)) {
            ToastUtils.show("请输入验证码");
            return false;
        }
        return true;
    }

    private void sendSmsCode() {
        RequestParams params = new RequestParams(GlobalState.userToken, "SetPhoneSMSSend");
        params.put("phone", phone);
        // Recorded before the request goes out, so it holds this number even if the send fails.
        sentPhone = phone;
        ApiClient.getService().postBaseApi(params.toMap()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> apiCall, Response<BaseResponse> apiResponse) {
                try {
                    if (!apiResponse.isSuccessful()) {
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }
                    BaseResponse response = apiResponse.body();
                    Log.d(BindPhoneActivity.class.getSimpleName(), "请求返回" + "  " + response.toJson(response));
                    // A refusal from the server is only reported; the countdown that is already
                    // running keeps going.
                    if (!response.isSuccess()) {
                        ToastUtils.show(response.getMessage());
                    }
                } catch (Exception e) {
                    ToastUtils.show("网络异常，请重试");
                    Log.e(BindPhoneActivity.class.getSimpleName(), e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> apiCall, Throwable throwable) {
                ToastUtils.show("网络异常");
            }
        });
    }

    private void bindPhone() {
        RequestParams params = new RequestParams(GlobalState.userToken, "SetPhoneSMSComplete");
        // Only the token and the code are sent, with no phone number.
        params.put("code", code);
        ApiClient.getService().postBaseApi(params.toMap()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> apiCall, Response<BaseResponse> apiResponse) {
                try {
                    if (!apiResponse.isSuccessful()) {
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }
                    BaseResponse response = apiResponse.body();
                    Log.d(BindPhoneActivity.class.getSimpleName(), "请求返回" + "  " + response.toJson(response));
                    if (response.isSuccess()) {
                        ToastUtils.show("成功设置手机号码");
                        // On success the number the code went to (the typed one if the code was
                        // sent before this screen opened) becomes the one the send check compares
                        // against.
                        GlobalState.userPhone = sentPhone != null ? sentPhone : phone;
                        finish();
                    } else {
                        ToastUtils.show(response.getMessage());
                    }
                } catch (Exception e) {
                    ToastUtils.show("网络异常，请重试");
                    Log.e(BindPhoneActivity.class.getSimpleName(), e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> apiCall, Throwable throwable) {
                ToastUtils.show("网络异常");
            }
        });
    }

    /**
     * 获取短信验证码倒计时
     */
    class CodeCountDownTimer extends CountDownTimer {
        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // The send text is locked as soon as a timer is built, before start() is called.
            sendCodeText.setFocusable(false); //设置不能点击
            sendCodeText.setEnabled(false); //设置不能点击
            sendCodeText.setClickable(false);
            sendCodeText.setTextColor(Color.GRAY); //设置字体颜色
        }

        /**
         * 更新倒计时
         */
        @Override
        public void onTick(long millisUntilFinished) {
            // For example, 45300 ms left becomes "45".
            remainingSeconds = String.valueOf(millisUntilFinished / 1000);
            sendCodeText.setText(remainingSeconds + "秒后可重新发送");
            SpannableString span = new SpannableString(sendCodeText.getText());
            ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
            // Only the digits are colored red: for "45" the span covers characters 0 to 2, and the
            // rest keeps the gray set in the constructor.
            span.setSpan(redSpan, 0, remainingSeconds.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            sendCodeText.setText(span);
        }

        @Override
        public void onFinish() {  //计时结束则恢复初始操作
            // Puts the send text back in its clickable state so a new code can be requested.
            sendCodeText.setText("重新发送");
            sendCodeText.setTextColor(Color.parseColor("#FF4081")); //设置字体颜色
            sendCodeText.setFocusable(true); //设置可以点击
            sendCodeText.setEnabled(true); //设置可以点击
            sendCodeText.setClickable(true);
        }
    }
}
