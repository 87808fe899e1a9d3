/*
 * Home screen of a coupon app: it builds a scrolling page with a search entry, an unread-message
 * badge, a banner carousel, a menu grid, three channel images and a paged coupon list. A menu
 * configuration list, read from a preference cache or fetched with Retrofit, is split by its sign
 * value into banner, grid and channel lists, and their tap handlers open either a coupon search or
 * a web page depending on each item's type. Coupon pages are requested one at a time as the nested
 * scroll view reaches its bottom, and a swipe refresh clears every list and reloads from page one.
 * A grid item with the share remark downloads a QR bitmap and offers a share dialog, routing to
 * the share helper or the tauth SDK, whose results return through onActivityResult to one shared
 * listener.
 */
package com.ixnodor.unicorn.coupon;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.Gson;
import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.adapter.GoodsListAdapter;
import com.ixnodor.unicorn.adapter.MenuGridAdapter;
import com.ixnodor.unicorn.activity.coupon.CouponDetailActivity;
import com.ixnodor.unicorn.activity.coupon.SearchCoupon2Activity;
import com.ixnodor.unicorn.activity.coupon.SearchCouponActivity;
import com.ixnodor.unicorn.activity.coupon.WebActivity;
import com.ixnodor.unicorn.activity.user.MessageActivity;
import com.ixnodor.unicorn.api.ApiClient;
import com.ixnodor.unicorn.api.BaseResponse;
import com.ixnodor.unicorn.api.PageResult;
import com.ixnodor.unicorn.api.RequestParams;
import com.ixnodor.unicorn.bean.AppInfo;
import com.ixnodor.unicorn.bean.AppPackage;
import com.ixnodor.unicorn.bean.Coupon;
import com.ixnodor.unicorn.common.MainHandler;
import com.ixnodor.unicorn.customview.BadgeView;
import com.ixnodor.unicorn.customview.GridViewForScroll;
import com.ixnodor.unicorn.customview.SpacingItemDecoration;
import com.ixnodor.unicorn.global.GlideWith;
import com.ixnodor.unicorn.global.GlobalState;
import com.ixnodor.unicorn.ui.BannerImageLoader;
import com.ixnodor.unicorn.ui.PreferenceStore;
import com.ixnodor.unicorn.ui.ShareDialog;
import com.ixnodor.unicorn.ui.ToastUtils;
import com.ixnodor.unicorn.util.BitmapUtils;
import com.ixnodor.unicorn.util.FileUtils;
import com.ixnodor.unicorn.util.WeChatShare;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * All view, list and paging state lives in fields; the lists are created once in onCreate and
 * handed by reference to adapters and the banner, so later code mutates them in place rather than
 * replacing them.
 */
public class HomeFragment extends Fragment {

    private static final String TAG = "HomeFragment";
    /**
     * Preference key under which the Gson JSON of menuItems is cached after a successful menu
     * request and read back in onCreateView.
     */
    public static final String MENU_CFG_HOME = "menu_cfg_home_json";
    private Context appContext;
    private WeChatShare shareHelper;
    private com.tencent.tauth.Tencent tencentAuth;

    /**
     * 搜索框
     */
    private TextView searchView;
    private String extraText = "";

    /**
     * 广告轮播
     */
    private Banner banner;
    private List<String> bannerImages;
    /**
     * Menu entries whose sign is 1, filled by splitMenuItems; their icons are copied into
     * bannerImages and a tap uses the same index into this list.
     */
    private List<AppInfo> bannerItems;

    /**
     * 平台栏目
     */
    private ImageView channel1View;
    private ImageView channel2View;
    private ImageView channel3View;
    /**
     * Menu entries whose sign is 3; only the first three are ever shown or clickable, one per
     * channel image view.
     */
    private List<AppInfo> channelItems;

    /**
     * 海量优惠券列表
     */
    private RecyclerView recyclerView;
    /**
     * Shared by reference with couponAdapter, so each page is appended here and only
     * notifyDataSetChanged is needed to redraw.
     */
    private List<Coupon> couponList;
    private GoodsListAdapter couponAdapter;

