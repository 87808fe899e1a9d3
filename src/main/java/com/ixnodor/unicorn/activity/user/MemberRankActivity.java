/*
 * Shows the user's membership tier (member, agent or partner), the experience still needed for the
 * next tier, and paid upgrades to a higher tier through Alipay. On creation it fetches the tier
 * thresholds and the upgrade fees from the back end in parallel, and it redraws the tier views
 * once the thresholds arrive. An upgrade runs as a chain. A button sets payType and opens a
 * confirm dialog, then an order is requested, the Alipay SDK is run on a worker thread, and its
 * result is handed back to PayResultHandler. On success the chain calls UpdateMember, reloads the
 * role into GlobalState.userLevel, and fetches thresholds and fees again. The shared state is
 * GlobalState.userLevel, experience and userToken, plus the fee fields and feeListPending, which
 * must be cleared before a dialog can open.
 */
package com.ixnodor.unicorn.activity.user;

import android.content.Context;
import android.graphics.Color;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.alipay.sdk.app.PayTask;
import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.api.ApiClient;
import com.ixnodor.unicorn.api.BaseResponse;
import com.ixnodor.unicorn.api.RequestParams;
import com.ixnodor.unicorn.global.GlobalState;
import com.ixnodor.unicorn.pay.alipay.AlipayResult;
import com.ixnodor.unicorn.ui.LoadingDialog;
import com.ixnodor.unicorn.ui.MemberUpgradeDialog;
import com.ixnodor.unicorn.ui.StatusBarUtil;
import com.ixnodor.unicorn.ui.ToastUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 会员等级
 */
public class MemberRankActivity extends AppCompatActivity {
    /**
     * Set in initToolbar, and used for the loading dialog and the refresh broadcast; it stays null
     * until initToolbar has run.
     */
    private Context context;
    // 会员等级图标
    private ImageView rankIconFirst;
    private ImageView rankIconSecond;
    private ImageView rankIconThird;
    // 会员等级文本
    private TextView rankTextFirst;
    private TextView rankTextSecond;
    private TextView rankTextThird;
    // 升级经验
    private TextView experienceText;
    // 底部描述文本
    private TextView descText;
    // 升级代理商
    private Button upgradeAgentButton;
    // 升级合伙人
    private Button upgradePartnerButton;
    // 会员等级所需经验值
    private double commonGrade;
    // 代理商等级所需经验值
    private double agentGrade;
    // 合伙人等级所需经验值
    private double partnerGrade;
    // 会员成为代理商费用
    private double memberToProxyFee;
    // 会员直接升合伙人费用
    private double memberToPartnerFee;
    // 代理商升级合伙人费用
    private double proxyToPartnerFee;
    // 付款类别
    private String payType;
    // 升级费用列表是否尚未读取成功
    private boolean feeListPending = true;
    // 支付结果处理
    private PayResultHandler payHandler = new PayResultHandler();

    /**
     * initToolbar runs before loadGradeInfo because it assigns context, which loadGradeInfo passes
     * to LoadingDialog.show; all views are bound before the requests start because their callbacks
     * write to those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_rank);

        initToolbar();

        rankIconFirst = (ImageView) findViewById(R.id.iv_first);
        rankIconSecond = (ImageView) findViewById(R.id.iv_second);
        rankIconThird = (ImageView) findViewById(R.id.iv_third);
        rankTextFirst = (TextView) findViewById(R.id.tv_first);
        rankTextSecond = (TextView) findViewById(R.id.tv_second);
        rankTextThird = (TextView) findViewById(R.id.tv_third);
        experienceText = (TextView) findViewById(R.id.tv_exs);
        descText = (TextView) findViewById(R.id.tv_desc);
        upgradeAgentButton = (Button) findViewById(R.id.btn_upgrade_1);
        upgradePartnerButton = (Button) findViewById(R.id.btn_upgrade_2);

        // This button changes meaning by level: for a common member it buys the agent upgrade, and
        // for an agent it buys the partner upgrade (updateRankViews relabels it). payType is set
        // before the dialog opens because requestAlipayOrder sends whatever value was set last.
        upgradeAgentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("User_Common".equals(GlobalState.userLevel)) {
                    payType = "MemberToProxy";
                    showUpgradeDialog("代理商", memberToProxyFee);
                }
                if("User_Agent".equals(GlobalState.userLevel)){
                    payType = "ProxyToPartner";
                    showUpgradeDialog("合伙人", proxyToPartnerFee);
                }
            }
        });

        // updateRankViews shows this button only for common members, so it always buys the direct
        // member-to-partner upgrade.
        upgradePartnerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payType = "MemberToPartner";
                showUpgradeDialog("合伙人", memberToPartnerFee);
            }
        });

        // Both requests run at the same time and may complete in either order; only the grade
        // callback redraws the tier views, while the fee callback only fills the fee fields and
        // clears feeListPending.
        loadGradeInfo();
        loadAgentFees();
    }

    /**
     * Assigns context here as well as setting up the toolbar, so it must run before anything that
     * shows a loading dialog; the home arrow it enables is handled in onOptionsItemSelected.
     */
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

