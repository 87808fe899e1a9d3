/*
 * Shows the wallet: balance, this month's and last month's income, today's estimate and today's
 * order count, with a withdraw button, a record link and a back icon. onCreate binds the views,
 * prints the balance already in GlobalState, wires the clicks and shows the loading dialog. Each
 * onResume then sends three asynchronous requests through ApiClient, for the bound card list, the
 * month statistic and the member balance. Their callbacks fill the text views, mostly through
 * setters that shrink one character to half size, and the card-list reply sets hasCard, which
 * decides where the withdraw button leads.
 */
package com.ixnodor.unicorn.activity.wallet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的钱包（账户）
 */
public class MyWalletActivity extends AppCompatActivity {
    /**
     * Set to this activity in initViews, which onCreate calls before any click listener or the
     * dialog uses it.
     */
    private Context context;

    // 是否绑定了支付宝
    private boolean hasCard = false;

    // 账户余额
    private TextView balanceView;
    // 本月预估收入
    private TextView curMonthIncomeView;
    // 上月收入
    private TextView lastMonthIncomeView;
    // 今日预估收入
    private TextView todayIncomeView;
    // 今日订单数量
    private TextView todayCountView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wallet);
        // initViews runs first so context is set before the listeners and LoadingDialog.show use
        // it.
        initViews();

        balanceView = (TextView) findViewById(R.id.tv_money);
        curMonthIncomeView = (TextView) findViewById(R.id.tv_cur_month_income);
        lastMonthIncomeView = (TextView) findViewById(R.id.tv_last_month_income);
        todayIncomeView = (TextView) findViewById(R.id.tv_today2_income);
        todayCountView = (TextView) findViewById(R.id.tv_today2_count);

        Button withdrawButton = findViewById(R.id.btn_withdraw);
        TextView recordView = findViewById(R.id.tv_record);
        ImageView backView = findViewById(R.id.iv_back);

        withdrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hasCard is false until a card-list reply finds at least one bound account, so a
                // tap before that reply opens the bind screen instead of withdraw.
                if (hasCard) {
                    startActivity(new Intent(context, WithdrawActivity.class));
                } else {
                    startActivity(new Intent(context, BindAlipayActivity.class));
                }
            }
        });

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, WithdrawRecordActivity.class));
            }
        });

        // 设置金额（全局变量）
        balanceView.setText(String.format(Locale.SIMPLIFIED_CHINESE, "%2.2f", GlobalState.balance));

        // The balance set above is the value already held in GlobalState.balance, shown
        // until loadBalance replies. The dialog is shown only here. The card-list and
        // month-statistic callbacks each dismiss it, on success and on failure, and whichever
        // replies first closes it. loadBalance never dismisses it.
        LoadingDialog.show(context);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // All three requests are sent again on every resume, so coming back from the bind or
        // withdraw screen refreshes hasCard and the figures; the replies may arrive in any order.
        loadCardList();
        // The month argument is always 12 here, paired with the current year.
        loadMonthStatistic(currentYear(), 12);
        loadBalance();
    }

    private void initViews() {
        context = this;
        StatusBarUtil.setup(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // 点击左上角 <返回>
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // 当前年份
    private int currentYear() {
        Calendar cal = Calendar.getInstance();
        // Calendar.getInstance uses the device's default time zone and locale, so this is the
        // local year.
        return cal.get(Calendar.YEAR);
    }

    private void loadMonthStatistic(int year, int month) {
        // The token and the action name go into RequestParams; year and month are then added as
        // decimal strings.
        RequestParams requestParams = new RequestParams(GlobalState.userToken, "MonthStatistic");
        requestParams.put("year", String.valueOf(year));
        requestParams.put("month", String.valueOf(month));
        Call<BaseResponse> call = ApiClient.getService().postBaseApi(requestParams.toMap());

        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // The dialog is dismissed before any check, so it closes even when the reply is
                // rejected or fails to parse.
                LoadingDialog.dismiss();
                try {
                    if (!response.isSuccessful()) {
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }
                    BaseResponse result = response.body();
                    Log.d("MyWalletActivity", "请求返回  " + result.toJson(result));
                    // Figures are shown only when both flags are true; otherwise the server's
                    // message is toasted and the views keep their text.
                    if (result.isSuccess() && result.isMore()) {
                        // getDataJson is parsed as a JSON object; a non-object string throws into
                        // the catch below. optDouble and optInt fall back to zero for a missing or
                        // non-numeric key, so a partial object still fills every view.
                        JSONObject jso = new JSONObject(result.getDataJson());
                        jso.optDouble("monthIncome", 0.00);
                        // 本月收入
                        double curMonthIncome = jso.optDouble("thisMonthEstimate", 0.00);
                        // 上月收入
                        double lastMonthIncome = jso.optDouble("lastMonthIncome", 0.00);
                        // 今日收入
                        double todayIncome = jso.optDouble("todayEstimate", 0.00);
                        // 今日订单数量
                        int todayOrderCount = jso.optInt("todayOrderCount", 0);

                        // 本月预估收入
                        setCurMonthIncome(String.format(Locale.SIMPLIFIED_CHINESE, "%2.2f", curMonthIncome));
                        // 上月收入
                        setLastMonthIncome(String.format(Locale.SIMPLIFIED_CHINESE, "%2.2f", lastMonthIncome));
                        // 今日预估收入
                        setTodayIncome(String.format(Locale.SIMPLIFIED_CHINESE, "%2.2f", todayIncome));
                        // 今日订单数量
                        setTodayCount(String.format(Locale.SIMPLIFIED_CHINESE, "%s", todayOrderCount));
                        // 设置金额（全局变量）
                        setBalance(String.format(Locale.SIMPLIFIED_CHINESE, "%2.2f", GlobalState.balance));

                    } else {
                        // Also reached when isSuccess is true but isMore is false; the toast then
                        // shows whatever message the server sent.
                        ToastUtils.show(result.getMessage());
                    }
                } catch (Exception e) {
                    // Any exception, such as a parse failure, is logged and reported by a generic
                    // toast, leaving the views unchanged.
                    Log.e("MyWalletActivity", e.toString());
                    e.printStackTrace();
                    ToastUtils.show("抱歉，出现异常");
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A transport failure also closes the dialog, so it never stays open waiting on
                // this call.
                LoadingDialog.dismiss();
                ToastUtils.show("网络异常，请重试");
            }
        });
    }

    // 账户余额
    private void setBalance(String amount) {
        // amount comes from "%2.2f", which gives two decimals and a width of at least two, e.g.
        // 1234.5 becomes "1234.50" and 0 becomes "0.00"; with the SIMPLIFIED_CHINESE locale the
        // separator is a dot.
        SpannableString ss = new SpannableString(amount);
        RelativeSizeSpan span = new RelativeSizeSpan(0.5F);
        // The span covers only index 0, so the first character, e.g. the "1" of "122.33", is drawn
        // at half size; the formatted input always has at least four characters, so the range is
        // valid.
        ss.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // This is the only place the balance gets the span; onCreate and loadBalance set it as
        // plain text, so its look depends on which reply wrote it last.
        balanceView.setText(ss);
    }

    // 本月预估收入
    private void setCurMonthIncome(String amount) {
        SpannableString ss = new SpannableString(amount);
        RelativeSizeSpan span = new RelativeSizeSpan(0.5F);
        ss.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // Same rule as setBalance: only the first character is shrunk.
        curMonthIncomeView.setText(ss);
    }

    // 上月收入
    private void setLastMonthIncome(String amount) {
        SpannableString ss = new SpannableString(amount);
        RelativeSizeSpan span = new RelativeSizeSpan(0.5F);
        ss.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // Same half-size first character as the other income setters.
        lastMonthIncomeView.setText(ss);
    }

    // 今日订单数量
    private void setTodayCount(String amount) {
        SpannableString ss = new SpannableString(amount);
        RelativeSizeSpan span = new RelativeSizeSpan(0.5F);
        // Unlike the income setters, the span covers the last character: "15" draws its "5" at
        // half size, and a single-digit count such as "7" is halved entirely. The string comes
        // from %s of an int, so it is never empty.
        ss.setSpan(span, amount.length() - 1, amount.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        todayCountView.setText(ss);
    }

    // 今日预估收入
    private void setTodayIncome(String amount) {
        SpannableString ss = new SpannableString(amount);
        RelativeSizeSpan span = new RelativeSizeSpan(0.5F);
        ss.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // Same half-size first character as setBalance.
        todayIncomeView.setText(ss);
    }

    // 刷新余额
    private void loadBalance() {
        // Only the token and action name are sent; this request adds no fields.
        RequestParams requestParams = new RequestParams(GlobalState.userToken, "GetMemberInfo");
        Call<BaseResponse> call = ApiClient.getService().postBaseApi(requestParams.toMap());
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                try {
                    // An unsuccessful HTTP status also clears GlobalState.loggedIn before the
                    // toast.
                    if (!response.isSuccessful()) {
                        GlobalState.loggedIn = false;
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }
                    BaseResponse result = response.body();
                    Log.d("MyWalletActivity", "请求返回[余额]  " + result.toJson(result));
                    // When either flag is false nothing is shown or changed; unlike the other two
                    // replies, this one has no toast for that case.
                    if (result.isSuccess() && result.isMore()) {
                        JSONObject jso = new JSONObject(result.getDataJson());
                        // The balance is stored in GlobalState.balance, which onCreate and
                        // the month-statistic reply also print into the balance view.
                        GlobalState.balance = jso.optDouble("balance", 0.00);
                        balanceView.setText(String.format(Locale.SIMPLIFIED_CHINESE, "%2.2f", GlobalState.balance));
                    }
                } catch (Exception e) {
                    // Errors here are only logged, with no toast and no change to the dialog.
                    Log.e("MyWalletActivity", e.toString());
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A transport failure is only logged, leaving the GlobalState balance on screen.
                Log.e("MyWalletActivity", "", t);
            }
        });
    }

    // 获取绑定账户信息
    private void loadCardList() {
        RequestParams params = new RequestParams(GlobalState.userToken, "GetCard_list");
        // type is passed as the int 2, whereas the statistic request sends its values as strings.
        params.put("type", 2);
        // This uses postBackApi, and the data below is parsed as a JSON array, not an object.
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
                    BaseResponse result = response.body();
                    Log.d("MyWalletActivity", "请求返回  " + result.toJson(result));
                    // When isSuccess is false hasCard keeps its last value, as it does after an
                    // exception, so the withdraw target stays as before.
                    if (result.isSuccess()) {
                        JSONArray jsa = new JSONArray(result.getDataJson());
                        // Any non-empty array counts as bound: one or more elements set hasCard
                        // true, zero elements set it false.
                        if (jsa.length() > 0) {
                            JSONObject jso = jsa.getJSONObject(0);
                            hasCard = true;// 保存查询结果
                        } else {
                            hasCard = false;
                        }
                    } else {
                        ToastUtils.show(result.getMessage());
                    }
                } catch (Exception e) {
                    Log.e("MyWalletActivity", e.toString());
                    e.printStackTrace();
                    ToastUtils.show("抱歉，出现异常");
                }
            }
            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A transport failure leaves hasCard unchanged.
                LoadingDialog.dismiss();
                ToastUtils.show("网络异常，请重试");
            }
        });
    }
}