    /**
     * 列表加载
     */
    //下拉刷新
    SwipeRefreshLayout refreshLayout;
    //空布局
    TextView emptyView;
    //嵌套滑动视图
    private NestedScrollView scrollView;
    private String pendingText = "";
    //搜索关键字
    private String keyword = "";
    //排序字段
    private String sortField = "0";
    //排序方向
    private String sortDirection = "0";
    private String unusedText = "";
    //下一页
    private int currentPage = 1;
    //已加载至
    private int loadedPage = 1;
    //总页数
    private int totalPages = 0;
    private int pendingCount = 0;
    //视图已创建
    private boolean viewCreated = false;
    //本页第一次加载
    private boolean firstLoad = true;

    /**
     * 菜单列表
     */
    private MenuGridAdapter menuAdapter;
    private GridViewForScroll gridView;
    /**
     * Full menu configuration, either restored from the cache or appended from the server
     * response; it is the single source that splitMenuItems divides into the banner, grid and
     * channel lists.
     */
    private List<AppInfo> menuItems;
    /**
     * Menu entries whose sign is 2; this same list instance is given to menuAdapter, so clearing
     * or filling it changes what the grid shows.
     */
    private List<AppInfo> gridMenuItems;
    private List<Integer> menuIcons;
    private List<String> menuNames;
    private PreferenceStore cacheManager;
    private boolean unusedFlag = true;
    private List<AppPackage> cachedList;

    /**
     * 消息提示
     */
    private BadgeView messageBadge;

    /**
     * 分享
     */
    String imagePath;
    /**
     * Set by the download thread in prepareShareQr and read by every share option, so a share
     * choice always uses the most recently downloaded bitmap.
     */
    Bitmap qrBitmap;

