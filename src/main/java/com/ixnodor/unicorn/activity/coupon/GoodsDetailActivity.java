/*
 * Shows the detail page for one coupon handed in through the launching intent and drives the
 * network calls around it. onCreate binds the views and fills them from the Coupon extra. It then
 * starts the picture load, the item description request and, when the coupon has no token yet, one
 * of two token requests whose reply fills couponTokenText and records a click. The copy, collect
 * and share buttons each post a variant of the collect request through ApiClient; a collect can
 * open the item page through AlibcTrade on a success reply, and a share caches a link before
 * opening CreatShareActivity. couponBean is shared state that the token callbacks update in place
 * and the button handlers read, while descLoaded and offsetHandled let an app bar collapse retry
 * the description load once.
 */
package com.ixnodor.unicorn.activity.coupon;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.tencent.tauth.IUiListener;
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
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GoodsDetailActivity extends AppCompatActivity {

    private Context context;
    /**
     * Read from the "coupon_bean" intent extra in onCreate. The token callbacks mutate this same
     * object, so a later copy or share sees a token fetched after the page opened.
     */
    private Coupon couponBean;
    /**
     * Read from the "type" intent extra; the visible branches use couponBean.getType() instead of
     * this field.
     */
    private String type;
    private FontIconView titleIcon;
    private RecyclerView recyclerView;
    private ArrayList<PageImage> goodsDescList;
    private ImageView sourceIcon;
    private ImageView pictureView;
    private TextView prePrice;
    private TextView monthlySales;
    private TextView couponMoney;
    private TextView priceText;
    private TextView copyButton;
    private TextView collectButton;
    private RelativeLayout shareButton;
    private GoodsDescAdapter goodsAdapter;
    private TextView couponTokenText;
    private Bitmap pictureBitmap;
    private WeChatShare helper;
    private Tencent tencent;
    /**
     * Empty until a share request succeeds. Once set, the share button skips the server round trip
     * and opens the share screen directly with this value.
     */
    private String shareUrl;
    private AppBarLayout appBarLayout;
    /**
     * Set only after a description reply has been parsed without an exception, so a failed or
     * malformed reply leaves it false and the collapse handler may try again.
     */
    private boolean descLoaded;
    /**
     * Starts true and is cleared on the first collapse, so at most one collapse ever triggers a
     * description reload, whether or not that reload succeeds.
     */
    private boolean offsetHandled = true;
    /**
     * Glide delivers the decoded bitmap here; it is kept in pictureBitmap as well as shown in
     * pictureView.
     */
    private SimpleTarget<Bitmap> pictureTarget = new SimpleTarget<Bitmap>() {
        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            pictureBitmap = resource;
            pictureView.setImageBitmap(resource);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_detail);
        // Must run first: initToolbar assigns the context field, which initRecyclerView passes to
        // the adapter and the title code below uses for string resources.
        initToolbar();
        helper = new WeChatShare(this);
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        titleIcon = findViewById(R.id.title);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView10);
        pictureView = (ImageView) findViewById(R.id.icon);
        sourceIcon = (ImageView) findViewById(R.id.sourceIcon);
        prePrice = (TextView) findViewById(R.id.pre_price);
        monthlySales = (TextView) findViewById(R.id.monthly_sales);
        couponMoney = (TextView) findViewById(R.id.coupon_money);
        priceText = (TextView) findViewById(R.id.tv_price);
        couponTokenText = (TextView) findViewById(R.id.couponToken);
        copyButton = (TextView) findViewById(R.id.btn_copy);
        collectButton = findViewById(R.id.btn_collect);
        shareButton = findViewById(R.id.btn_share);
        appBarLayout = findViewById(R.id.appbarLayout);
        initRecyclerView();
        // The first tap with no cached link asks the server for one through shareCoupon, whose
        // success callback stores it and opens the share screen. Later taps reuse the cached link.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("DevLog", "onClick:222 ");
                if (TextUtils.isEmpty(shareUrl)) {
                    shareCoupon(couponBean);
                } else {
                    openShareActivity();
                }
            }
        });
        // Copies the token to the clipboard and offers to launch the Taobao app, then records a
        // collect with jumpToPage false, so this path never opens the item page through
        // AlibcTrade.
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing token stops the handler before the clipboard write or any collect
                // request.
                if (TextUtils.isEmpty(couponBean.getCouponToken())) {
                    ToastUtils.show("没有淘口令");
                    return;
                }
                String taoBaoToken = couponBean.getCouponToken();
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("taoToken", taoBaoToken);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                    showOpenTaobaoDialog(String.format("成功复制口令：%s", taoBaoToken));
                }
                // Logged-in users send SetCollect by id when the coupon already has a collect id,
                // otherwise the full-field SetCollect2. Anonymous users send SetCollect3, which
                // carries no user token. Both logged-in paths return silently when userToken is
                // empty.
                if (GlobalState.loggedIn) {
                    if (TextUtils.isEmpty(couponBean.getCollectCoupon())) {
                        collectCoupon(couponBean, false);
                    } else {
                        collectCouponById(couponBean.getCollectCoupon(), false);
                    }
                } else {
                    collectCouponWithToken(couponBean, false);
                }
            }
        });
        // Same three-way choice as the copy button, but with jumpToPage true, so a success reply
        // opens the item page in the Taobao SDK.
        collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GlobalState.loggedIn) {
                    if (TextUtils.isEmpty(couponBean.getCollectCoupon())) {
                        collectCoupon(couponBean, true);
                    } else {
                        collectCouponById(couponBean.getCollectCoupon(), true);
                    }
                } else {
                    collectCouponWithToken(couponBean, true);
                }
            }
        });
        // The listener reacts only to the COLLAPSED state. It reloads the description only when
        // neither an earlier load succeeded nor an earlier collapse was handled.
        appBarLayout.addOnOffsetChangedListener(new AppBarStateListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {
                if (state == State.COLLAPSED) {
                    //折叠状态
                    if (offsetHandled) {
                        offsetHandled = false;
                        if (!descLoaded) {
                            loadGoodsDesc(couponBean.getId());
                        }
                    }
                }
            }
        });
        type = getIntent().getStringExtra("type");
        // When this extra is absent the whole block below is skipped and the views keep their
        // layout defaults; no request is started.
        couponBean = (Coupon) getIntent().getSerializableExtra("coupon_bean");
        if (couponBean != null) {
            prePrice.setText("￥" + couponBean.getDisplayPrice());
            priceText.setText(String.format("原价:%s", couponBean.getPrice()));
            // The strike-through flag replaces the existing paint flags, so ANTI_ALIAS_FLAG is
            // added back in the same call.
            priceText.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            // Origin picks the prefix glyph: "Tmall" gets ic_tmall, "JDCOM" and "VIPCOM" get none,
            // and "TaoBao" and any other origin get ic_taobao.
            if ("TaoBao".equals(couponBean.getOrigin())) {
                titleIcon.setText(context.getResources().getString(R.string.ic_taobao) + couponBean.getCouponName());
            } else if ("JDCOM".equals(couponBean.getOrigin()) || "VIPCOM".equals(couponBean.getOrigin())) {
                // these sources get no icon prefix
                titleIcon.setText(couponBean.getCouponName());
            } else if ("Tmall".equals(couponBean.getOrigin())) {
                titleIcon.setText(context.getResources().getString(R.string.ic_tmall) + couponBean.getCouponName());
            } else {
                titleIcon.setText(context.getResources().getString(R.string.ic_taobao) + couponBean.getCouponName());
            }
            // Colors only the first character red; for Taobao and Tmall that is the icon glyph
            // prepended above, for JDCOM and VIPCOM the name's first character.
            SpannableString titleSpan = new SpannableString(titleIcon.getText());
            titleSpan.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            titleIcon.setText(titleSpan);
            // Coupons of type "优惠" have no coupon amount badge, and the collect button reads
            // "立即购买" instead. The struck-through original price is shown only when amount is
            // positive, so an amount of 0 or below hides it.
            if ("优惠".equals(couponBean.getType())) {
                couponMoney.setVisibility(View.GONE);
                collectButton.setText("立即购买");
                if (couponBean.getAmount() <= 0) {
                    priceText.setVisibility(View.GONE);
                } else {
                    priceText.setVisibility(View.VISIBLE);
                }
            } else {
                couponMoney.setVisibility(View.VISIBLE);
                // The amount is cast to int, which drops the fraction: an amount of 5.9 shows as
                // "5元券" and 20.0 as "20元券".
                couponMoney.setText(String.format("%s元券", (int) couponBean.getAmount()));
            }
            monthlySales.setText("月销" + couponBean.getSales() + "件");
            // With no token yet, the hint stays invisible until a token request succeeds and its
            // callback rewrites and shows it.
            if (TextUtils.isEmpty(couponBean.getCouponToken())) {
                couponTokenText.setVisibility(View.INVISIBLE);
                // "优惠" coupons ask for a token with Tpwd2 by item id. The others copy couponUrl
                // into the collect field first, so later logged-in copy and collect taps take the
                // collectCouponById path with that URL as the coupon value, and then ask for a
                // token with Tpwd3.
                if ("优惠".equals(couponBean.getType())) {
                    fetchTaoToken();
                } else {
                    couponBean.setCollectCoupon(couponBean.getCouponUrl());
                    fetchTpwdCoupon();
                }
            }
            // Built from whatever token the bean holds now. When a token request is still pending,
            // its callback overwrites this text once it succeeds.
            couponTokenText.setText("点击按钮复制口令后,打开手机淘宝领券购物" + couponBean.getCouponToken());
            Glide.with(context).asBitmap().load(couponBean.getPictureUrl()).into(pictureTarget);
            // Runs on every open. The collapse handler calls this again only if this call has not
            // set descLoaded by the time the app bar first collapses.
            loadGoodsDesc(couponBean.getId());
        }
    }

    private void initRecyclerView() {
        // A single-column grid with vertical scrolling disabled in the layout manager and nested
        // scrolling turned off, so the description list does not scroll on its own.
        GridLayoutManager layoutManager = new GridLayoutManager(recyclerView.getContext(), 1) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);
        // The adapter holds this same list instance; loadGoodsDesc refills it in place and then
        // notifies the adapter.
        goodsDescList = new ArrayList<>();
        goodsAdapter = new GoodsDescAdapter(context, goodsDescList);
        recyclerView.setAdapter(goodsAdapter);
    }

    private void initToolbar() {
        // Assigned here rather than in onCreate, which is why initToolbar has to run before
        // anything that reads context.
        context = this;
        StatusBarUtil.setup(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("优惠券详细");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);//让导航按钮显示出来
        }
    }

    private void loadGoodsDesc(String goodsId) {
        // The item id is spliced into the data query parameter and the response is requested as
        // JSON text; the fixed callback and timestamp parameters are sent unchanged on every call.
        String url = "https://hws.m.taobao.com/cache/mtop.wdetail.getItemDescx/4.1/?data={item_num_id:" + goodsId + "}&type=json&dataType=json&callback=jQuery17108604284297988574_1515508197327&_=1515508197577";
        Call<String> call = ApiClient.getService().fetchUrl(url);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    if (response.isSuccessful()) {
                        String result = response.body();
                        // The old rows are cleared only after a successful HTTP status. A failed
                        // status or a network error keeps whatever rows were already shown.
                        goodsDescList.clear();
                        // If parseList throws, the catch below swallows it and descLoaded stays
                        // false; the list may already have been cleared at that point.
                        goodsDescList.addAll(PageImage.parseList(result));
                        descLoaded = true;
                        Log.d("CouponDetailActivity", "loadGoodsDescInfo  " + goodsDescList.size());
                        goodsAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * 显示打开手机淘宝
     */
    private void showOpenTaobaoDialog(String msg) {
        // The listener is attached after show(); it is only consulted when the user confirms,
        // which happens after this method returns.
        ConfirmDialog dialog = ConfirmDialog.newInstance("是否要打开手机淘宝", msg, "打开");
        dialog.show(getFragmentManager(), "ConfirmDialog");
        dialog.setConfirmListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                openApp("com.taobao.taobao");
            }
        });
    }

    /**
     * 打开第三方应用
     */
    private void openApp(String packageName) {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher entry, and that case shows a toast instead of starting anything.
        Intent mainIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (mainIntent != null) {
            startActivity(mainIntent);
        } else {
            ToastUtils.show("未安装淘宝");
        }
    }

    private void openTaobaoPage() {
        Map<String, String> exParams = new HashMap<>();
        //detailUrl为需要打开的页面地址
        String detailUrl = couponBean.getCouponUrl();
        // Opens the coupon URL in native mode through the Alibaba trade SDK with no extra
        // parameters; a failure is logged with its code and message and reported to the user with
        // a toast.
        AlibcTrade.show(GoodsDetailActivity.this, new AlibcPage(detailUrl), new AlibcShowParams(OpenType.Native, false), null, exParams, new AlibcTradeCallback() {
            @Override
            public void onTradeSuccess(TradeResult tradeResult) {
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
     * Posts SetCollect with type "3" and the given coupon value. It returns without a request or
     * any feedback when there is no user token.
     */
    private void collectCouponById(String couponId, final boolean jumpToPage) {
        if (TextUtils.isEmpty(GlobalState.userToken)) {
            return;
        }
        RequestParams params = new RequestParams(GlobalState.userToken, "SetCollect");
        params.put("type", "3");
        params.put("coupon", couponId);
        Call<BaseResponse> call = ApiClient.getService().postCollectApi(params.toMap());
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, final Response<BaseResponse> response) {
                try {
                    if (response.isSuccessful()) {
                        BaseResponse responseJson = response.body();
                        Log.d("CouponDetailActivity", "请求返回[跳转记录]  " + responseJson.toJson(responseJson));
                        // The item page opens only when the server reports success and the caller
                        // asked for a jump; the copy button passes false, so it only records.
                        if (responseJson.isSuccess() && jumpToPage) {
                            openTaobaoPage();
                        }
                    }
                } catch (Exception e) {
                    Log.e("CouponDetailActivity", e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
				Log.e("CouponDetailActivity", "", t);
            }
        });
    }

    /**
     * Posts SetCollect2 with type "3" and the full coupon description, for coupons that have no
     * collect id yet. Like collectCouponById it silently does nothing without a user token.
     */
    private void collectCoupon(Coupon bean, final boolean jumpToPage) {
        if (TextUtils.isEmpty(GlobalState.userToken)) {
            return;
        }
        // The same SetCollect2 action is reused with type "2" by recordClick and "4" by
        // shareCoupon; the type value is what distinguishes the three uses in this class.
        RequestParams params = new RequestParams(GlobalState.userToken, "SetCollect2");
        params.put("type", "3");
        params.put("name", bean.getCouponName());
        params.put("origin", bean.getOrigin());
        params.put("sales", bean.getSales());
        params.put("couponType", bean.getType());
        params.put("price", bean.getPrice());
        params.put("amount", bean.getAmount());
        params.put("discount", bean.getDiscount());
        params.put("couponurl", bean.getCouponUrl());
        params.put("pictureurl", bean.getPictureUrl());
        params.put("shop", bean.getShop());
        params.put("id", bean.getId());
        params.put("detailurl", bean.getDetailUrl());
        params.put("validstart", bean.getValidStart());
        params.put("validend", bean.getValidEnd());
        params.put("commissionrate", bean.getCommissionRate());
        params.put("seller", bean.getSeller());
        params.put("shelfdtt", bean.getShelfTime());
        Call<BaseResponse> call = ApiClient.getService().postCollectApi(params.toMap());
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, final Response<BaseResponse> response) {
                try {
                    if (response.isSuccessful()) {
                        BaseResponse responseJson = response.body();
                        Log.d("CouponDetailActivity", "请求返回[跳转]  " + responseJson.toJson(responseJson));
                        if (responseJson.isSuccess() && jumpToPage) {
                            openTaobaoPage();
                        }
                    }
                } catch (Exception e) {
                    Log.e("CouponDetailActivity", e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
				Log.e("CouponDetailActivity", "", t);
            }
        });
    }

    /**
     * Used when the user is not logged in: posts SetCollect3 without a user token but with the
     * coupon token, and on success with jumpToPage true opens the item page like the other collect
     * paths.
     */
    private void collectCouponWithToken(Coupon bean, final boolean jumpToPage) {
        RequestParams params = new RequestParams("SetCollect3");
        params.put("name", bean.getCouponName());
        params.put("origin", bean.getOrigin());
        params.put("sales", bean.getSales());
        params.put("couponType", bean.getType());
        params.put("price", bean.getPrice());
        params.put("amount", bean.getAmount());
        params.put("discount", bean.getDiscount());
        params.put("couponurl", bean.getCouponUrl());
        params.put("pictureurl", bean.getPictureUrl());
        params.put("shop", bean.getShop());
        params.put("id", bean.getId());
        params.put("detailurl", bean.getDetailUrl());
        params.put("validstart", bean.getValidStart());
        params.put("validend", bean.getValidEnd());
        params.put("commissionrate", bean.getCommissionRate());
        params.put("seller", bean.getSeller());
        params.put("shelfdtt", bean.getShelfTime());
        params.put("coupontoken", bean.getCouponToken());
        Call<BaseResponse> call = ApiClient.getService().postCollectApi(params.toMap());
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, final Response<BaseResponse> response) {
                try {
                    if (response.isSuccessful()) {
                        BaseResponse responseJson = response.body();
                        Log.d("CouponDetailActivity", "请求返回[跳转]  " + responseJson.toJson(responseJson));
                        if (responseJson.isSuccess() && jumpToPage) {
                            openTaobaoPage();
                        }
                    }
                } catch (Exception e) {
                    Log.e("CouponDetailActivity", e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
				Log.e("CouponDetailActivity", "", t);
            }
        });
    }

    /**
     * Unlike the collect paths, a missing user token here produces a login toast. A success reply
     * caches the returned data string as shareUrl and opens the share screen.
     */
    private void shareCoupon(Coupon bean) {
        if (TextUtils.isEmpty(GlobalState.userToken)) {
            ToastUtils.show("请先登录");
            return;
        }
        RequestParams params = new RequestParams(GlobalState.userToken, "SetCollect2");
        params.put("type", "4");
        params.put("name", bean.getCouponName());
        params.put("origin", bean.getOrigin());
        params.put("sales", bean.getSales());
        params.put("couponType", bean.getType());
        params.put("price", bean.getPrice());
        params.put("amount", bean.getAmount());
        params.put("discount", bean.getDiscount());
        params.put("couponurl", bean.getCouponUrl());
        params.put("pictureurl", bean.getPictureUrl());
        params.put("shop", bean.getShop());
        params.put("id", bean.getId());
        params.put("detailurl", bean.getDetailUrl());
        params.put("validstart", bean.getValidStart());
        params.put("validend", bean.getValidEnd());
        params.put("commissionrate", bean.getCommissionRate());
        params.put("seller", bean.getSeller());
        params.put("shelfdtt", bean.getShelfTime());
        params.put("coupontoken", bean.getCouponToken());
        Call<BaseResponse> call = ApiClient.getService().postCollectApi(params.toMap());
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, final Response<BaseResponse> response) {
                try {
                    if (response.isSuccessful()) {
                        BaseResponse responseJson = response.body();
                        Log.d("CouponDetailActivity", "请求返回[分享]  " + responseJson.toJson(responseJson));
                        if (responseJson.isSuccess()) {
                            shareUrl = responseJson.getDataString();
                            openShareActivity();
                        } else {
                            // A non-success reply shows the server's message and leaves shareUrl
                            // empty, so the next tap asks the server again.
                            ToastUtils.show(responseJson.getMessage());
                        }
                    }
                } catch (Exception e) {
                    Log.e("CouponDetailActivity", e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
				Log.e("CouponDetailActivity", "", t);
            }
        });
    }

    /**
     * Passes the cached share link and the current couponBean, including any token fetched since
     * the page opened, to the share screen.
     */
    private void openShareActivity() {
        Intent intent = new Intent(context, CreatShareActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("share_url", shareUrl);
        bundle.putSerializable("CouponData", couponBean);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Used for "优惠" coupons that arrived without a token. The reply's data JSON must contain a
     * "token" string; if getString throws, the catch leaves the hint hidden and the bean's token
     * unchanged.
     */
    private void fetchTaoToken() {
        RequestParams params = new RequestParams("Tpwd2");
        params.put("id", couponBean.getId());
        params.put("pictureurl", couponBean.getPictureUrl());
        params.put("couponname", couponBean.getCouponName());
        Call<BaseResponse> call = ApiClient.getService().postCollectApi(params.toMap());
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, final Response<BaseResponse> response) {
                try {
                    if (response.isSuccessful()) {
                        BaseResponse responseJson = response.body();
                        Log.d("CouponDetailActivity", "请求返回[淘口令]  " + responseJson.toJson(responseJson));
                        if (responseJson.isSuccess()) {
                            JSONObject jsonObject = new JSONObject(responseJson.getDataJson());
                            couponBean.setCouponToken(jsonObject.getString("token"));
                            couponTokenText.setText("点击按钮复制口令后,打开手机淘宝领券购物" + couponBean.getCouponToken());
                            couponTokenText.setVisibility(View.VISIBLE);
                            // A click is recorded only after a token was obtained, and recordClick
                            // itself sends nothing when no user token is present.
                            recordClick(couponBean);
                        }
                    }
                } catch (Exception e) {
                    Log.e("CouponDetailActivity", e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
				Log.e("CouponDetailActivity", "", t);
            }
        });
    }

    /**
     * Used for non-"优惠" coupons without a token. Sends both the coupon id and the item id, and
     * reads the token from the "pwd" key instead of "token".
     */
    private void fetchTpwdCoupon() {
        RequestParams params = new RequestParams("Tpwd3");
        params.put("couponid", couponBean.getCouponId());
        params.put("itemid", couponBean.getId());
        params.put("couponurl", couponBean.getCouponUrl());
        params.put("pictureurl", couponBean.getPictureUrl());
        params.put("couponname", couponBean.getCouponName());
        Call<BaseResponse> call = ApiClient.getService().postCollectApi(params.toMap());
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, final Response<BaseResponse> response) {
                try {
                    if (response.isSuccessful()) {
                        BaseResponse responseJson = response.body();
                        Log.d("CouponDetailActivity", "请求返回[淘口令]  " + responseJson.toJson(responseJson));
                        // Checks that data is non-null before parsing, which fetchTaoToken does
                        // not; a null data value therefore skips the update instead of reaching
                        // the catch.
                        if (responseJson.isSuccess() && responseJson.getData() != null) {
                            JSONObject jsonObject = new JSONObject(responseJson.getDataJson());
                            couponBean.setCouponToken(jsonObject.getString("pwd"));
                            couponTokenText.setText("点击按钮复制口令后,打开手机淘宝领券购物" + couponBean.getCouponToken());
                            couponTokenText.setVisibility(View.VISIBLE);
                            recordClick(couponBean);
                        }
                    }
                } catch (Exception e) {
                    Log.e("CouponDetailActivity", e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
				Log.e("CouponDetailActivity", "", t);
            }
        });
    }

    /**
     * Posts SetCollect2 with type "2" and the full coupon fields plus the freshly set token. The
     * reply is only logged; nothing on screen changes.
     */
    private void recordClick(Coupon bean) {
        if (TextUtils.isEmpty(GlobalState.userToken)) {
            return;
        }
        RequestParams params = new RequestParams(GlobalState.userToken, "SetCollect2");
        params.put("type", "2");
        params.put("name", bean.getCouponName());
        params.put("origin", bean.getOrigin());
        params.put("sales", bean.getSales());
        params.put("couponType", bean.getType());
        params.put("price", bean.getPrice());
        params.put("amount", bean.getAmount());
        params.put("discount", bean.getDiscount());
        params.put("couponurl", bean.getCouponUrl());
        params.put("pictureurl", bean.getPictureUrl());
        params.put("shop", bean.getShop());
        params.put("id", bean.getId());
        params.put("detailurl", bean.getDetailUrl());
        params.put("validstart", bean.getValidStart());
        params.put("validend", bean.getValidEnd());
        params.put("commissionrate", bean.getCommissionRate());
        params.put("seller", bean.getSeller());
        params.put("shelfdtt", bean.getShelfTime());
        params.put("coupontoken", bean.getCouponToken());
        Call<BaseResponse> call = ApiClient.getService().postCollectApi(params.toMap());
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, final Response<BaseResponse> response) {
                try {
                    if (response.isSuccessful()) {
                        BaseResponse responseJson = response.body();
                        Log.d("CouponDetailActivity", "请求返回[点击]  " + responseJson.toJson(responseJson));
                        responseJson.isSuccess();
                    }
                } catch (Exception e) {
                    Log.e("CouponDetailActivity", e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
				Log.e("CouponDetailActivity", "", t);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in initToolbar, arrives as android.R.id.home and closes
        // this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the trade SDK and the Tencent instance created in onCreate when this screen is
        // destroyed.
        AlibcTradeSDK.destory();
        if (tencent != null) {
            tencent.releaseResource();
        }
    }

    /**
     * Turns QQ share outcomes into toasts; onActivityResult routes result data here.
     */
    IUiListener shareListener = new IUiListener() {
        @Override
        public void onCancel() {
            //分享取消
            ToastUtils.show("分享取消");
        }

        @Override
        public void onComplete(Object o) {
            //分享成功
            ToastUtils.show("分享成功");
        }

        @Override
        public void onError(UiError e) {
            //分享失败
            ToastUtils.show("分享失败");
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is first passed to the Tencent SDK with this listener.
        Tencent.onActivityResultData(requestCode, resultCode, data, shareListener);
        // QQ share results
        if (requestCode == 10100) {
            if (resultCode == 10103 || resultCode == 10104 || resultCode == 11103) {
                Tencent.handleResultData(data, shareListener);
            }
        }
    }
}
