/*
 * Shows the signed-in user's profile header and a server-defined grid of menu entries, and sends
 * taps on them to other screens or to the share flow. When the view is created it either restores
 * a saved token and starts the session, avatar and level requests, or retries a stored-credential
 * or WeChat login whose success path starts those requests plus the menu and brand-settings
 * requests. Each request runs asynchronously and writes its result into GlobalState or into the
 * fragment fields memberGrade and maxGrade, which the team and member-level handlers read to
 * choose a target screen. A broadcast receiver, registered in onCreateView and unregistered in
 * onDestroy, lets other screens trigger a profile refresh, logout, coupon click recording or
 * WeChat login. Sharing downloads an image on a worker thread and passes it to the WeChat helper
 * or the QQ SDK.
 */
package com.ixnodor.unicorn.coupon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.bumptech.glide.Glide;
import com.m7.imkfsdk.MyCustomerServiceActivity;
import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.activity.coupon.HistoryActivity;
import com.ixnodor.unicorn.activity.coupon.WebActivity;
import com.ixnodor.unicorn.activity.order.FindOrderActivity;
import com.ixnodor.unicorn.activity.order.OrderActivity;
import com.ixnodor.unicorn.activity.team.CommissionsActivity;
import com.ixnodor.unicorn.activity.team.MyTeamCActivity;
import com.ixnodor.unicorn.activity.team.MyTeamDActivity;
import com.ixnodor.unicorn.activity.team.MyTeamFActivity;
import com.ixnodor.unicorn.activity.user.LoginActivity;
import com.ixnodor.unicorn.activity.user.MemberRankActivity;
import com.ixnodor.unicorn.activity.user.MemberRankCActivity;
import com.ixnodor.unicorn.activity.user.MemberRankDActivity;
import com.ixnodor.unicorn.activity.user.MessageActivity;
import com.ixnodor.unicorn.activity.user.UserSettingActivity;
import com.ixnodor.unicorn.activity.wallet.BindAlipayActivity;
import com.ixnodor.unicorn.activity.wallet.FundDetailsActivity;
import com.ixnodor.unicorn.activity.wallet.MonthlyIncomeActivity;
import com.ixnodor.unicorn.activity.wallet.MyWalletActivity;
import com.ixnodor.unicorn.activity.wallet.WithdrawActivity;
import com.ixnodor.unicorn.adapter.MenuGridAdapter;
import com.ixnodor.unicorn.api.ApiClient;
import com.ixnodor.unicorn.api.BaseResponse;
import com.ixnodor.unicorn.api.RequestParams;
import com.ixnodor.unicorn.bean.AppInfo;
import com.ixnodor.unicorn.bean.Account;
import com.ixnodor.unicorn.common.MainHandler;
import com.ixnodor.unicorn.customview.LineGridView;
import com.ixnodor.unicorn.global.GlobalState;
import com.ixnodor.unicorn.ui.LoadingDialog;
import com.ixnodor.unicorn.ui.PreferenceStore;
import com.ixnodor.unicorn.ui.ShareDialog;
import com.ixnodor.unicorn.ui.ToastUtils;
import com.ixnodor.unicorn.ui.YmPrefs;
import com.ixnodor.unicorn.util.BitmapUtils;
import com.ixnodor.unicorn.util.FileUtils;
import com.ixnodor.unicorn.util.WeChatShare;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的选项卡
 */
