/*
 * Shows the member's current level and avatar, lists grades in a spinner, and runs an Alipay
 * upgrade purchase for the chosen grade. On create it starts two separate loads: grade names and a
 * description fill the spinner, and the fee list fills gradeList, which the spinner listener and
 * upgrade button read by position. Tapping upgrade opens a confirm dialog. Confirming asks the
 * server for an order string, hands it to the Alipay SDK on a worker thread, and gets the result
 * back through PaymentHandler. A successful payment refreshes the member, then the role remark,
 * which stores the new level globally and reloads both lists.
 */
package com.ixnodor.unicorn.activity.user;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.alipay.sdk.app.PayTask;
import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.api.ApiClient;
import com.ixnodor.unicorn.api.BaseResponse;
import com.ixnodor.unicorn.api.RequestParams;
import com.ixnodor.unicorn.bean.Income;
import com.ixnodor.unicorn.global.GlideWith;
import com.ixnodor.unicorn.global.GlobalState;
import com.ixnodor.unicorn.pay.alipay.AlipayResult;
import com.ixnodor.unicorn.ui.LoadingDialog;
import com.ixnodor.unicorn.ui.MemberUpgradeDialog;
import com.ixnodor.unicorn.ui.StatusBarUtil;
import com.ixnodor.unicorn.ui.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 会员等级
 */
public class MemberRankDActivity extends AppCompatActivity {

    private Context context;
    /**
     * True until the first successful fee-list response. While it is true, an upgrade tap only
     * retries loadAgentFeeList instead of opening the dialog. Nothing sets it back to true, so
     * later reloads keep the old list usable until the new one arrives.
     */
    private boolean gradesPending = true;
    private ImageView userIcon;
    private TextView userLevel;
    private Spinner gradeSpinner;
    private TextView descView;
    private Button upgradeButton;

