/*
 * Shows the details of one coupon passed in through the launching Intent and lets the user copy
 * its token, record it as collected, open the item in the Taobao app or share it. onCreate binds
 * the views, fills them from the Coupon bean, and starts three network requests: the item
 * description images, the product picture through Glide, and a token request when the bean has no
 * token. The copy and collect buttons pick one of three collect requests by login state and by
 * whether the bean carries a coupon id. The share button first fetches a share link from the
 * server, caches it in shareUrl and then opens CreatShareActivity. All request callbacks write
 * back into fields of this activity, so the views and couponBean must already be set when they
 * run.
 */
package com.ixnodor.unicorn.activity.coupon;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.AlibcTradeSDK;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.android.trade.model.TradeResult;
import com.alibaba.baichuan.android.trade.page.AlibcPage;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.adapter.GoodsDescAdapter;
import com.ixnodor.unicorn.api.ApiClient;
import com.ixnodor.unicorn.api.BaseResponse;
import com.ixnodor.unicorn.api.RequestParams;
import com.ixnodor.unicorn.bean.Coupon;
import com.ixnodor.unicorn.bean.PageImage;
import com.ixnodor.unicorn.customview.AppBarStateListener;
import com.ixnodor.unicorn.customview.FontIconView;
import com.ixnodor.unicorn.global.GlobalState;
import com.ixnodor.unicorn.ui.ConfirmDialog;
import com.ixnodor.unicorn.ui.StatusBarUtil;
import com.ixnodor.unicorn.ui.ToastUtils;
import com.ixnodor.unicorn.util.WeChatShare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity holds a single Coupon for its whole lifetime. Every click handler returns early or
 * shows a toast when that coupon is null, so an Intent without a "coupon_bean" extra leaves a page
 * that does nothing.
 */
public class CouponDetailActivity extends AppCompatActivity {

    private Context context;
    private FontIconView titleIcon;
    private ImageView sourceIcon;
    private TextView prePriceText;
    private TextView monthlySalesText;
    private TextView couponMoneyText;
    private TextView priceText;
    private TextView couponTokenText;
    private TextView copyButton;
    private TextView collectButton;
    private RelativeLayout shareButton;
    private RecyclerView recyclerView;
    private ImageView mainIcon;

