/*
 * Runs the withdrawal screen: it loads the user's first bound payout card, takes an amount and an
 * SMS verification code, and sends the withdrawal request to the backend. onCreate wires the
 * listeners, shows the balance and the masked phone from GlobalState, restores any saved SMS
 * countdown, then calls loadCardList, whose result sets cardNo. The send-code listener starts a
 * VerifyCodeTimer before calling sendVerifyCode, and the timer's ticks keep countdownSeconds
 * current so onDestroy can save it. The withdraw button runs validateInput, which stores amount
 * and verifyCode in fields that submitWithdraw then sends, and a successful reply shows a dialog
 * that closes the screen.
 */
package com.ixnodor.unicorn.activity.wallet;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.ixnodor.unicorn.ui.ConfirmDialog;
import com.ixnodor.unicorn.ui.DecimalInputFilter;
import com.ixnodor.unicorn.ui.LoadingDialog;
import com.ixnodor.unicorn.ui.PreferenceStore;
import com.ixnodor.unicorn.ui.StatusBarUtil;
import com.ixnodor.unicorn.ui.ToastUtils;
import com.ixnodor.unicorn.util.Validator;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class WithdrawActivity extends AppCompatActivity {
    /**
     * Assigned in initToolbar, so any code that uses it must run after that call.
     */
    private Context context;

    private PreferenceStore prefs;

    private TextView hintView;
    private EditText verifyCodeInput;
    private TextView sendCodeView;
    private TextView accountView;
    private EditText moneyInput;
    private TextView balanceView;
    private TextView realNameView;
    private Button allMoneyButton;
    private Button withdrawButton;
    private TextView recordView;

    /**
     * Balance text taken from GlobalState.balance in onCreate; validateInput parses it as the
     * upper limit for the amount.
     */
    private String balance = "";
    /**
     * Codes requested while this activity lives; each request makes the lockout 60 seconds longer
     * than the one before.
     */
    private int sendCount = 0;

    /**
     * Card number of the first card from loadCardList; it stays null when the list is empty, so
     * validateInput refuses to submit.
     */
    private String cardNo;
    /**
     * Written by validateInput and read by submitWithdraw, so validation must run first.
     */
    private String amount;
    private VerifyCodeTimer verifyTimer;
    private String verifyCode;
    /**
     * Whole seconds left on the running countdown, written by onTick and read by onDestroy; it is
     * "0" until the first tick.
     */
    private String countdownSeconds = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);

        // initToolbar sets context, so this call must come before PreferenceStore.get(context) and
        // the dialogs below.
        initToolbar();

        prefs = PreferenceStore.get(context);

        hintView = findViewById(R.id.lbl_hint_code);
        verifyCodeInput = findViewById(R.id.et_verifyCode);
        sendCodeView = findViewById(R.id.action_send_verify_code);
        accountView = findViewById(R.id.tv_aliPayAccount);
        moneyInput = findViewById(R.id.et_money);
        balanceView = findViewById(R.id.tv_totalMoney);
        realNameView = findViewById(R.id.tv_realName);
        allMoneyButton = findViewById(R.id.btn_allMoney);
        withdrawButton = findViewById(R.id.btn_withdraw);
        recordView = findViewById(R.id.action_record);

        //限制金额输入
        InputFilter[] filters = {new DecimalInputFilter()};
        moneyInput.setFilters(filters);

        //发送验证码
        sendCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the stored phone is checked here; repeat taps are blocked because the timer
                // constructor disables this view.
                if(!Validator.isMobile(GlobalState.userPhone)) {
                    ToastUtils.show("手机号码不正确");
                    return;
                }
                sendCount++;
                // The lockout grows with each tap, e.g. 60000 ms on the first, 120000 ms on the
                // second, 180000 ms on the third; the timer starts before the request, so the view
                // stays locked even if sending fails.
                verifyTimer = new VerifyCodeTimer(60000 * sendCount, 1000);
                verifyTimer.start();

                sendVerifyCode();
            }
        });

        //输入框中填入所有余额
        allMoneyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Formats to two decimals with a dot separator, e.g. 12.5 becomes "12.50"; the
                // width of 2 never pads because the shortest result, "0.00", is already longer.
                moneyInput.setText(String.format(Locale.SIMPLIFIED_CHINESE, "%2.2f", GlobalState.balance));
            }
        });

        //提现
        withdrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInput()) {
                    submitWithdraw();
                }
            }
        });

        //提现记录
        recordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, WithdrawRecordActivity.class));
            }
        });

        verifyCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // More than three characters, e.g. a four-digit code, turns the button on;
                // deleting back to three or fewer turns it off and switches to the grey style.
                if(editable.length() > 3) {
                    withdrawButton.setFocusable(true);
                    withdrawButton.setEnabled(true);
                    withdrawButton.setClickable(true);
                    withdrawButton.setBackgroundResource(R.drawable.btn_selector);
                }
                else {
                    withdrawButton.setFocusable(false);
                    withdrawButton.setEnabled(false);
                    withdrawButton.setClickable(false);
                    withdrawButton.setBackgroundResource(R.drawable.btn_selector_11);
                }
            }
        });

        //余额
        balance = String.valueOf(GlobalState.balance);
        balanceView.setText(String.format(Locale.SIMPLIFIED_CHINESE, "%2.2f", GlobalState.balance));

        //验证码接收号码
        hintView.setText(String.format("短信验证码接收手机号：%s", Validator.maskPhone(GlobalState.userPhone)));

        //恢复验证码倒计时
        String savedSeconds = prefs.getAsString("second1");
        if(savedSeconds != null) {
            // Expects "secondStop1" to be present whenever "second1" is, as onDestroy writes them
            // together.
            long stoppedAt = Long.parseLong(prefs.getAsString("secondStop1"));
            int elapsedSeconds = Integer.parseInt(String.valueOf((System.currentTimeMillis() - stoppedAt) / 1000));
            // Example: "45" was saved 10 s ago, so elapsed is 10 and the timer resumes with (45 -
            // 10) * 1000 = 35000 ms; the timer constructor locks the send view at once.
            int remainingMillis = (Integer.parseInt(savedSeconds) - elapsedSeconds) * 1000;
            verifyTimer = new VerifyCodeTimer(remainingMillis, 1000);
            verifyTimer.start();
        }

        // Dismissed in both callbacks of loadCardList.
        LoadingDialog.show(context);
        loadCardList();
    }

    /**
     * 保存剩余的验证码倒计时
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(verifyTimer != null) {
            verifyTimer.cancel();
            // With at least 20 s left, the seconds and the stop time are both saved so onCreate
            // can subtract the time away; below 20 nothing is saved and the next visit starts
            // unlocked. The remaining seconds are also passed as the third argument of put.
            if(Integer.parseInt(countdownSeconds) >= 20){
                prefs.put("second1", countdownSeconds, Integer.parseInt(countdownSeconds));
                prefs.put("secondStop1", String.valueOf(System.currentTimeMillis()), Integer.parseInt(countdownSeconds));
            }
        }
    }

    private void initToolbar() {
        context = this;

        StatusBarUtil.setup(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("提现");
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Checks card, amount format, amount above zero, amount within balance and code format, in
     * that order; the first failure shows its toast and returns false. The amount is parsed only
     * after the format check has passed.
     */
    private boolean validateInput() {
        if(TextUtils.isEmpty(cardNo)) {
            ToastUtils.show("提现账号不能为空");
            return false;
        }
        amount = moneyInput.getText().toString().trim();
        if(!Validator.isMoneyAmount(amount)) {
            ToastUtils.show("请输入提现金额");
            return false;
        }
        if(Double.parseDouble(amount) <= 0) {
            ToastUtils.show("提现金额必须大于零");
            return false;
        }
        // Compares against the balance captured in onCreate, e.g. with balance "100.0" an amount
        // of "150" is refused and the toast shows "100.0".
        if(Double.parseDouble(amount) > Double.parseDouble(balance)) {
            ToastUtils.show("提现金额不能大于余额：" + balance);
            return false;
        }
        verifyCode = verifyCodeInput.getText().toString().trim();
        if(!Validator.isVerifyCode(verifyCode)) {
            ToastUtils.show("请输入验证码");
            return false;
        }
        return true;
    }

    /**
     * Requests the user's cards with type 2 and shows the name and number of the first entry; an
     * empty list or an unsuccessful reply disables the withdraw button.
     */
    private void loadCardList() {
        RequestParams params = new RequestParams(GlobalState.userToken, "GetCard_list");
        params.put("type", 2);
        Call<BaseResponse> call = ApiClient.getService().postBackApi(params.toMap());
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> apiCall, Response<BaseResponse> apiResponse) {
                LoadingDialog.dismiss();
                try {
                    if (!apiResponse.isSuccessful()) {
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }
                    BaseResponse body = apiResponse.body();
                    Log.d("WithdrawActivity", "请求返回  " + body.toJson(body));
                    if(body.isSuccess()) {
                        JSONArray array = new JSONArray(body.getDataJson());
                        if(array.length() > 0) {
                            // Only the first card is used; any others in the array are ignored.
                            JSONObject obj = array.getJSONObject(0);
                            cardNo = obj.optString("card");
                            realNameView.setText(obj.optString("name"));
                            accountView.setText(cardNo);
                        }
                        else {
                            withdrawButton.setEnabled(false);
                            withdrawButton.setClickable(false);
                            ToastUtils.show("请先去绑定支付宝");
                        }
                    }
                    else {
                        withdrawButton.setEnabled(false);
                        withdrawButton.setClickable(false);
                        ToastUtils.show(body.getMessage());
                    }
                }
                catch (Exception e) {
                    // Any exception while reading the body or parsing the JSON array ends here
                    // with a generic toast.
                    Log.e("WithdrawActivity", e.toString());
                    e.printStackTrace();
                    ToastUtils.show("抱歉，出现异常");
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> apiCall, Throwable t) {
                LoadingDialog.dismiss();
                ToastUtils.show("网络异常，请重试");
            }
        });
    }

    /**
     * Asks the backend to send the SMS code; only failures are reported, as the countdown is
     * already running when this is called.
     */
    private void sendVerifyCode() {
        RequestParams params = new RequestParams(GlobalState.userToken, "WithdrawSMSSend");
        Call<BaseResponse> call = ApiClient.getService().postBackApi(params.toMap());
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> apiCall, Response<BaseResponse> apiResponse) {
                try {
                    if (!apiResponse.isSuccessful()) {
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }
                    BaseResponse body = apiResponse.body();
                    // Guards against a missing body before reading the message.
                    if(body == null || !body.isSuccess()) {
                        ToastUtils.show(body == null ? "系统异常" : body.getMessage());
                    }
                }
                catch (Exception e) {
                    ToastUtils.show("网络异常，请重试");
                    Log.e("WithdrawActivity", e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> apiCall, Throwable t) {
                ToastUtils.show("网络异常");
            }
        });
    }

    /**
     * Sends cardNo, amount and verifyCode as stored by validateInput; the loading dialog is
     * dismissed in both callbacks.
     */
    private void submitWithdraw() {
        LoadingDialog.show(context);

        RequestParams params = new RequestParams(GlobalState.userToken, "ExtractApply");
        params.put("card", cardNo);
        params.put("amount", amount);
        params.put("code", verifyCode);
        Call<BaseResponse> call = ApiClient.getService().postBackApi(params.toMap());
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> apiCall, Response<BaseResponse> apiResponse) {
                LoadingDialog.dismiss();
                try {
                    if (!apiResponse.isSuccessful()) {
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }
                    BaseResponse body = apiResponse.body();
                    Log.d("WithdrawActivity", "请求返回  " + body.toJson(body));
                    if(body.isSuccess()) {
                        // Only a successful reply shows the dialog; otherwise the server message
                        // is shown and the screen stays open for another try.
                        showSuccessDialog();
                    }
                    else {
                        ToastUtils.show(body.getMessage());
                    }
                }
                catch (Exception e) {
                    Log.e("WithdrawActivity", e.toString());
                    e.printStackTrace();
                    ToastUtils.show("抱歉，出现异常");
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> apiCall, Throwable t) {
                LoadingDialog.dismiss();
                ToastUtils.show("网络异常，请重试");
            }
        });
    }

    private void showSuccessDialog() {
        ConfirmDialog dialog = ConfirmDialog.newInstance("提现申请成功",
                "申请已提交，提现金额将在一个工作日内到账，感谢您使用嗨券", "关闭");
        dialog.setConfirmListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                // Confirming closes this screen and returns to the previous one.
                finish();
            }
        });
        dialog.show(getFragmentManager(), "ConfirmDialog");
    }

    /**
     * 计时器
     */
    class VerifyCodeTimer extends CountDownTimer {
        public VerifyCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // The view is locked as soon as the timer is built, both for a new request and for a
            // restored countdown.
            sendCodeView.setFocusable(false);
            sendCodeView.setEnabled(false);
            sendCodeView.setClickable(false);
            sendCodeView.setTextColor(Color.GRAY);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction, e.g. 59400 ms left shows "59s".
            countdownSeconds = String.valueOf((millisUntilFinished / 1000));
            sendCodeView.setText(countdownSeconds + "s");
            sendCodeView.setTextColor(Color.parseColor("#CCCCCC"));
            sendCodeView.setBackground(context.getResources().getDrawable(R.drawable.btn_selector_7));
        }

        @Override
        public void onFinish() {
            // Unlocks the send view and shows the resend text once the countdown ends.
            sendCodeView.setText("重新发送");
            sendCodeView.setTextColor(Color.parseColor("#FF4081"));
            sendCodeView.setFocusable(true);
            sendCodeView.setEnabled(true);
            sendCodeView.setClickable(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