    /**
     * Index into gradeList, which is the spinner position minus one. It stays 0 until the user
     * picks a grade whose fee has loaded.
     */
    private int selectedIndex;
    /**
     * Grade fees from the fee-list request, cleared and refilled on each successful load. Spinner
     * position p maps to index p - 1, so this order must line up with the names the spinner shows.
     */
    List<Income> gradeList;
    /**
     * Backing list of gradeAdapter. Index 0 is always the "选择等级" header, and the entries after it
     * come from loadGradeCode.
     */
    private ArrayList<String> gradeNames;
    private ArrayAdapter<String> gradeAdapter;
    /**
     * Grade name sent as the order type. It is set from the chosen Income just before the dialog
     * opens and read later by submitAlipayOrder.
     */
    private String payType;
    /**
     * Created while the activity is constructed on the main thread, so the no-argument Handler
     * constructor binds it to the main looper and payment results are handled there.
     */
    private PaymentHandler paymentHandler = new PaymentHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_rank_d);
        initToolbar();
        userIcon = (ImageView) findViewById(R.id.user_icon);
        userLevel = (TextView) findViewById(R.id.user_level);
        gradeSpinner = (Spinner) findViewById(R.id.spinner);
        descView = (TextView) findViewById(R.id.tv_desc);
        upgradeButton = (Button) findViewById(R.id.btn_upgrade);
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the index stored by the spinner listener. That listener turns clicks off
                // for the header, for grades whose fee has not loaded and for grades already paid.
                Income income = gradeList.get(selectedIndex);
                payType = income.getName();
                showUpgradeDialog(income.getRemark(), income.getValue());
            }
        });
        userLevel.setText(GlobalState.userLevelName);
        // context is assigned in initToolbar, so that call has to stay before this one.
        GlideWith.with(context)
                .load(GlobalState.userAvatarUrl)
                .placeholder(R.mipmap.ic_user_default)
                .into(userIcon);

        // Must exist before initGradeSpinner, because the spinner listener reads gradeList.size()
        // as soon as the header is selected.
        gradeList = new ArrayList<>();
        initGradeSpinner();
        // The two loads run at the same time and may finish in either order. Names and fees are
        // joined only by position.
        loadGradeCode();
        loadAgentFeeList();
    }

    private void initToolbar() {
        context = this;
        StatusBarUtil.setup(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("会员等级");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initGradeSpinner() {
        gradeNames = new ArrayList<>();
        // Header entry at position 0, which the listener treats as no selection.
        gradeNames.add("选择等级");
        gradeAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, gradeNames);
        gradeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gradeSpinner.setAdapter(gradeAdapter);
        gradeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Header selected, or no fee loaded for this grade yet: the button is disabled so
                // no order can start without a real grade.
                if (position != 0 && position <= gradeList.size()) {
                    // Example: with three fees loaded, picking position 2 reads gradeList index 1
                    // and stores selectedIndex 1. Picking position 4 fails the size check and
                    // disables the button.
                    Income income = gradeList.get(position - 1);
                    selectedIndex = position - 1;
                    if (income.isPaid()) {
                        ToastUtils.show("已加盟过该等级");
                        // Clickable and focusable are toggled together. The button stays enabled,
                        // so it keeps its normal look but ignores taps.
                        upgradeButton.setClickable(false);
                        upgradeButton.setFocusable(false);
                    } else {
                        upgradeButton.setClickable(true);
                        upgradeButton.setFocusable(true);
                    }
                } else {
                    upgradeButton.setClickable(false);
                    upgradeButton.setFocusable(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void showUpgradeDialog(String title, double fee) {
        // If fees have not arrived yet, the tap starts another fee load and shows nothing. The
        // user has to tap again once gradesPending is false.
        if (gradesPending) {
            loadAgentFeeList();
            return;
        }
        // The fee double is formatted with %s, so 99.0 shows as "￥99.0".
        MemberUpgradeDialog dialog = MemberUpgradeDialog.newInstance(title, String.format("￥%s", fee));
        dialog.show(getFragmentManager(), "MemberUpgradeDialog");
        // The listener is set after show(). Confirming starts the order request, which reads the
        // payType stored by the button handler.
        dialog.setOnConfirmListener(new MemberUpgradeDialog.OnConfirmListener() {
            @Override
            public void onConfirm(View v) {
                submitAlipayOrder();
            }
        });
    }

    private void startAlipay(final String orderInfo) {
        // payV2 blocks until the Alipay flow finishes, so it runs on a new thread. Its result map
        // is posted to paymentHandler with what = 1 to bring it back to the main thread.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(MemberRankDActivity.this);
                Map<String,String> result = alipay.payV2(orderInfo, true);

                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                paymentHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    class PaymentHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Only what = 1, the code startAlipay posts, is handled; other messages are ignored.
            if (msg.what == 1) {
                AlipayResult payResult = new AlipayResult((Map<String, String>) msg.obj);
                String resultStatus = payResult.getResultStatus();
                // Any status other than "9000", including null, is reported as a failure;
                // TextUtils.equals accepts null.
                if (TextUtils.equals(resultStatus, "9000")) {
                    ToastUtils.show("支付成功");
                    // 刷新用户最新信息
                    updateMember();
                } else {
                    ToastUtils.show("支付失败");
                }
            }
        }
    }

    // 刷新用户最新信息
    private void updateMember() {
        // Token-bearing request to the base API. On success it broadcasts a user refresh and
        // chains to loadRoleRemark.
        RequestParams params = new RequestParams(GlobalState.userToken, "UpdateMember");
        ApiClient.getService().postBaseApi(params.toMap())
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {

                        try {
                            if (!response.isSuccessful()) {
                                ToastUtils.show("网络异常，请重试");
                                return;
                            }
                            BaseResponse responseJson = response.body();
                            Log.d("MemberRankDActivity", "请求返回  " + responseJson.toJson(responseJson));
                            if (responseJson.isSuccess()) {
                                // Lets other screens reload the user. This screen's own lists are
                                // refetched through loadRoleRemark.
                                GlobalState.broadcastRefreshUser(context);

                                loadRoleRemark();
                            } else {
                                LoadingDialog.dismiss();
                                ToastUtils.show(responseJson.getMessage());
                            }
                        } catch (Exception e) {
                            LoadingDialog.dismiss();
                            Log.e("MemberRankDActivity", e.toString());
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

    private void loadRoleRemark() {
        RequestParams params = new RequestParams(GlobalState.userToken, "GetRoleRemark");
        ApiClient.getService().postBaseApi(params.toMap())
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {

                        try {
                            if (!response.isSuccessful()) {
                                ToastUtils.show("网络异常，请重试");
                                return;
                            }
                            BaseResponse responseJson = response.body();
                            Log.d("MemberRankDActivity", "请求返回  " + responseJson.toJson(responseJson));
                            if (responseJson.isSuccess()) {
                                // The data is read as a JSON array and only its first object is
                                // used. An empty array leaves the stored level and both lists
                                // unchanged.
                                JSONArray array = new JSONArray(responseJson.getDataJson());
                                if (array.length() > 0) {
                                    JSONObject json = array.getJSONObject(0);
                                    // Missing keys fall back to role "0" and name "新用户".
                                    GlobalState.userLevel = json.optString("role", "0");
                                    GlobalState.userLevelName = json.optString("remark", "新用户");

                                    // Fetches names and fees again after the level change so the
                                    // spinner and gradeList match the new role.
                                    loadGradeCode();
                                    loadAgentFeeList();
                                }
                            } else {
                                LoadingDialog.dismiss();
                                ToastUtils.show(responseJson.getMessage());
                            }
                        } catch (Exception e) {
                            LoadingDialog.dismiss();
                            Log.e("MemberRankDActivity", e.toString());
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

    // 获取会员等级名称
    private void loadGradeCode() {
        // Every path of this request dismisses the dialog: the response callback does it before
        // parsing, and the failure callback does it too.
        LoadingDialog.show(context);
        // Built without the user token, unlike the other requests here, and posted to the back
        // API.
        RequestParams params = new RequestParams("GetGradeCode");
        ApiClient.getService().postBackApi(params.toMap())
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        LoadingDialog.dismiss();
                        try {
                            if (!response.isSuccessful()) {
                                ToastUtils.show("网络异常，请重试");
                                return;
                            }
                            BaseResponse responseJson = response.body();
                            Log.d("MemberRankDActivity", "请求返回  " + responseJson.toJson(responseJson));
                            if (responseJson.isSuccess()) {
                                JSONObject object = new JSONObject(responseJson.getDataJson());
                                descView.setText(object.optString("gradeDescript", ""));

                                // getJSONArray throws if the key is absent. That lands in the
                                // catch after the description is already set and leaves the
                                // spinner names as they were.
                                JSONArray gradeArray = object.getJSONArray("gradeList");
                                // keep the "选择等级" header, drop names from an earlier load
                                gradeNames.subList(1, gradeNames.size()).clear();
                                // The loop starts at 1, so the first server entry is not added.
                                // With four entries, names 1 to 3 fill spinner positions 1 to 3.
                                for (int i = 1; i < gradeArray.length(); i++) {
                                    gradeNames.add(gradeArray.getJSONObject(i).getString("remark"));
                                }
                                // Needed because gradeNames is changed in place and the adapter
                                // was built on that list.
                                gradeAdapter.notifyDataSetChanged();
                            } else {
                                ToastUtils.show(responseJson.getMessage());
                            }
                        } catch (Exception e) {
                            Log.e("MemberRankDActivity", e.toString());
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

    // 获取会员等级信息列表
    private void loadAgentFeeList() {
        // No loading dialog here; the fee list loads quietly alongside loadGradeCode.
        RequestParams params = new RequestParams(GlobalState.userToken, "AgentFeeList");
        ApiClient.getService().postBackApi(params.toMap())
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {

                        try {
                            if (!response.isSuccessful()) {
                                ToastUtils.show("网络异常，请重试");
                                return;
                            }
                            BaseResponse responseJson = response.body();
                            Log.d("MemberRankDActivity", "请求返回  " + responseJson.toJson(responseJson));
                            if (responseJson.isSuccess()) {
                                // Only a successful response clears the pending flag. A failure
                                // keeps upgrade taps retrying this load.
                                gradesPending = false;
                                gradeList.clear();
                                // Refilled in place rather than reassigned, so the spinner
                                // listener and button handler always read the current list.
                                gradeList.addAll(Income.parseList(responseJson.getDataJson()));
                            } else {
                                ToastUtils.show(responseJson.getMessage());
                            }
                        } catch (Exception e) {
                            Log.e("MemberRankDActivity", e.toString());
                            e.printStackTrace();
                            ToastUtils.show("抱歉，出现异常");
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        ToastUtils.show("网络异常，请重试");
                    }
                });
    }

    private void submitAlipayOrder() {
        LoadingDialog.show(context);
        // Asks the server to create an Alipay order for payType, with clientType sent as 0.
        RequestParams params = new RequestParams(GlobalState.userToken, "AlipayAgencyFee");
        params.put("type", payType);
        params.put("clientType", 0);
        ApiClient.getService().postBackApi(params.toMap())
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {

                        LoadingDialog.dismiss();
                        try {
                            if (!response.isSuccessful()) {
                                ToastUtils.show("网络异常，请重试");
                                return;
                            }
                            BaseResponse responseJson = response.body();
                            if (responseJson.isSuccess()) {
                                // The returned data string goes to the SDK unchanged as the order
                                // info.
                                startAlipay(responseJson.getDataString());
                            } else {
                                ToastUtils.show(responseJson.getMessage());
                            }
                        } catch (Exception e) {
                            Log.e("MemberRankDActivity", e.toString());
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
        // The toolbar's up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
