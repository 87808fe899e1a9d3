/*
 * Screen for binding an Alipay account to the signed-in user and for unbinding it. On open it
 * fetches the account already on record and shows it in alipayLayout. The user can request an SMS
 * code, then submit a real name, the account and the code; tapping the shown account offers an
 * unbind. Every request goes through ApiClient's postBackApi with a RequestParams built from
 * GlobalState.userToken and an action name, and every response is handled in a Retrofit callback
 * that shows a toast. A CodeCountDownTimer keeps the send button disabled between sends, and
 * onDestroy and onCreate carry its remaining seconds across instances through PreferenceStore.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.baoyz.actionsheet.ActionSheet;
import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.activity.user.BindPhoneActivity;
import com.ixnodor.unicorn.api.ApiClient;
import com.ixnodor.unicorn.api.BaseResponse;
import com.ixnodor.unicorn.api.RequestParams;
import com.ixnodor.unicorn.global.GlobalState;
import com.ixnodor.unicorn.ui.LoadingDialog;
import com.ixnodor.unicorn.ui.PreferenceStore;
import com.ixnodor.unicorn.ui.StatusBarUtil;
import com.ixnodor.unicorn.ui.ToastUtils;
import com.ixnodor.unicorn.ui.YmPrefs;
import com.ixnodor.unicorn.util.Validator;

import org.json.JSONArray;
import org.json.JSONObject;

public class BindAlipayActivity extends AppCompatActivity {

    /**
     * Set to the activity itself in initToolbar; code that reads it, including PreferenceStore.get
     * in onCreate, depends on initToolbar having run first.
     */
    private Context context;
    private TextView hintView;
    private RelativeLayout alipayLayout;
    private TextView alipayAccountView;

    private TextView nickNameView;

    private EditText realNameInput;
    private EditText alipayAccountInput;
    private EditText verifyCodeInput;

    /**
     * Filled by validateInputs only as each check passes; bindAlipay sends these three, so they
     * hold current input only after validateInputs has returned true.
     */
    private String realName;
    private String alipayAccount;
    private String verifyCode;

    private TextView sendCodeView;

    private PreferenceStore preferenceStore;
    private CodeCountDownTimer countDownTimer;

    private Button confirmButton;

    /**
     * Counts sends within this activity instance, and each send lengthens the next countdown by
     * another 60 seconds; it is not stored, so it starts again at 0 when the screen is recreated.
     */
    private int sendCount = 0;

    /**
     * Whole seconds left as last reported by onTick, kept as text because it is both shown and
     * stored as a string; it stays "0" until the first tick, so onDestroy saves nothing when no
     * tick happened.
     */
    private String lastSecondsLeft = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_alipay);

        // 初始化ToolBar
        this.initToolbar();

        // Must come after initToolbar, because context is null until that call assigns it.
        this.preferenceStore = PreferenceStore.get(this.context);

        this.hintView = (TextView) findViewById(R.id.lbl_hint_code);
        this.alipayLayout = (RelativeLayout) findViewById(R.id.alipayLayout);
        this.alipayAccountView = (TextView) findViewById(R.id.tv_alipay);
        this.nickNameView = (TextView) findViewById(R.id.tv_nickName);

        // 输入框指定
        this.realNameInput = (EditText) findViewById(R.id.et_realName);
        this.alipayAccountInput = (EditText) findViewById(R.id.et_alipay_account);
        this.verifyCodeInput = (EditText) findViewById(R.id.et_verifyCode);

        this.sendCodeView = (TextView) findViewById(R.id.action_send_verify_code);

        this.confirmButton = (Button) findViewById(R.id.btn_confirm);

        // With no phone number in GlobalState no code is sent and no countdown starts; the user is
        // sent to BindPhoneActivity instead.
        this.sendCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(GlobalState.userPhone)) {
                    ToastUtils.show("请先绑定手机号码");

                    Intent bindPhone = new Intent(context, BindPhoneActivity.class);
                    bindPhone.putExtra("action_type", "action_bind_phone");
                    startActivity(bindPhone);
                } else {
                    // The countdown grows with each send: the first press gives 1 × 60 × 1000 = 60
                    // 000 ms, the second 120 000 ms. The timer starts before the request and is
                    // not cancelled if the request fails, and its constructor disables this view
                    // at once.
                    sendCount++;
                    countDownTimer = new CodeCountDownTimer(sendCount*60 * 1000, 1000);
                    countDownTimer.start();
                    sendVerifyCode();
                }
            }
        });

        this.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateInputs also copies the trimmed input into the fields bindAlipay sends,
                // so it must run first; bindAlipay's callbacks dismiss this dialog.
                if (validateInputs()) {
                    LoadingDialog.show(context);
                    bindAlipay();
                }
            }
        });

        this.hintView.setText(String.format("短信验证码接收手机号：%s", Validator.maskPhone(GlobalState.userPhone)));

        this.alipayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActionSheet();
            }
        });

        // 验证计时
        String second = this.preferenceStore.getAsString("second2");

        if (second != null) {
            long secondStop = Long.parseLong(this.preferenceStore.getAsString("secondStop2"));
            // The remaining time is the saved seconds minus the whole seconds elapsed since the
            // stop. Example: saved "45", stopped 10 500 ms ago, gives 10 elapsed, 35 left and a 35
            // 000 ms timer.
            int sec = Integer.parseInt(String.valueOf((System.currentTimeMillis() - secondStop) / 1000));
            sec = Integer.parseInt(second) - sec;
            sec *= 1000;
            countDownTimer = new CodeCountDownTimer(sec, 1000);
            countDownTimer.start();
        }

        // Dismissed by either callback of loadBoundCard.
        LoadingDialog.show(this.context);

        // 加载已绑定支付宝
        loadBoundCard();
    }

    private void initToolbar() {
        this.context = this;
        StatusBarUtil.setup(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("登记支付宝");
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Offers one action besides cancel, so the listener ignores the index and any tap on it starts
     * the unbind; the loading dialog shown there is dismissed by unbindAlipay's callbacks.
     */
    private void showActionSheet() {
        ActionSheet.createBuilder(this.context, getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles(new String[]{"解绑支付宝账号"})
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        LoadingDialog.show(context);
                        unbindAlipay();
                    }

                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }
                }).show();

        setTheme(R.style.ActionSheetStyleiOS7);
    }

    /**
     * Checks run in the order name, account, code; the first failure shows its toast and returns
     * false, so later fields keep whatever an earlier call stored.
     */
    private boolean validateInputs() {
        this.realName = this.realNameInput.getText().toString().trim();
        if (!Validator.isChineseName(this.realName)) {
            ToastUtils.show("请输入真实姓名");
            return false;
        }

        this.alipayAccount = this.alipayAccountInput.getText().toString().trim();
        if (!Validator.isEmailOrMobile(this.alipayAccount)) {
            ToastUtils.show("请输入支付宝账户");
            return false;
        }

        this.verifyCode = this.verifyCodeInput.getText().toString().trim();
        if (!Validator.isVerifyCode(this.verifyCode)) {
            ToastUtils.show("请输入验证码");
            return false;
        }

        return true;
    }

    private void sendVerifyCode() {
        // 设置请求数据
        RequestParams params = new RequestParams(GlobalState.userToken, "SetAliPayAccountSMSSend");

        Call<BaseResponse> call = ApiClient.getService().postBackApi(params.toMap());

        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                try {
                    if (!response.isSuccessful()) {
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }

                    BaseResponse baseResponse = response.body();

                    // A null body and a body flagged as failed both end here; the server's message
                    // is shown whenever there is a body.
                    if (baseResponse == null || !baseResponse.isSuccess()) {
                        ToastUtils.show(baseResponse == null ? "系统异常" : baseResponse.getMessage());
                        return;
                    }

                    // An empty success message falls back to a fixed text, so the user always sees
                    // a confirmation.
                    if (TextUtils.isEmpty(baseResponse.getMessage())) {
                        ToastUtils.show("短信已发送成功");
                    } else {
                        ToastUtils.show(baseResponse.getMessage());
                    }
                } catch (Exception e) {
                    ToastUtils.show("网络异常，请重试");
                    Log.e("BindAlipayActivity", e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                ToastUtils.show("网络异常");
            }
        });
    }

    // 绑定支付宝
    private void bindAlipay() {
        // Sends the values validateInputs stored; "type" is "2" here, the same value loadBoundCard
        // sends as an int when listing accounts.
        RequestParams params = new RequestParams(GlobalState.userToken, "AddCard");
        params.put("name", this.realName);
        params.put("card", this.alipayAccount);
        params.put("type", "2");
        params.put("code", this.verifyCode);

        Call<BaseResponse> call = ApiClient.getService().postBackApi(params.toMap());

        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // Dismissed first, so every outcome below, the exception path included, closes the
                // dialog.
                LoadingDialog.dismiss();
                try {
                    if (!response.isSuccessful()) {
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }

                    BaseResponse baseResponse = response.body();
                    if (baseResponse == null || !baseResponse.isSuccess()) {
                        ToastUtils.show(baseResponse == null ? "系统异常" : baseResponse.getMessage());
                        return;
                    }

                    // Reloads the list so the newly bound account appears in alipayLayout with its
                    // name and account text.
                    loadBoundCard();

                    // 修改SharedPreferences 的值
                    YmPrefs.put("isBindAlipay", true);

                    ToastUtils.show("成功绑定支付宝");
                } catch (Exception e) {
                    Log.e("BindAlipayActivity", e.toString());
                    e.printStackTrace();
                    ToastUtils.show("抱歉，出现异常");
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                LoadingDialog.dismiss();
                ToastUtils.show("网络异常，请重试");
            }
        });
    }

    // 解除绑定
    private void unbindAlipay() {
        RequestParams params = new RequestParams(GlobalState.userToken, "Delcard");
        // The account sent is whatever alipayAccountView shows, which loadBoundCard filled from
        // the server's "card" field.
        params.put("card", this.alipayAccountView.getText().toString());
        Call<BaseResponse> call = ApiClient.getService().postBackApi(params.toMap());

        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                LoadingDialog.dismiss();
                try {
                    if (!response.isSuccessful()) {
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }

                    BaseResponse baseResponse = response.body();
                    if (baseResponse == null || !baseResponse.isSuccess()) {
                        ToastUtils.show(baseResponse == null ? "系统异常" : baseResponse.getMessage());
                        return;
                    }

                    // Hides the row and clears the bound state stored on bind. The account text
                    // stays in alipayAccountView until the next load.
                    alipayLayout.setVisibility(View.GONE);
                    YmPrefs.put("isBindAlipay", false);

                    ToastUtils.show("已成功解除绑定");
                } catch (Exception e) {
                    Log.e("BindAlipayActivity", e.toString());
                    e.printStackTrace();
                    ToastUtils.show("抱歉，出现异常");
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                LoadingDialog.dismiss();
                ToastUtils.show("网络异常，请重试");
            }
        });
    }

    /**
     * Runs at start and again after a successful bind; both of its callbacks dismiss the loading
     * dialog.
     */
    private void loadBoundCard() {
        RequestParams params = new RequestParams(GlobalState.userToken, "GetCard_list");
        params.put("type", 2);

        Call<BaseResponse> call = ApiClient.getService().postBackApi(params.toMap());
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                LoadingDialog.dismiss();
                try {
                    if (!response.isSuccessful()) {
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }

                    BaseResponse baseResponse = response.body();
                    Log.d("BindAlipayActivity", "请求返回  " + baseResponse.toJson(baseResponse));

                    if (baseResponse.isSuccess()) {
                        // The data must parse as a JSON array; anything else throws a
                        // JSONException, which the catch below turns into a toast.
                        JSONArray jsonArray = new JSONArray(baseResponse.getDataJson());

                        // Only the first entry is shown; with an empty array the row keeps its
                        // current visibility and text.
                        if (jsonArray.length() > 0) {
                            JSONObject jsonObject = jsonArray.getJSONObject(0);

                            alipayLayout.setVisibility(View.VISIBLE);
                            alipayAccountView.setText(jsonObject.optString("card"));
                            nickNameView.setText(jsonObject.optString("name"));
                        }
                    } else {
                        ToastUtils.show(baseResponse.getMessage());
                    }
                } catch (Exception e) {
                    Log.e("BindAlipayActivity", e.toString());
                    e.printStackTrace();
                    ToastUtils.show("抱歉，出现异常");
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                LoadingDialog.dismiss();
                ToastUtils.show("网络异常，请重试");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The toolbar's up arrow, enabled in initToolbar, closes the screen.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();

            // Only a countdown with 20 or more seconds left is saved, so a shorter one is dropped
            // and nothing is written. Example: "35" stores second2 = "35" plus the current time,
            // while "12" stores nothing. The same seconds count is passed as the third argument of
            // each put.
            if (Integer.parseInt(this.lastSecondsLeft) >= 20) {
                this.preferenceStore.put("second2", this.lastSecondsLeft, Integer.parseInt(this.lastSecondsLeft));
                this.preferenceStore.put("secondStop2", String.valueOf(System.currentTimeMillis()), Integer.parseInt(this.lastSecondsLeft));
            }
        }
    }

    /**
     * Constructing the timer already greys out and disables sendCodeView, before start is called;
     * onFinish is the only place that turns it back on.
     */
    class CodeCountDownTimer extends CountDownTimer {
        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

            sendCodeView.setFocusable(false);
            sendCodeView.setEnabled(false);
            sendCodeView.setClickable(false);
            sendCodeView.setTextColor(Color.GRAY);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction: 59 999 ms left gives "59".
            lastSecondsLeft = String.valueOf(millisUntilFinished / 1000);
            sendCodeView.setText(lastSecondsLeft + "秒后重新发送");
            SpannableString spannableString = new SpannableString(sendCodeView.getText());
            ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
            // Colors only the digits red: for "59秒后重新发送" the span covers characters 0 up to 2.
            spannableString.setSpan(span, 0, lastSecondsLeft.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            sendCodeView.setText(spannableString);
        }

        @Override
        public void onFinish() {
            // Restores the send label and accent color and re-enables the view so another code can
            // be requested; that timer will be longer because sendCount grows.
            sendCodeView.setText("重新发送");
            sendCodeView.setTextColor(Color.parseColor("#FF4081"));

            sendCodeView.setFocusable(true);
            sendCodeView.setEnabled(true);
            sendCodeView.setClickable(true);
        }
    }
}