    /**
     * 更新会员等级图标相关的视图
     */
    private void updateRankViews(){
        // Every tier is reset to the unselected look first because this method runs again after an
        // upgrade, and the previous tier's highlight must be cleared before the new one is set.
        rankIconFirst.setImageResource(R.drawable.circle_indicator_u);
        rankIconSecond.setImageResource(R.drawable.circle_indicator_u);
        rankIconThird.setImageResource(R.drawable.circle_indicator_u);

        rankTextFirst.setTextColor(Color.parseColor("#FE9CAA"));
        rankTextSecond.setTextColor(Color.parseColor("#FE9CAA"));
        rankTextThird.setTextColor(Color.parseColor("#FE9CAA"));

        // The remaining experience is a double subtraction joined to text; for example, agentGrade
        // 500 and experience 120 give "升级为代理商还需经验：380.0", with the decimal part included.
        if ("User_Common".equals(GlobalState.userLevel)) {
            // 会员等级
            rankIconFirst.setImageResource(R.drawable.circle_indicator_s);
            rankTextFirst.setTextColor(Color.parseColor("#FFFFFF"));
            // 提示升级为代理商需要经验
            experienceText.setText("升级为代理商还需经验："+(agentGrade-GlobalState.experience));
            // 显示升级按钮
            upgradeAgentButton.setVisibility(View.VISIBLE);
            upgradePartnerButton.setVisibility(View.VISIBLE);
        }
        // For an agent the first button is relabeled to buy the partner upgrade, and the direct
        // member-to-partner button is hidden.
        if ("User_Agent".equals(GlobalState.userLevel)) {
            // 代理商等级
            rankIconSecond.setImageResource(R.drawable.circle_indicator_s);
            rankTextSecond.setTextColor(Color.parseColor("#FFFFFF"));
            // 提示升级为合伙人需要经验
            experienceText.setText("升级为合伙人还需经验："+(partnerGrade-GlobalState.experience));
            // 显示升级按钮
            upgradeAgentButton.setVisibility(View.VISIBLE);
            upgradeAgentButton.setText("立即升合伙人");
            upgradePartnerButton.setVisibility(View.GONE);
        }
        // If userLevel matches none of the three names (for example the empty string loadRole
        // stores when "role" is absent), no tier is highlighted, and the experience text and
        // button states keep whatever they showed before.
        if ("User_Partner".equals(GlobalState.userLevel)){
            // 合伙人等级
            rankIconThird.setImageResource(R.drawable.circle_indicator_s);
            rankTextThird.setTextColor(Color.parseColor("#FFFFFF"));
            // 提示已是最高级别
            experienceText.setText("您当前级别已是最高级别");
            // 隐藏升级按钮
            upgradeAgentButton.setVisibility(View.GONE);
            upgradePartnerButton.setVisibility(View.GONE);
        }
    }