public class MineFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * View references are only assigned in onCreateView, so they are null until then; the
     * broadcast receiver and the network callbacks below all write to them.
     */
    private LineGridView gridView;
    private MenuGridAdapter menuAdapter;
    private ImageView userIcon;
    private TextView userPhone;
    private TextView userLevel;
    private View upgradeAction;
    private TextView userUid;
    private View walletAction;
    private View teamAction;

    /**
     * Icon resource ids kept at the same indexes as menuItems; fetchMenuConfig clears and refills
     * both lists together, and these same list objects are handed to MenuGridAdapter in
     * onCreateView.
     */
    private List<Integer> menuIcons;
    private List<String> menuTitles;
    /**
     * Filled only by fetchMenuConfig and emptied on logout; onItemClick indexes it with the grid
     * position, so it must stay in step with what the adapter shows.
     */
    private List<AppInfo> menuItems;//菜单数据
    /**
     * Keys are the action strings a menu entry carries in its url and that onItemClick switches
     * on; fetchMenuConfig looks up each entry's url here to pick its icon.
     */
    private ArrayMap<String, Integer> menuIconMap;

    /**
     * Assigned from the account's plan selection in fetchUserInfo; it stays empty until that
     * request succeeds, so team taps made earlier take the fallback branch.
     */
    private String memberGrade = "";//当前会员等级

    /**
     * Assigned from "maxgrade" in fetchSystemSettings and passed as an extra to several team and
     * rank screens; it is 0 until that request succeeds.
     */
    private int maxGrade = 0;//最高会员等级

    public static MineFragment newInstance() {
        return new MineFragment();
    }

    private PreferenceStore accountManager;//账号管理

    /**
     * Created in onCreate with the hosting activity; shareTo uses it for positions 0 and 1.
     */
    private WeChatShare shareHelper;

    /**
     * Builds the key-to-icon table and the empty menu lists before any view exists, because
     * onCreateView passes those lists straight to the adapter; it also creates the share helper
     * and the Tencent SDK instance, both of which need getActivity() to be non-null here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuIcons = new ArrayList<>();

        menuIconMap = new ArrayMap<>();
        menuIconMap.put("menu_taobao_order", R.mipmap.ic_taobao);
        menuIconMap.put("menu_mall_order", R.mipmap.ic_store);
        menuIconMap.put("menu_commission_manage", R.mipmap.ic_commission);
        menuIconMap.put("menu_history", R.mipmap.ic_history);
        menuIconMap.put("menu_month_income", R.mipmap.ic_monthly_income);
        menuIconMap.put("menu_funds_detail", R.mipmap.ic_fund_details);
        menuIconMap.put("menu_find_order", R.mipmap.ic_find_order);
        menuIconMap.put("menu_regist_alipay", R.mipmap.ic_alipay);
        menuIconMap.put("menu_withdraw_now", R.mipmap.ic_withdraw_deposit);
        menuIconMap.put("menu_member_grade", R.mipmap.ic_member_level);
        menuIconMap.put("menu_my_team", R.mipmap.ic_team);
        menuIconMap.put("menu_share", R.mipmap.ic_share);
        menuTitles = Arrays.asList("淘宝订单", "商城订单", "佣金管理", "浏览记录", "月收入", "资金明细", "找回订单", "登记支付宝", "立即提现", "会员等级", "我的团队", "分享赚钱");

        menuItems = new ArrayList<>();
        shareHelper = new WeChatShare(getActivity());
        // The instance kept here is the one used by both QQ share methods and released in
        // onDestroy.
        tencentAuth = com.tencent.tauth.Tencent.createInstance("YOUR_QQ_APP_ID", getActivity().getApplicationContext());
    }

    /**
     * Inflates the layout, wires every click handler, then decides between restoring a saved token
     * and retrying a login; the order matters because the fetch callbacks touch refreshLayout and
     * the views found earlier in this method.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mine, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // Clearing the title and calling setHasOptionsMenu(true) makes the host call this
        // fragment's onCreateOptionsMenu once the toolbar becomes the activity's action bar.
        toolbar.setTitle("");
        setHasOptionsMenu(true);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        // Registration is paired with the unregister call in onDestroy.
        registerReceivers();

        // 用户菜单
        gridView = (LineGridView) rootView.findViewById(R.id.gridView);
        // The adapter receives the same lists that fetchMenuConfig fills later, so the grid is
        // empty until a menu request succeeds and notifyDataSetChanged is called.
        menuAdapter = new MenuGridAdapter(getActivity(), menuIcons, menuItems, "mineMenu");
        gridView.setAdapter(menuAdapter);
        gridView.setOnItemClickListener(this);

        // 用户信息
        userIcon = (ImageView) rootView.findViewById(R.id.user_icon);
        userPhone = (TextView) rootView.findViewById(R.id.user_phone);
        userLevel = (TextView) rootView.findViewById(R.id.user_level);
        upgradeAction = rootView.findViewById(R.id.action_upgrade);
        walletAction = rootView.findViewById(R.id.action_wallet);
        teamAction = rootView.findViewById(R.id.action_team);//我的团队
        userUid = (TextView) rootView.findViewById(R.id.user_uid);
        // Must be assigned before any fetch below starts, since fetchUserInfo's callbacks call
        // setRefreshing(false) on it.
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);
        //设置头像点击事件
        userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GlobalState.loggedIn is set true by the token restore below and by the login and
                // session callbacks, and set false on any session failure.
                if (GlobalState.loggedIn) {
                    //打开用户设置页
                    startActivity(new Intent(getActivity(), UserSettingActivity.class));
                } else {
                    //打开登录页
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
            }
        });
        //设置升级按钮点击事件（无操作）
        upgradeAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Pull-to-refresh reloads profile, avatar and level only; the spinner is stopped solely by
        // fetchUserInfo's callbacks, so it ends when the session request finishes, whatever the
        // other two requests do.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d("MineFragment", "onRefresh: 111");
                fetchUserInfo();
                fetchAvatar();
                fetchRoleRemark();
            }
        });
        //设置钱包链接
        walletAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GlobalState.loggedIn) {
                    startActivity(new Intent(getActivity(), MyWalletActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
            }
        });
        //设置我的团队链接
        teamAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GlobalState.loggedIn) {
                    // Routing by grade: "A" or "B" opens MyTeamDActivity without an extra; "C",
                    // "D" and "F" open their own screens with maxGrade; any other value, including
                    // the empty string before the session loads, opens MyTeamDActivity with
                    // maxGrade.
                    if ("A".equals(memberGrade) || "B".equals(memberGrade)) {
                        Intent intent = new Intent(getActivity(), MyTeamDActivity.class);
                        startActivity(intent);
                    } else if ("C".equals(memberGrade)) {
                        Intent intent = new Intent(getActivity(), MyTeamCActivity.class);
                        intent.putExtra("maxGrade", maxGrade);
                        startActivity(intent);
                    } else if ("D".equals(memberGrade)) {
                        Intent intent = new Intent(getActivity(), MyTeamDActivity.class);
                        intent.putExtra("maxGrade", maxGrade);
                        startActivity(intent);
                    } else if ("F".equals(memberGrade)) {
                        Intent intent = new Intent(getActivity(), MyTeamFActivity.class);
                        intent.putExtra("maxGrade", maxGrade);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), MyTeamDActivity.class);
                        intent.putExtra("maxGrade", maxGrade);
                        startActivity(intent);
                    }
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
            }
        });

        //获取账号信息并自动登录
        accountManager = PreferenceStore.get(getActivity());
        //获取登录令牌
        String token = YmPrefs.getString("token", "");
        // A missing token key reads as "", which counts as logged out; a non-empty token is taken
        // as logged in at once, and fetchUserInfo then checks it, re-running the matching login if
        // the server answers status -81.
        if (!TextUtils.isEmpty(token)) {
            GlobalState.userToken = token;
            GlobalState.loggedIn = true;
            this.fetchUserInfo();
            this.fetchAvatar();//获取头像
            this.fetchRoleRemark();//获取等级
            // With a restored token the menu and brand settings are not requested here; setting
            // needsRefresh lets refreshData load them the first time the fragment is shown.
            needsRefresh = true;
        } else {
            // Without a token, needsRefresh stays false because a successful login path requests
            // the menu and settings itself.
            needsRefresh = false;
            //获取自动登录标记
            boolean autoLogin = YmPrefs.getBoolean("auto_login", false);
            // Automatic login runs only if a previous login stored the flag; login_mode
            // "login_WeChat" selects the WeChat path, and any other value, including the empty
            // default, selects the account-and-password path.
            if (autoLogin) {
                String loginMode = YmPrefs.getString("login_mode", "");
                if ("login_WeChat".equals(loginMode)) {
                    this.loginWithWeChat();//微信登录
                } else {
                    this.autoLogin();//普通登录
                }
            }
        }

        // refreshData checks this flag so that menu loading, whose callback uses menuAdapter,
        // cannot start before the adapter has been created above.
        viewCreated = true;//将视图创建标记为true

        return rootView;
    }

    /**
     * Set once at the end of onCreateView and never cleared in this class.
     */
    private boolean viewCreated = false;
    /**
     * Cleared only when fetchMenuConfig succeeds; onCreateView sets it true again when a token is
     * restored.
     */
    private boolean needsRefresh = true;
    /**
     * 如果需要修改过数据则进行刷新
     */
    private void refreshData() {
        // Both flags must hold; for example, after a token restore, the first show loads the menu
        // and settings, the menu success clears needsRefresh, and later shows do nothing until the
        // view is created again with a token.
        if(viewCreated && needsRefresh) {
            this.fetchSystemSettings();//获取品牌方案
            this.fetchMenuConfig();//获取菜单
        }
    }

    /**
     * Runs on show and hide transactions, not on the first attach, so the initial menu load after
     * a token restore waits for the first time the fragment is shown.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden) {//如果切换到显示，则进行更新菜单
            refreshData();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The inflated items are handled by onOptionsItemSelected.
        inflater.inflate(R.menu.toolbar_mine, menu);//加载工具栏菜单
    }

    /**
     * Both handled ids return true even when only a toast appears, so the event stops here; other
     * ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_message) {
            if (GlobalState.loggedIn) {
                startActivity(new Intent(getActivity(), MessageActivity.class));
            } else {
                ToastUtils.show("请先登录");
            }
            return true;
        } else if (id == R.id.action_setting) {
            if (GlobalState.loggedIn) {
                startActivity(new Intent(getActivity(), UserSettingActivity.class));
            } else {
                ToastUtils.show("请先登录");
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Every grid entry needs a login; position indexes menuItems directly, so it relies on the
     * adapter showing that same list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!GlobalState.loggedIn) {
            ToastUtils.show("请先登录！");
            return;
        }
        //判断菜单类型，1是普通链接，其他为功能
        if("1".equals(menuItems.get(position).getType())) {
            Intent intent = new Intent(getActivity(), WebActivity.class);
            intent.putExtra("title", menuItems.get(position).getName());
            intent.putExtra("url", menuItems.get(position).getUrl());
            startActivity(intent);
        } else {
            // The keys match those in menuIconMap, with one extra case for customer service that
            // has no icon mapping there.
            String action = menuItems.get(position).getUrl();
            switch (action) {
                case "menu_taobao_order"://淘宝订单
                    Intent intent = new Intent(getActivity(), OrderActivity.class);
                    intent.putExtra("action", "淘宝订单");
                    startActivity(intent);
                    break;
                case "menu_mall_order"://商城订单
                    Intent mallIntent = new Intent(getActivity(), OrderActivity.class);
                    mallIntent.putExtra("action", "商城订单");
                    startActivity(mallIntent);
                    break;
                case "menu_commission_manage"://佣金管理
                    startActivity(new Intent(getActivity(), CommissionsActivity.class));
                    break;
                case "menu_history"://浏览记录
                    startActivity(new Intent(getActivity(), HistoryActivity.class));
                    break;
                case "menu_month_income"://月收入
                    startActivity(new Intent(getActivity(), MonthlyIncomeActivity.class));
                    break;
                case "menu_funds_detail"://资金明细
                    startActivity(new Intent(getActivity(), FundDetailsActivity.class));
                    break;
                case "menu_find_order"://找回订单
                    startActivity(new Intent(getActivity(), FindOrderActivity.class));
                    break;
                case "menu_regist_alipay"://登记支付宝
                    startActivity(new Intent(getActivity(), BindAlipayActivity.class));
                    break;
                case "menu_withdraw_now"://立即提现
                    startActivity(new Intent(getActivity(), WithdrawActivity.class));
                    break;
                // Only grades "A", "B", "C" and "D" open a rank screen; any other value, including
                // "F" and the empty string, does nothing.
                case "menu_member_grade"://会员等级
                    if ("A".equals(memberGrade) || "B".equals(memberGrade)) {
                        startActivity(new Intent(getActivity(), MemberRankActivity.class));
                    } else if ("C".equals(memberGrade)) {
                        Intent rankIntent = new Intent(getActivity(), MemberRankCActivity.class);
                        rankIntent.putExtra("maxGrade", maxGrade);
                        startActivity(rankIntent);
                    } else if ("D".equals(memberGrade)) {
                        startActivity(new Intent(getActivity(), MemberRankDActivity.class));
                    }
                    break;
                // Uses the same grade routing as the team button in onCreateView.
                case "menu_my_team"://我的团队
                    if ("A".equals(memberGrade) || "B".equals(memberGrade)) {
                        startActivity(new Intent(getActivity(), MyTeamDActivity.class));
                    } else if ("C".equals(memberGrade)) {
                        Intent teamIntent = new Intent(getActivity(), MyTeamCActivity.class);
                        teamIntent.putExtra("maxGrade", maxGrade);
                        startActivity(teamIntent);
                    } else if ("D".equals(memberGrade)) {
                        Intent teamIntent = new Intent(getActivity(), MyTeamDActivity.class);
                        teamIntent.putExtra("maxGrade", maxGrade);
                        startActivity(teamIntent);
                    } else if("F".equals(memberGrade)) {
                        Intent teamIntent = new Intent(getActivity(), MyTeamFActivity.class);
                        teamIntent.putExtra("maxGrade", maxGrade);
                        startActivity(teamIntent);
                    } else {
                        Intent teamIntent = new Intent(getActivity(), MyTeamDActivity.class);
                        teamIntent.putExtra("maxGrade", maxGrade);
                        startActivity(teamIntent);
                    }
                    break;
                case "menu_share"://分享赚钱
                    shareApp();
                    break;
                // Passes the nickname and recommend code from GlobalState, which are filled by a
                // successful session request.
                case "menu_my_customer_service"://客服
                    Intent serviceIntent = new Intent(getActivity(), MyCustomerServiceActivity.class);
                    serviceIntent.putExtra("nickName", GlobalState.userNickname);
                    serviceIntent.putExtra("uid", GlobalState.recommendCode);
                    startActivity(serviceIntent);
                    break;
                // Any action key not listed above only shows a toast.
                default:
                    Toast.makeText(getActivity(), "暂未上线...", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Undoes the registration made in onCreateView and releases the Tencent instance created in
     * onCreate; getActivity() is still attached at this point in the lifecycle.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(userReceiver);
        if (tencentAuth != null) tencentAuth.releaseResource();
    }

    private void registerReceivers() {
        // Registers for the five actions handled by userReceiver, on the activity context.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_broadcast_refresh_user");
        filter.addAction("action_broadcast_refresh_user_icon");
        filter.addAction("action_broadcast_logout_user");
        filter.addAction("action_broadcast_collect_coupon");
        filter.addAction("action_broadcast_wx_login");
        getActivity().registerReceiver(userReceiver, filter);
    }

    /**
     * Each action is tested in its own if block; one intent carries one action, so at most one
     * block runs per broadcast.
     */
    private BroadcastReceiver userReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Persists the current token, then re-runs all five requests so the header, level,
            // menu and brand settings all reflect the refreshed user.
            if ("action_broadcast_refresh_user".equals(intent.getAction())) {//刷新用户信息
                //设置登录状态
                YmPrefs.put("token", GlobalState.userToken);
                fetchUserInfo();
                fetchAvatar();//获取头像
                fetchMenuConfig();//获取菜单
                fetchRoleRemark();//获取等级
                fetchSystemSettings();//获取品牌方案

            }
            if ("action_broadcast_refresh_user_icon".equals(intent.getAction())) {//刷新用户头像
                fetchAvatar();
            }
            // Resets the header views, GlobalState and the menu grid, then rewrites the stored
            // login data so that the next onCreateView neither restores a session nor logs in
            // automatically.
            if ("action_broadcast_logout_user".equals(intent.getAction())) {//登出账号
                //清除账号数据
                userPhone.setText("点击头像登录");
                // The avatar falls back to the same default image that loadAvatar uses for an
                // empty URL.
                userIcon.setImageResource(R.mipmap.ic_user_default);
                //清除全局变量数据
                GlobalState.clearUserData();
                //清空等级
                userLevel.setText("");
                //清空推荐码
                userUid.setText("");
                //清空菜单
                menuItems.clear();
                // Only menuItems is cleared here; the adapter is told to redraw from it.
                menuAdapter.notifyDataSetChanged();
                //清除登录状态
                YmPrefs.put("token", GlobalState.userToken);
                //修改登录模式为默认模式
                YmPrefs.put("login_mode", "login_default");
                //清空微信openid
                YmPrefs.put("wx_openid", "");
                // With auto_login false, onCreateView skips both automatic login paths on the next
                // start.
                YmPrefs.put("auto_login", false);
            }
            if ("action_broadcast_collect_coupon".equals(intent.getAction())) {//记录点击
                // The coupon id comes from the broadcast extra; collectCoupon itself only checks
                // that a token exists.
                String couponCode = intent.getStringExtra("coupon_id");
                collectCoupon(couponCode);
            }

            //微信登录
            if ("action_broadcast_wx_login".equals(intent.getAction())) {
                loginWithWeChat();
            }
        }
    };

    /**
     * Reads GlobalState, so it must run after fetchUserInfo has copied the account fields.
     */
    private void updateUserInfo() {
        userPhone.setText(GlobalState.userNickname);
        userUid.setText(String.format("推荐码：%s", GlobalState.recommendCode));
    }

    /**
     * A null or empty value shows the default icon; otherwise Glide loads the URL into the view,
     * with the request bound to this fragment's lifecycle.
     */
    private void loadAvatar(String avatarId) {
        if (TextUtils.isEmpty(avatarId)) {
            userIcon.setImageResource(R.mipmap.ic_user_default);
            return;
        }

        Glide.with(this).load(avatarId).into(userIcon);
    }

    /**
     * Assigned in onCreateView and used by fetchUserInfo's callbacks to end the pull-to-refresh
     * spinner.
     */
    private SwipeRefreshLayout refreshLayout;

    /**
     * Asks the server for the session of the current token; Retrofit on Android delivers these
     * callbacks on the main thread, so they may update views directly.
     */
    private void fetchUserInfo() {
        RequestParams params = new RequestParams(GlobalState.userToken, "GetSession");
        ApiClient.getService().postBaseApi(params.toMap()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // Stopped before any check so that every outcome, including early returns and
                // exceptions, ends the spinner.
                refreshLayout.setRefreshing(false);

                try {
                    // A non-2xx HTTP status marks the user as logged out without touching the
                    // header views.
                    if (!response.isSuccessful()) {
                        GlobalState.loggedIn = false;
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }

                    BaseResponse res = response.body();
                    Log.d("MineFragment", "请求返回[用户信息]  " + res.toJson(res));

                    if (res.isSuccess()) {
                        // The untyped data field is turned back into JSON with Gson and parsed by
                        // Account.parse into typed fields.
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        Account account = Account.parse(gson.toJson(res.getData()));
                        GlobalState.loggedIn = true;
                        GlobalState.userNickname = account.getNick();
                        // A sex value of 0 gives "女" and any other value gives "男".
                        GlobalState.userGender = account.getSex() == 0 ? "女" : "男";
                        GlobalState.experience = account.getExperience();
                        GlobalState.balance = account.getAmount();
                        GlobalState.userAccount = account.getAccount();//账户名
                        GlobalState.referrer = account.getInvitation();
                        GlobalState.recommendCode = account.getNumber();//推荐码
                        GlobalState.userPhone = account.getPhone();
                        // Drives the team and member-level routing in the click handlers.
                        memberGrade = account.getPlanSelect();
                        updateUserInfo();
                    } else {
                        // 登录失败，注销
                        if (res.getStatus() == -81) {
                            //判断是否为微信登录
                            String loginMode = YmPrefs.getString("login_mode", "");
                            // A -81 status re-runs the login that matches the stored mode;
                            // loggedIn is set false just after, and the asynchronous login sets it
                            // true again only if it succeeds.
                            if ("login_WeChat".equals(loginMode)) {
                                loginWithWeChat();//微信登录
                            } else {
                                autoLogin();//普通登录
                            }
                        }
                        GlobalState.loggedIn = false;
                    }

                } catch (Exception e) {
                    // Any parse or view error is treated like a failed session.
                    GlobalState.loggedIn = false;
                    ToastUtils.show("网络异常，请重试");
                    Log.e("MineFragment", e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // Network failures also end the spinner and mark the user as logged out.
                GlobalState.loggedIn = false;
                refreshLayout.setRefreshing(false);
                ToastUtils.show("网络异常");
                Log.e("MineFragment", "", t);
            }
        });
    }

    /**
     * 普通登录
     */
    private void autoLogin() {
        // Logs in with the stored account and password, type 0 and client 5; on success it stores
        // the returned token both in GlobalState and in prefs, then starts all five requests, so
        // this path does not need refreshData.
        RequestParams params = new RequestParams("Login2");
        params.put("account", YmPrefs.getString("account", ""));
        params.put("password", YmPrefs.getString("pwd", ""));
        params.put("type", 0);
        params.put("client", 5);
        ApiClient.getService().postBaseApi(params.toMap()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                try {
                    if (!response.isSuccessful()) {
                        ToastUtils.show("自动登录失败");
                        return;
                    }

                    BaseResponse res = response.body();
                    Log.d("MineFragment", "请求返回  " + res.getStatus());

                    if (!res.isSuccess()) {
                        ToastUtils.show(res.getMessage());
                        return;
                    }

                    // The token is saved to prefs so the next onCreateView can restore it without
                    // logging in again.
                    GlobalState.userToken = res.getDataString();
                    GlobalState.loggedIn = true;//设置登录状态
                    YmPrefs.put("token", GlobalState.userToken);
                    fetchUserInfo();

                    fetchAvatar();//获取头像
                    fetchSystemSettings();//获取品牌方案
                    fetchRoleRemark();//获取等级
                    fetchMenuConfig();//获取菜单

                } catch (Exception e) {
                    ToastUtils.show("自动登录失败");
                    Log.e("MineFragment", e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                ToastUtils.show("自动登录失败");
            }
        });
    }

    /**
     * 微信登录
     */
    private void loginWithWeChat() {
        // Same flow as autoLogin, but the request identifies the user by the stored WeChat openid
        // and unionid; the broadcast receiver and fetchUserInfo's -81 branch also call it.
        RequestParams params = new RequestParams("OAuthLogin2");
        params.put("openid", YmPrefs.getString("wx_openid", ""));
        params.put("unionid", YmPrefs.getString("wx_unionid", ""));
        params.put("client", 5);
        ApiClient.getService().postBaseApi(params.toMap()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                try {
                    if (!response.isSuccessful()) {
                        ToastUtils.show("自动登录失败");
                        return;
                    }

                    BaseResponse res = response.body();
                    Log.d("MineFragment", "请求返回  " + res.getStatus());

                    if (!res.isSuccess()) {
                        ToastUtils.show(res.getMessage());
                        return;
                    }

                    GlobalState.userToken = res.getDataString();
                    GlobalState.loggedIn = true;//设置登录状态
                    YmPrefs.put("token", GlobalState.userToken);
                    fetchUserInfo();

                    fetchAvatar();//获取头像
                    fetchSystemSettings();//获取品牌方案
                    fetchRoleRemark();//获取等级
                    fetchMenuConfig();//获取菜单

                } catch (Exception e) {
                    ToastUtils.show("自动登录失败");
                    Log.e("MineFragment", e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                ToastUtils.show("自动登录失败");
            }
        });
    }

    /**
     * 获取头像
     */
    private void fetchAvatar() {
        // Failures are silent; on success the URL is kept in GlobalState.userAvatarUrl and shown
        // through loadAvatar, which uses the default image for an empty value.
        RequestParams params = new RequestParams(GlobalState.userToken, "GetMemberPhoto2");
        ApiClient.getService().postBaseApi(params.toMap()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                try {
                    if (!response.isSuccessful()) {
                        return;
                    }

                    BaseResponse res = response.body();
                    Log.d("MineFragment", "请求返回  " + res.toJson(res));

                    if (!res.isSuccess()) {
                        return;
                    }

                    GlobalState.userAvatarUrl = res.getDataString();

                    loadAvatar(res.getDataString());

                } catch (Exception e) {
                    Log.e("MineFragment", e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {

            }
        });
    }

    /**
     * Sends nothing without a token; otherwise it records the coupon with type "2" through the
     * collect endpoint, and the outcome is only logged.
     */
    private void collectCoupon(String couponCode) {
        if (TextUtils.isEmpty(GlobalState.userToken)) {
            return;
        }

        RequestParams params = new RequestParams(GlobalState.userToken, "SetCollect");
        params.put("type", "2");
        params.put("coupon", couponCode);

        ApiClient.getService().postCollectApi(params.toMap()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                try {
                    if (!response.isSuccessful()) {
                        return;
                    }

                    BaseResponse res = response.body();
                    Log.d("MineFragment", "请求返回[点击记录]  " + res.toJson(res));

                    if (res.isSuccess()) {
                    }
                } catch (Exception e) {
                    Log.e("MineFragment", e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                Log.e("MineFragment", "", t);
            }
        });
    }

    /**
     * 获取用户等级
     */
    private void fetchRoleRemark() {
        // The data is parsed as a JSON array and only its first element is used; an empty array
        // leaves the level text unchanged.
        RequestParams params = new RequestParams(GlobalState.userToken, "GetRoleRemark");
        ApiClient.getService().postBaseApi(params.toMap()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                try {
                    if (!response.isSuccessful()) {
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }
                    BaseResponse resp = response.body();
                    Log.d("MineFragment", "请求返回  " + resp.toJson(resp));

                    if (resp.isSuccess()) {
                        JSONArray roles = new JSONArray(resp.getDataJson());
                        if (roles.length() > 0) {
                            JSONObject roleObj = roles.getJSONObject(0);
                            // The "remark" field falls back to "新用户" when absent, and "role" falls
                            // back to "".
                            userLevel.setText(roleObj.optString("remark", "新用户"));
                            // Copied from the view text, so it holds the same remark or fallback
                            // that is shown on screen.
                            GlobalState.userLevelName = userLevel.getText().toString();
                            GlobalState.userLevel = roleObj.optString("role", "");
                        }
                    } else {
                        //关闭加载对话框
                        LoadingDialog.dismiss();
                    }

                } catch (Exception e) {
                    //关闭加载对话框
                    LoadingDialog.dismiss();
                    // Error paths dismiss LoadingDialog, presumably one opened elsewhere, so that
                    // it cannot stay on screen after a failed level request.
                    Log.e("MineFragment", e.toString());
                    e.printStackTrace();
                    ToastUtils.show("抱歉，出现异常");
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                //关闭加载对话框
                LoadingDialog.dismiss();
                ToastUtils.show("网络异常，请重试");
            }
        });
    }

    /**
     * 获取用户菜单
     */
    private void fetchMenuConfig() {
        // On success the menu lists are cleared and rebuilt from the response, and needsRefresh is
        // cleared so refreshData stops requesting the menu.
        RequestParams params = new RequestParams(GlobalState.userToken, "GetSysCfgListApp2");
        ApiClient.getService().postBaseApi(params.toMap()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                try {
                    if (!response.isSuccessful()) {
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }
                    BaseResponse resp = response.body();
                    Log.d("MineFragment", "请求返回[用户菜单]  " + resp.toJson(resp));

                    if (resp.isSuccess()) {
                        needsRefresh = false;//请求成功，将数据刷新标志设为false，后续不再刷新
                        menuItems.clear();//清空原菜单
                        menuIcons.clear();//清空原菜单图标
                        // Each array element holds a "value" string that AppInfo.parse turns into
                        // one menu entry.
                        JSONArray menus = new JSONArray(resp.getDataJson());
                        if (menus.length() > 0) {
                            AppInfo appInfo;
                            for(int i=0;i<menus.length();i++){
                                JSONObject menuObj = menus.getJSONObject(i);
                                appInfo = AppInfo.parse(menuObj.optString("value"));
                                // For example, an entry whose url is "menu_history" gets
                                // R.mipmap.ic_history, while a url missing from menuIconMap, such
                                // as "menu_my_customer_service", adds a null icon so the two lists
                                // keep the same indexes.
                                menuItems.add(appInfo);
                                //从图标资源中查找匹配的图片资源
                                menuIcons.add(menuIconMap.get(appInfo.getUrl()));
                            }
                            //加载菜单
                            menuAdapter.notifyDataSetChanged();
                        }
                    }

                } catch (Exception e) {
                    Log.e("MineFragment", e.toString());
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
     * 获取品牌方案设置
     */
    private void fetchSystemSettings() {
        // Sends no token; it asks for settings with source "tlq" and type 5 and only reads the
        // integer "maxgrade".
        RequestParams params = new RequestParams("GetSystemSet");
        params.put("source", "tlq");
        params.put("type", 5);
        ApiClient.getService().postCollectApi(params.toMap()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                try {
                    if (!response.isSuccessful()) {
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }

                    BaseResponse resp = response.body();
                    Log.d("MineFragment", "请求返回[品牌方案]  " + resp.toJson(resp));

                    if (resp.isSuccess()) {
                        //设置最高会员等级
                        JSONObject config = new JSONObject(resp.getDataJson());//json对象
                        // getInt throws if the key is absent or not a number; the catch below then
                        // logs it and maxGrade keeps its previous value.
                        maxGrade = config.getInt("maxgrade");
                        if ("A".equals(memberGrade) || "B".equals(memberGrade)) {

                        } else if ("C".equals(memberGrade)) {

                        }
                    }
                } catch (Exception e) {
                    Log.e("MineFragment", e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
            }
        });
    }

    /**
     * Written by the worker thread in shareApp and read later by shareTo and shareImageToQQ.
     */
    Bitmap shareImage;
    /**
     * Holds the file path returned by FileUtils.saveBitmap for the most recent QQ image share.
     */
    String savedImagePath;
    private void shareApp() {
        // The share page address carries the user's recommend code, so the shared image is
        // specific to that user.
        final String shareUrl = "https://app.example/AppApi?c=ShareQRCode&t=tlq&d=" + GlobalState.recommendCode;
        // The bitmap is downloaded on a new thread because Android forbids network I/O on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //加载分享图片
                shareImage = BitmapUtils.loadBitmapFromUrl(shareUrl);
                // If the download yields no bitmap, no share dialog appears and no message is
                // shown.
                if (shareImage == null) {
                    return;
                }
                //显示分享对话框
                showShareDialog();
            }
        }).start();
    }

    /**
     * Shows the picker through the activity's framework FragmentManager and forwards the picked
     * position to shareTo.
     */
    private void showShareDialog() {
        ShareDialog dialog = ShareDialog.newInstance();
        dialog.show(getActivity().getFragmentManager(), "ShareDialog");
        dialog.setOnItemPickListener(new ShareDialog.OnItemPickListener() {
            @Override
            public void onItemPicked(View view, int position) {
                shareTo(position);
            }
        });
    }

    /**
     * 分享到指定的平台
     *
     * @param position DialogView中的item下标
     */
    private void shareTo(int position) {
        // Positions 0 and 1 send the same bitmap to WeChatShare with scene 0 or 1; position 2
        // shares the image to QQ, position 3 shares the link, and any other position does nothing.
        switch (position) {
            case 0://微信好友
                shareHelper.shareImage(shareImage, 0);
                break;
            case 1://微信朋友圈
                shareHelper.shareImage(shareImage, 1);
                break;
            case 2://分享图片到QQ
                shareImageToQQ();
                break;
            case 3://分享链接到QQ
                shareWebToQQ();
                break;
        }
    }

    /**
     * Created in onCreate and released in onDestroy; both QQ share methods use it.
     */
    private com.tencent.tauth.Tencent tencentAuth;
    /**
     * Shared by both QQ share calls and by onActivityResult, so every QQ outcome ends in one of
     * these three toasts.
     */
    com.tencent.tauth.IUiListener shareListener = new com.tencent.tauth.IUiListener() {
        @Override
        public void onComplete(Object response) {
            ToastUtils.show("分享成功");
        }

        @Override
        public void onError(com.tencent.tauth.UiError e) {
            ToastUtils.show("分享失败");
        }

        @Override
        public void onCancel() {
            ToastUtils.show("分享取消");
        }
    };

    /**
     * 分享图片到QQ
     */
    private void shareImageToQQ() {
        // Stops when the fragment is detached, since the cache path and the share call both need
        // the activity.
        if(getActivity() == null) {
            return;
        }

        //定义图片保存路径
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        // The folder is named by the current day in yyyyMMdd form under the app's external cache
        // directory, and the file is always named "unicorn.jpg".
        String time = sdf.format(new Date());
        String path = getActivity().getExternalCacheDir().getPath() + "/" + time + "/";
        savedImagePath = FileUtils.saveBitmap(getActivity(), path, "unicorn.jpg", shareImage);

        Bundle params = new Bundle();
        // req_type 5 is paired with a local image path, unlike the link share below, which sends
        // req_type 1 with a target URL.
        params.putInt("req_type", 5);
        //本地图片路径
        params.putString("imageLocalUrl", savedImagePath);
        // The SDK call is posted to the main-thread handler so it runs on the UI thread whichever
        // thread calls this method.
        MainHandler.get().post(new Runnable() {
            @Override
            public void run() {
                tencentAuth.shareToQQ(getActivity(), params, shareListener);
            }
        });
    }

    /**
     * 分享网页到QQ
     */
    private void shareWebToQQ() {
        //站点
        final String target_url = "https://app.example/AppApi?c=ShareQRCode&t=tlq&d=" + GlobalState.recommendCode;

        // Title and summary both use the app name; the share page address serves as both the link
        // target and the only image URL.
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", getString(R.string.app_name));
        params.putString("summary", getString(R.string.app_name));
        params.putString("targetUrl", target_url);
        ArrayList<String> imgUrls = new ArrayList<>();
        imgUrls.add(target_url);
        params.putStringArrayList("imageUrl", imgUrls);

        //在主线程中调用分享接口
        MainHandler.get().post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread through MainHandler, like the image share above.
                tencentAuth.shareToQzone(getActivity(), params, shareListener);
            }
        });
    }

    /**
     * Every result is forwarded to the Tencent SDK with shareListener so that share outcomes reach
     * the toasts above.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        com.tencent.tauth.Tencent.onActivityResultData(requestCode, resultCode, data, shareListener);
        // For request code 10100 and the three listed result codes, the data is also passed to
        // handleResultData with the same listener.
        if (requestCode == 10100) {
            if (resultCode == 10103 || resultCode == 10104 || resultCode == 11103) {
                com.tencent.tauth.Tencent.handleResultData(data, shareListener);
            }
        }
    }
}
