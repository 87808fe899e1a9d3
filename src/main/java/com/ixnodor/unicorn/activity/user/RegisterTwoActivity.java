/*
 * Runs the SMS code step of registration for the account passed in the "account" extra. A resend
 * countdown starts as soon as the screen opens, with no request of its own, because the previous
 * screen has already asked for the first SMS. Each later tap on the resend link starts a longer
 * countdown and sends "RegisterSMSRepeat". Confirm validates the code and sends
 * "RegisterSMSComplete", closing the screen when the server accepts it. ResendTimer keeps the
 * resend link disabled during each countdown, and onDestroy cancels the most recent timer.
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
import com.ixnodor.unicorn.ui.LoadingDialog;
import com.ixnodor.unicorn.ui.StatusBarUtil;
import com.ixnodor.unicorn.ui.ToastUtils;
import com.ixnodor.unicorn.util.Validator;

public class RegisterTwoActivity extends AppCompatActivity {
    private Context context;
    private EditText codeEditText;
    private Button confirmButton;
    private TextView sendCodeTextView;
    /**
     * This counts the countdowns started, including the one in onCreate. Each countdown lasts
     * resendCount minutes.
     */
    private int resendCount = 0;
    /**
     * This holds the whole-second text of the latest tick. onTick also uses its length as the
     * length of the red span.
     */
    private String countdownSeconds = "0";
    /**
     * Only the latest timer is kept, and it is the one onDestroy cancels.
     */
    private ResendTimer resendTimer;
    private String account;
    private String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_two);
        initToolbar();
        codeEditText = findViewById(R.id.et_verifyCode);
        sendCodeTextView = findViewById(R.id.action_send_verify_code);
        confirmButton = findViewById(R.id.btn_confirm);

        sendCodeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trace: onCreate sets the count to 1, so the first countdown is 60,000 ms. The
                // first resend tap makes it 2, giving 120,000 ms, and the next tap gives 180,000
                // ms.
                resendCount++;
                resendTimer = new ResendTimer(resendCount * 60000, 1000);
                // The timer is created before the request goes out, so the link is disabled
                // immediately whether or not the request succeeds.
                resendTimer.start();
                resendCode();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateCode())
                    submitCode();
            }
        });
        // This first countdown sends nothing, because the SMS was already requested by the
        // previous screen. It must come after sendCodeTextView is looked up, since the ResendTimer
        // constructor changes that view.
        resendCount++;
        resendTimer = new ResendTimer(resendCount * 60000, 1000);
        resendTimer.start();
        // account is null if the extra is absent, and both requests would then send it as null.
        account = getIntent().getStringExtra("account");
    }

    private void initToolbar() {
        // context is assigned here, and submitCode later passes it to LoadingDialog.show, so
        // initToolbar must run first.
        context = this;
        StatusBarUtil.setup(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("短信验证");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private boolean validateCode() {
        code = codeEditText.getText().toString().trim();
        // Any check is left to Validator.isVerifyCode, and the toast asks for a code of 4 to 6
        // characters.
        if (!Validator.isVerifyCode(code)) {
            ToastUtils.show("请输入4~6位长度的验证码！");
            return false;
        } else {
            return true;
        }
    }

    private void submitCode() {
        // The final registration request carries the account, the entered code and type 0.
        RequestParams params = new RequestParams("RegisterSMSComplete");
        params.put("account", account);
        params.put("code", code);
        params.put("type", 0);
        LoadingDialog.show(context);
        ApiClient.getService().postBaseApi(params.toMap()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                LoadingDialog.dismiss();
                try {
                    if (response.isSuccessful()) {
                        BaseResponse responseEntity = response.body();
                        Log.d("RegisterTwoActivity", "请求返回  " + responseEntity.toJson(responseEntity));
                        if (responseEntity.isSuccess()) {
                            // Success only closes this screen. No other activity is started here.
                            finish();
                        } else {
                            ToastUtils.show(responseEntity.getMessage());
                        }
                    } else {
                        ToastUtils.show("网络异常，请重试");
                    }
                } catch (Exception e) {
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

    private void resendCode() {
        // The resend request shows no loading dialog, and success is silent. Only a server
        // rejection or a failure shows a toast.
        RequestParams params = new RequestParams("RegisterSMSRepeat");
        params.put("account", account);
        params.put("type", 0);
        ApiClient.getService().postBaseApi(params.toMap()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                try {
                    if (response.isSuccessful()) {
                        BaseResponse responseEntity = response.body();
                        Log.d("RegisterTwoActivity", "请求返回  " + responseEntity.toJson(responseEntity));
                        if (!responseEntity.isSuccess()) {
                            ToastUtils.show(responseEntity.getMessage());
                        }
                    } else {
                        ToastUtils.show("网络异常，请重试");
                    }
                } catch (Exception e) {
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
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops later ticks from updating the text view after the activity is
        // destroyed.
        if (resendTimer != null)
            resendTimer.cancel();
    }

    // 倒计时功能
    class ResendTimer extends CountDownTimer {
        /**
         * The link is disabled when the timer is constructed, not when it is started, and onFinish
         * enables it again.
         */
        public ResendTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            sendCodeTextView.setFocusable(false);
            sendCodeTextView.setEnabled(false);
            sendCodeTextView.setClickable(false);
            sendCodeTextView.setTextColor(Color.GRAY);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates. For example, 59,400 ms gives "59", so the first two
            // characters of the label are colored red.
            countdownSeconds = String.valueOf(millisUntilFinished / 1000);
            sendCodeTextView.setText(countdownSeconds + "秒后可重新发送");
            SpannableString spannableString = new SpannableString(sendCodeTextView.getText());
            spannableString.setSpan(new ForegroundColorSpan(Color.RED), 0, countdownSeconds.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            sendCodeTextView.setText(spannableString);
        }

        @Override
        public void onFinish() {
            sendCodeTextView.setText("重新发送");
            // When the countdown ends, the label switches to the resend text in an accent color
            // and the link becomes clickable again.
            sendCodeTextView.setTextColor(Color.parseColor("#FF4081"));
            sendCodeTextView.setFocusable(true);
            sendCodeTextView.setEnabled(true);
            sendCodeTextView.setClickable(true);
        }
    }
}
