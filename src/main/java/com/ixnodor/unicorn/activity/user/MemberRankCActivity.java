/*
 * Shows a member-grade ladder and lets the user pay for an upgrade through Alipay. onCreate builds
 * the views and starts two independent requests: one puts the grade description into descText, the
 * other fills rankList, which the RecyclerView and the spinner both index. Picking a spinner entry
 * sets selectedIndex and enables or disables the upgrade button. A click opens a confirm dialog,
 * then a pre-order request gets an order string, and PayTask runs it on a worker thread.
 * PayHandler brings the result back to the UI thread, where success chains UpdateMember, then
 * GetRoleRemark, then reloads both lists.
 */
package com.ixnodor.unicorn.activity.user;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.ixnodor.unicorn.adapter.RankAdapter;
import com.ixnodor.unicorn.api.ApiClient;
import com.ixnodor.unicorn.api.BaseResponse;
import com.ixnodor.unicorn.api.RequestParams;
import com.ixnodor.unicorn.bean.Income;
import com.ixnodor.unicorn.customview.DividerItemDecoration;
import com.ixnodor.unicorn.pay.alipay.AlipayResult;
import com.ixnodor.unicorn.global.GlobalState;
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
 * Holds the views, the shared fee list and the selection state that the spinner, the upgrade
 * button and the network callbacks pass between each other.
 */