    /**
     * 显示升级代理商或合伙人的升级弹窗
     * @param name 目标等级名称
     * @param price 升级费用
     */
    private void showUpgradeDialog(String name, double price) {
        // Until a fee list has been read successfully, tapping an upgrade button only starts
        // another fee request and opens no dialog; the user has to tap again after the fees
        // arrive.
        if(feeListPending){
            loadAgentFees();
            return;
        }
        // The price is formatted as a double, so a fee of 299 shows as "￥299.0".
        MemberUpgradeDialog dialog = MemberUpgradeDialog.newInstance(name, String.format("￥%s", price));
        dialog.show(getFragmentManager(), "MemberUpgradeDialog");
        // Confirming starts the payment chain; nothing is charged before this listener fires.
        dialog.setOnConfirmListener(new MemberUpgradeDialog.OnConfirmListener() {
            @Override
            public void onConfirm(View view) {
                // 申请支付宝订单号
                requestAlipayOrder();
            }
        });
    }

    /**
     * The handler is built in a field initializer while the activity is constructed on the main
     * thread, so it binds to the main Looper, and handleMessage runs on the UI thread where toasts
     * and network callbacks can start. The value 1 in what is the tag that startAlipayPay sets.
     */
    class PayResultHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                AlipayResult payResult = new AlipayResult((Map<String, String>) msg.obj);
                String resultStatus = payResult.getResultStatus();
                // Only the result status "9000" counts as paid and leads to the server-side
                // upgrade; every other status shows the failure toast and changes nothing.
                if (TextUtils.equals(resultStatus, "9000")) {
                    ToastUtils.show("支付成功");
                    // 更新会员等级
                    updateMember();
                } else {
                    ToastUtils.show("支付失败");
                }
            }
        }
    }

    /**
     * 第三方支付
     * @param orderInfo 订单信息
     */
    private void startAlipayPay(final String orderInfo) {
        // payV2 blocks until the SDK returns a result map, so it runs on its own thread, and the
        // map is posted to payHandler to be read back on the main thread.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(MemberRankActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };
        // 必须异步调用
        new Thread(payRunnable).start();
    }

    /**
     * 更新会员为高级别等级
     */
    private void updateMember(){
        // Asks the server to raise the user's level after a payment. On success it broadcasts a
        // user refresh and then calls loadRole, so that the screen redraws for the new tier.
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
                            BaseResponse resultInfo = response.body();
                            Log.d("MemberRankActivity", "请求返回  " + resultInfo.toJson(resultInfo));
                            if (resultInfo.isSuccess()) {
                                GlobalState.broadcastRefreshUser(context);
                                // 读取用户角色
                                loadRole();
                            } else {
                                LoadingDialog.dismiss();
                                ToastUtils.show(resultInfo.getMessage());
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
     * 获取用户角色
     */
    private void loadRole(){
        // Reads the user's current role after an upgrade. The first entry's "role" becomes
        // GlobalState.userLevel, and then thresholds and fees are fetched again so that the views
        // and the fee fields match the new level.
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
                            BaseResponse resultInfo = response.body();
                            Log.d("MemberRankActivity", "请求返回  " + resultInfo.toJson(resultInfo));
                            if (resultInfo.isSuccess()) {
                                JSONArray roleList = new JSONArray(resultInfo.getDataJson());
                                // An empty role list leaves userLevel unchanged and starts no
                                // reload, so the screen keeps showing the old tier.
                                if(roleList.length() > 0){
                                    JSONObject role = roleList.getJSONObject(0);
                                    GlobalState.userLevel = role.optString("role", "");
                                    // 读取经验值
                                    loadGradeInfo();
                                    // 读取升级费用信息
                                    loadAgentFees();
                                }
                            } else {
                                LoadingDialog.dismiss();
                                ToastUtils.show(resultInfo.getMessage());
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
     * 读取成长等级所需经验值
     */
    private void loadGradeInfo(){
        // Fills the three threshold fields from "gradeList" and the description from
        // "gradeDescript", then redraws the tier views; it shows a loading dialog that every
        // response path closes.
        LoadingDialog.show(context);
        RequestParams params = new RequestParams("GetGradeCode");
        ApiClient.getService().postBackApi(params.toMap())
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        // The dialog is dismissed before any parsing, so it closes even when the
                        // response is unsuccessful or parsing throws.
                        LoadingDialog.dismiss();
                        try {
                            if (!response.isSuccessful()) {
                                ToastUtils.show("网络异常，请重试");
                                return;
                            }
                            BaseResponse resultInfo = response.body();
                            Log.d("MemberRankActivity", "请求返回  " + resultInfo.toJson(resultInfo));
                            if (resultInfo.isSuccess()) {
                                JSONObject data = new JSONObject(resultInfo.getDataJson());
                                JSONArray gradeList = data.getJSONArray("gradeList");
                                // Entries are matched by their "name", and entries with other
                                // names are ignored. A missing "name" or "value" throws a
                                // JSONException, which the catch below reports; thresholds already
                                // read keep their values, and the views are not redrawn.
                                for (int i=0; i<gradeList.length(); i++){
                                    JSONObject grade = gradeList.getJSONObject(i);
                                    // 会员成长等级对应的分数
                                    if("User_Common".equals(grade.getString("name"))){
                                        commonGrade = grade.getDouble("value");
                                    }
                                    // 代理人成长等级对应的分数
                                    if("User_Agent".equals(grade.getString("name"))){
                                        agentGrade = grade.getDouble("value");
                                    }
                                    // 合伙人成长等级对应的分数
                                    if("User_Partner".equals(grade.getString("name"))){
                                        partnerGrade = grade.getDouble("value");
                                    }
                                }
                                descText.setText(data.optString("gradeDescript", ""));
                                // The views are redrawn only after the thresholds are set, because
                                // the experience text is computed from agentGrade and
                                // partnerGrade.
                                updateRankViews();
                            } else {
                                ToastUtils.show(resultInfo.getMessage());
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
     * 读取各级升级费用
     */
    private void loadAgentFees(){
        // Reads the three upgrade fees without showing a loading dialog; showUpgradeDialog also
        // calls it again while feeListPending is still set.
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
                            BaseResponse resultInfo = response.body();
                            Log.d("MemberRankActivity", "请求返回  " + resultInfo.toJson(resultInfo));
                            if (resultInfo.isSuccess()) {
                                // The flag is cleared as soon as the server reports success,
                                // before the list is parsed. If parsing then throws, dialogs can
                                // open using the fee values held from earlier, which are zero on a
                                // first load.
                                feeListPending = false;
                                JSONArray dataList = new JSONArray(resultInfo.getDataJson());
                                if(dataList.length() > 0){
                                    // optString gives an empty string for an entry without "name",
                                    // so that entry matches nothing. getDouble throws when a
                                    // matching entry has no numeric "value".
                                    for (int i=0; i<dataList.length(); i++){
                                        JSONObject item = dataList.getJSONObject(i);
                                        /**
                                         * 会员直接升合伙人的费用
                                         */
                                        if("MemberToPartner".equals(item.optString("name"))){
                                            memberToPartnerFee = item.getDouble("value");
                                        }
                                        /**
                                         * 会员升级代理商的费用
                                         */
                                        if("MemberToProxy".equals(item.optString("name"))){
                                            memberToProxyFee = item.getDouble("value");
                                        }
                                        /**
                                         * 代理人升级合伙人的费用
                                         */
                                        if("ProxyToPartner".equals(item.optString("name"))){
                                            proxyToPartnerFee = item.getDouble("value");
                                        }
                                    }
                                }
                            } else {
                                ToastUtils.show(resultInfo.getMessage());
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
     * 申请支付的支付宝订单号
     */
    private void requestAlipayOrder(){
        LoadingDialog.show(context);
        // The type is the payType chosen by the last upgrade button tapped, and the server prices
        // the order from it; the client type is sent as 0.
        RequestParams params = new RequestParams(GlobalState.userToken, "AlipayAgencyFee");
        params.put("type", payType); //付款类别
        params.put("clientType", 0); // 客户端类型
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
                            BaseResponse resultInfo = response.body();
                            if (resultInfo.isSuccess()) {
                                // The returned data string is passed unchanged as the order info
                                // for the Alipay SDK.
                                startAlipayPay(resultInfo.getDataString());
                            } else {
                                ToastUtils.show(resultInfo.getMessage());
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
     * Handles the toolbar's home arrow, which initToolbar enabled, by closing the screen; every
     * other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