    /**
     * Read from the Intent near the end of onCreate. requestTpwd later writes the fetched token
     * into it, so the copy button can use a token that arrived after the page opened.
     */
    private Coupon couponBean;
    private AppBarLayout appBarLayout;
    private GoodsDescAdapter adapter;
    /**
     * Shared by reference with the adapter. loadItemDetail clears and refills this same list
     * instead of replacing it, because the adapter would not see a new list object.
     */
    private List<PageImage> goodsDescList;
    private String type;
    private boolean detailLoaded;
    /**
     * Glide delivers the decoded product picture here. It is kept in shareBitmap as well as shown
     * in the main image view.
     */
    private SimpleTarget<Bitmap> bitmapTarget = new SimpleTarget<Bitmap>() {
        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            shareBitmap = resource;
            mainIcon.setImageBitmap(resource);
        }
    };
    /**
     * Empty until requestShareLink succeeds. After that, share clicks skip the request and open
     * the share screen with the cached link.
     */
    private String shareUrl;
    private NestedScrollView detailScrollView;
    private WeChatShare shareHelper;
    private Bitmap shareBitmap;
    private Tencent tencent;
    /**
     * Cleared by the first header collapse so that the extra description load runs at most once
     * per activity instance.
     */
    private boolean autoLoadEnabled=true;

    private boolean pendingFlag =false;
    private boolean extraFlag  =false;
    /**
     * Passed to the Tencent SDK in onActivityResult, so it only fires after the SDK hands a result
     * back to this activity. It reports success (分享成功), failure (分享失败) and cancel (分享取消) as
     * toasts.
     */
    com.tencent.tauth.IUiListener shareListener = new com.tencent.tauth.IUiListener()
    {
        @Override
        public void onComplete(Object o)
        {
            ToastUtils.show("分享成功");
        }
        @Override
        public void onError(UiError uiError)
        {
            ToastUtils.show("分享失败");
        }
        @Override
        public void onCancel()
        {
            ToastUtils.show("分享取消");
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_detail);

        // Must run first: initToolbar assigns context, and initRecyclerView, the title setup and
        // Glide.with below all read that field.
        initToolbar();

        shareHelper = new WeChatShare(this);
        tencent = Tencent.createInstance( "YOUR_QQ_APP_ID",getApplicationContext());

        titleIcon = findViewById(R.id.title);
        sourceIcon = findViewById(R.id.sourceIcon);
        prePriceText = findViewById(R.id.pre_price);
        monthlySalesText = findViewById(R.id.monthly_sales);
        couponMoneyText = findViewById(R.id.coupon_money);
        priceText = findViewById(R.id.tv_price);
        couponTokenText = findViewById(R.id.couponToken);
        copyButton = findViewById(R.id.btn_copy);
        collectButton = findViewById(R.id.btn_collect);
        shareButton = findViewById(R.id.btn_share);

        recyclerView = findViewById(R.id.recyclerView10);
        mainIcon = findViewById(R.id.icon);
        appBarLayout = findViewById(R.id.appbarLayout);
        detailScrollView = findViewById(R.id.nestedScrollView);

        // Needs recyclerView to be bound already, so it comes after the findViewById calls.
        initRecyclerView();

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("dev", "onClick:111 " + shareUrl);
                // The bean is only read from the Intent further down, so this null check also
                // covers a missing extra.
                if (couponBean == null) {
                    return;
                }
                // The first click sends a request and opens the share screen from its callback.
                // Later clicks reuse the cached link and open it directly.
                if (TextUtils.isEmpty(shareUrl)) {
                    Log.d("CouponDetailActivity", "onClick: 请求");
                    requestShareLink(couponBean);

                } else {
                    Log.d("CouponDetailActivity", "onClick: 跳转");
                    openShareActivity();
                }
            }
        });

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a token there is nothing to copy. When requestTpwd is still pending or
                // has failed, this toast shows and no collect request is sent.
                if (couponBean == null || TextUtils.isEmpty(couponBean.getCouponToken())) {
                    ToastUtils.show("没有淘口令");
                    return;
                }

                String taoToken = couponBean.getCouponToken();
                ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("taoToken", taoToken);
                // The dialog offering to open Taobao only appears when the clipboard service
                // exists. The collect request below is sent either way.
                if (cmb != null) {
                    cmb.setPrimaryClip(clip);
                    showOpenTaobaoDialog(String.format("成功复制口令：%s", taoToken));
                }

                // Passes false so that a successful collect does not also open the trade page,
                // because the dialog already offers to launch Taobao. A logged-in user with a
                // coupon id goes through SetCollect, one without an id sends the full item through
                // SetCollect2, and a guest goes through SetCollect3.
                if (GlobalState.loggedIn) {
                    if (TextUtils.isEmpty(couponBean.getCoupon())) {
                        collectCouponWithType(couponBean, false);
                    } else {
                        collectCouponById(couponBean.getCoupon(), false);
                    }
                } else {
                    collectCouponFallback(couponBean, false);
                }
            }
        });
        appBarLayout.addOnOffsetChangedListener(new AppBarStateListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {
                // load the item description the first time the header collapses
                if (state == State.COLLAPSED) {
                    // The autoLoadEnabled flag makes this a one-time trigger. Each later collapse
                    // does nothing, even though onCreate has already started its own load.
                    if(autoLoadEnabled && couponBean != null){
                        autoLoadEnabled=false;
                        loadItemDetail(couponBean.getId());
                    }
                }
            }
        });
        collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (couponBean == null) {
                    return;
                }
                // Same routing as the copy button, but passes true, so a successful server reply
                // opens the item page through openTaobaoPage.
                if (GlobalState.loggedIn) {
                    if (TextUtils.isEmpty(couponBean.getCoupon())) {
                        collectCouponWithType(couponBean, true);
                    } else {
                        collectCouponById(couponBean.getCoupon(), true);
                    }
                } else {
                    collectCouponFallback(couponBean, true);
                }
            }
        });

        type = getIntent().getStringExtra("type");
        // The listeners above are attached before this assignment, but they read couponBean only
        // when clicked or collapsed, so they see the value set here.
        couponBean = (Coupon) getIntent().getSerializableExtra("coupon_bean");
        if (couponBean != null) {
            // The pre_price view shows getDisplayPrice, while priceText in each branch below shows
            // getPrice with a label for the origin.
            prePriceText.setText("￥" + couponBean.getDisplayPrice());
            // Unknown origins fall through to the TaoBao labels. JDCOM and VIPCOM titles get no
            // icon string; every branch uses the same source icon.
            if ("TaoBao".equals(couponBean.getOrigin())) {
                titleIcon.setText(context.getResources().getString(R.string.ic_taobao)+couponBean.getCouponName());
                sourceIcon.setImageResource(R.mipmap.ic_taobao);
                priceText.setText(String.format("淘宝价：￥%s", couponBean.getPrice()));
            } else if ("Tmall".equals(couponBean.getOrigin())) {
                sourceIcon.setImageResource(R.mipmap.ic_taobao);
                priceText.setText(String.format("天猫价：￥%s", couponBean.getPrice()));
                titleIcon.setText(context.getResources().getString(R.string.ic_tmall)+couponBean.getCouponName());
            } else if ("JDCOM".equals(couponBean.getOrigin())) {
                sourceIcon.setImageResource(R.mipmap.ic_taobao);
                priceText.setText(String.format("京东价：￥%s", couponBean.getPrice()));
                titleIcon.setText(couponBean.getCouponName());
            } else if ("VIPCOM".equals(couponBean.getOrigin())) {
                sourceIcon.setImageResource(R.mipmap.ic_taobao);
                priceText.setText(String.format("唯品价：￥%s", couponBean.getPrice()));
                titleIcon.setText(couponBean.getCouponName());
            } else {
                titleIcon.setText(context.getResources().getString(R.string.ic_taobao)+couponBean.getCouponName());
                sourceIcon.setImageResource(R.mipmap.ic_taobao);
                priceText.setText(String.format("淘宝价：￥%s", couponBean.getPrice()));
            }

            // A coupon of type 优惠 (a plain discount) has no coupon amount to show, so the amount
            // view is hidden and the collect button is relabelled 立即购买 (buy now).
            if ("优惠".equals(couponBean.getType())) {
                couponMoneyText.setVisibility(View.GONE);
                collectButton.setText("立即购买");
            } else {
                couponMoneyText.setVisibility(View.VISIBLE);

                // type 3 shows its own text instead of an amount
                if ("3".equals(couponBean.getType())) {
                    couponMoneyText.setText(couponBean.getExtra());
                } else {
                    // The int cast drops any fraction. A fractional amount such as 5.9 shows as
                    // "5元券", and 20 shows as "20元券".
                    couponMoneyText.setText((int) couponBean.getAmount() + "元券");
                }
            }

            monthlySalesText.setText("月销量" + couponBean.getSales() + "件");
            // INVISIBLE rather than GONE keeps the token's space in the layout. requestTpwd fills
            // in the text and makes it visible when the server returns a token.
            if (TextUtils.isEmpty(couponBean.getCouponToken())) {
                couponTokenText.setVisibility(View.INVISIBLE);
                requestTpwd(couponBean.getCouponUrl(), couponBean.getPictureUrl(), couponBean.getCouponName());
            }
            couponTokenText.setText("点击按钮复制口令后,打开手机淘宝领券购物" + couponBean.getCouponToken());

            // Glide.with on an activity ties the load to this activity's lifecycle. The result
            // arrives in bitmapTarget instead of going straight into an ImageView.
            Glide.with(context)
                    .asBitmap()
                    .load(couponBean.getPictureUrl())
                    .into(bitmapTarget);

            // This load runs unconditionally. The collapse listener may trigger one more, and
            // because each reply replaces the list, a second reply does not duplicate entries.
            loadItemDetail(couponBean.getId());
        }
    }

    /**
     * A grid with a span count of 1 lays items out as a single column. Vertical scrolling and
     * nested scrolling are both turned off, so the surrounding NestedScrollView scrolls the whole
     * page, description images included.
     */
    private void initRecyclerView() {
        GridLayoutManager layoutManager = new GridLayoutManager(recyclerView.getContext(), 1) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);
        goodsDescList = new ArrayList<>();
        adapter = new GoodsDescAdapter(this.context, goodsDescList);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Fetches the item description for the given item id as raw text, turns it into PageImage
     * entries with PageImage.parseList, and replaces the adapter's list. A non-2xx reply leaves
     * the list as it was. A parse error or null body throws inside the try and is only printed, so
     * the list may be left cleared.
     */
    private void loadItemDetail(String id) {
        ApiClient.getService().fetchUrl("https://hws.m.taobao.com/cache/mtop.wdetail.getItemDescx/4.1/?data={item_num_id:" + id + "}&type=json&dataType=json&callback=jQuery17108604284297988574_1515508197327&_=1515508197577").enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    if (!response.isSuccessful()) {
                        return;
                    }
                    String apiResponse = response.body();
                    Log.d("CouponDetailActivity", "请求结果  " + apiResponse);
                    // The flag is set before parsing, so it becomes true even when parseList then
                    // throws.
                    detailLoaded = true;
                    goodsDescList.clear();
                    goodsDescList.addAll(PageImage.parseList(apiResponse));
                    adapter.notifyDataSetChanged();

                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Hands the share link and the whole coupon to CreatShareActivity as extras under "share_url"
     * and "CouponData". The coupon is passed as a Serializable.
     */
    private void openShareActivity() {
        Intent intent = new Intent(context, CreatShareActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("share_url", shareUrl);
        bundle.putSerializable("CouponData", couponBean);
        intent.putExtras(bundle);
        startActivity(intent);
    }


    private void initToolbar() {
        // Sets the context field that later setup steps rely on. It refers to the activity itself,
        // not the application context.
        context = this;
        StatusBarUtil.setup(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The home arrow enabled here is handled in onOptionsItemSelected, which finishes the
            // activity.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The listener is attached after show() but before the user can tap, so confirming always
     * reaches launchAppByPackage with the Taobao package name.
     */
    private void showOpenTaobaoDialog(String message) {
        ConfirmDialog dialog = ConfirmDialog.newInstance("是否要打开手机淘宝", message, "打开");
        dialog.show(getFragmentManager(), "ConfirmDialog");
        dialog.setConfirmListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                launchAppByPackage("com.taobao.taobao");
            }
        });
    }

    /**
     * getLaunchIntentForPackage returns null when the package is not installed or has no launcher
     * activity. In that case a 未安装淘宝 (Taobao not installed) toast shows instead.
     */
    private void launchAppByPackage(String packageName) {
        PackageManager pm = getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            startActivity(launchIntent);
        } else {
            ToastUtils.show("未安装淘宝");
        }
    }
    /**
     * Opens the item through the Alibaba trade SDK in native mode and toasts when that fails. The
     * extra-parameter map is passed empty.
     */
    private void openTaobaoPage() {
        Map exParams = new HashMap();

        // Prefers the coupon link and falls back to the item detail URL when the coupon URL is
        // null or empty.
        String url = couponBean.getCouponUrl();
        if (TextUtils.isEmpty(couponBean.getCouponUrl())) {
            url = couponBean.getDetailUrl();
        }
        Log.d("CouponDetailActivity", "goTaoBaoApp: " + url);
        AlibcTrade.show(this, new AlibcPage(url), new AlibcShowParams(OpenType.Native, false), null, exParams, new AlibcTradeCallback() {
            @Override
            public void onTradeSuccess(TradeResult result) {
                Log.i("CouponDetailActivity", "打开成功");
            }

            @Override
            public void onFailure(int code, String msg) {
                Log.i("CouponDetailActivity", "打开失败 " + code + "&" + msg);
                ToastUtils.show("打开淘宝失败,可能未安装手机淘宝");
            }
        });
    }
    /**
     * Records a collect by coupon id only. The request uses the user token and the SetCollect
     * action with type "3". It returns silently without a token even if GlobalState.loggedIn is
     * true.
     */
    private void collectCouponById(String id, final boolean openWithDialog) {
        if (TextUtils.isEmpty(GlobalState.userToken)) {
            return;
        }

        RequestParams params = new RequestParams(GlobalState.userToken, "SetCollect");
        params.put("type", "3");
        params.put("coupon", id);

        ApiClient.getService().postCollectApi(params.toMap()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                try {
                    if (!response.isSuccessful()) {
                        return;
                    }
                    BaseResponse baseResponse = response.body();
                    Log.d("CouponDetailActivity", "请求返回[跳转记录]  " + baseResponse.toJson(baseResponse));
                    // Only a reply that is both successful over HTTP and marked isSuccess by the
                    // server can open the item page, and only when the caller asked for it. Any
                    // other outcome is just logged.
                    if (baseResponse.isSuccess()) {
                        if (openWithDialog) {
                            openTaobaoPage();
                        }
                    }
                } catch (Exception exception) {
                    Log.e("CouponDetailActivity", exception.toString());
                    exception.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                Log.e("CouponDetailActivity", "", t);
            }
        });
    }

    /**
     * Used when the bean has no coupon id. It sends the full item description with the SetCollect2
     * action and type "3" so the server can record the item without an id. Like collectCouponById,
     * it does nothing when the user token is empty.
     */
    private void collectCouponWithType(Coupon data, final boolean openWithDialog) {
        if (TextUtils.isEmpty(GlobalState.userToken)) {
            return;
        }

        RequestParams params = new RequestParams(GlobalState.userToken, "SetCollect2");
        params.put("type", "3");

        params.put("name", data.getCouponName());
        params.put("origin", data.getOrigin());
        params.put("sales", data.getSales());
        params.put("couponType", data.getType());
        params.put("price", data.getPrice());
        params.put("amount", data.getAmount());
        params.put("discount", data.getDiscount());
        params.put("couponurl", data.getCouponUrl());
        params.put("pictureurl", data.getPictureUrl());
        params.put("shop", data.getShop());
        params.put("id", data.getId());
        params.put("detailurl", data.getDetailUrl());
        params.put("validstart", data.getValidStart());
        params.put("validend", data.getValidEnd());
        params.put("commissionrate", data.getCommissionRate());
        params.put("seller", data.getSeller());
        params.put("shelfdtt", data.getShelfTime());

        ApiClient.getService().postCollectApi(params.toMap()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                try {
                    if (!response.isSuccessful()) {
                        return;
                    }
                    BaseResponse baseResponse = response.body();
                    Log.d("CouponDetailActivity", "请求返回[跳转]  " + baseResponse.toJson(baseResponse));
                    if (baseResponse.isSuccess()) {
                        if (openWithDialog) {
                            openTaobaoPage();
                        }
                    }
                } catch (Exception exception) {
                    Log.e("CouponDetailActivity", exception.toString());
                    exception.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                Log.e("CouponDetailActivity", "", t);
            }
        });
    }

    /**
     * The guest path builds its parameters without a user token and uses the SetCollect3 action.
     * It sends the same item fields as collectCouponWithType but no type field. Its reply is
     * handled the same way as the logged-in paths.
     */
    private void collectCouponFallback(Coupon data, final boolean openWithDialog) {
        RequestParams params = new RequestParams("SetCollect3");
        params.put("name", data.getCouponName());
        params.put("origin", data.getOrigin());
        params.put("sales", data.getSales());
        params.put("couponType", data.getType());
        params.put("price", data.getPrice());
        params.put("amount", data.getAmount());
        params.put("discount", data.getDiscount());
        params.put("couponurl", data.getCouponUrl());
        params.put("pictureurl", data.getPictureUrl());
        params.put("shop", data.getShop());
        params.put("id", data.getId());
        params.put("detailurl", data.getDetailUrl());
        params.put("validstart", data.getValidStart());
        params.put("validend", data.getValidEnd());
        params.put("commissionrate", data.getCommissionRate());
        params.put("seller", data.getSeller());
        params.put("shelfdtt", data.getShelfTime());

        ApiClient.getService().postCollectApi(params.toMap()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                try {
                    if (!response.isSuccessful()) {
                        return;
                    }
                    BaseResponse baseResponse = response.body();
                    Log.d("CouponDetailActivity", "请求返回[跳转]  " + baseResponse.toJson(baseResponse));
                    if (baseResponse.isSuccess()) {
                        if (openWithDialog) {
                            openTaobaoPage();
                        }
                    }
                } catch (Exception exception) {
                    Log.e("CouponDetailActivity", exception.toString());
                    exception.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                Log.e("CouponDetailActivity", "", t);
            }
        });
    }

    /**
     * Requests a share link for the item. It uses SetCollect2 with type "4" and adds the coupon
     * token to the fields that collecting sends. A missing user token shows 请先登录 (please log in
     * first) and sends nothing.
     */
    private void requestShareLink(final Coupon data) {
        if (TextUtils.isEmpty(GlobalState.userToken)) {
            ToastUtils.show("请先登录");
            return;
        }

        RequestParams params = new RequestParams(GlobalState.userToken, "SetCollect2");
        params.put("type", "4");    //分享

        params.put("name", data.getCouponName());
        params.put("origin", data.getOrigin());
        params.put("sales", data.getSales());
        params.put("couponType", data.getType());
        params.put("price", data.getPrice());
        params.put("amount", data.getAmount());
        params.put("discount", data.getDiscount());
        params.put("couponurl", data.getCouponUrl());
        params.put("pictureurl", data.getPictureUrl());
        params.put("shop", data.getShop());
        params.put("id", data.getId());
        params.put("detailurl", data.getDetailUrl());
        params.put("validstart", data.getValidStart());
        params.put("validend", data.getValidEnd());
        params.put("commissionrate", data.getCommissionRate());
        params.put("seller", data.getSeller());
        params.put("shelfdtt", data.getShelfTime());
        params.put("coupontoken", data.getCouponToken());

        ApiClient.getService().postCollectApi(params.toMap()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                try {
                    if (!response.isSuccessful()) {
                        return;
                    }
                    BaseResponse baseResponse = response.body();
                    if (baseResponse.isSuccess()) {
                        // Caching the link here lets later share clicks skip the request. A failed
                        // server reply shows the server's message and leaves shareUrl empty, so
                        // the next click asks again.
                        shareUrl = baseResponse.getDataString();
                        Log.d("CouponDetailActivity", "请求返回[分享]  " + baseResponse.toJson(baseResponse) + "share_url" + shareUrl);
                        openShareActivity();
                    } else {
                        ToastUtils.show(baseResponse.getMessage());
                    }
                } catch (Exception exception) {
                    Log.e("CouponDetailActivity", exception.toString());
                    exception.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                Log.e("CouponDetailActivity", "", t);
            }
        });
    }

    /**
     * Asks the server to create a coupon token from the coupon URL, picture URL and name, without
     * a user token. It only runs from onCreate when the Intent's coupon has no token.
     */
    private void requestTpwd(String couponUrl, String pictureUrl, String name) {

        RequestParams params = new RequestParams("Tpwd");
        params.put("couponurl", couponUrl);
        params.put("picturnurl", pictureUrl);
        params.put("couponname", name);

        ApiClient.getService().postCollectApi(params.toMap()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                try {
                    if (!response.isSuccessful()) {
                        return;
                    }
                    BaseResponse baseResponse = response.body();
                    Log.d("CouponDetailActivity", "请求返回[淘口令]  " + baseResponse.toJson(baseResponse));
                    if (baseResponse.isSuccess()) {
                        // Writing the token into couponBean is what lets the copy button work
                        // after this reply. A failed reply leaves the token empty and the text
                        // invisible.
                        couponBean.setCouponToken(baseResponse.getDataString());
                        couponTokenText.setText("点击按钮复制口令后,打开手机淘宝领券购物" + baseResponse.getDataString());
                        couponTokenText.setVisibility(View.VISIBLE);
                    }
                } catch (Exception exception) {
                    Log.e("CouponDetailActivity", exception.toString());
                    exception.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                Log.e("CouponDetailActivity", "", t);
            }
        });
    }


    /**
     * Only the toolbar's home arrow is handled here, and it closes the activity. Every other item
     * goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tears down the Alibaba trade SDK and releases the Tencent instance created in onCreate. The
     * null check covers the case where createInstance returned nothing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AlibcTradeSDK.destory();
        if (tencent != null) {
            tencent.releaseResource();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to the Tencent SDK with shareListener, so share outcomes
        // reported this way reach the toasts.
        Tencent.onActivityResultData(requestCode, resultCode, data, shareListener);

        // For request code 10100 with one of the three listed result codes, the data is also
        // passed to handleResultData with the same listener. Other codes are left to the call
        // above.
        if(requestCode == 10100)
        {
            if(resultCode == 10103||resultCode == 10104||resultCode == 11103)
            {
                Tencent.handleResultData(data, shareListener);
            }
        }
    }
}