public class MemberRankCActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    private Spinner gradeSpinner;
    private ImageView firstImage;
    private ImageView secondImage;
    private ImageView thirdImage;
    private TextView firstText;
    private TextView secondText;
    private TextView thirdText;
    private TextView exsText;
    private TextView descText;
    private Button upgradeButton;

    RankAdapter adapter;
    /**
     * The same list instance is handed to RankAdapter, so it is only ever cleared and refilled in
     * place; index i matches spinner position i + 1.
     */
    List<Income> rankList;
    /**
     * Starts at 0 and is only changed by the spinner listener; the upgrade button reads rankList
     * at this index.
     */
    private int selectedIndex;
    /**
     * Stays true until the first successful AgentFeeList response; while true, an upgrade click
     * reloads the list instead of opening the dialog.
     */
    private boolean needsReload = true;
    /**
     * Set from the clicked Income's name just before the dialog opens, and sent as the "type"
     * parameter of the pre-order request.
     */
    private String selectedType;

    /**
     * Assigned in initToolbar, so every later init step and request that uses it depends on
     * initToolbar running first.
     */
    private Context context;
    /**
     * Built during field initialisation on the main thread, so the no-argument Handler binds to
     * the main looper and messages from the pay thread are handled on the UI thread.
     */
    private PayHandler payHandler = new PayHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_rank_c);

        // Must come before initRecyclerView and initGradeSpinner because it is what sets context.
        initToolbar();

        recyclerView = findViewById(R.id.recyclerView);
        gradeSpinner = findViewById(R.id.spinner);
        firstImage = findViewById(R.id.iv_first);
        secondImage = findViewById(R.id.iv_second);
        thirdImage = findViewById(R.id.iv_third);
        firstText = findViewById(R.id.tv_first);
        secondText = findViewById(R.id.tv_second);
        thirdText = findViewById(R.id.tv_third);
        exsText = findViewById(R.id.tv_exs);
        descText = findViewById(R.id.tv_desc);
        upgradeButton = findViewById(R.id.btn_upgrade);
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the currently selected row; selectedType is captured here so the later
                // pre-order request sends the grade that was on screen when the button was
                // pressed.
                Income income = rankList.get(selectedIndex);
                selectedType = income.getName();
                showUpgradeDialog(income.getRemark(), income.getValue());
            }
        });

        // rankList is created here, before the spinner listener that reads it is installed.
        initRecyclerView();
        initGradeSpinner();
        // The description request and the fee-list request run concurrently, and their callbacks
        // can arrive in either order.
        loadGradeDescription();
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

    private void initRecyclerView() {
        rankList = new ArrayList<>();
        LinearLayoutManager manager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);
        // The divider is given the horizontal orientation constant even though the list itself
        // scrolls vertically.
        recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.HORIZONTAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter keeps a reference to rankList, which is why later loads mutate that list
        // rather than replacing it.
        adapter = new RankAdapter(rankList);
        recyclerView.setAdapter(adapter);
    }

    private void initGradeSpinner() {
        List<String> gradeList = new ArrayList<>();

        // The placeholder takes position 0, so grade i sits at position i; for example, maxGrade 3
        // gives four entries: the placeholder, then 1级, 2级 and 3级.
        gradeList.add("选择等级");

        // Without the extra, maxGrade is 0, the loop does not run, and only the placeholder is
        // offered.
        int maxGrade = getIntent().getIntExtra("maxGrade", 0);
        for (int i = 1; i <= maxGrade; i++) {
            gradeList.add(i + "级");
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                context, android.R.layout.simple_spinner_dropdown_item, gradeList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gradeSpinner.setAdapter(adapter);

        gradeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner position p maps to rankList index p - 1; for example, choosing "2级" at
                // position 2 reads rankList.get(1).
                if (position != 0) {
                    Income income = rankList.get(position - 1);
                    selectedIndex = position - 1;
                    // Grades already paid for turn off the button's clickable and focusable flags
                    // and show a toast; the click listener itself stays attached.
                    if (income.isPaid()) {
                        ToastUtils.show("已加盟过该等级");
                        upgradeButton.setClickable(false);
                        upgradeButton.setFocusable(false);
                    } else {
                        upgradeButton.setClickable(true);
                        upgradeButton.setFocusable(true);
                    }
                } else {
                    // Returning to the placeholder disables the button again.
                    upgradeButton.setClickable(false);
                    upgradeButton.setFocusable(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void showUpgradeDialog(String title, double value) {
        // If the fee list has never loaded, the click only retries the load and returns, so the
        // user has to press again once it arrives.
        if (needsReload) {
            loadAgentFeeList();
            return;
        }

        // The price is formatted with %s on a double; for example, 99.0 is shown as "￥99.0".
        MemberUpgradeDialog dialog = MemberUpgradeDialog.newInstance(title, String.format("￥%s", value));
        dialog.show(getFragmentManager(), "MemberUpgradeDialog");

        // The listener is attached after show(); confirming starts the Alipay pre-order for
        // selectedType.
        dialog.setOnConfirmListener(new MemberUpgradeDialog.OnConfirmListener() {
            @Override
            public void onConfirm(View view) {
                requestAlipayAgencyFee();
            }
        });
    }

    private void payWithAlipay(final String orderInfo) {
        // payV2 blocks until the payment flow finishes, so it runs on a new thread, and only a
        // Message goes back to the UI.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask aliPay = new PayTask(MemberRankCActivity.this);
                Map<String, String> result = aliPay.payV2(orderInfo, true);

                // what = 1 is the only code PayHandler acts on; obj carries the raw result map
                // from payV2.
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * 加盟修改
     */
    private void updateMember() {
        // Called only after a successful payment. On success it broadcasts a user refresh and
        // chains getRoleRemark; its error paths dismiss the loading dialog.
        RequestParams params = new RequestParams(GlobalState.userToken, "UpdateMember");
        ApiClient.getService().postBaseApi(params.toMap()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                try {
                    if (!response.isSuccessful()) {
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }
                    BaseResponse result = response.body();
                    Log.d("MemberRankActivity", "请求返回  " + result.toJson(result));
                    if (result.isSuccess()) {
                        GlobalState.broadcastRefreshUser(context);
                        // Fetching the role after the member update lets GlobalState.userLevel
                        // reflect the purchased grade.
                        getRoleRemark();
                    } else {
                        LoadingDialog.dismiss();
                        ToastUtils.show(result.getMessage());
                    }
                } catch (Exception e) {
                    LoadingDialog.dismiss();
                    Log.e("MemberRankActivity", e.toString());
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
     * 获取等级Role
     */
    private void getRoleRemark() {
        RequestParams params = new RequestParams(GlobalState.userToken, "GetRoleRemark");
        ApiClient.getService().postBaseApi(params.toMap()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                try {
                    if (!response.isSuccessful()) {
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }
                    BaseResponse result = response.body();
                    Log.d("MemberRankActivity", "请求返回  " + result.toJson(result));
                    if (result.isSuccess()) {
                        // The data is a JSON array, and only the first element's "role" is read;
                        // an empty array leaves userLevel unchanged and skips both reloads.
                        JSONArray jsonArray = new JSONArray(result.getDataJson());
                        if (jsonArray.length() > 0) {
                            GlobalState.userLevel = jsonArray.getJSONObject(0).optString("role", "");
                            // Reloading both lists refreshes the description and the per-grade
                            // paid flags for the new level.
                            loadGradeDescription();
                            loadAgentFeeList();
                        }
                    } else {
                        LoadingDialog.dismiss();
                        ToastUtils.show(result.getMessage());
                    }
                } catch (Exception e) {
                    LoadingDialog.dismiss();
                    Log.e("MemberRankActivity", e.toString());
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
     * 获取等级说明
     */
    private void loadGradeDescription() {
        // Shows a loading dialog that each callback dismisses first, before checking the response.
        LoadingDialog.show(context);
        // Built without the user token, unlike the other requests in this activity.
        RequestParams params = new RequestParams("GetGradeCode");
        ApiClient.getService().postBackApi(params.toMap()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                LoadingDialog.dismiss();

                try {
                    if (!response.isSuccessful()) {
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }
                    BaseResponse result = response.body();
                    Log.d("MemberRankActivity", "请求返回  " + result.toJson(result));
                    if (result.isSuccess()) {
                        // The data here is a single JSON object; a missing "gradeDescript" key
                        // shows empty text.
                        JSONObject json = new JSONObject(result.getDataJson());
                        descText.setText(json.optString("gradeDescript", ""));
                    } else {
                        ToastUtils.show(result.getMessage());
                    }
                } catch (Exception e) {
                    Log.e("MemberRankActivity", e.toString());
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
     * 获取加盟等级费用
     */
    private void loadAgentFeeList() {
        // No loading dialog is shown for this request, so it can run alongside
        // loadGradeDescription without a second show call.
        RequestParams params = new RequestParams(GlobalState.userToken, "AgentFeeList");
        ApiClient.getService().postBackApi(params.toMap()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                try {
                    if (!response.isSuccessful()) {
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }
                    BaseResponse result = response.body();
                    Log.d("MemberRankActivity", "请求返回  " + result.toJson(result));
                    if (result.isSuccess()) {
                        // The flag is cleared only on success; any failure leaves it true, so the
                        // next upgrade click retries the load.
                        needsReload = false;
                        // Clearing and adding keeps the list reference held by RankAdapter, and
                        // notifyDataSetChanged then redraws every row.
                        rankList.clear();
                        rankList.addAll(Income.parseList(result.getDataJson()));
                        adapter.notifyDataSetChanged();
                    } else {
                        ToastUtils.show(result.getMessage());
                    }
                } catch (Exception e) {
                    Log.e("MemberRankActivity", e.toString());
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

    /**
     * 支付宝预下单
     */
    private void requestAlipayAgencyFee() {
        LoadingDialog.show(context);
        RequestParams params = new RequestParams(GlobalState.userToken, "AlipayAgencyFee");
        params.put("type", selectedType);
        // clientType is sent as the constant 0 on every pre-order.
        params.put("clientType", 0);
        ApiClient.getService().postBackApi(params.toMap()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                LoadingDialog.dismiss();
                try {
                    if (!response.isSuccessful()) {
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }
                    BaseResponse result = response.body();
                    if (result.isSuccess()) {
                        // The response's data string is passed unchanged to PayTask as the order
                        // info.
                        payWithAlipay(result.getDataString());
                    } else {
                        ToastUtils.show(result.getMessage());
                    }
                } catch (Exception e) {
                    Log.e("MemberRankActivity", e.toString());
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
        // The home arrow enabled in initToolbar simply finishes the activity.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An inner class, so it can call updateMember on the enclosing activity.
     */
    class PayHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // The cast is safe for what = 1, because payWithAlipay is the only sender and it
                // puts the Map from payV2 in obj.
                AlipayResult alipayResult = new AlipayResult((Map<String, String>) msg.obj);
                // Only the result status string "9000" leads to updateMember; every other status
                // shows the failure toast and changes nothing.
                if (TextUtils.equals(alipayResult.getResultStatus(), "9000")) {
                    ToastUtils.show("支付成功");
                    updateMember();
                } else {
                    ToastUtils.show("支付失败");
                }
            }
        }
    }
}