    public HomeFragment() {
        // Required empty public constructor
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    //region [生命周期]
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Context, lists and helpers are built here, before onCreateView, because onCreateView and
        // its listeners read them immediately.
        appContext = getContext();
        menuItems = new ArrayList<>();
        bannerImages = new ArrayList<>();
        bannerItems = new ArrayList<>();
        channelItems = new ArrayList<>();
        // Ten icon resources handed to the grid adapter together with gridMenuItems.
        menuIcons = Arrays.asList(
                R.mipmap.ic_women_wear, R.mipmap.ic_men_wear, R.mipmap.ic_infant_mom, R.mipmap.ic_men_shoes, R.mipmap.ic_women_shoes,
                R.mipmap.ic_household, R.mipmap.ic_mobile, R.mipmap.ic_electric_appliance, R.mipmap.ic_food, R.mipmap.ic_beauty_makeup
        );
        menuNames = Arrays.asList("女装", "男装", "母婴", "男鞋", "女鞋", "家居", "手机", "电器", "食品", "美妆");
        gridMenuItems = new ArrayList<>();
        couponList = new ArrayList<>();
        cachedList = new ArrayList<>();
        cacheManager = PreferenceStore.get(getActivity());
        shareHelper = new WeChatShare(getActivity());
        // The tauth instance is only created when an activity is attached, which is why onDestroy
        // null-checks it before releasing.
        if (getActivity() != null) {
            tencentAuth = com.tencent.tauth.Tencent.createInstance("YOUR_QQ_APP_ID", getActivity().getApplicationContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        scrollView = (NestedScrollView) view.findViewById(R.id.nestedScrollView);
        searchView = (TextView) view.findViewById(R.id.action_search);
        messageBadge = (BadgeView) view.findViewById(R.id.btn_message);
        banner = (Banner) view.findViewById(R.id.banner);
        gridView = (GridViewForScroll) view.findViewById(R.id.gridView);
        channel1View = (ImageView) view.findViewById(R.id.iv_channel1);
        channel2View = (ImageView) view.findViewById(R.id.iv_channel2);
        channel3View = (ImageView) view.findViewById(R.id.iv_channel3);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView_vertical);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        emptyView = (TextView) view.findViewById(R.id.emptyView);

        // Adapters and listeners must be in place before any request below can complete, since the
        // callbacks call notifyDataSetChanged on them.
        setupMenuGrid();
        setupChannelClicks();
        setupCouponList();

        //搜索框点击
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SearchCouponActivity.class));
            }
        });

        //消息中心点击
        messageBadge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The message screen opens only for a logged-in user; otherwise a toast asks the
                // user to log in first.
                if (GlobalState.loggedIn) {
                    startActivity(new Intent(getActivity(), MessageActivity.class));
                } else {
                    ToastUtils.show("请先登录");
                }
            }
        });

        //下拉加载
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //请求第一页
                currentPage = 1;
                totalPages = 0;
                loadedPage = 0;
                //清空现有列表
                couponList.clear();
                couponAdapter.notifyDataSetChanged();
                cachedList.clear();
                firstLoad = true;
                //清空现有菜单和广告
                gridMenuItems.clear();
                menuAdapter.notifyDataSetChanged();
                menuItems.clear();
                bannerItems.clear();
                bannerImages.clear();
                channelItems.clear();
                //重新获取
                requestMenuConfig();
                loadCoupons("today_popular");
            }
        });

        // The first coupon page is requested right away; the menu comes from the cache when an
        // entry exists, and in that case no network menu request happens until a pull-to-refresh.
        viewCreated = true;
        loadCoupons("today_popular");
        // 上次启动缓存的数据
        String menuCache = cacheManager.getAsString(MENU_CFG_HOME);
        if (menuCache != null) {
            menuItems.addAll(AppInfo.parseList(menuCache));
            splitMenuItems();
        } else {
            requestMenuConfig();
        }

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only the transition to visible is acted on; hiding the fragment does nothing here.
        if (!hidden) {
            onShown();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The unread-message badge is re-queried on every resume, so returning from the message
        // screen updates it.
        refreshMessageCount();
    }
    //endregion

    //region [首页菜单设置]
    private void splitMenuItems() {
        // Each entry goes to exactly one list by sign: 1 to the banner, 2 to the grid, 3 to the
        // channels; any other sign is dropped. For example signs [1, 2, 2, 3, 5] give one banner,
        // two grid cells, one channel, and the 5 is ignored.
        for (int i =0; i < menuItems.size(); i++) {
            AppInfo item = menuItems.get(i);
            if (1 == item.getSign()) {
                bannerItems.add(item);
            } else if (2 == item.getSign()) {
                gridMenuItems.add(item);
            } else if (3 == item.getSign()) {
                channelItems.add(item);
            }
        }
        setupBanner();
        loadChannelImages();
        menuAdapter.notifyDataSetChanged();
    }

    //加载平台栏目图片
    private void loadChannelImages() {
        // Images are assigned by position, so channelItems index 0 fills channel1View and so on;
        // entries beyond the third are not shown.
        for (int i = 0; i < channelItems.size(); i++) {
            if (i == 0) {
                GlideWith.with(appContext).load(channelItems.get(i).getIcon()).into(channel1View);
            } else if (i == 1) {
                GlideWith.with(appContext).load(channelItems.get(i).getIcon()).into(channel2View);
            } else if (i == 2) {
                GlideWith.with(appContext).load(channelItems.get(i).getIcon()).into(channel3View);
            }
        }
    }

    private void setupBanner() {
        // With no banner entries the banner is never configured or started.
        if (bannerItems.size() == 0) {
            return;
        }
        // bannerImages is appended to rather than rebuilt, so it must be cleared along with
        // bannerItems before a reload.
        for (AppInfo app : bannerItems) {
            bannerImages.add(app.getIcon());
        }
        //设置样式
        banner.setBannerStyle(1);
        //设置图片加载器
        banner.setImageLoader(new BannerImageLoader());
        //设置图片集合
        banner.setImages(bannerImages);
        //设置自动轮播
        banner.isAutoPlay(true);
        //设置轮播时间
        banner.setDelayTime(5000);
        //设置指示器位置
        banner.setIndicatorGravity(7);
        //设置点击事件
        banner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                // Guards against a tap after a refresh has emptied bannerItems but before new
                // items arrive.
                if (bannerItems.size() == 0) {
                    return;
                }
                // Type "0" opens a coupon search for the item's pack, type "1" opens its URL in
                // WebActivity with its name as title; any other type makes the tap do nothing.
                if ("0".equals(bannerItems.get(position).getType())) {
                    //打开优惠券
                    Intent intent = new Intent(getActivity(), SearchCoupon2Activity.class);
                    intent.putExtra("pack", bannerItems.get(position).getPack());
                    startActivity(intent);
                }
                if ("1".equals(bannerItems.get(position).getType())) {
                    //打开网页
                    Intent intent = new Intent(getActivity(), WebActivity.class);
                    intent.putExtra("title", bannerItems.get(position).getName());
                    intent.putExtra("url", bannerItems.get(position).getUrl());
                    startActivity(intent);
                }
            }
        });
        //开始调用
        banner.start();
    }

    private void setupMenuGrid() {
        // The adapter receives the same gridMenuItems instance the click handler reads, so a
        // position from the grid maps directly into that list.
        menuAdapter = new MenuGridAdapter(getActivity(), menuIcons, gridMenuItems, "homeMenu");
        gridView.setAdapter(menuAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (gridMenuItems.get(position) != null) {
                    // The share entry is recognised by its remark text rather than its type, and
                    // it takes precedence: such an item starts the QR share instead of opening a
                    // coupon search or web page.
                    if ("分享赚钱".equals(gridMenuItems.get(position).getRemark())) {
                        //二维码分享
                        prepareShareQr();
                    } else {
                        if ("0".equals(gridMenuItems.get(position).getType())) {
                            //打开优惠券
                            Intent intent = new Intent(getActivity(), SearchCoupon2Activity.class);
                            intent.putExtra("pack", gridMenuItems.get(position).getPack());
                            startActivity(intent);
                        }
                        if ("1".equals(gridMenuItems.get(position).getType())) {
                            //打开网页
                            Intent intent = new Intent(getActivity(), WebActivity.class);
                            intent.putExtra("title", gridMenuItems.get(position).getName());
                            intent.putExtra("url", gridMenuItems.get(position).getUrl());
                            startActivity(intent);
                        }
                    }
                }
            }
        });
    }

    private void setupChannelClicks() {
        channel1View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each channel view checks that its index exists, so a tap before the menu loads,
                // or with fewer than three channels, is ignored.
                if (channelItems.size() < 1) {
                    return;
                }
                if ("0".equals(channelItems.get(0).getType())) {
                    //打开优惠券
                    Intent intent = new Intent(getActivity(), SearchCoupon2Activity.class);
                    intent.putExtra("pack", channelItems.get(0).getPack());
                    startActivity(intent);
                }
                if ("1".equals(channelItems.get(0).getType())) {
                    //打开网页
                    Intent intent = new Intent(getActivity(), WebActivity.class);
                    intent.putExtra("title", channelItems.get(0).getName());
                    intent.putExtra("url", channelItems.get(0).getUrl());
                    startActivity(intent);
                }
            }
        });
        channel2View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (channelItems.size() < 2) {
                    return;
                }
                if ("0".equals(channelItems.get(1).getType())) {
                    //打开优惠券
                    Intent intent = new Intent(getActivity(), SearchCoupon2Activity.class);
                    intent.putExtra("pack", channelItems.get(1).getPack());
                    startActivity(intent);
                }
                if ("1".equals(channelItems.get(1).getType())) {
                    //打开网页
                    Intent intent = new Intent(getActivity(), WebActivity.class);
                    intent.putExtra("title", channelItems.get(1).getName());
                    intent.putExtra("url", channelItems.get(1).getUrl());
                    startActivity(intent);
                }
            }
        });
        channel3View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (channelItems.size() < 3) {
                    return;
                }
                if ("0".equals(channelItems.get(2).getType())) {
                    //打开优惠券
                    Intent intent = new Intent(getActivity(), SearchCoupon2Activity.class);
                    intent.putExtra("pack", channelItems.get(2).getPack());
                    startActivity(intent);
                }
                if ("1".equals(channelItems.get(2).getType())) {
                    //打开网页
                    Intent intent = new Intent(getActivity(), WebActivity.class);
                    intent.putExtra("title", channelItems.get(2).getName());
                    intent.putExtra("url", channelItems.get(2).getUrl());
                    startActivity(intent);
                }
            }
        });
    }

    private void setupCouponList() {
        LinearLayoutManager manager = new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        // Nested scrolling is turned off so the outer NestedScrollView scrolls the whole page,
        // which is why paging is driven by the outer scroll listener rather than the RecyclerView.
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new SpacingItemDecoration());
        recyclerView.setNestedScrollingEnabled(false);
        couponAdapter = new GoodsListAdapter(getActivity(), couponList, 2);
        recyclerView.setAdapter(couponAdapter);

        //嵌套滑动事件
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                //到底时加载更多
                if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                    // The refreshing flag doubles as an in-flight marker: it is set before the
                    // request and cleared in both callbacks, so repeated bottom events during one
                    // request do not start another; loadedPage < totalPages stops paging after the
                    // last page.
                    if (loadedPage < totalPages && !refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(true);
                        loadCoupons("today_popular");
                    }
                }
            }
        });

        //列表点击事件
        couponAdapter.setListener(new GoodsListAdapter.GoodsListClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Before opening the detail screen, the tapped item's coupon is passed to
                // GlobalState.broadcastCollectCoupon, and the whole Coupon object goes to
                // CouponDetailActivity as the "coupon_bean" extra.
                GlobalState.broadcastCollectCoupon(appContext, couponList.get(position).getCoupon());
                Intent intent = new Intent(getActivity(), CouponDetailActivity.class);
                intent.putExtra("coupon_bean", couponList.get(position));
                startActivity(intent);
            }
        });
    }
    //endregion

    private void setListVisible(final boolean visible) {
        // A callback arriving after the fragment is detached has no activity and is skipped;
        // otherwise the visibility switch is posted to the UI thread.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void onShown() {
        if (viewCreated) {
        }
    }

    //region [获取后台维护的首页配置信息]
    private void requestMenuConfig() {
        //请求参数
        RequestParams params = new RequestParams("GetSysCfgListApp");
        // The client field is always sent as 5.
        params.put("client", 5);
        Call<BaseResponse> call = ApiClient.getService().postBaseApi(params.toMap());
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                try {
                    if (!response.isSuccessful()) {
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }
                    BaseResponse result = response.body();
                    Log.d(TAG, "请求返回[首页菜单]  " + result.toJson(result));
                    if (result.isSuccess()) {
                        JSONArray array = new JSONArray(result.getDataJson());
                        // An empty array leaves the current menu and the cached copy unchanged.
                        if (array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                // Each element carries its menu item as a JSON string under
                                // "value", parsed into an AppInfo, and a separate "remark" copied
                                // onto it; entries with an empty icon are dropped before splitting
                                // and caching.
                                AppInfo item = AppInfo.parse(array.getJSONObject(i).optString("value"));
                                item.setRemark(array.getJSONObject(i).optString("remark"));
                                if (!TextUtils.isEmpty(item.getIcon())) {
                                    menuItems.add(item);
                                }
                            }
                            //拆分并更新
                            splitMenuItems();
                            //缓存菜单ITEM
                            String cacheJson = new Gson().toJson(menuItems);
                            // The cache is written after the split so it holds exactly what was
                            // just shown; the third argument, 300, is passed through to
                            // PreferenceStore.
                            cacheManager.put(MENU_CFG_HOME, cacheJson, 300);
                        }
                    } else {
                        ToastUtils.show(result.getMessage());
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                    ex.printStackTrace();
                    ToastUtils.show("抱歉，出现异常");
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                ToastUtils.show("网络异常，请重试");
            }
        });
    }
    //endregion

    /**
     * 加载优惠券列表
     *
     * @param key 渠道
     */
    private void loadCoupons(String key) {
        //请求参数
        RequestParams params = new RequestParams("CouponSearch");
        // Ten items per page; currentPage, loadedPage and totalPages together drive paging.
        params.put("pageSize", 10);
        params.put("currentPage", currentPage);
        params.put("keyword", keyword); //搜索关键字
        params.put("sort", sortField); //排序字段
        params.put("sortDirect", sortDirection); //排序方式
        params.put("channel", key); //渠道
        Call<BaseResponse> call = ApiClient.getService().postAppApi(params.toMap());
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // The spinner is cleared before any checks so every response path, including
                // errors, releases the in-flight flag used by the scroll loader.
                refreshLayout.setRefreshing(false);
                try {
                    if (!response.isSuccessful()) {
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }
                    BaseResponse result = response.body();
                    Log.d(TAG, "请求返回[第二个频道]  " + result.toJson(result));
                    if (result.isSuccess()) {
                        firstLoad = false;
                        PageResult pageResult = PageResult.parse(result.getDataJson());
                        if (pageResult.getLength() > 0) {
                            setListVisible(true);
                            // The page counters come from the server, not local arithmetic: a
                            // reply for page 2 of 5 sets loadedPage 2, totalPages 5 and
                            // currentPage 3, so the next bottom-of-scroll request asks for page 3,
                            // and after page 5 no more are requested.
                            loadedPage = pageResult.getCurrentPage();
                            totalPages = pageResult.getCountPage();
                            currentPage = loadedPage + 1;
                            couponList.addAll(Coupon.parseList(pageResult.getDataJson()));
                            couponAdapter.notifyDataSetChanged();
                        } else {
                            // An empty reply shows the empty view only when it is the first page;
                            // an empty later page leaves the already loaded items visible.
                            if (pageResult.getCurrentPage() <= 1) {
                                setListVisible(false);
                            }
                        }
                    } else {
                        ToastUtils.show(result.getMessage());
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                    ex.printStackTrace();
                    ToastUtils.show("抱歉，出现异常");
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                refreshLayout.setRefreshing(false);
                // With no more than one known page, which includes right after a refresh when
                // totalPages is 0, a failure swaps the list for the empty view; with more pages
                // the loaded items stay.
                if (totalPages <= 1) {
                    setListVisible(false);
                    //显示空布局
                }
                ToastUtils.show("网络异常，请重试");
            }
        });
    }

    //未读消息
    private void refreshMessageCount() {
        // Without login no token exists, so the badge is left as it is and no request is sent.
        if (!GlobalState.loggedIn) {
            return;
        }
        //请求参数
        RequestParams params = new RequestParams(GlobalState.userToken, "MessageNotReadCount");
        Call<BaseResponse> call = ApiClient.getService().postBaseApi(params.toMap());
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                try {
                    if (!response.isSuccessful()) {
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }
                    BaseResponse result = response.body();
                    Log.d(TAG, "请求返回[未读消息] " + result.toJson(result));
                    if (result.isSuccess()) {
                        // The data field arrives as an untyped JSON number and is read as a
                        // Double, then truncated to an int; any other shape throws and lands in
                        // the catch below.
                        int messageCount = ((Double) result.getData()).intValue();
                        showMessageBadge(messageCount);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                    ex.printStackTrace();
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
     * 显示消息提示
     */
    private void showMessageBadge(int num) {
        // Only whether the count is positive matters here; the number itself is not passed to the
        // badge.
        if (num > 0) {
            messageBadge.setShowNum(true);
        } else {
            messageBadge.setShowNum(false);
        }
    }

    //region [分享二维码]
    private void prepareShareQr() {
        // The QR image is keyed by the user's recommend code, and the same URL is reused by
        // shareLinkToQq.
        final String url = "https://share.example/AppApi?c=ShareQRCode&t=tlq&d=" + GlobalState.recommendCode;
        Log.i(TAG, "二维码下载：" + url);
        // The bitmap is fetched off the calling thread; if the download yields null, no dialog
        // appears and nothing is reported to the user.
        new Thread(new Runnable() {
            @Override
            public void run() {
                qrBitmap = BitmapUtils.loadBitmapFromUrl(url);
                if (qrBitmap != null) {
                    showShareDialog();
                }
            }
        }).start();
    }

    private void showShareDialog() {
        ShareDialog shareDialog = ShareDialog.newInstance();
        // If the fragment has been detached while the bitmap downloaded, the dialog is not shown.
        if (getActivity() == null) {
            return;
        }
        shareDialog.show(getActivity().getFragmentManager(), "ShareDialog");
        // The pick listener is attached after show; a choice then goes to onShareOptionSelected by
        // position.
        shareDialog.setOnItemPickListener(new ShareDialog.OnItemPickListener() {
            @Override
            public void onItemPicked(View v, int position) {
                onShareOptionSelected(position);
            }
        });
    }

    private void onShareOptionSelected(int position) {
        // Positions 0 and 1 both call shareHelper.shareImage with the position as the second
        // argument, 2 shares the saved QR image through shareToQQ, 3 shares the link through
        // shareToQzone, and any other position is ignored; all of them use the qrBitmap from
        // prepareShareQr.
        switch (position) {
            case 0:
                //微信好友分享
                shareHelper.shareImage(qrBitmap, 0);
                break;
            case 1:
                //微信朋友圈分享
                shareHelper.shareImage(qrBitmap, 1);
                break;
            case 2:
                shareImageToQq();
                break;
            case 3:
                shareLinkToQq();
                break;
            default:
                break;
        }
    }

    private void shareImageToQq() {
        if (getActivity() == null) {
            return;
        }
        // The image is written under the app's external cache directory in a folder named by
        // today's date in yyyyMMdd form, with the fixed name unicorn.jpg.
        String date = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
        String basePath = getActivity().getExternalCacheDir().getPath() + "/" + date + "/";
        final String filename = "unicorn.jpg";
        // The saved file's path is stored in imagePath and sent as the local image for a share
        // request of type 5.
        imagePath = FileUtils.saveBitmap(getActivity(), basePath, filename, qrBitmap);
        final Bundle params = new Bundle();
        params.putInt("req_type", 5);
        params.putString("imageLocalUrl", imagePath);
        MainHandler.get().post(new Runnable() {
            @Override
            public void run() {
                // shareListener receives the outcome, including results later forwarded from
                // onActivityResult.
                tencentAuth.shareToQQ(getActivity(), params, shareListener);
            }
        });
    }

    private void shareLinkToQq() {
        String url = "https://share.example/AppApi?c=ShareQRCode&t=tlq&d=" + GlobalState.recommendCode;
        final Bundle params = new Bundle();
        // Title and summary are both the app name, and the QR URL serves as both the link target
        // and the single image URL.
        params.putInt("req_type", 1);
        params.putString("title", getString(R.string.app_name));// 分享的标题
        params.putString("summary", getString(R.string.app_name));
        params.putString("targetUrl", url);// 跳转URL
        ArrayList<String> imageUrls = new ArrayList<>();
        imageUrls.add(url);
        params.putStringArrayList("imageUrl", imageUrls);// 分享图片的URL
        MainHandler.get().post(new Runnable() {
            @Override
            public void run() {
                tencentAuth.shareToQzone(getActivity(), params, shareListener);
            }
        });
    }

    /**
     * One listener serves both share calls and the results forwarded from onActivityResult,
     * reporting success, failure or cancel with a toast.
     */
    com.tencent.tauth.IUiListener shareListener = new com.tencent.tauth.IUiListener() {
        @Override
        public void onComplete(Object o) { //成功
            ToastUtils.show("分享成功");
        }

        @Override
        public void onError(com.tencent.tauth.UiError err) { //失败
            ToastUtils.show("分享失败");
        }

        @Override
        public void onCancel() { //取消
            ToastUtils.show("分享取消");
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is handed to the tauth SDK so shareListener can fire; for request
        // code 10100 with result code 10103, 10104 or 11103 the data is also passed to
        // handleResultData.
        com.tencent.tauth.Tencent.onActivityResultData(requestCode, resultCode, data, shareListener);
        if (requestCode == 10100) {
            if (resultCode == 10103 || resultCode == 10104 || resultCode == 11103) {
                com.tencent.tauth.Tencent.handleResultData(data, shareListener);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // tauth resources are released only if onCreate created the instance.
        if (tencentAuth != null) {
            tencentAuth.releaseResource();
        }
    }
    //endregion

}
